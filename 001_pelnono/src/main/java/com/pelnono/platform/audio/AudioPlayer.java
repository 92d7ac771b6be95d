/*
 * Singleton front end that picks audio back ends by platform, loads them by reflection and routes
 * playback and metadata requests to them. The first getInstance call runs initProviders, which
 * fills the static providers array and the merged supported-type lists. Providers are only
 * constructed on first use, in isProviderLoaded. play picks the first loaded provider whose file
 * or stream types contain the media type and stores its index in currentProvider, and pause,
 * resume, seek and stop then go to that same provider. MP3 tags are read directly with the ID3
 * library rather than through a provider.
 */
package com.pelnono.platform.audio;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.util.Env;

import helliker.id3.MP3File;
import helliker.id3.NullsoftID3GenreTable;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioPlayer {
    private static final String LOG_NAME = "com.pelnono.platform.audio";
    private static final String LEFT_PAREN = "(";
    private static final String RIGHT_PAREN = ")";
    /**
     * Passed to indexOf(int), so it finds the character with code zero, which parseGenre treats as
     * the separator between values.
     */
    private static final int NULL_CHAR = 0;
    private static final String GENRE_REMIX = "RX";
    private static final String REMIX_STR = "Remix";
    private static final String GENRE_COVER = "CV";
    private static final String COVER_STR = "Cover";
    private static final String GENRE_SEP = " / ";
    /**
     * Playback states; the same values are passed to MediaPlayer.setState when a listener must be
     * told that playback stopped.
     */
    public static final int PLAYING = 0;
    public static final int PAUSED = 1;
    public static final int STOPPED = 2;

    /**
     * Candidate provider classes for each platform. List order is priority, because play and
     * getMetadata use the first loaded provider that matches.
     */
    private static final String[] win32ProviderClasses = { "com.pelnono.platform.audio.QTPAudioProvider",
	    "com.pelnono.platform.audio.JSAudioProvider" };
    private static final String[] osXProviderClasses = { "com.pelnono.platform.audio.QTJAudioProvider",
	    "com.pelnono.platform.audio.JSAudioProvider", };
    private static final String[] padProviderClasses = { "com.pelnono.platform.audio.HelixAudioProvider" };
    private static final String[] linuxProviderClasses = { "com.pelnono.platform.audio.JSAudioProvider" };
    private static AudioPlayer audioPlayer = null;
    /**
     * Listener for the current playback. It stays null for playSound and after clearCurrentMedia,
     * so the event relays below then do nothing.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * Sized to the candidate list but filled from index zero with supported providers only.
     */
    private static ProviderInfo[] providers;
    private static Log log = LogFactory.getLog(LOG_NAME);

    /**
     * Index into providers of the provider chosen by play. It is -1 until then: pause, resume and
     * doStop throw while it is -1, and seek does nothing.
     */
    private int currentProvider = -1;
    private List supportedFileTypes = null;
    private List supportedStreamTypes = null;
    private int state = STOPPED;
    private Media media = null;

    /**
     * Per-provider record. The constructor is looked up eagerly, the instance is created on first
     * use by isProviderLoaded, and ctor is set to null if that creation fails.
     */
    private class ProviderInfo {
	List fileTypes;
	List streamTypes;
	Constructor ctor;
	String name;
	AudioProvider audioProvider;

	ProviderInfo(List fileTypes, List streamTypes, String name, Constructor ctor) {
	    this.fileTypes = fileTypes;
	    this.streamTypes = streamTypes;
	    this.ctor = ctor;
	    this.name = name;
	    this.audioProvider = null;
	}
    }

    private AudioPlayer() {
	log.trace("called.");
	supportedFileTypes = new ArrayList();
	supportedStreamTypes = new ArrayList();
	initProviders();
    }

    public static synchronized AudioPlayer getInstance() {
	log.trace("called.");
	if (audioPlayer == null) {
	    audioPlayer = new AudioPlayer();
	}
	return audioPlayer;
    }

    public synchronized Media getMedia() {
	log.trace("called.");
	return media;
    }

    /**
     * Drops the media and the static listener but leaves state and currentProvider alone; callers
     * set state themselves.
     */
    void clearCurrentMedia() {
	log.trace("called.");
	this.media = null;
	mediaPlayer = null;
    }

    public boolean getMetadata(Media media) {
	if (log.isTraceEnabled()) {
	    log.trace("called - " + media);
	}
	ProviderInfo provInfo = null;
	boolean result = false;
	// A song of the network (http) has no path; only the providers can read it.
	String path = media.getPath() == null ? "" : media.getPath().toLowerCase();
	// Matched on the lower-cased path, so "Song.MP3" qualifies, as does any path merely ending in
	// mp3.
	if (path.endsWith("mp3")) {
	    try {
		// a song given by a file: URL (a playlist's) is read from its file
		MP3File mp3File = new MP3File(path.startsWith("file:")
		    ? new URL(media.getPath()).toURI().getPath() : media.getAbsolutePath());
		String title = mp3File.getTitle();
		// With no title tag the file name stands in, minus its extension. "Live.Mp3" gives "Live",
		// because the extension is found in the lower-cased name but cut from the original.
		if (title.length() <= 0) {
		    String mp3FileName = mp3File.getFileName();
		    int extIndex = mp3FileName.toLowerCase().lastIndexOf(".mp3");
		    if (extIndex >= 0) {
			title = mp3FileName.substring(0, extIndex);
		    } else {
			title = mp3FileName;
		    }
		}
		media.setTitle(title.trim());
		media.setAlbum(mp3File.getAlbum().trim());
		media.setArtist(mp3File.getArtist().trim());
		String genre = mp3File.getGenre();
		if (genre != null) {
		    genre = parseGenre(genre.trim());
		    media.setGenre(genre);
		}
		int track = mp3File.getTrack();
		// A track number of zero or less is treated as absent and leaves the media's value
		// unchanged.
		if (track > 0) {
		    media.setTrackNumber(track);
		}
		media.setPlayingTime((int) (mp3File.getPlayingTime()));
		media.setPlayingTimeString(mp3File.getPlayingTimeString());
		media.setBitRate(String.valueOf(mp3File.getBitRate()));
		media.setComposer(mp3File.getComposer().trim());
		media.setEncoder(mp3File.getEncodedBy().trim());
		media.setFileSize((int) (mp3File.getFileSize()));
		media.setYear(mp3File.getYear().trim());
		media.setFormat("mp3");
		media.setChannelMode(mp3File.getMPEGChannelMode());
		media.setSampleRate(mp3File.getSampleRate());
		media.setCopyrightInfo(mp3File.getCopyrightInfo().trim());

		List tmpList = mp3File.getCommentList();
		if (tmpList != null && tmpList.size() > 0) {
		    media.setComment(((String) tmpList.get(0)).trim());
		}
		tmpList = mp3File.getUserDefinedURLList();
		if (tmpList != null && tmpList.size() > 0) {
		    media.setUserDefinedURL(((String) tmpList.get(0)).trim());
		}

		result = true;
	    } catch (Exception e) {
		log.error("Error loading metadata");
		log.debug("Here's the trace", e);
	    }
	}
	else if (Env.isPad3() && path.endsWith("m4a")) {
		File file = new File(media.getAbsolutePath());
		if (file != null) {
		    String name = file.getName();
		    int extIndex = name.toLowerCase().lastIndexOf(".m4a");
		    String title;
		    if (extIndex >= 0) {
			title = name.substring(0, extIndex);
		    } else {
			title = name;
		    }
		    media.setTitle(title);
		    media.setFileSize((int) (file.length()));
		}
		media.setFormat("m4a");
		result = true;
	} else {
	    // Providers are asked in priority order, each constructed on first use, and the first that
	    // reports success wins.
	    for (int i = 0; i < providers.length; i++) {
		provInfo = providers[i];
		// unused slots at the end of the providers array are null
		if (provInfo == null) {
		    continue;
		}
		log.debug("checking provider - " + provInfo.name);
		if (isProviderLoaded(provInfo)) {
		    if (provInfo.audioProvider.getMetadata(media)) {
			result = true;
			break;
		    }
		}
	    }
	}
	return result;
    }

    public synchronized int getState() {
	log.trace("called.");
	return state;
    }

    public List getSupportedFileTypes() {
	log.trace("called.");
	return this.supportedFileTypes;
    }

    public List getSupportedStreamTypes() {
	log.trace("called.");
	return this.supportedStreamTypes;
    }

    /**
     * Runs once, from the constructor. It chooses the class list for the platform and keeps each
     * class that loads, has a public no-argument constructor and whose static isSupported returns
     * true. It then merges the type lists into the supported-type lists.
     */
    private void initProviders() {
	Class klass = null;
	Method method = null;
	Constructor ctor = null;
	Boolean supported = null;
	ProviderInfo provider = null;
	List fileTypes = null;
	List streamTypes = null;
	Iterator listIt = null;
	String type = null;
	String[] providerClasses = new String[0];
	String className = null;
	int providerNum = 0;

	log.trace("called.");
	// The pad check comes first, so a pad platform gets its own list even if it would also pass a
	// later check. If no check matches, the list stays empty and no provider exists.
	if (Env.isPadOS()) {
	    providerClasses = padProviderClasses;
	} else if (Env.isLinuxOS()) {
	    providerClasses = linuxProviderClasses;
	} else if (Env.isWindows()) {
	    providerClasses = win32ProviderClasses;
	} else if (Env.isMacOS()) {
	    providerClasses = osXProviderClasses;
	}

	providers = new ProviderInfo[providerClasses.length];
	for (int i = 0; i < providerClasses.length; i++) {
	    className = providerClasses[i];
	    try {

		log.debug("Trying to load - " + providerClasses[i]);
		// A class missing from the classpath is logged and skipped, so later candidates still
		// load.
		klass = Class.forName(className);
	    } catch (ClassNotFoundException e) {
		log.error("Couldn't find class", e);
		continue;
	    } catch (Exception e) {
		log.error("Couldn't load class " + className);
		continue;
	    }
	    try {

		/**
		 * Check for absolutely required methods and check provider
		 * supported result.
		 */
		ctor = klass.getConstructor();
		method = klass.getMethod("isSupported");
		// The null receiver means these must be static methods. An instance method, a wrong return
		// type or any thrown exception lands in the catch below and skips the class.
		supported = (Boolean) method.invoke(null, null);
		if (supported.booleanValue()) {
		    method = klass.getMethod("getFileTypes");
		    fileTypes = (List) method.invoke(null, null);
		    method = klass.getMethod("getStreamTypes");
		    streamTypes = (List) method.invoke(null, null);

		    log.debug("Adding new provider - " + className);
		    provider = new ProviderInfo(fileTypes, streamTypes, className, ctor);
		    providers[providerNum++] = provider;
		}
	    } catch (Exception e) {
		log.error("Invalid provider - " + className + " - " + e);
		continue;
	    }

	    // Types are merged in first-seen order without duplicates, so a type shared by two
	    // providers appears once.
	    if (fileTypes != null) {
		listIt = fileTypes.iterator();
		while (listIt.hasNext()) {
		    type = (String) listIt.next();
		    if (!supportedFileTypes.contains(type)) {
			if (log.isDebugEnabled()) {
			    log.debug("Adding new supported file type - " + type + " provider = " + className);
			}
			supportedFileTypes.add(type);
		    }
		}
	    }
	    if (streamTypes != null) {
		listIt = streamTypes.iterator();
		while (listIt.hasNext()) {
		    type = (String) listIt.next();
		    if (!supportedStreamTypes.contains(type)) {
			if (log.isDebugEnabled()) {
			    log.info("Adding new supported stream type - " + type + " provider = " + className);
			}
			supportedStreamTypes.add(type);
		    }
		}
	    }
	}
    }

    /**
     * Returns true when the provider already has an instance or one was just created. A null
     * record, a cleared ctor or a failed construction gives false.
     */
    private boolean isProviderLoaded(ProviderInfo provInfo) {
	log.trace("called - " + provInfo);
	boolean result = false;
	Throwable cause = null;

	if (provInfo != null) {
	    if (provInfo.audioProvider == null) {
		if (provInfo.ctor != null) {
		    try {
			provInfo.audioProvider = (AudioProvider) provInfo.ctor.newInstance();
			result = true;
		    } catch (InvocationTargetException e) {
			cause = e.getTargetException();
			log.error(" AudioProvider constructor exception thrown - " + provInfo.name + " " + cause);
		    } catch (InstantiationException e) {
			log.error(" Can't instantiate interface or abstract class - " + provInfo.name);
		    } catch (ExceptionInInitializerError e) {
			cause = e.getCause();
			log.error(" Exception in static initializer - " + provInfo.name + " " + cause);
		    } catch (IllegalAccessException e) {
			log.error(" Can't access constructor - " + provInfo.name);
		    } catch (IllegalArgumentException e) {
			log.error(" No default constructor - " + provInfo.name);
		    }
		    // With ctor cleared, every later call returns false at once instead of retrying a
		    // constructor that already failed.
		    if (result == false) {
			provInfo.ctor = null;
		    }
		}
	    } else {
		result = true;
	    }
	}
	return result;
    }

    /**
     * Parse an ID3 genre string made of parenthesized genre codes and/or
     * null-separated values into a " / "-separated list of genre names.
     */
    static String parseGenre(String genre) {
	log.trace("called - " + genre);

	StringBuffer result = new StringBuffer();
	String tmpStr = genre;
	String genreValue = null;
	int index = 0;

	// Worked example: for "(1)(CV)x)", the first pair's "1" is converted through the table and
	// "CV" becomes "Cover". Then "x)" neither starts with a parenthesis nor has a separator, so it
	// is appended whole, giving the table name, then " / Cover / x)".
	while (genre.length() > 0) {
	    if (genre.startsWith(LEFT_PAREN)) {
		index = genre.indexOf(RIGHT_PAREN);
		if (index > -1) {
		    tmpStr = genre.substring(1, index);
		    genreValue = convertGenre(tmpStr);
		    if (genreValue != null) {
			appendGenre(result, genreValue);
		    }
		    genre = genre.substring(index + 1);
		} else {
		    // An opening parenthesis with no closing one: only that first character is dropped and
		    // the rest is kept verbatim, so "((a" yields "(a".
		    appendGenre(result, genre.substring(1));
		    break;
		}
	    } else {
		// Text segments go through convertGenre too, so a bare "RX" or a number between separators
		// becomes a name, while other text is kept as is.
		index = genre.indexOf(NULL_CHAR);
		if (index > -1) {
		    tmpStr = genre.substring(0, index);
		    genreValue = convertGenre(tmpStr);
		    if (genreValue != null) {
			appendGenre(result, genreValue);
		    } else {
			appendGenre(result, tmpStr);
		    }
		    if (index < genre.length()) {
			// A separator at the very end leaves an empty string, which ends the loop without
			// appending anything.
			genre = genre.substring(index + 1);
		    } else {
			break;
		    }
		} else {
		    appendGenre(result, genre.substring(0));
		    break;
		}
	    }
	}
	log.trace("returns - " + result.toString());
	return result.toString();
    }

    /**
     * Maps RX and CV to their names and a number to its NullsoftID3GenreTable entry. For
     * non-numeric text or an index outside the table, the exception is swallowed and the input is
     * returned unchanged, so the result is never null.
     */
    private static String convertGenre(String numericStr) {
	log.trace("called - " + numericStr);
	String result = null;
	if (numericStr.equals(GENRE_REMIX)) {
	    result = REMIX_STR;
	} else if (numericStr.equals(GENRE_COVER)) {
	    result = COVER_STR;
	} else {
	    try {
		int genreNum = Integer.parseInt(numericStr);
		result = NullsoftID3GenreTable.getGenres()[genreNum];
	    } catch (Exception e) {
	    }
	    if (result == null) {
		result = numericStr;
	    }
	}
	log.trace("returns - " + result);
	return result;
    }

    /**
     * Adds the separator only between entries, so a single genre has none.
     */
    private static void appendGenre(StringBuffer sb, String newValue) {
	log.trace("called.");
	if (sb.length() == 0) {
	    sb.append(newValue);
	} else {
	    sb.append(GENRE_SEP + newValue);
	}
    }

    /**
     * Does nothing unless playing. State becomes PAUSED only after the provider's pause succeeds.
     */
    public synchronized void pause() throws AudioException {
	log.trace("called.");
	if (this.state == PLAYING) {
	    if (this.currentProvider <= -1) {
		String errMsg = "No current audio provider, index is - " + this.currentProvider;
		log.error(errMsg);
		throw new AudioException(errMsg);
	    } else {
		try {
			providers[this.currentProvider].audioProvider.pause();
			this.state = PAUSED;
		} catch (ProviderException e) {
		    throw new AudioException(e);
		}
	    }
	}
    }

    /**
     * Starts playback only from STOPPED and with no listener, so no MediaPlayer receives its
     * events. Calls made while playing or paused are ignored.
     */
    public synchronized void playSound(Media media, Integer pid) throws AudioException{
    	if (this.state == STOPPED) {
    	    this.play(null, media);
    	}
    }
    
    /**
     * Throws AudioException when the media has no URL or type, when no provider matches, or when
     * the provider fails to start.
     */
    public synchronized void play(MediaPlayer newPlayer, Media media) throws AudioException {
	AudioProvider audioProvider = null;
	boolean isFile = false;
	String mediaType = media.getType();

	log.debug("play -- mediaType is - " + mediaType);
	URL mediaSource = media.toURL();
	log.debug("play called for URL - " + mediaSource);
	if (mediaSource != null) {
	    // file: URLs are matched against file types, and every other protocol against stream
	    // types.
	    if (mediaSource.getProtocol().equals("file")) {
		isFile = true;
	    }

	    if (mediaType == null || mediaType.length() == 0) {
		log.error("Invalid Media object; no type - " + mediaSource);
		throw new AudioException("Invalid Media object; no type - " + mediaSource);
	    } 
	    else {
		int i;
		// On a match, the break leaves i at the chosen index, which becomes currentProvider below.
		// A null slot is rejected by isProviderLoaded.
		for (i = 0; i < providers.length; i++) {
		    if (isProviderLoaded(providers[i])) {
			if (isFile) {
			    if (providers[i].fileTypes.contains(mediaType)) {
				audioProvider = providers[i].audioProvider;
				break;
			    }
			} else {
			    if (providers[i].streamTypes.contains(mediaType)) {
				audioProvider = providers[i].audioProvider;
				break;
			    }
			}
		    }
		}
		if (audioProvider != null) {
		    log.debug("Requesting play, state is: " + this.state);
		    if (this.state == PLAYING || this.state == PAUSED) {
			log.debug("Calling stop before play");
			// stop fires no event, so the previous listener is told directly, unless it is the
			// same player starting again.
			if(mediaPlayer != null && mediaPlayer != newPlayer)
				mediaPlayer.setState(STOPPED);
			this.stop();
		    }
		    // These are recorded before audioProvider.play, so the event relays already target
		    // newPlayer while play runs.
		    this.media = media;
		    this.currentProvider = i;
		    mediaPlayer = newPlayer;
		    try {
		    audioProvider.play(media);
		    this.state = PLAYING;
		    }catch(Exception e){
		    	// State is STOPPED at this point, so on failure only the media and listener need
		    	// clearing.
		    	clearCurrentMedia();
		    	throw new AudioException(e);
		    }
		} else {
		    String errMsg = "No audio provider for media - " + mediaSource;
		    log.error(errMsg);
		    throw new AudioException(errMsg);
		}
	    }
	} else {
	    log.error("Invalid Media object; has no URL.");
	    throw new AudioException("Invalid Media object; has no URL.");
	}
    }

    public synchronized void resume() throws AudioException {
	log.trace("called.");
	if (this.state == PAUSED) {
	    if (this.currentProvider <= -1) {
		String errMsg = "No current audio provider, index is - " + this.currentProvider;
		log.error(errMsg);
		throw new AudioException(errMsg);
	    } else {
		try {
			providers[this.currentProvider].audioProvider.resume();
			this.state = PLAYING;
		} catch (ProviderException e) {
		    throw new AudioException(e);
		}
	    }
	}
    }

    public synchronized void stop() throws AudioException {
	log.debug("called.");
	doStop(false);
    }

    /**
     * State is set to STOPPED before the provider call, so a provider failure still leaves this
     * object stopped, though media is then not cleared. The end event fires before
     * clearCurrentMedia drops the listener.
     */
    synchronized void doStop(boolean playbackEnded) throws AudioException {
	log.trace("called.");
	if (this.state != STOPPED) {
	    if (this.currentProvider <= -1) {
		String errMsg = "No current audio provider, index is - " + this.currentProvider;
		log.error(errMsg);
		throw new AudioException(errMsg);
	    } else {
		try {
		    this.state = STOPPED;
		    providers[this.currentProvider].audioProvider.stop();
		    if (playbackEnded && mediaPlayer != null) {
			mediaPlayer.fireMediaEvent("playbackEnded");
		    }
		    clearCurrentMedia();
		} catch (ProviderException e) {
		    throw new AudioException(e);
		}
	    }
	}
    }

    /**
     * Ignored when stopped or when no provider was ever chosen.
     */
    public synchronized void seek(int position) throws AudioException {
	if (this.state == PLAYING || this.state == PAUSED) {
	    if (this.currentProvider > -1) {
		try {
			providers[this.currentProvider].audioProvider.seek(position);
		} catch (ProviderException e) {
		    throw new AudioException(e);
		}
	    }
	}
    }

    /**
     * Package-private event relays to the current listener; they do nothing after
     * clearCurrentMedia.
     */
    synchronized void titleUpdate(int elapsedTime, String title) {
	if (mediaPlayer != null) {
	    mediaPlayer.fireTitleUpdate(elapsedTime, title);
	}
    }

    synchronized void timeUpdate(int elapsedTime) {
		if (mediaPlayer != null) {
		    mediaPlayer.fireTimeUpdate(elapsedTime);
		}
    }

    /**
     * Tells the listener that it is stopped and why, but leaves this object's own state unchanged.
     */
    synchronized void deviceBusy() {
    	if (mediaPlayer != null) {
    		mediaPlayer.setState(STOPPED);
    	    mediaPlayer.fireMediaEvent("deviceBusy");
    	}
    }
    
    /**
     * Same as deviceBusy but with the playbackError event; the error code is not forwarded.
     */
    synchronized void stopOnError(int error) {
	if (mediaPlayer != null) {
	    mediaPlayer.setState(STOPPED);
	    mediaPlayer.fireMediaEvent("playbackError");
	}
    }
}
