/*
 * Implements Player over one of two backends, MediaPlayer by default through setDataSource, or
 * AudioTrackPlayTask when open(path, true) is used. open() must come first: it resets the state
 * and prepares the chosen backend at once. In MediaPlayer mode the engine keeps its own
 * PlayerState and calls the state listener directly. Message 1 on ProgressHandler drives a
 * once-a-second position loop that the state changes start and stop. In PCM mode the task reports
 * state itself, posted to the main thread.
 */
package com.lordavia.audiofitplus.audio.engine;

import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.lordavia.audiofitplus.audio.Player;
import com.lordavia.audiofitplus.audio.state.PlayerState;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 播放器引擎，对{@link AudioTrackPlayTask} 和 {@link MediaPlayer} 的统一封装，使用不同播放方式可以使用这个引擎进行无差异播放
 */
public class PlayerEngine implements Player {
    private MediaPlayer mediaPlayer;
    private AudioTrackPlayTask pcmTask;
    private String path;
    /**
     * Created with no explicit Looper, so it binds to the looper of the thread that constructs the
     * engine, and progress callbacks run there.
     */
    private Handler handler = new ProgressHandler(this);
    /**
     * Null until open() is called.
     */
    private PlayerState state;

    private Player.ProgressListener progressListener;
    private Player.StateListener stateListener;
    private boolean usePcm;

    @Override
    public void setDataSource(String path) {
        open(path, false);
    }

    /**
     * usePcm picks the backend for every later call until open() is called again.
     */
    public void open(String path, boolean usePcm) {
        this.path = path;
        this.usePcm = usePcm;
        state = new PlayerState();
        prepare();
    }

    @Override
    public void setStateListener(final Player.StateListener stateListener) {
        this.stateListener = stateListener;
        if (isPcmMode()) {
            // In PCM mode the task reports states itself; a listener set before open() reaches the
            // task when prepare() creates it.
            pcmTask.setStateListener(this.stateListener);
        }
    }

    @Override
    public void start() {
        if (isPcmMode()) {
            pcmTask.play();
        } else if (state.getState() != PlayerState.ERROR) {
            // Message 1 starts the progress loop in ProgressHandler; a loop already running, from
            // PREPARING or from before a pause, is replaced rather than doubled. A player that
            // failed to open stays in ERROR and does not start.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
            mediaPlayer.start();
            state.setState(PlayerState.PLAYING);
            notifyStateChanged();
        }
    }

    @Override
    public void release() {
        // Pending progress ticks would read the released player.
        handler.removeMessages(1);
        if (isPcmMode()) {
            pcmTask.release();
            pcmTask = null;
        } else {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void pause() {
        if (isPcmMode()) {
            pcmTask.pause();
        } else {
            mediaPlayer.pause();
            state.setState(PlayerState.PAUSED);
            notifyStateChanged();
        }
    }

    @Override
    public boolean isPlaying() {
        if (isPcmMode()) {
            // Returns false once release() has cleared the backend.
            return pcmTask == null ? false : pcmTask.isPlaying();
        } else {
            return mediaPlayer == null ? false : mediaPlayer.isPlaying();
        }
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (isPcmMode()) {
            duration = pcmTask.getDuration();
        } else {
            // MediaPlayer reports duration in milliseconds.
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    @Override
    public void seekTo(int position) {
        if (isPcmMode()) {
            pcmTask.rewind();
        } else {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void setProgressListener(Player.ProgressListener listener) {
        this.progressListener = listener;
        // Clearing the listener also stops the progress loop, as ProgressHandler does when it
        // finds no listener.
        if (progressListener == null) {
            if (handler.hasMessages(1)) {
                handler.removeMessages(1);
            }
        }
    }

    private void prepare() {
        if (isPcmMode()) {
            // PCM mode always uses 16-bit samples at 44100 Hz.
            pcmTask = new AudioTrackPlayTask(path, AudioFormat.ENCODING_PCM_16BIT, 2, 44100);
            pcmTask.setStateListener(stateListener);
            pcmTask.prepare();
        } else {
            prepareMediaPlayer();
        }
    }

    private void prepareMediaPlayer() {
        try {
            // prepare() is synchronous, so this blocks the calling thread until the file is ready
            // or throws. The listeners are set before it so that they are in place for any
            // callback.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // PREPARING makes notifyStateChanged send message 1, which starts the progress
                    // ticks.
                    state.setState(PlayerState.PREPARING);
                    notifyStateChanged();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state.setState(PlayerState.COMPLETED);
                    notifyStateChanged();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    state.setState(PlayerState.ERROR);
                    notifyStateChanged();
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            mediaPlayer.prepare();
            // Reached only after a successful prepare; on an IOException the state becomes ERROR.
            state.setState(PlayerState.IDLE);
            notifyStateChanged();
        } catch (IOException e) {
            e.printStackTrace();
            state.setState(PlayerState.ERROR);
            notifyStateChanged();
        }
    }

    private boolean isPcmMode() {
        return usePcm;
    }

    /**
     * Starts progress ticks on PREPARING and stops them on COMPLETED or ERROR. The listener is
     * then called on the calling thread with a copy of the state.
     */
    private void notifyStateChanged() {
        if (state.getState() == PlayerState.PREPARING) {
            handler.sendEmptyMessage(1);
        } else {
            if (state.getState() == PlayerState.COMPLETED || state.getState() == PlayerState.ERROR) {
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
            }
        }
        if (stateListener != null) {
            stateListener.onStateChanged(new PlayerState(state));
        }
    }

    /**
     * Holds the engine weakly, so queued progress messages do not keep a dropped engine alive.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<PlayerEngine> engineRef;

        public ProgressHandler(PlayerEngine engine) {
            engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Returning without posting again ends the loop when the engine is gone or no
                // listener is set.
                if (engineRef.get() == null || engineRef.get().progressListener == null) {
                    return;
                }
                PlayerEngine engine = engineRef.get();
                int progress = 0;
                if (engine.isPcmMode()) {
                    progress = engine.pcmTask.getPosition();
                } else {
                    progress = engine.mediaPlayer.getCurrentPosition();
                }
                engine.progressListener.onPosition(progress);
                // Schedules the next tick at the next whole second of playback: at progress 2350
                // ms it waits 1000 - 350 = 650 ms.
                sendEmptyMessageDelayed(1, 1000 - progress % 1000);
            }
        }
    }
}
