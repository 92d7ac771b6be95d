/*
 * Carries a playback command code and an elapsed time between the code that controls playback and
 * the code that plays it.
 */
package com.pelnono.platform.audio;

public class AudioControl
{
	private static final int STOP        = 0;
    private static final int PLAY        = 1;
    private static final int PAUSE       = 2;
    private static final int RESUME      = 3;
	
	/**
	 * Static, so all instances share one command and one time.
	 */
	private static int command = 0; 
    private static int time = 0;

    public void setCommand(int cmd)
    {
    	command = cmd;
    }
    
    public void setTime(int t)
    {
    	time = t;
    }
    
    public int getTime()
    {
    	return time;
    }
    
    public int getCommand()
    {
    	return command;
    }
}
