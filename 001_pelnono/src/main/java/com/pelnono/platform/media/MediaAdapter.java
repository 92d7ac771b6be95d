package com.pelnono.platform.media;

/**
 * This class implements basic event listener methods. All listener methods are
 * empty.
 * 
 */
public class MediaAdapter implements MediaListener
{

    /**
     * Fired when playback has started.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackStarted(MediaEvent event)
    {
    }

    /**
     * Fired when playback has stopped.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackStopped(MediaEvent event)
    {
    }

    /**
     * Fired when playback has paused.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackPaused(MediaEvent event)
    {
    }

    /**
     * Fired when playback has resumed.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackResumed(MediaEvent event)
    {
    }

    /**
     * Fired when playback has ended.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackEnded(MediaEvent event)
    {
    }

    /**
     * Fired when playback has forwarded.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackForward(MediaEvent event)
    {
    }

    /**
     * Fired when playback has rewound.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackRewind(MediaEvent event)
    {
    }

    /**
     * Fired when playback has reached the preset time increment.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackTimeUpdate(MediaEvent event)
    {
    }

    /**
     * Regularly updated stream get connecting status.
     * 
     * @param MediaEvent
     *            event
     */
    public void streamConnecting(MediaEvent event)
    {
    }

    /**
     * Fired when stream connection has failed.
     * 
     * @param MediaEvent
     *            event
     */
    public void streamFailed(MediaEvent event)
    {
    }

    /**
     * Regularly updated if the stream support it, gets stream and title
     * information.
     * 
     * @param MediaEvent
     *            event
     */
    public void streamTitleChanged(MediaEvent event)
    {
    }

    /**
     * Fired when playlist ends.
     * 
     * @param MediaEvent
     *            event
     */
    public void playlistEnd(MediaEvent event)
    {
    }

    /**
     * Fired when the device is busy.
     * 
     * @param MediaEvent
     *            event
     */
    public void deviceBusy(MediaEvent event)
    {
    }

    /**
     * Fired when the player reports an error on its status.
     * 
     * @param MediaEvent
     *            event
     */
    public void playbackError(MediaEvent event)
    {
    }

}
