package com.pelnono.platform.media;

import com.pelnono.platform.util.LightweightEventSupport;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The abstract implementation for the MediaPlayer interface.
 *
 */
public abstract class AbstractMediaPlayer implements MediaPlayer
{
  private static final String            LOG_NAME    =  
                                                "com.pelnono.platform.media";
                                                
  /**
   * Starts at 2; setState stores any int without checking it.
   */
  protected int                          state   = 2;
  
  private LightweightEventSupport        eventSupport  = null;

  private Media                          media = null;


  protected boolean                      shuffle = false;

  /**
   * togglePlaybackMode keeps this in 0 to 2, but setPlaybackMode stores any value unchecked.
   */
  protected int                          playbackMode = 0;

  //--------------------------- private static properties ---------------------
  private static Log               log =
                                   LogFactory.getLog(LOG_NAME);
  
  /**
   *  Constructs an AbstractMediaPlayer instance.
   */
  public AbstractMediaPlayer()
  {
    log.trace("called.");
    // Created only here and never reassigned, so the listener methods below always have an event
    // support to use.
    eventSupport  = new LightweightEventSupport();
  }

  /**
   * Adds a <code>MediaListener</code>.
   *
   * @param listener MediaListener The listener to be added.
   */
  public void addMediaListener(MediaListener listener)
  {
    log.trace("called.");
    eventSupport.addEventListener(listener);
  }

  /**
   * Removes a <code>MediaListener</code>.
   *
   * @param listener MediaListener The listener to be removed.
   */
  public void removeMediaListener(MediaListener listener)
  {
    log.trace("called.");
    eventSupport.removeEventListener(listener);
  }

  /**
   * Gets the media played by this MediaPlayer.
   *
   * @return Media The media played by this MediaPlayer.
   */
  public Media getMedia()
  {
    log.trace("called.");
    return media;
  }

  /**
   * Sets the media played by this MediaPlayer.
   *
   * @param newMedia Media
   */
  public void setMedia(Media newMedia)
  {
    media = newMedia;
  }
  
  /**
   * Reads the metadata of the given media; this base implementation does
   * nothing.
   * @param media the media object.
   * @return boolean always false here
   */
  public boolean getMetadata(Media media)
  {
    if (log.isTraceEnabled())
    {
      log.trace("called - " + media);
    }
    return false;
  }
  
  /**
   * Gets the MediaPlayer's state.
   *
   * @return int
   */
  public int getState()
  {
    log.trace("called.");
    return state;
  }
  
  /**
   * Sets the MediaPlayer's state.
   *
   * @param state int
   */
  public void setState(int state)
  {
    log.trace("called.");
    this.state = state;
  }

 /**
   * Pause the currently playing media.
   */
 public void pause() throws MediaException
 {
   log.trace("called.");
   fireMediaEvent("playbackPaused");
 }

 /**
  * Play the player from the state it's currently in.
  */
 public void play() throws MediaException
 {
   log.trace("called.");
   fireMediaEvent("playbackStarted");
 }

 /**
  * Play the specified <code>Media</code>.
  *
  * @param media Media
  */
 public void play(Media media) throws MediaException
 {
   log.trace("called.");
   // The argument is not stored; the event carries the media set through setMedia.
   fireMediaEvent("playbackStarted");
 }


  /**
   * Stops media play.
   */
  public void stop() throws MediaException
  {
    log.debug("called.");
    fireMediaEvent("playbackStopped");
  }

 /**
   * Plays the player forwardly.
   */
  public void forward() throws MediaException
  {
    log.trace("called.");
    // Listeners receive playbackStarted here, the same event that play() sends.
    fireMediaEvent("playbackStarted");
  }

  /**
   * Rewinds the currently playing media.
   */
  public void back() throws MediaException
  {
    log.trace("called.");
    fireMediaEvent("playbackStarted");
  }

  /**
   *Seek to a specific point of the media.
   */
  public void seek(int position) throws MediaException
  {
    // Fires no event.
    log.trace("called.");
  }

 /**
  * Resumes play from a paused state.
  */
  public void resume() throws MediaException
  {
    log.trace("called.");
    fireMediaEvent("playbackResumed");
  }


  /**
   * Is shuffle mode on.
   *
   * @return boolean
   */
  public boolean getShuffleMode()
  {
    return shuffle;
  }


  /**
   * Sets shuffle mode.
   *
   * @param shuffleMode boolean
   */
  public void setShuffleMode(boolean shuffleMode)
  {
    shuffle =  shuffleMode;
  }

