// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves: only what
// the game calls. A plain stand-in for the phone's tone player: it keeps its data and state and
// plays nothing.
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }
}
