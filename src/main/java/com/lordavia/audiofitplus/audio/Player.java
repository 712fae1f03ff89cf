/*
 * Defines a common playback contract, covering opening a path, start, pause, seek, duration and
 * release. It also defines two callbacks, one for state changes and one for position updates in
 * milliseconds.
 */
package com.lordavia.audiofitplus.audio;

import com.lordavia.audiofitplus.audio.state.PlayerState;

/**
 * 音频播放接口
 */
public interface Player {

    void setDataSource(String path);

    /**
     * Implementations report each state change as a PlayerState passed to this listener.
     */
    void setStateListener(Player.StateListener stateListener);

    void start();

    void release();

    void pause();

    boolean isPlaying();

    int getDuration();

    void seekTo(int position);

    void setProgressListener(Player.ProgressListener progressListener);

    /**
     * 播放进度监听
     */
    interface ProgressListener {
        /**
         * 进度变化
         *
         * @param progress 当前进度，单位毫秒
         */
        void onPosition(int progress);
    }

    /**
     * 播放状态监听
     */
    interface StateListener {

        /**
         * 状态变化
         *
         * @param newState 新状态
         */
        void onStateChanged(PlayerState newState);
    }
}
