package com.pelnono.platform.audio;

import com.pelnono.platform.media.MediaException;

/**
 * AudioException is a subclass of MediaException used to more clearly
 * differentiate the classes and methods that can throw it from other
 * Media(Provider) classes and methods that can throw Exceptions.
 */
public class AudioException extends MediaException {
	/**
	 * These prefixes end in "- " so the offending value can be appended; INVALID_MEDIA_URL_MSG is
	 * a complete sentence.
	 */
	public static final String NO_MEDIA_TYPE_MSG = "Invalid Media object; no type - ";
	public static final String NO_MEDIA_PROVIDER_MSG = "No audio provider for media - ";
	public static final String INVALID_MEDIA_URL_MSG = "Invalid Media object; has no URL.";
	public static final String NO_CURR_PROVIDER_MSG = "No current audio provider, index is - ";
    /**
     * Constructor for MediaException.
     * @param msg String detailing why the MediaException was thrown.
     */
    AudioException(String msg) {
	super(msg);
    }

    /**
     * Constructor that just converts other Java Exceptions into MediaException
     * by having them set this Exception's msg property.
     * @param e Exception instance thrown (or caught) by AudioPlayer class
     *          or instance, that caused MediaException to be thrown.
     */
    AudioException(Exception e) {
	super(e);
    }

}
