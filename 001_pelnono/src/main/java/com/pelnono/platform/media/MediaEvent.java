package com.pelnono.platform.media;

import java.util.EventObject;

/**
 * The <code>MediaEvent</code> class represents an media-related event which
 * indicates that media's state has changed, or playback has reached a certain
 * elapsed time.
 * 
 */
public class MediaEvent extends EventObject
{
    /**
     * The stream-title constructor leaves this null. It is package-private, so classes in this
     * package can set it directly.
     */
    Media media = null;

    /**
     * Stays 0 unless a constructor that takes elapsedTime is used.
     */
    private int elapsedTime = 0;

    private String streamTitle = null;

    /**
     * Constructs a <code>MediaEvent</code> given its source.
     * 
     * @param source
     *            Object
     */
    public MediaEvent(Object source)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every constructor
        // needs a non-null source.
        super(source);
    }

    /**
     * Constructs a <code>MediaEvent</code> given its source and media.
     * 
     * @param source
     *            Object
     * @param media
     *            Media
     */
    public MediaEvent(Object source, Media media)
    {
        this(source);
        this.media = media;
    }

    /**
     * Constructs a stream event containing title information
     * 
     * @param source
     * @param elapsedTime
     * @param streamTitle
     */
    public MediaEvent(Object source, int elapsedTime, String streamTitle)
    {
        this(source);
        this.streamTitle = streamTitle;
        this.elapsedTime = elapsedTime;
    }

    /**
     * Constructs a <code>MediaEvent</code> given its source, media and the
     * time elapsed.
     * 
     * @param source
     *            Object
     * @param media
     *            Media
     * @param elapsedTime
     *            int
     */
    public MediaEvent(Object source, Media media, int elapsedTime)
    {
        this(source, media);
        this.elapsedTime = elapsedTime;
    }

    /**
     * Retrieves the elapsed time.
     * 
     * @return int The elapsed Time.
     */
    public int getElapsedTime()
    {
        return elapsedTime;
    }

    /**
     * Retrieves stream title.
     * 
     * @return String
     */
    public String getStreamTitle()
    {
        return streamTitle;
    }

    /**
     * Retrieves the source media.
     * 
     * @return Media.
     */
    public Media getMedia()
    {
        return media;
    }
}
