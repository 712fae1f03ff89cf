/*
 * Dialog that shows one audio file and lets the user play and seek it, set it as the phone
 * ringtone, turn it into a video, share it, or ask for its deletion. A PlayerEngine gets the path
 * at construction; its state and progress listeners drive the play icon, seek bar and two time
 * labels, with durationMs shared between them and reused by saveAsRingtone. The dialog registers
 * with the host activity for permission results, so a WRITE_SETTINGS grant under request code 30
 * can finish the ringtone step. onStop releases the player, and mode 2 hides the play controls and
 * the saved notice.
 */
package com.lordavia.common.widget;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudioToMVActivity;
import com.lordavia.audiofitplus.audio.Player;
import com.lordavia.audiofitplus.audio.engine.PlayerEngine;
import com.lordavia.audiofitplus.audio.state.PlayerState;
import com.lordavia.common.MyApp;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.utils.MarketUtils;
import com.lordavia.core.ads.util.TimeFormat;

import java.io.File;

public class AudioDetailDialog extends Dialog implements View.OnClickListener, BaseActivity.PermissionCallback {
    private View playControls;
    private TextView saveSucceedView;
    private TextView fileNameView;
    private TextView durationView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private Button ringtoneButton;
    private Button shareButton;
    private SeekBar progressBar;
    private Player player;
    private Button deleteButton;
    private RingtoneCallback listener;

    /**
     * Lets the owner react once the file is set as ringtone or when the user asks to delete it;
     * the delete callback receives this dialog's own audio path.
     */
    public static interface RingtoneCallback {
        public void onRingtoneSaved();

        public void onRingtoneDeleted(String newFilePath);
    }

    private String audioPath;
    private int mode = 1;
    private BaseActivity host;

    /**
     * Stays -1 until the prepared player or the first progress tick gives the duration.
     */
    private int durationMs = -1;

    /**
     * Views and player are built right away, so the dialog is ready before show; callback may be
     * null, and each use checks it.
     */
    public AudioDetailDialog(@NonNull BaseActivity host, int themeResId, int mode, String audioPath, RingtoneCallback callback) {
        super(host, themeResId);
        this.host = host;
        this.host.addPermissionCallback(this);
        this.mode = mode;
        this.audioPath = audioPath;
        this.listener = callback;
        initViews();
    }

