package com.pelnono.platform.media;

import java.util.EventListener;

/**
 *  MediaListener is the base interface for classes that will listen for
 *  <code>MediaEvent</code>s fired by implementers of the 
 *  <code>MediaPlayer</code> interface, who should be calling the interface 
 *  methods of MediaListener on listeners they are maintaining.  A listener 
 *  listens for any events that it wants to, by implementing the interface
 *  methods as desired. When finished, listeners should remove themselves
 *  from any <code>MediaPlayer<code>s they are registered with using the
 *  <code>MediaPlayer</code>'s <code>removeMediaListener()</code> method.
 */
public interface MediaListener extends EventListener
{
	/**
	 * Each string value spells the name of the listener method that handles that event, so
	 * PLAYBACK_STARTED maps to playbackStarted(). Keep the two in step when adding or renaming an
	 * event.
	 */
	public final static String PLAYBACK_STARTED    = "playbackStarted";
	public final static String PLAYBACK_STOPPED    = "playbackStopped";
	public final static String PLAYBACK_PAUSED     = "playbackPaused";
	public final static String PLAYBACK_RESUMED    = "playbackResumed";
	/**
	 * PLAYBACK_ENDED and PLAYLIST_END are separate events. A player can send playbackEnded for
	 * each item and playlistEnd once the whole list is done.
	 */
	public final static String PLAYBACK_ENDED      = "playbackEnded";
	public final static String STREAM_CONNECTING   = "streamConnecting";
	public final static String STREAM_FAILED       = "streamFailed";
	/**
	 * No constant exists for playbackTimeUpdate. Position changes are reported through
	 * MediaPlayer.fireTimeUpdate rather than through a typed event string.
	 */
	public final static String STREAM_TITLE_CHANGED= "streamTitleChanged";
	public final static String PLAYLIST_END        = "playlistEnd";
    /**
     * DEVICE_BUSY and PLAYBACK_ERROR follow the same rule as the constants above: the value equals
     * the name of the handling method.
     */
    public final static String DEVICE_BUSY         = "deviceBusy";
    public final static String PLAYBACK_ERROR      = "playbackError";
    
	/**
	 *  Notifies listeners that playback has started.
	 *
	 *  @param event the media event that occurred
	 */
	public void playbackStarted(MediaEvent event);
	
	/**
	 *  Notifies listeners that playback has been stopped.
	 *
	 *  @param event the media event that occurred
	 */
	public void playbackStopped(MediaEvent event);
	
	/**
	 *  Notifies listeners that playback has been paused.
	 *
	 *  @param event the media event that occurred
	 */
	public void playbackPaused(MediaEvent event);
	
	/**
	 *  Notifies listeners that playback has resumed after a pause.
	 *
	 *  @param event the media event that occurred
	 */
	public void playbackResumed(MediaEvent event);
	
	/**
	 *  Notifies listeners that playback has ended.
	 *
	 *  @param event the media event that occurred
	 */
	public void playbackEnded(MediaEvent event);
	
	/**
	 *  Notifies listeners that playback position has changed.  This method should
	 *  be called as frequently a possible without hurting performance.
	 *
	 *  @param event the media event that occurred
	 */
	public void playbackTimeUpdate(MediaEvent event);
	
    /**
	 *  Notifies listeners of <code>Media</code> events of type STREAM_CONNECTING.
	 *
	 *  @param event the media event that occurred.
	 */
	public void streamConnecting(MediaEvent event);
	
	/**
	 *  Notifies listeners of <code>Media</code> events of type STREAM_FAILED.
	 *
	 *  @param event the media event that occurred.
	 */
	public void streamFailed(MediaEvent event);
	
	/**
	 *  Notifies listeners of <code>Media</code> events of type STREAM_TITLE_CHANGED.
	 *
	 *  @param event the media event that occurred.
	 */
	public void streamTitleChanged(MediaEvent event);
	
	
	/**
	 * Notifies listeners that the player has reached the end of it's playlist.
	 *
	 *  @param event the media event that occurred.
	 */
	public void playlistEnd(MediaEvent event);
    
    /**
     *  Notifies listeners that the device has become busy and/or
     * audio capture has been suspended (for example - audio capture in a 
     * telephone - if audio playback starts, or by the user who initiates
     * a voice call.  The <code>MediaEvent</code> passed to this method
     * indicates in which direction the device has become busy.
     */
    public void deviceBusy(MediaEvent event);
    
    /**
     * Notifies listeners that an error in the media player has occurred.
     */
    public void playbackError(MediaEvent event);

}
