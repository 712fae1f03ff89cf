/*
 * Plays one video file, whose path comes from the "EXTRA_VIDEO_PATH" intent extra, under overlay
 * controls: a top bar, a bottom bar with a seek bar and two time labels, and a play button. A
 * PlaybackHandler runs two delayed messages against the activity: SHOW_PROGRESS reposts itself
 * every second to refresh the bar and labels, and FADE_OUT hides the controls unless the user is
 * dragging the seek bar. VideoView callbacks start playback once prepared, size the bar to the
 * duration and show the controls, and on completion they leave the controls up. Taps on the video
 * toggle the controls. The share, delete and back buttons act on the same path, and a successful
 * delete sends a broadcast before closing.
 */
package com.lordavia.audiofitplus.acts;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.fragment.ShareDialogFragment;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.core.ads.util.TimeFormat;
import com.lordavia.core.utils.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoDetailActivity extends BaseActivity implements View.OnClickListener {
    private VideoView videoView;
    private ImageView playButton;
    private SeekBar progressBar;
    private TextView endTimeText;
    private TextView startTimeText;
    private View bottomControlView;
    private View topControlView;
    private PlaybackHandler playbackHandler;
    private String videoPath;
    /**
     * True from the start to the end of a seek-bar drag; FADE_OUT reads it to put off hiding the
     * controls.
     */
    private boolean userSeeking = false;
    /**
     * Set on completion and cleared on prepare or play; while set, updateProgress shows the full
     * duration instead of the current position.
     */
    private boolean playbackEnded;
    /**
     * Set in onDestroy so that messages still queued in playbackHandler do nothing once they
     * arrive.
     */
    private boolean destroyed = false;

    // Holds the activity weakly so queued messages do not keep it alive.
    private static class PlaybackHandler extends Handler {
        private WeakReference<VideoDetailActivity> activityRef;
        private static final int FADE_OUT = 1;
        private static final int SHOW_PROGRESS = 2;

        public PlaybackHandler(VideoDetailActivity context) {
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference is empty once the activity has been collected, so a late message
            // is dropped here.
            VideoDetailActivity videoDetailActivity = activityRef.get();
            if (videoDetailActivity == null || videoDetailActivity.destroyed) {
                return;
            }
            switch (msg.what) {
                case FADE_OUT:
                    LogUtils.log("devlog", "FADE_OUT");
                    if (videoDetailActivity.userSeeking) {
                        // Re-checks every 2000 ms while the user drags, so the controls stay up
                        // until a check after the finger is lifted.
                        sendEmptyMessageDelayed(FADE_OUT, 2000);
                    } else {
                        videoDetailActivity.hideControls();
                    }
                    break;
                case SHOW_PROGRESS:
                    LogUtils.log("devlog", "SHOW_PROGRESS");
                    videoDetailActivity.updateProgress();
                    // Reposts itself, so the refresh keeps going until hideControls or a pause
                    // removes SHOW_PROGRESS.
                    sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        initWindowStyle();
        playbackHandler = new PlaybackHandler(this);
        bottomControlView = findViewById(R.id.llBottomControlView);
        topControlView = findViewById(R.id.llTop);
        playButton = findViewById(R.id.ivPlay);
        progressBar = findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Bar values are milliseconds because onPrepared sets the max to the duration.
                // Skipping non-user changes stops the setProgress calls in updateProgress from
                // seeking the video.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
            }
        });
        startTimeText = findViewById(R.id.tvStartTime);
        endTimeText = findViewById(R.id.tvEndTime);
        findViewById(R.id.butShare).setOnClickListener(this);
        findViewById(R.id.butDelete).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        playButton.setOnClickListener(this);
        videoPath = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the file is ready, and showControls(2000) then hides
                // the controls after two seconds.
                mp.start();
                playbackEnded = false;
                endTimeText.setText(TimeFormat.format(mp.getDuration()));
                progressBar.setMax(mp.getDuration());
                showControls(2000);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackEnded = true;
                // A timeout of -1 schedules no fade-out, and the player has stopped, so no refresh
                // is queued either; the controls stay visible at the end.
                showControls(-1);
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Toggles only on finger-up, and returning true consumes every touch event on the
                // video.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (bottomControlView.getVisibility() == View.VISIBLE) {
                        hideControls();
                    } else {
                        showControls(2000);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butShare) {
            ShareDialogFragment dialog = ShareDialogFragment.newVideoInstance(videoPath);
            dialog.show(getSupportFragmentManager(), "ShareDialogFragment");
        } else if (v.getId() == R.id.butDelete) {
            // Feedback, the broadcast and closing happen only when the delete succeeds; if it
            // fails the screen stays as it is.
            if (new File(videoPath).delete()) {
                Toast.makeText(this, getResources().getString(R.string.delete_succeed, videoPath), Toast.LENGTH_SHORT).show();
                BroadcastHelper.sendDeleteVideo();
                finish();
            }
        } else if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.ivPlay) {
            if (videoView.isPlaying()) {
                // Pausing removes both messages, so the controls stay visible and stop refreshing
                // until play is tapped again.
                videoView.pause();
                playButton.setImageResource(R.drawable.ic_play);
                playbackHandler.removeMessages(PlaybackHandler.SHOW_PROGRESS);
                playbackHandler.removeMessages(PlaybackHandler.FADE_OUT);
            } else {
                videoView.start();
                updateProgress();
                // After completion, the bar and start label are reset to zero for the replay.
                if (playbackEnded) {
                    progressBar.setProgress(0);
                    startTimeText.setText(TimeFormat.format(0L));
                }
                playbackEnded = false;
                playButton.setImageResource(R.drawable.ic_pause);
                // Old messages are removed before new ones are queued, so repeated taps keep one
                // refresh loop and one fade-out. Example: tapping play queues a refresh at 1000 ms
                // and a hide at 2000 ms.
                playbackHandler.removeMessages(PlaybackHandler.FADE_OUT);
                playbackHandler.removeMessages(PlaybackHandler.SHOW_PROGRESS);
                playbackHandler.sendEmptyMessageDelayed(PlaybackHandler.FADE_OUT, 2000);
                playbackHandler.sendEmptyMessageDelayed(PlaybackHandler.SHOW_PROGRESS, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Shows all overlay controls and refreshes them once. The refresh loop and, for a positive
     * timeout in ms, the fade-out start only while the video plays, so paused or finished video
     * keeps its controls visible.
     */
    private void showControls(int timeout) {
        bottomControlView.setVisibility(View.VISIBLE);
        topControlView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        updateProgress();
        playbackHandler.removeMessages(PlaybackHandler.FADE_OUT);
        if (videoView.isPlaying()) {
            playbackHandler.sendEmptyMessageDelayed(PlaybackHandler.SHOW_PROGRESS, 1000);
        }
        if (timeout > 0 && videoView.isPlaying()) {
            playbackHandler.sendEmptyMessageDelayed(PlaybackHandler.FADE_OUT, timeout);
        }
    }

    /**
     * Stops the refresh loop because nothing visible needs updating; showControls restarts it.
     */
    private void hideControls() {
        bottomControlView.setVisibility(View.GONE);
        topControlView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        playbackHandler.removeMessages(PlaybackHandler.SHOW_PROGRESS);
    }

    /**
     * Pushes the position in ms into the bar and start label, and sets the play or pause icon from
     * the player's state.
     */
    private void updateProgress() {
        int progress = videoView.getCurrentPosition();
        if (playbackEnded) {
            // At the end the duration is used, so the bar is shown full.
            progressBar.setProgress(videoView.getDuration());
            startTimeText.setText(TimeFormat.format(videoView.getDuration()));
        } else {
            progressBar.setProgress(progress);
            startTimeText.setText(TimeFormat.format(progress));
        }

        if (videoView.isPlaying()) {
            playButton.setImageResource(R.drawable.ic_pause);
        } else {
            playButton.setImageResource(R.drawable.ic_play);
        }
    }
}
