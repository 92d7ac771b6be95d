package com.pelnono.platform.media;

import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.util.URLUtils;
import com.pelnono.platform.xml.InvalidElementException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * <code>Media</code> represents an abstraction of an audio/video item.
 * 
 */
public class Media
{
    // --------------------------- static final properties
    // ---------------------
    private static final String LOG_NAME = "com.pelnono.platform.media";

    /**
     * validSite matches this as a plain substring, so any text containing it counts.
     */
    private static final String DOWNLOAD_SITE = "music.download.com";

    private static final String EMPTY_STR = "";

    private static final String FILE_SCHEME = "file";

    private static final String HTTP_SCHEME = "http";

    private static final String MMS_SCHEME = "mms";

    private static final String MALFORMED_URL_MSG = "Malformed song URL in Media instance - ";

    private static final String NULL_ELEMENT_MSG = "Element is null.";

    private static final String WRONG_ELEMENT_MSG =
            "Element is not a song or page element.";

    // metadata keys
    protected static final String ALBUM = "album";

    protected static final String ARTIST = "artist";

    protected static final String BIT_RATE = "bitrate";

    protected static final String CHANNEL_MODE = "channelMode";
    
    protected static final String COMPOSER = "composer";

    protected static final String ENCODER = "encoder";

    protected static final String FILE_SIZE = "fileSize";

    protected static final String COMMENT = "comment";

    protected static final String COPYRIGHT = "copyright";

    protected static final String FORMAT = "format";

    protected static final String GENRE = "genre";

    protected static final String PLAYING_TIME = "playingTime";

    protected static final String PLAYING_TIME_STR = "playingTimeStr";

    protected static final String SAMPLE_RATE = "sampleRate";

    protected static final String SONG_URL = "songURL";

    protected static final String STREAM_URL = "streamURL";

    protected static final String TITLE = "title";

    protected static final String TRACK_NUMBER = "trackNumber";

    protected static final String YEAR = "year";

    protected static final String USER_DEFINED_URL = "userDefinedUrl";

    // XML Element names

    protected static final String PAGE_XPATH_PREFIX = "/page/";

    // --------------------------- private static properties
    // ---------------------
    private static Log log = LogFactory.getLog(LOG_NAME);

    // --------------------------- private instance data
    // ---------------------

    private HashMap metadata;

    /**
     * When set, this takes precedence over the path derived from the song URL in getAbsolutePath.
     */
    private String absolutePath = null;

    /**
     * toURL caches the URL here and may replace it with the http URL from the metadata.
     */
    private URL theURL = null;

    private String id;

    /**
     * Null until getType or setType runs; after setType it is never null again, at worst UNKNOWN.
     */
    private String type;

    private Object appContext;

    /**
     * One of UNKNOWN, STREAM or LOCAL; toURL only probes the URL while this is still UNKNOWN.
     */
    private String source = "unknown";

    public static final String STREAM = "stream";

    public static final String LOCAL = "local";

    public static final String ASF_STREAM_TYPE = "asfstream";

    public static final String ASF_TYPE = "asf";

    public static final String MP3_TYPE = "mp3";

    public static final String MPGA_TYPE = "mpga";

    public static final String M4A_TYPE = "m4a";

    public static final String M4P_TYPE = "m4p";

    public static final String SHOUTCAST_TYPE = "shoutcast";

    public static final String WAV_TYPE = "wav";

    public static final String WMA_TYPE = "wma";

    public static final String UNKNOWN = "unknown";

    public static final String VIDEO = "video";
    
    /**
     * setType matches these as lower-cased prefixes, while isVideo needs an exact, case-sensitive
     * name.
     */
    public static String[] VIDEO_EXTS = { "mpg", "mpeg", "avi", "wmv", "mov",
            "mp4", "m4v", "3gp", "3g2" };

    /**
     * Order matters for prefix matching in setType. These are checked before VIDEO_EXTS, so "mpga"
     * becomes MPGA_TYPE rather than video through the "mpg" prefix.
     */
    private static final String[] MUSIC_TYPES = { ASF_TYPE, MP3_TYPE,
            MPGA_TYPE, M4A_TYPE, M4P_TYPE, WAV_TYPE, WMA_TYPE };

