package com.pelnono.platform.media;

import java.util.Iterator;

/**
 * Defines a generic interface for media players. Media players will fire
 * playback events to an object implementing the <code>MediaListener</code>
 * interface
 * 
 * @see Media 
 * 
 */
public interface MediaPlayer
{
	/**
	 * Values returned by getState and accepted by setState.
	 */
	public static final int PLAYING = 0;
	public static final int PAUSED = 1;
	public static final int STOPPED = 2;
	/**
	 * Command names, one for each playback action.
	 */
	public static final String PAUSE = "pause";
	public static final String PLAY = "play";
	public static final String RESUME = "resume";
	public static final String STOP = "stop";

	/**
	 * Modes for getPlaybackMode and setPlaybackMode. They reuse 0 to 2, like the states above, so
	 * an int alone cannot say which set it came from.
	 */
	public static final int NORMAL = 0;
	public static final int CONTINUOUS = 1;
	public static final int REPEAT = 2;

	/**
	 * This is the highest mode value, not a count. There are three modes (0..2) but MAX_MODES is
	 * 2, so valid modes run from NORMAL to MAX_MODES inclusive.
	 */
	public static final int MAX_MODES = REPEAT;

	/**
	 * Listeners added here receive the events fired by the fireMediaEvent, fireTimeUpdate and
	 * fireTitleUpdate methods.
	 */
	public void addMediaListener(MediaListener listener);

	public void removeMediaListener(MediaListener listener);

	public Media getMedia();

	public void setMedia(Media media);

	public int getState();

	public void setState(int state);

	public void pause() throws MediaException;

	public void play() throws MediaException;
	
	/**
	 * Plays the given Media directly, as opposed to play(), which uses the Media set by setMedia.
	 */
	public void play(Media media) throws MediaException;

	public void stop() throws MediaException;

	public void forward() throws MediaException;

	public void back() throws MediaException;

	public void resume() throws MediaException;

	public void seek(int time) throws MediaException;
	
	public boolean getMetadata(Media media);

	/**
	 * Returns true if shuffle mode is on.
	 */
	public boolean getShuffleMode();

	/**
	 * Sets the shuffle mode on or off.
	 */
	public void setShuffleMode(boolean doShuffle);

	/**
	 * Returns true if this player supports shuffle mode.
	 */
	public boolean supportsShuffleMode();

	/**
	 * Returns the current playback mode.
	 */
	public int getPlaybackMode();

	/**
	 * Sets the playback mode.
	 */
	public void setPlaybackMode(int mode);

	/**
	 * Cycles playback mode to next in line. Skips any modes not supported by
	 * this player
	 */
	public void togglePlaybackMode();

	/**
	 * Returns true if this player supports continuous playback.
	 */
	public boolean supportsContinuousMode();

	/**
	 * Returns true if the playback mode is CONTINUOUS.
	 */
	public boolean getContinuousMode();

	/**
	 * Sets the playback mode to CONTINUOUS when true, else to NORMAL.
	 */
	public void setContinuousMode(boolean continuous);

	/**
	 * Returns an Iterator for the player's playlist, if applicable.
	 */
	public Iterator getPlaylistIterator();

	/**
	 * Fires a <code>MediaEvent</code>. Subclasses that implement
	 * <code>MediaPlayer</code> should call this method when the player
	 * needs to notify listeners.
	 * 
	 * @param type
	 *            the type of event. Should be one of the following: <br>
	 *            <li><b>PLAYBACK_STARTED </b><br>
	 *            <li><b>PLAYBACK_STOPPED </b><br>
	 *            <li><b>PLAYBACK_PAUSED </b><br>
	 *            <li><b>PLAYBACK_RESUMED </b><br>
	 *            <li><b>PLAYBACK_ENDED </b><br>
	 *            <li><b>PLAYLIST_END </b><br>
	 * 
	 */
	public void fireMediaEvent(String type);

	/**
	 * Fires a <code>MediaEvent</code>. Subclasses that implement
	 * <code>MediaPlayer</code> should call this method when the player
	 * needs to notify listeners.
	 * 
	 * @param me
	 *            the event to fire
	 * @param type
	 *            the type of event. Should be one of the following: <br>
	 *            <li><b>PLAYBACK_STARTED </b><br>
	 *            <li><b>PLAYBACK_STOPPED </b><br>
	 *            <li><b>PLAYBACK_PAUSED </b><br>
	 *            <li><b>PLAYBACK_RESUMED </b><br>
	 *            <li><b>PLAYBACK_ENDED</b><br>
	 *            <li><b>PLAYLIST_END </b><br>
	 * 
	 */
	public void fireMediaEvent(MediaEvent me, String type);

	/**
	 * Fires a playback time update.
	 * 
	 * @param time
	 *            the playback position in milliseconds
	 */
	public void fireTimeUpdate(int time);

	/**
	 * Fires a playback time update.
	 * 
	 * @param me
	 *            the media event that occurred
	 */
	public void fireTimeUpdate(MediaEvent me);

	/**
	 * Convenience method to track stream title metadata.
	 * 
	 * @param track
	 * @param title
	 */
	public void fireTitleUpdate(int track, String title);

}
