/*
 * Streams a raw PCM file into a streaming AudioTrack from a pool thread and reports state changes
 * to a listener on the main thread. prepare() must run first to build the track. play() then
 * starts it and launches the writer, pause() stops the writer and keeps the byte offset for the
 * next play(), and release() frees the track. The playing flag and the position offset are shared
 * between the caller and the writer thread.
 */
package com.lordavia.audiofitplus.audio.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lordavia.audiofitplus.audio.AudioBufferUtils;
import com.lordavia.audiofitplus.audio.Player;
import com.lordavia.audiofitplus.audio.state.PlayerState;
import com.lordavia.common.MyApp;

import java.io.File;
import java.io.FileInputStream;

public class AudioTrackPlayTask {
    private AudioTrack track;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int channels = 1;
    private int sampleRate = 44100;
    private String path;
    /**
     * Checked by the writer thread after every read, so clearing it stops the stream within one
     * chunk.
     */
    private boolean playing = true;
    /**
     * Size of each chunk read from the file and written to the track.
     */
    private byte[] buffer = new byte[160000];
    /**
     * Byte offset into the file of data already written; the next writer skips to it, which is
     * what lets play() resume after pause().
     */
    private long position = 0;
    private PlayerState state = new PlayerState();
    private Player.StateListener stateListener;

    public AudioTrackPlayTask(String path, int audioFormat, int channels, int sampleRate) {
        this.path = path;
        this.audioFormat = audioFormat;
        this.channels = channels;
        this.sampleRate = sampleRate;
    }

    public int getDuration() {
        return 0;
    }

    public int getPosition() {
        return 0;
    }

    public void rewind() {

    }

    public void pause() {
        Log.d("AudioTrackPlayTask", "pause");
        playing = false;
        track.pause();
        state.setState(PlayerState.PAUSED);
        notifyState();
    }

    public void release() {
        Log.d("AudioTrackPlayTask", "release");
        playing = false;
        track.release();
    }

    public void play() {
        Log.d("AudioTrackPlayTask", "play");
        // Set before the writer starts, so its loop does not stop at once.
        playing = true;
        track.play();
        startWriting();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setStateListener(Player.StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void prepare() {
        state.setState(PlayerState.NONE);
        notifyState();
        // Builds a streaming track whose buffer comes from AudioBufferUtils.calculateBufferSize,
        // so data is pushed by write() rather than loaded at once.
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                audioFormat,
                AudioBufferUtils.calculateBufferSize(sampleRate
                        , AudioBufferUtils.PcmFormat.PCM_16BIT),
                AudioTrack.MODE_STREAM
        );
        track.setStereoVolume(1, 1);
    }

    public void startWriting() {
        state.setState(PlayerState.IDLE);
        notifyState();
        MyApp.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream fis;
                File file = new File(path);
                System.out.println(file.length());
                try {
                    fis = new FileInputStream(file);
                    // Resumes where the last writer stopped; the offset is 0 on the first play.
                    fis.skip(position);
                    state.setState(PlayerState.PLAYING);
                    notifyState();
                    int len = 0;
                    // read returns -1 at end of file. After a pause, the chunk just read is
                    // neither written nor counted, so the next play reads it again from the same
                    // offset.
                    while ((len = fis.read(buffer)) >= 0) {
                        if (!playing) {
                            break;
                        }
                        System.out.println("write pcm data");
                        track.write(buffer, 0, len);
                        position += len;
                    }
                    fis.close();
                    // A pause or release ended the loop: the track stays for the next play, or
                    // release() has freed it.
                    if (!playing) {
                        return;
                    }
                    // Reached only at end of file: the track is freed and COMPLETED is reported.
                    track.release();
                    playing = false;
                    state.setState(PlayerState.COMPLETED);
                    notifyState();
                } catch (Exception e) {
                    Log.w("LordaViaMediaPlayer", e);
                    state.setState(PlayerState.ERROR);
                    notifyState();
                }
            }
        });
    }

    /**
     * Posts a copy of the state to the main thread, so the listener sees the value at call time
     * and not later changes made by the writer.
     */
    private void notifyState() {
        if (stateListener != null) {
            MyApp.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    stateListener.onStateChanged(new PlayerState(state));
                }
            });
        }
    }
}