    /**
     * These are compared exactly and before MUSIC_TYPES, so "asfstream" is not taken as "asf" by
     * prefix.
     */
    private static String[] streamTypes = { ASF_STREAM_TYPE, SHOUTCAST_TYPE };

    // XML element and attribute names

    public static final String SONG_EL = "song";

    public static final String ALBUM_EL = "album";

    public static final String ARTIST_EL = "artist";

    public static final String ARTIST_XPATH = "/page/artist";

    public static final String BIT_RATE_EL = "bitrate";

    public static final String CHANNEL_MODE_EL = "channelMode";
    
    public static final String COMMENT_EL = "comment";
    
    public static final String COMPOSER_EL = "composer";

    public static final String COPYRIGHT_EL = "copyright";

    public static final String ENCODER_EL = "encoder";

    public static final String FORMAT_EL = "format";

    public static final String FILE_SIZE_EL = FILE_SIZE;
    
    public static final String FILE_SIZE_XPATH = "/page/fileSize";
    
    public static final String GENRE_EL = GENRE;
    
    public static final String GENRE_XPATH = "/page/genre";
    
    public static final String PLAYING_TIME_EL = PLAYING_TIME;
    
    public static final String PLAYING_TIME_STR_EL = PLAYING_TIME_STR;

    public static final String SAMPLE_RATE_EL = "sampleRate";

    public static final String SONG_URL_EL = SONG_URL;

    public static final String SONG_URL_XPATH = PAGE_XPATH_PREFIX + SONG_URL;

    public static final String STREAM_URL_EL = STREAM_URL;

    public static final String TITLE_EL = TITLE;

    public static final String TITLE_XPATH = PAGE_XPATH_PREFIX + TITLE;

    public static final String TRACK_NUMBER_EL = TRACK_NUMBER;

    public static final String USER_DEFINED_EL = USER_DEFINED_URL;

    public static final String YEAR_EL = YEAR;

    public static final String YEAR_XPATH = PAGE_XPATH_PREFIX + YEAR; 

    /**
     * Constructs an empty <code>Media</code>.
     */
    public Media()
    {
        // All metadata values are strings; numeric fields are stored with Integer.toString and
        // parsed again on read.
        metadata = new HashMap();
    }

    public Media(String absolutePath, String genericPath)
    {
        this();
        // The absolute path is used as given; genericPath is only stored as the song URL.
        this.absolutePath = absolutePath;
        metadata.put(SONG_URL, genericPath);
    }

    /**
     * Constructs an instance based on the give url.
     * 
     * @param url
     *            URL
     */
    public Media(URL url)
    {
        this();
        if (url != null)
        {
            // Both keys get the decoded text, while theURL keeps the URL as given, so "a%20b" is
            // stored as "a b". A null url leaves an empty Media.
            metadata.put(SONG_URL, decodeURLText(url.toString()));
            metadata.put(STREAM_URL, decodeURLText(url.toString()));
            theURL = url;
        }
    }

    /**
     * Constructs a <code>Media</code> from the given XML <code>Element</code>.
     * 
     * @param mediaElement
     *            Element
     * @throws InvalidElementException
     */
    public Media(Element mediaElement) throws InvalidElementException
    {
        this();
        populate(mediaElement);
    }

