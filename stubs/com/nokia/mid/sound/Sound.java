// Stands in for the Nokia UI API (com.nokia.mid.sound), a device API that no package registry
// serves. Written from this game's calls: the speaker is a device, so only the state is kept.
package com.nokia.mid.sound;

public class Sound {
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    /** loops 0 repeats until stop(); the stand-in plays nothing and stays in PLAYING. */
    public void play(int loops) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    /** 0 while playing. */
    public int getState() {
        return state;
    }
}
