/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The emulated phone has no
 * speaker, so nothing is heard, but a tune keeps its length: 10 ms per byte of its data. From play
 * until the tune is over or stop is called, getState is SOUND_PLAYING, else SOUND_STOPPED.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final long length;
    private long endsAt;

    public Sound(byte[] data, int type) {
        length = data.length * 10L;
    }

    public void play(int loop) {
        endsAt = System.currentTimeMillis() + length * loop;
    }

    public void stop() {
        endsAt = 0;
    }

    public int getState() {
        return System.currentTimeMillis() < endsAt ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