    /**
     * Populates this <code>Media</code> with the given XML <code>Element</code>
     * .
     * 
     * @param mediaElement
     *            Element
     * @throws InvalidElementException
     */
    public void populate(Element mediaElement)
            throws InvalidElementException
    {
        if (mediaElement == null)
        {
            throw new InvalidElementException(NULL_ELEMENT_MSG);
        }
        // Only song or page elements are accepted, compared after trimming the name.
        String name = mediaElement.getName().trim();

        if (!(name.equals(SONG_EL)) && !(name.equals("page")))
        {
            throw new InvalidElementException(WRONG_ELEMENT_MSG + name);
        }
        // A missing id becomes the empty string, never null.
        String tmpId = mediaElement.getAttributeValue("id");

        // Sets the id.
        setID(tmpId == null ? EMPTY_STR : tmpId);

        // Retrieves the sub-elements.
        List mediaChildren = mediaElement.getChildren();
        Iterator childIt = mediaChildren.iterator();
        Element childEl = null;
        String childName = null, childValue = null;

        // Assigns values of sub-elements to the metadata.

        while (childIt.hasNext())
        {
            childEl = (Element) childIt.next();
            childName = childEl.getName().trim();
            childValue = childEl.getText().trim();
            // Blank children are skipped so they cannot overwrite a value, and a later child with
            // the same name replaces an earlier one. Existing metadata is kept rather than
            // cleared, and child names become keys verbatim.
            if (childValue.length() > 0)
            {
                metadata.put(childName, childValue);
            }
        }
    }

    /**
     * Clears an attribute of the Media object. If the attribute was not set,
     * then the attempt is ignored and false is returned.
     * 
     * @param name
     *            String
     * @return boolean indicates the success or failure
     */
    public boolean clearAttribute(String name)
    {
        boolean result = false;
        // HashMap.remove also returns null when the key was mapped to null, so clearing a null
        // value reports false.
        Object obj = metadata.remove(name);
        if (obj != null)
            result = true;
        return result;
    }

    /**
     * Gets the id of this song.
     * 
     * @return String
     */
    public String getID()
    {
        return id;
    }

    /**
     * Gets the absolute file path of this media item.
     * 
     * Returns null if no path is known or the song URL is an http URL.
     * 
     * @return String
     */
    public String getAbsolutePath()
    {
        if (absolutePath != null)
            return absolutePath;

        // This is not cached; each call maps the song URL again.
        String genericPath = (String) metadata.get(SONG_URL);

        // The "http" prefix also excludes https paths, which yield null.
        if (genericPath != null && !genericPath.startsWith(HTTP_SCHEME))
        {
            return FileMapper.getInstance().genericToPlatform(
                            genericPath);
        } else
        {
            return null;
        }
    }

    /**
     * Sets the absolute file path of this media item.
     * 
     *
     */
    public void setAbsolutePath(String path)
    {
        absolutePath = path;
    }

    /**
     * Gets the album.
     * 
     * @return String the album
     */
    public String getAlbum()
    {
        return (String) metadata.get(ALBUM);
    }

    /**
     * Gets the artist.
     * 
     * @return String the artist
     */
    public String getArtist()
    {
        return (String) metadata.get(ARTIST);
    }

    /**
     * Gets the channel mode
     * 
     * @return String the channel mode.
     */
    public String getChannelMode()
    {
        return (String) metadata.get(CHANNEL_MODE);
    }
    
    /**
     * Gets the composer
     * 
     * @return String the composer
     */
    public String getComposer()
    {
        return (String) metadata.get(COMPOSER);
    }
    
    /**
     * Gets the requested attribute.
     * 
     * @param name
     *            attribute name
     * @return String or null if nothing found
     */
    public String getAttribute(String name)
    {
        return (String) metadata.get(name);
    }

    /**
     * Returns the bit rate.
     * 
     * @return String bit rate
     */
    public String getBitRate()
    {
        return (String) metadata.get(BIT_RATE);
    }

    /**
     * Gets the comment.
     * 
     * @return String the comment
     */
    public String getComment()
    {
        return (String) metadata.get(COMMENT);
    }

    /**
     * Gets the copyright information.
     * 
     * @return String The copyright information.
     */
    public String getCopyrightInfo()
    {
        return (String) metadata.get(COPYRIGHT);
    }

    /**
     * Gets the encoder.
     * 
     * @return String The encoder.
     */
    public String getEncoder()
    {
        return (String) metadata.get(ENCODER);
    }

    /**
     * Gets the format.
     * 
     * @return String The format.
     */
    public String getFormat()
    {
        return (String) metadata.get(FORMAT);
    }

    /**
     * Gets the file size.
     * 
     * @return the file size in bytes or 0 if it hasn't been computed.
     */
    public int getFileSize()
    {
        return this.getNumericMetadata(FILE_SIZE);
    }