  /**
   * Does the MediaPlayer supports shuffle mode.
   */
  public boolean  supportsShuffleMode()
  {
    return false;
  }

  /**
   * Returns the playback mode.
   *
   * @return int The playback mode.
   */
  public int  getPlaybackMode()
  {
    return playbackMode;
  }

  /*
   * Sets the playback mode.
   */
  public void setPlaybackMode(int mode)
  {
    playbackMode = mode;
  }

  /**
   * Toggles the playback mode, wrapping back to the first mode after the last.
   */
  public void togglePlaybackMode()
  {
    // The post-increment compares the old value: 0 becomes 1, 1 becomes 2, and 2 or more passes
    // through 3 and resets to 0.
    if (playbackMode++ >= 2)
    {
      playbackMode = 0;
    }
  }

  /**
   * Does this MediaPlayer supports continuous playback mode.
   */
  public boolean supportsContinuousMode()
  {
    return false;
  }

  /**
   * Returns true if the playback mode is CONTINUOUS.
   */
  public boolean getContinuousMode()
  {
    return getPlaybackMode() == CONTINUOUS;
  }

  /**
   * Sets the playback mode to CONTINUOUS when true, else to NORMAL.
   */
  public void setContinuousMode(boolean continuous)
  {
    setPlaybackMode(continuous ? CONTINUOUS : NORMAL);
  }

  /**
   * Returns the iterator of the playlist.
   *
   * @return Iterator The iterator of the playlist.
   */
  public Iterator getPlaylistIterator()
  {
    return null;
  }

  /**
   * Fire the specified <code>MediaEvent</code>.
   *
   * Builds an event object for the current media and fires the
   * specified event.
   *
   * @param methodName String The event name.
   */
  public void fireMediaEvent(String methodName)
  {
    // With trace on and media set, media.toURL() runs, which can open the media URL and set its
    // source as a side effect.
    if (log.isTraceEnabled())
      log.trace(" mediaURL - " + (media == null ? null : media.toURL()) +"; event - "
                + methodName);
   // methodName must name a MediaListener method, such as playbackPaused; the event carries the
   // current media, which may be null.
   eventSupport.fireEvent(MediaListener.class, methodName,
                             new MediaEvent(this, media));
  }

  /**
   * Fires an MediaEvent .
   */
  public void fireMediaEvent(MediaEvent   event, String methodName)
  {
    if (log.isTraceEnabled())
      log.trace(" called; event - " + methodName);
     eventSupport.fireEvent(MediaListener.class, methodName, event);
  }


  /*
   * Fire on playback time update.
   */
  public void fireTimeUpdate(int elapsedTime)
  {
    if (log.isTraceEnabled())
      log.trace(" called; elapsedTime - " + elapsedTime);
    // Unlike fireMediaEvent, this calls each listener's playbackTimeUpdate directly rather than
    // selecting the method by name.
    MediaEvent                event = new MediaEvent(this, media, elapsedTime);

    // Fire the time update event.

    Vector listeners = eventSupport.getListeners();

    // make sure intended listener actually exists
    if( listeners == null ) return;

    // The size is read once before the loop. Each entry is cast to MediaListener, which holds
    // because only addMediaListener registers listeners here.
    int size = listeners.size();

    for( int i = 0; i < size; i++ )
    {
      ((MediaListener)(listeners.get( i ))).playbackTimeUpdate (event);
    }

  }

  /*
   * Fire on stream title update.
   */
  public void fireTitleUpdate(int elapsedTime, String title)
  {
    if (log.isTraceEnabled())
      log.trace(" called; elapsedTime - " + elapsedTime + "; title - " +
                title);

    // Null or whitespace-only titles send no event. The event built below holds only time and
    // title, with no media.
    if (title == null || title.trim().length() == 0)
      return;

    fireMediaEvent(new MediaEvent(this, elapsedTime, title),
                                  "streamTitleChanged");



  }


  /*
   * fire the playtime update event
   */
  public void fireTimeUpdate(MediaEvent   event)
  {

    if (log.isTraceEnabled())
      log.trace(" called; elapsedTime - " + event.getElapsedTime());

    // Fire time update event.   
    
    Vector listeners = eventSupport.getListeners();
     
    // make sure intended listener actually exists
    if( listeners == null ) return;

    int size = listeners.size();

    for( int i = 0; i < size; i++ )
    {
      ((MediaListener)(listeners.get( i ))).playbackTimeUpdate(event);
    }

  }

}
