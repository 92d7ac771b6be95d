package com.pelnono.platform.audio;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.util.Env;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helix Audio Player provider class implementation. This implementation
 * relies on an interface to native Helix functionality on the Linux
 * platform. This is provided by the native library 'helix-control'.
 */
public class HelixAudioProvider extends AbstractAudioProvider {
    
    /**
     * Passed to System.loadLibrary, which maps it to the platform file name, e.g.
     * libhelix-control.so on Linux.
     */
    private static final String HELIX_CONTROL_LIB = "helix-control";
    private static final String HTTP_URL_PREFIX = "http://";
    private static final String FILE_URL_PREFIX = "file:///";
    private static final String FOR_SONG_TXT = "; for song - ";
    private static final String LOG_NAME = "com.pelnono.platform.audio";
    
    // Native Helix Client Engine error codes
    
    private static final int HXR_AUDIO_DRIVER = -2147221248;

    /**
     * Matched in errorOccurred: these four codes stop playback, while HXR_AUDIO_DRIVER only marks
     * the device busy.
     */
    private static final int HXR_INVALID_HOST = -2147221433;
    
    private static final int HXR_SERVER_TIMEOUT = -2147221428;
    private static final int HXR_SERVER_DISCONNECTED = -2147221427;
    private static final int HXR_INVALID_PROTOCOL = -2147221303;

    // default supported types
    private static String[] supportedFileTypes;
    private static final String[] supportedStreamTypes = {"mp3", "shoutcast"};
    
    
    /**
     * Shared by all instances and never reset to false.
     */
    private static boolean helixInitialized = false;
    
    /**
     * Set by errorOccurred and cleared at the start of play(); playbackEnded uses it to choose
     * doStop(true) or doStop(false).
     */
    private static boolean errorFlag = false;
    
    private static Log log = LogFactory.getLog(LOG_NAME);
    private ElapsedTimeHelper timer = null;
    private AudioPlayer audioPlayer = null;
    
    
    static {
        // only Pad 3 hardware has m4a support
        if (Env.isPad3()) {
            supportedFileTypes = new String[2];
            supportedFileTypes[0] = "mp3";
            supportedFileTypes[1] = "m4a";
        } else {
            supportedFileTypes = new String[1];
            supportedFileTypes[0] = "mp3";            
        }
        // Load failures are logged, not rethrown, so the class still loads; the native methods
        // then throw UnsatisfiedLinkError when called.
        try {
            System.loadLibrary(HELIX_CONTROL_LIB);
            log.info("Loaded libhelix-control.so");
        } catch (Exception e) {
            log.error("Couldn't load helix-control!!", e);
        } catch (UnsatisfiedLinkError ule) {
            log.error("Couldn't load helix-control!!", ule);
        }
    }

    /**
     * Default constructor.
     * 
     * @throws PlayerFailedException if the player could not be initialized
     */
    public HelixAudioProvider() throws PlayerFailedException {
       
        log.debug("HelixAudioProvider ctor called.");
        audioPlayer = AudioPlayer.getInstance();

        if (helixInit()) {
            log.debug("helixInit returned true.");
            helixInitialized = true;
        } else {
            log.error("helixInit returned false.");

        }
       if (!helixInitialized)
            throw new PlayerFailedException("Couldn't initialize Helix!");
    }
    
    
    public boolean getMetadata(Media media) {
        return false;
    }

    /**
     * Arrays.asList gives a fixed-size view backed by the static array, so set() on the result
     * writes through to it.
     */
    public static List getFileTypes() {
        List result = Arrays.asList(supportedFileTypes);
        if (log.isDebugEnabled())
            log.debug("returning fileTypes - " + result);
        return result;
    }

    public static List getStreamTypes() {
        List result = Arrays.asList(supportedStreamTypes);
        if (log.isDebugEnabled())
            log.debug("returning streamTypes - " + result);
        return result;
    }

    /**
     * Linux only, the one platform the native library targets.
     */
    public static boolean isSupported() {
        boolean result = false;
        if (Env.isLinuxOS()) {
            result = true;
        }
        if (log.isDebugEnabled())
            log.debug("returning " + result + ".");
        return result;
    }

    /**
     * Control calls are synchronized so play, stop, pause, resume and seek on this instance don't
     * interleave.
     */
    public synchronized void pause()
        throws ProviderException {
        helixPause();
    }

    public synchronized void play(Media media)
        throws UnsupportedAudioFileException, 
            LineUnavailableException, 
            IOException, ProviderException {
        
        String tmp = media.toURL().toString();
        String urlStr = null;
        boolean isStreamURL = false;
        // Reset before each play so an error from the previous clip doesn't make this clip's
        // normal end look failed.
        errorFlag = false;
        
        
        // change the URL to a format that Helix can use: "file:///" scheme or stream "http://" scheme
        if (tmp.startsWith(HTTP_URL_PREFIX)) {
            isStreamURL = true;
            urlStr = tmp;
        } else if (tmp.startsWith(FILE_URL_PREFIX))
            urlStr = tmp;
        else if (tmp.startsWith("file://"))
            urlStr = FILE_URL_PREFIX + tmp.substring(7);
        else if (tmp.startsWith("file:/"))
            urlStr = FILE_URL_PREFIX + tmp.substring(6);
        else
            throw new IOException("Invalid URL - " + tmp);
        if (log.isDebugEnabled())
            log.debug("mediaURL is - " + urlStr);

        helixPlay(urlStr, isStreamURL);
        
        // create and start the ElapsedTimeHelper thread
        timer = new ElapsedTimeHelper();
        // A new helper is made for each play; stop() ends it with finish().
        timer.start();
    }
    