    /**
     * Gets the path to the song, or null if the song URL is an http URL.
     * 
     * @return String
     */
    public String getPath()
    {
        String songPath = (String) metadata.get(SONG_URL);

        // Unlike getAbsolutePath, this returns the generic path without platform mapping.
        if (songPath != null && !songPath.startsWith("http"))
        {
            return songPath;
        } else
        {
            return null;
        }
    }

    /**
     * Gets the stream path of this media item.
     * 
     * @return String
     */
    public String getStreamPath()
    {
        return (String) metadata.get(STREAM_URL);
    }

    /**
     * Gets the genre.
     * 
     * @return String The genre.
     */
    public String getGenre()
    {
        return (String) metadata.get(GENRE);
    }

    /**
     * Gets the playing time.
     * 
     * @return int The playing time.
     */
    public int getPlayingTime()
    {
        return this.getNumericMetadata(PLAYING_TIME);
    }

    /**
     * Gets the playing time in string format.
     * 
     * @return String The playing time.
     */
    public String getPlayingTimeString()
    {
        return (String) metadata.get(PLAYING_TIME_STR);
    }

    /**
     * Gets the title.
     * 
     * @return String The title.
     */
    public String getTitle()
    {
        return (String) metadata.get(TITLE);
    }

    /**
     * Gets the track number.
     * 
     * @return int
     */
    public int getTrackNumber()
    {
        return this.getNumericMetadata(TRACK_NUMBER);
    }

    /**
     * Gets the the media type that is determined from the URL or file extension.
     * 
     * If no URL can be determined, the media type will be null.
     * 
     *  
     */
    public String getType()
    {
        // A cached type, including UNKNOWN, is returned without reading the URL again; it stays
        // null only while no URL can be found.
        if (type != null)
            return type;

        String result = null;
        URL url = toURL();

        if (url != null)
        {
            // The URL's extension is tried first, then the extension of the absolute path.
            result = URLUtils.getExtension(url);
            if (!setType(result))
            {
                result = URLUtils.getExtension(getAbsolutePath());
                if (!setType(result))
                {
                    // Assigning type directly here leaves source unchanged, unlike setType for
                    // stream types; https URLs also match.
                    if (url.getProtocol().startsWith(HTTP_SCHEME))
                    {
                        // assume a shoutcast stream
                        type = SHOUTCAST_TYPE;
                    }
                }
            }
        }
        return type;
    }

    /**
     * Sets the media type from the given extension.
     * 
     * @param ext
     *            the file extension
     * @return true if the extension is a known type
     */
    public boolean setType(String ext)
    {
        // The type is reset first, so any failed match leaves UNKNOWN rather than the previous
        // type.
        type = UNKNOWN;

        if (ext == null || ext.length() == 0)
            return false;

        // Stream types need an exact, case-sensitive match and also mark the source as a stream.
        for (int i = 0; i < streamTypes.length; i++)
        {
            if (ext.equals(streamTypes[i]))
            {
                type = ext;
                source = STREAM;
                return true;
            }
        }
        for (int i = 0; i < MUSIC_TYPES.length; i++)
        {
            // This is a prefix match on the lower-cased extension, so "MP3x" maps to "mp3".
            if (ext.toLowerCase().startsWith(MUSIC_TYPES[i]))
            {
                type = MUSIC_TYPES[i];
                return true;
            }
        }
        for (int i = 0; i < VIDEO_EXTS.length; i++)
        {
            if (ext.toLowerCase().startsWith(VIDEO_EXTS[i]))
            {
                type = VIDEO;
                return true;
            }
        }
        return false;
    }

