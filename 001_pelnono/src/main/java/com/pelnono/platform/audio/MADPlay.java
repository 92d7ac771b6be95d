/*
 * Java binding to the native madnative library, loaded once with the class; play hands an
 * AudioControl and a file path to madPlay.
 */
package com.pelnono.platform.audio;

public class MADPlay
{
    static
    {
        System.loadLibrary("madnative");
    }

    public native void madPlay(AudioControl ac, String filename);

    public native void madPause();

    public native void madStop();

    public native void madResume();

    public native int getTime();

    public void play(AudioControl ac, String filename)
    {
        madPlay(ac, filename);
    }
}