    /**
     * Callback method called by the native Helix Client Engine libary
     * if a playback error occurs.
     * 
     * @param severity the severity level of the error
     * @param hxCode the helix error code
     * @param userCode the helix user error code
     */
    public void errorOccurred(int severity, int hxCode, int userCode) {
        log.debug("Error occurred 0x" + Integer.toHexString(hxCode));
        
        // Set before dispatching, so a later playbackEnded reports the stop with doStop(false).
        errorFlag = true;
        
        // A driver error only reports the device busy and does not stop playback.
        if (hxCode == HXR_AUDIO_DRIVER) {
            audioPlayer.deviceBusy();
            return;
        }
        
        // check for other known error codes
        if ((hxCode == HXR_SERVER_TIMEOUT) || (hxCode == HXR_SERVER_DISCONNECTED)
                || (hxCode == HXR_INVALID_PROTOCOL) || (hxCode == HXR_INVALID_HOST)) {
            audioPlayer.stopOnError(hxCode);
            return;
        }
        
        // got here - must be something we're not prepared to handle 
        log.error("errorOccurred in native Helix client engine - " +
                "sev:" + severity + " hxCode: " + Integer.toHexString(hxCode) +
                " userCode: " + Integer.toHexString(userCode));

        // log the error anyway and stop playback
        audioPlayer.stopOnError(hxCode);
    }

    
    /**
     * Callback method called by the native Helix Client Engine libary
     * if playback ended successfully.
     * 
     */
    public void playbackEnded() {
        log.debug("playbackEnded called!!!");

        // skip firing this event when the player's state is 2
        if (audioPlayer.getState() == AudioPlayer.STOPPED) {
            return;
        }
        // doStop runs on its own thread so this native callback returns without waiting for the
        // stop.
        Thread thread = new Thread("HelixAudio playback ended") {
            public void run() {
                try {
                    if (!errorFlag) {
                        audioPlayer.doStop(true);
                    } else {
                        audioPlayer.doStop(false);
                        // Cleared after use so the next clip's end counts as a success.
                        errorFlag = false;
                    }
                } catch (AudioException e) {
                    Throwable t = e.getCause();
                    // getMediaURL returns null when the player has no current Media.
                    log.error("Exception thrown - " + t + FOR_SONG_TXT + getMediaURL());
                }
                
            }
        };
        thread.start();
    }


    public synchronized void resume()
        throws ProviderException {
        helixResume();
    }

    public synchronized void stop()
        throws ProviderException {
        log.debug("called.");
        // The helper sees the flag only after its current 500 ms sleep, so it may send one more
        // time update.
        timer.finish();
        helixStop();
    }

    public synchronized void seek(int position)
        throws ProviderException {
        helixSeek(position);
    }
    
    
    /**
     * Callback method called by the native Helix Client Engine library
     * if the media title change.
     * 
     * @param newTitle the new title of the clip
     * @param currentTime the current play time at title change
     */
    public void titleChanged(final String newTitle, final int currentTime) {
        // Dispatched on its own thread so the native callback does not wait for listeners.
        Thread t = new Thread(new Runnable() {
            public void run() {
                audioPlayer.titleUpdate(currentTime, newTitle);
            }
        }, "HelixAudio title update");
        t.start();
    }


    /**
     * Simple helper method that returns a URL representing the current
     * Media
     * 
     * @return media URL
     */
    private URL getMediaURL() {
        Media media = audioPlayer.getMedia();
        URL result = null;
        if (media != null)
            result = media.toURL();
        return result;
    }

    private static native void helixPlay(String url, boolean isStream);
    private static native void helixStop();
    private static native boolean helixIsDone();
    private static native void helixPause();
    private static native void helixResume();
    private native boolean helixInit();
    private static native void helixShutdown();
    private static native void helixSeek(int time);
    private static native int helixGetTime();
    
    
    /**
     * Polls the player every 500 ms and sends a time update only while the state is 0; it runs
     * until finish() is called.
     */
    private class ElapsedTimeHelper extends Thread {
        volatile boolean done = false;
            
        public ElapsedTimeHelper() {
            super("HelixAudio time helper");
        }
    
        public void run() {
            int state;
            int totalSeconds = 0;
    
            do {
                state = audioPlayer.getState();
                if (state == AudioPlayer.PLAYING) {
                    // send out a timer update
                    totalSeconds = helixGetTime();
                    audioPlayer.timeUpdate(totalSeconds);
                }

                // sleep for a bit
                try {
                    // Interrupts are ignored; only finish() ends the loop.
                    sleep(500);
                } catch(InterruptedException e) {
                }
            }
            while (!done);
        }
            
    
        public void finish() {
            done = true;
        }
    }    

}
