package com.lordavia.audiofitplus.audio.state;

/**
 * PlayerState provides a structure that holds the state of the audio player.
 */
public class PlayerState {
    // The state constants
    public static final int NONE = 0;
    /**
     * States are plain ints, and setState accepts any value without a range check.
     */
    public static final int IDLE = 1;
    public static final int PREPARING = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;
    public static final int COMPLETED = 5;
    public static final int ERROR = 6;
    // One of NONE, IDLE, PREPARING, PLAYING, PAUSED, COMPLETED or ERROR.
    private int state;
    // The audio position.
    private long position;
    private int flags;

    public PlayerState() {
        super();
        this.state = NONE;
        this.position = 0;
    }

    /**
     * Copy constructor for PlayerState, duplicates a PlayerState from the given state.
     */
    public PlayerState(PlayerState source) {
        this.state = source.state;
        this.position = source.position;
        this.flags = source.flags;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