    /**
     * Is this extension a video type?
     * 
     * @return
     */
    public static boolean isVideo(String ext)
    {
        if (ext == null || ext.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < VIDEO_EXTS.length; i++)
        {
            // This is an exact, case-sensitive match, unlike the prefix matching in setType, so
            // "MPG" is not video here.
            if (ext.equals(VIDEO_EXTS[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Is this extension a music type?
     * 
     * @return
     */
    public static boolean isMusic(String ext)
    {
        if (ext == null || ext.length() == 0)
        {
            return false;
        }
        for (int i = 0; i < MUSIC_TYPES.length; i++)
        {
            if (ext.equals(MUSIC_TYPES[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the user-defined URL path to the song. This can be a file or stream, stream or
     * local.
     * 
     * @return String
     */
    public String getUserDefinedURL()
    {
        return (String) metadata.get(USER_DEFINED_URL);
    }

    /**
     * Gets the sample rate.
     * 
     * @return int The sample rate.
     */
    public int getSampleRate()
    {
        return this.getNumericMetadata(SAMPLE_RATE);
    }

    /**
     * Gets the http URL found in the songURL, or else in the streamURL.
     * 
     * @return the stream URL as a URL object
     */
    public URL getStreamURL()
    {
        URL result = null;
        String urlStr = (String) metadata.get(SONG_URL);

        // The song URL wins when it is http. If it is malformed, null is returned without trying
        // the stream URL.
        if (urlStr != null && urlStr.startsWith(HTTP_SCHEME))
        {
            try
            {
                result = new URL(urlStr);
            } catch (MalformedURLException use)
            {
                log.error(MALFORMED_URL_MSG + urlStr);
                return null;
            }

        } else
        {
            urlStr = (String) metadata.get(STREAM_URL);
            if (urlStr != null && urlStr.startsWith(HTTP_SCHEME))
            {
                try
                {
                    result = new URL(urlStr);
                } catch (MalformedURLException use)
                {
                    log.error(MALFORMED_URL_MSG + urlStr);
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * Gets the year.
     * 
     * @return String The year.
     */
    public String getYear()
    {
        return (String) metadata.get(YEAR);
    }

    /**
     * Gets the applications context object for this media
     * 
     * @return Object
     */
    public Object getAppContext()
    {
        return appContext;
    }

    /**
     * Gets if this instance represents a streaming URL.
     * 
     * @return boolean
     */
    public boolean isStream()
    {
        // Only an unknown source triggers toURL, which may open the URL to classify it.
        if (source.equals(UNKNOWN))
        {
            this.toURL();
        }
        return source.equals(STREAM);
    }

    /**
     * Sets the applications context object for this media.
     * 
     * @param appContext
     *            the object containing the application context
     */
    public void setAppContext(Object appContext)
    {
        this.appContext = appContext;
    }

    /**
     * Sets the id.
     * 
     * @param id
     *            String
     */
    public void setID(String id)
    {
        this.id = id;
    }

    /**
     * Sets the streaming URL for this media item. This should always be a
     * http://..., i.e., it should point to a shoutcast stream.
     * 
     * @param url
     *            String
     */
    public void setStreamURL(String url)
    {
        // Null is ignored; other values are URL-decoded before they are stored.
        if (url != null)
        {
            metadata.put(STREAM_URL, URLDecoder.decode(url));
        }
    }

    /**
     * Sets album.
     * 
     * @param album
     *            String
     */
    public void setAlbum(String album)
    {
        metadata.put(ALBUM, album);
    }

    /**
     * Sets artist.
     * 
     * @param artist
     *            String
     */
    public void setArtist(String artist)
    {
        metadata.put(ARTIST, artist);
    }

    /**
     * Sets composer
     * 
     * @param composer
     *            String
     */

    public void setComposer(String composer)
    {
        metadata.put(COMPOSER, composer);
    }

    /**
     * Sets a custom attribute.
     * 
     * @param name
     * @param value
     */
    public void setAttribute(String name, String value)
    {
        metadata.put(name, value);
    }

    /**
     * Sets the bit rate.
     * 
     * @param bitRate
     *            String The bitrate.
     */
    public void setBitRate(String bitRate)
    {
        metadata.put(BIT_RATE, bitRate);
    }

    /**
     * Sets comment.
     * 
     * @param comment
     *            String
     */
    public void setComment(String comment)
    {
        metadata.put(COMMENT, comment);
    }

    /**
     * Sets copyright info.
     * 
     * @param copyrightInfo
     *            String The copyright information.
     */
    public void setCopyrightInfo(String copyrightInfo)
    {
        metadata.put(COPYRIGHT, copyrightInfo);
    }

    /**
     * Sets the encoder.
     * 
     * @param encoder
     *            String
     */
    public void setEncoder(String encoder)
    {
        metadata.put(ENCODER, encoder);
    }

    /**
     * Sets the format.
     * 
     * @param format
     *            String
     */
    public void setFormat(String format)
    {
        metadata.put(FORMAT, format);
    }

    /**
     * Sets the file size.
     * 
     * @param fileSize
     *            size in bytes
     */
    public void setFileSize(int fileSize)
    {
        metadata.put(FILE_SIZE, Integer.toString(fileSize));
    }

    /**
     * Sets the file path.
     * 
     * @param songPath
     *            String
     */
    public void setPath(String songPath)
    {
        metadata.put(SONG_URL, songPath);
    }

    /**
     * Sets the stream path.
     * 
     * @param streamPath
     *            String
     */
    public void setStreamPath(String streamPath)
    {
        setStreamURL(streamPath);
    }

    /**
     * Sets genre.
     * 
     * @param genre
     *            String The genre.
     */
    public void setGenre(String genre)
    {
        metadata.put(GENRE, genre);
    }

    /**
     * Sets playing time.
     * 
     * @param playingTime
     *            int
     */
    public void setPlayingTime(int playingTime)
    {
        metadata.put(PLAYING_TIME, Integer.toString(playingTime));
    }

    /**
     * Sets playing time string.
     * 
     * @param playingTimeStr
     *            String
     */
    public void setPlayingTimeString(String playingTimeStr)
    {
        metadata.put(PLAYING_TIME_STR, playingTimeStr);
    }

    /**
     * Sets title.
     * 
     * @param title
     *            String
     */
    public void setTitle(String title)
    {
        metadata.put(TITLE, title);
    }

    /**
     * Sets sample rate.
     * 
     * @param sampleRate
     *            int The sample rate.
     */
    public void setSampleRate(int sampleRate)
    {
        metadata.put(SAMPLE_RATE, Integer.toString(sampleRate));
    }

    /**
     * Sets track number.
     * 
     * @param trackNumber
     *            String
     */
    public void setTrackNumber(String trackNumber)
    {
        metadata.put(TRACK_NUMBER, trackNumber);
    }

    /**
     * Sets track number.
     * 
     * @param trackNumber
     *            int
     */
    public void setTrackNumber(int trackNumber)
    {
        metadata.put(TRACK_NUMBER, Integer.toString(trackNumber));
    }

    /**
     * Sets the user-defined URL path to the song. This can be a file or stream, stream or
     * local.
     * 
     * @param userDefinedURL
     *            String
     */
    public void setUserDefinedURL(String userDefinedURL)
    {
        metadata.put(USER_DEFINED_URL, userDefinedURL);
    }

    /**
     * Sets year.
     * 
     * @param year
     *            String The year.
     */
    public void setYear(String year)
    {
        metadata.put(YEAR, year);
    }

    /**
     * Sets channel mode.
     * 
     * @param mode
     */
    public void setChannelMode(String mode)
    {
        metadata.put(CHANNEL_MODE, mode);
    }

    /**
     * Creates a list of Media contents in the form of Elements.
     * 
     * @return List
     */
    public List toContentList()
    {
        ArrayList result = new ArrayList();

        // Creates the list from the attributes.
        Set keys = metadata.keySet();
        Iterator keysIt = keys.iterator();
        String key = null, value = null;
        Element newEl = null;
        // Builds one element per metadata entry, named by its key, in HashMap iteration order,
        // which is unspecified.
        while (keysIt.hasNext())
        {
            key = (String) keysIt.next();
            value = (String) metadata.get(key);
            newEl = new Element(key);
            // Only the song URL keeps its surrounding whitespace, through xml:space="preserve".
            if (key.equals("songURL"))
            {
                // prevent the parser from removing leading or trailing white space
                newEl.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
            }
            newEl.setText(value);
            result.add(newEl);
        }
        return result;
    }

    /**
     * Gets the URL that represents this media. If the media was constructed
     * from an absolute path, a "file:/" URL is created.
     * 
     * @return URL or null if it can not be determined.
     */
    public URL toURL()
    {
        URL result = null;
        String absPath;
        if (theURL != null)
        {
            result = theURL;
        } else
        { // if the URL hasn't been assigned, create it from the absolute path
            absPath = this.getAbsolutePath();
            // A path of one character or less is not turned into a URL.
            if (absPath != null && absPath.length() > 1)
            {
                try
                {
                    // Builds a file URL with an empty host from the path and caches it in theURL.
                    result = new URL(FILE_SCHEME, EMPTY_STR, absPath);
                    theURL = result;
                } catch (MalformedURLException use)
                {
                    log.error("Can't create a valid URL from absolute path - "
                            + absPath);
                    return null;
                }
            }
        }
        // A URL has been created or assigned, see if we can anything from it.
        if (result != null)
        {
            // A known source means the URL was already classified, so it is not opened again.
            if (!source.equals(UNKNOWN))
            {
                return result;
            }
            // we have a URL but don't know what is - try to open it.
            try
            {
                // Opening the stream only probes whether it can be reached; it is closed at once,
                // and this may block on network URLs.
                InputStream is = result.openStream();
                is.close();
                // it could be opened - classify it by its protocol
                if (result.getProtocol().startsWith(HTTP_SCHEME))
                {
                    source = STREAM;
                } else
                {
                    source = LOCAL;
                }
                return result;
            } catch (IOException ioe)
            {
            }
        }
        // fall back to an http URL from the metadata
        URL url = getStreamURL();
        // Reached when no URL exists or it could not be opened; an http song or stream URL then
        // replaces theURL and marks the source as a stream. Without one, the unopened URL is still
        // returned and the source stays unknown.
        if (url != null)
        {
            result = url;
            theURL = result;
            source = STREAM;
        }
        return result;
    }

    /**
     * Checks the validity of the given <code>Media</code>.
     * 
     * <br>
     * A valid <code>Media</code> has a stream path or refers to the
     * music.download.com download site.
     * 
     * @param media
     *            Media
     * @return boolean
     */
    public static boolean validSite(Media media)
    {
        if (media == null)
            return false;
        String sp = media.getStreamPath();
        if (sp != null && sp.trim().length() >= 1)
            return true;
        String magic = media.getUserDefinedURL();
        boolean isValid = magic != null
                && magic.indexOf(DOWNLOAD_SITE) >= 0;
        if (isValid)
            return isValid;
        magic = media.getComment();
        isValid = magic != null && magic.indexOf(DOWNLOAD_SITE) >= 0;

        if (isValid)
            return isValid;
        magic = media.getCopyrightInfo();
        isValid = magic != null && magic.indexOf(DOWNLOAD_SITE) >= 0;

        if (isValid)
            return isValid;
        return false;

    }

    /**
     * Returns the numeric version of the number found in the given attribute.
     * If an exception occurs, it is logged and 0 is returned.
     * 
     * @param name
     *            the attribute name.
     * @return integer form of the attribute.
     */
    private int getNumericMetadata(String name)
    {
        String valueStr = (String) metadata.get(name);

        // Missing and unparsable values both give 0, so a result of 0 cannot tell them apart.
        int result = 0;
        if (valueStr != null)
        {
            try
            {
                // parseInt does not trim, so " 12" set by hand fails and gives 0; values read by
                // populate are already trimmed.
                result = Integer.parseInt(valueStr);
            } catch (NumberFormatException nfe)
            {
                log.error("The value of - " + name
                        + " is not a number - " + valueStr);
            }
        }
        return result;
    }

    /**
     * Decodes percent escapes in URL text, keeping plus signs and percent signs that do not
     * start an escape as they are.
     * 
     * @param text
     *            the URL text
     * @return the decoded text
     */
    private static String decodeURLText(String text)
    {
        String escaped = text.replaceAll("%(?![0-9A-Fa-f]{2})", "%25")
                .replaceAll("\\+", "%2B");
        return URLDecoder.decode(escaped);
    }

}
