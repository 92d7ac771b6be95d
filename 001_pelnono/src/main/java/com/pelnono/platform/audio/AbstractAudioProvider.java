package com.pelnono.platform.audio;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Base class for implementations of AudioProvider. This mainly provides full
 * or partial implementation of the non-instance specific methods of the
 * AudioProvider interface, since those have the same results no matter what
 * instance of the (sub)class is used. 
 */
public abstract class AbstractAudioProvider implements AudioProvider {
    /**
     * Constant string representing the isSupported method name used
     * by subclasses as they implement AudioProvider's isSupported method.
     */
	final static String IS_SUPPORTED = "isSupported";

	/**
	 * Constant string representing the getFileTypes method name used
	 * by subclasses as they implement AudioProvider's getFileTypes method.
	 */
	final static String GET_FILE_TYPES = "getFileTypes";

	/**
	 * Constant string representing the getStreamTypes method name used
	 * by subclasses as they implement AudioProvider's getStreamTypes method.
	 */
	final static String GET_STREAM_TYPES = "getStreamTypes";

	/**
	 * AudioProvider state constant -- playback has ended.
	 */
	final static String PLAYBACK_ENDED = "playbackEnded";
	/**
	 * AudioProvider state constant -- playback has been paused.
	 */
	final static String PLAYBACK_PAUSED = "playbackPaused";
	/**
	 * AudioProvider state constant -- playback has been resumed from pause.
	 */
	final static String PLAYBACK_RESUMED = "playbackResumed";
	/**
	 * AudioProvider state constant -- playback has been started (from beginning).
	 */
	final static String PLAYBACK_STARTED = "playbackStarted";
	/**
	 * AudioProvider state constant -- playback has been stopped.
	 */
	final static String PLAYBACK_STOPPED = "playbackStopped";
	/**
	 * AudioProvider state constant -- a stream is connecting.
	 */
	final static String STREAM_CONNECTING = "streamConnecting";
	/**
	 * AudioProvider state constant -- a stream has failed.
	 */
	final static String STREAM_FAILED = "streamFailed";

	/**
     * The Log instance for the subclass of AbstractAudioProvider.
     */
	static Log log = LogFactory.getLog("com.pelnono.platform.audio");

	/**
	 * Not implemented.
	 */
	public static List getFileTypes() {
    	// Static, so a subclass can only hide it, not override it. A call that resolves to this
    	// class gets null, and callers must handle that.
    	log.info("AbstractAudioPlayer -- getFileTypes() invoked!!!");
    	return null;
    }

    /**
     * Not implemented.
     */
    public static List getStreamTypes() {
    	// Same as getFileTypes: a call bound to this class returns null rather than an empty list.
    	log.info("AbstractAudioPlayer -- getStreamTypes() invoked!!!");
    	return null;
    }

    /**
     * Not implemented.
     */
    public static boolean isSupported() {
    	// Returning false makes any call that resolves to this class report the provider as
    	// unsupported.
    	log.info("AbstractAudioProvider -- isSupported() invoked!!!");
    	return false;
    }

	/**
	 * Empty default, so volume changes are ignored unless a subclass overrides this; the throws
	 * clause lets overrides raise ProviderException.
	 */
	public void setVolume(double vol) throws ProviderException {
	}
	/**
	 * Does nothing.
	 */
	public void seek(int position) throws ProviderException {
	}
}