    public AudioDetailDialog(BaseActivity host, int mode, String audioPath, RingtoneCallback callback) {
        this(host, R.style.default_dialog, mode, audioPath, callback);
        this.host = host;
        this.host.addPermissionCallback(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The progress listener is detached before release so late ticks do not update the views.
        player.setProgressListener(null);
        player.release();
    }

    private void initViews() {
        setContentView(R.layout.dialog_audio_detail_layout);
        playControls = findViewById(R.id.playLL);
        saveSucceedView = findViewById(R.id.tvSaveSucceed);
        fileNameView = findViewById(R.id.tvFileName);
        durationView = findViewById(R.id.tvAudioTime);
        currentTimeView = findViewById(R.id.tvCurrentTime);
        playButton = findViewById(R.id.ibPlay);
        ringtoneButton = findViewById(R.id.butSetPhoneRinging);
        shareButton = findViewById(R.id.butShare);
        deleteButton = findViewById(R.id.btnDelete);
        progressBar = findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar runs from 0 to 1000, so progress is a per-mille share of the duration;
                // the long cast keeps the product from overflowing, for example 3600000 ms at 750
                // gives 2700000000 before dividing to 2700000 ms. Seeking happens only when the
                // touch ends.
                int progressMs = (int) ((long) player.getDuration() * seekBar.getProgress() / 1000L);
                player.seekTo(progressMs);
            }
        });

        playButton.setOnClickListener(this);
        ringtoneButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.butSaveAsVideo).setOnClickListener(this);
        // Below API 18 the save-as-video button is hidden, in line with the share branch, which
        // sends the raw file on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            findViewById(R.id.butSaveAsVideo).setVisibility(View.GONE);
        }

        player = new PlayerEngine();
        player.setStateListener(new Player.StateListener() {
            @Override
            public void onStateChanged(PlayerState state) {
                // Every state other than PLAYING shows the play icon.
                if (state.getState() == PlayerState.PLAYING) {
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                } else {
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
                // The duration is shown as a countdown with a leading minus.
                if (state.getState() == PlayerState.PREPARING) {
                    durationMs = player.getDuration();
                    durationView.setText("-" + TimeFormat.format(durationMs));
                }
                // This state pins the bar at the end and shows durationMs.
                if (state.getState() == PlayerState.COMPLETED) {
                    progressBar.setProgress(1000);
                    currentTimeView.setText(TimeFormat.format(durationMs));
                    durationView.setText("-00:00");
                }


            }
        });

        player.setProgressListener(new Player.ProgressListener() {
            @Override
            public void onPosition(int millis) {
                // Duration is read once, when prepared or on the first tick, and then reused. For
                // example, 45000 of 180000 ms sets progress 250.
                if (durationMs == -1) {
                    durationMs = player.getDuration();
                }
                // Position is scaled to the 0 to 1000 bar, and the right label shows the remaining
                // time.
                progressBar.setProgress((int) (millis * 1f / durationMs * 1000));
                currentTimeView.setText(TimeFormat.format(millis));
                durationView.setText("-" + TimeFormat.format(durationMs - millis));
            }
        });
        // Only the data source is set here; playback starts when the play button is tapped.
        player.setDataSource(audioPath);
        if (mode == 2) {
            saveSucceedView.setVisibility(View.GONE);
            fileNameView.setText(audioPath);
            playControls.setVisibility(View.GONE);
        } else {
            saveSucceedView.setVisibility(View.VISIBLE);
            playControls.setVisibility(View.VISIBLE);
            fileNameView.setText(audioPath);
        }

    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 30 is always reported as handled, whatever the outcome; any other code returns
        // false. On a grant the file is saved first, then the listener runs and the dialog closes.
        if (requestCode == 30) {
            if (permissions[0].equals(Manifest.permission.WRITE_SETTINGS)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(audioPath);
                    if (listener != null) {
                        listener.onRingtoneSaved();
                    }
                    dismiss();
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ibPlay) {
            // The state listener also sets this icon; setting it here changes it at the tap
            // itself.
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                player.start();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
            }

        } else if (view.getId() == R.id.butSetPhoneRinging) {
            // From API 23, changing the default ringtone needs the WRITE_SETTINGS special access,
            // which is granted on a system settings screen, not by a runtime prompt; the click
            // returns here, and the user must tap again after granting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + host.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    host.startActivity(intent);
                    return;
                }
            }
            // Dismiss comes first, but saveAsRingtone needs only the path, durationMs and the
            // context, not the player.
            dismiss();
            saveAsRingtone(audioPath);
            if (listener != null) {
                listener.onRingtoneSaved();
            }
        } else if (view.getId() == R.id.butSaveAsVideo) {
            // Playback is paused so it does not keep running behind the video activity; the share
            // branch below starts the same activity with the flag set to false.
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
            Intent intent = new Intent(getContext(), AudioToMVActivity.class);
            intent.putExtra("EXTRA_IS_SAVE_AS_VIDEO", true);
            intent.putExtra("EXTRA_AUDIO_PATH", audioPath);
            getContext().startActivity(intent);
        } else if (view.getId() == R.id.butShare) {
            // On API 18 and up, sharing also goes through the video activity; older versions send
            // the audio file itself with ACTION_SEND.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }
                Intent intent = new Intent(getContext(), AudioToMVActivity.class);
                intent.putExtra("EXTRA_IS_SAVE_AS_VIDEO", false);
                intent.putExtra("EXTRA_AUDIO_PATH", audioPath);
                getContext().startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                File file = new File(audioPath);
                intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(MyApp.getAppContext(),
                                "com.lordavia.djmixerstudio.intl.minions.fileProvider", file) :
                        Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(R.string.share_content, MarketUtils.getStoreUrl(getContext())));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(Intent.createChooser(intent, file.getName()));
            }
        } else if (view.getId() == R.id.btnDelete) {
            // The deletion itself is left to the listener; without one the button only closes the
            // dialog.
            dismiss();
            if (listener != null) {
                listener.onRingtoneDeleted(audioPath);
            }
        }
    }


    /**
     * Registers the file in the MediaStore as a ringtone and makes it the default ringtone. Only
     * paths ending in .m4a, .wav or .mp3 are handled, and the match is case-sensitive, so any
     * other ending, including .MP3, returns without doing anything.
     */
    public void saveAsRingtone(String newFilePath) {
        File newSoundFile = new File(newFilePath);
        String mime;
        String ext;
        if (newFilePath.endsWith(".m4a")) {
            ext = ".m4a";
            mime = "audio/mp4a-latm";
        } else if (newFilePath.endsWith(".wav")) {
            mime = "audio/wav";
            ext = ".wav";
        } else if (newFilePath.endsWith(".mp3")) {
            mime = "audio/mp3";
            ext = ".mp3";
        } else {
            return;
        }

        String artist = "" + getContext().getResources().getText(R.string.app_name_common);

        // The title runs from after the last separator up to the extension at the end.
        CharSequence title = newFilePath.substring(newFilePath.lastIndexOf(File.separator) + 1,
                newFilePath.lastIndexOf(ext));
        // For example, /music/mix.mp3 gives the title mix; DURATION below takes durationMs, which
        // is still -1 if the player never reported it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);

        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);

        // These flags list the entry as a ringtone only, not as music, notification or alarm
        // sound.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
        // Any existing row for the same file path is deleted first, so saving again does not leave
        // duplicate entries for one file.
        getContext().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{newSoundFile.getAbsolutePath()});
        // insert returns the new row's URI, which becomes the default ringtone; that write needs
        // the WRITE_SETTINGS access checked in onClick.
        Uri newUri = getContext().getContentResolver().insert(uri, values);

        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, newUri);
        Toast.makeText(getContext(), R.string.set_phone_ringing_succeed, Toast.LENGTH_SHORT).show();
    }

}
