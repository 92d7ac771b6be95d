/*
 * Plays audio files and streams through a BasicPlayer, turning its controller calls and listener
 * callbacks into calls on the shared AudioPlayer. play() opens http streams that carry ICY titles
 * through openIcyStream, hands any other URL straight to the controller, and turns BasicPlayer
 * failures back into the checked exceptions its callers declare. The BasicPlayer then calls back
 * on opened, progress and stateUpdated. opened copies Layer III tags onto the current Media,
 * progress sends throttled time and stream-title updates from short-lived threads, and end of
 * media stops the AudioPlayer and clears the time and title state that play and these callbacks
 * share.
 */
package com.pelnono.platform.audio;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.util.Env;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;
import javazoom.spi.mpeg.sampled.file.IcyListener;
import javazoom.spi.mpeg.sampled.file.tag.IcyInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JavaSound Audio Player provider class implementation. This implementation
 * relies on the BasicPlayer media-aware component for playback of
 * audio files and streams.
 */
public class JSAudioProvider extends AbstractAudioProvider implements BasicPlayerListener {
    
    private static final String LOG_NAME = "com.pelnono.platform.audio";
    
    // JavaLayer props constants
    private static final String ALBUM_PROP = "album";
    private static final String AUTHOR_PROP = "author";
    /**
     * Property key that is present when the stream carries ICY metadata; opened() uses it to skip
     * tag copying for such streams.
     */
    private static final String ICY_METAINT_PROP = "mp3.shoutcast.metadata.icy-metaint";
    private static final String ICY_PROTOCOL = "icy";
    private static final String LAYER_THREE = "3";
    private static final String MP3_LAYER_PROP = "mp3.version.layer";
    private static final String TITLE_PROP = "title";

    // basic gain values
    static final int MAX_GAIN = 100;
    static final int MIN_GAIN = 0;
    static final int DEF_GAIN = 50;

    // we only want 80% gain
    static final int GAIN_VAL = 80;
    
    private BasicPlayer basicPlayer = null;
    private BasicController controller = null;
    private AudioPlayer audioPlayer = null;
    /**
     * Milliseconds of the last time update that was fired; play() and end of media reset it to 0,
     * so the first progress callback past 250 ms fires again.
     */
    private int oldTimeValue = 0;
    /**
     * Last stream title sent to the AudioPlayer; the updater threads and stateUpdated read and
     * write it only while holding this provider's monitor.
     */
    private String currentTitle = null;
    
    // media type supported by JavaLayer
    private static final String[] supportedFileTypes = {"mp3", "mpga", "wav"};
    private static final String[] supportedStreamTypes = {"mp3", "shoutcast"};
    
    private static Log log = LogFactory.getLog(LOG_NAME);

    /**
     * Default constructor.
     */
    public JSAudioProvider() {

        // basicPlayer is null on every new instance, so each provider builds its own BasicPlayer
        // and registers itself as the listener for opened, progress and stateUpdated.
        if (basicPlayer == null) {
            basicPlayer = new BasicPlayer();
            basicPlayer.addBasicPlayerListener(this);
            controller = (BasicController) basicPlayer;
        }
        // All callbacks report elapsed time, titles and end of media to this AudioPlayer.
        audioPlayer = AudioPlayer.getInstance();
    }
    
    public boolean getMetadata(Media media) {
        return false;
    }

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

    public static boolean isSupported() {
        // Only macOS, Windows and Linux are accepted; any other OS reports the provider as
        // unusable.
        if (!Env.isMacOS() && !Env.isWindows() && !Env.isLinuxOS()) {
            log.debug("returning false.");
            return false;
        }
        log.debug("returning true.");
        return true;

    }

    public void pause()
        throws ProviderException {
        try {
            controller.pause();
        } catch (BasicPlayerException e) {
            throw new ProviderException(e);
        }
    }

    public void play(Media media)
        throws UnsupportedAudioFileException, 
            LineUnavailableException, 
            IOException, 
            ProviderException {
        
        URL mediaURL = media.toURL();
        oldTimeValue = 0;
        
        if (log.isDebugEnabled())
            log.debug("mediaURL is - " + mediaURL);
        InputStream icyStream = null;
        try {
            // A null result means the URL is not http or the server sent no icy-metaint header, so
            // the controller opens the URL itself. An IOException from openIcyStream leaves play()
            // directly, because only BasicPlayerException is caught here.
            icyStream = openIcyStream(mediaURL);
            if (icyStream != null) {
                controller.open(icyStream);
            } else {
                controller.open(mediaURL);
            }
            controller.play();
        } catch (BasicPlayerException e) {
            log.debug("JSAudioProvider: " + "BasicPlayerException thrown..." + e);
            // Failures from both open and play land here, so a stream opened by openIcyStream is
            // closed before the error is passed on.
            if (icyStream != null) {
                try {
                    icyStream.close();
                } catch (IOException ce) {
                    log.debug("could not close stream - " + ce);
                }
            }
            // The cause is unwrapped so callers see the IOException, LineUnavailableException or
            // UnsupportedAudioFileException that play() declares; any other cause is wrapped in a
            // ProviderException.
            Throwable t = e.getCause();
            if (t instanceof IOException) {
                log.error("IOException by BasicPlayer for URL - " + mediaURL);
                log.error(t.getMessage());
                throw (IOException) t;
            } else if (t instanceof LineUnavailableException) {
                log.error("LineUnavailableException thrown by BasicPlayer.");
                throw (LineUnavailableException) t;
            } else if (t instanceof UnsupportedAudioFileException) {
                log.error("UnsupportedAudioFileException thrown for URL" + mediaURL);
                throw (UnsupportedAudioFileException) t;
            } else {
                log.error("generic Exception thrown by BasicPlayer - " + t);
                throw new ProviderException(e);
            }
        }
    }

    /**
     * Opens an http stream that sends ICY titles (an icy-metaint header), else returns null. mp3spi
     * reads the format from its own ICY stream with a mark and a reset, which the stream's count of
     * bytes up to the next title does not follow; a buffer above it takes the mark instead.
     */
    private static InputStream openIcyStream(URL url) throws IOException {
        // A prefix check, so "https" URLs also pass; a URL such as "file:/music/a.mp3" returns
        // null here.
        if (!url.getProtocol().startsWith("http")) {
            return null;
        }
        URLConnection connection = url.openConnection();
        // Asks the server to interleave title metadata; the icy-metaint header in the reply gives
        // the byte count between titles.
        connection.setRequestProperty("Icy-Metadata", "1");
        String metaint = connection.getHeaderField("icy-metaint");
        if (metaint == null) {
            // Without the header this connection's stream is closed, and the controller then opens
            // the URL over a new connection.
            connection.getInputStream().close();
            return null;
        }
        // The inner buffer only speeds up reads from the connection; marks are taken by the outer
        // buffer.
        IcyInputStream icy = new IcyInputStream(
                new BufferedInputStream(connection.getInputStream()), metaint);
        // Titles parsed from the stream go to the IcyListener singleton, which the updater threads
        // in progress() poll.
        icy.addTagParseListener(IcyListener.getInstance());
        return new BufferedInputStream(icy);
    }

    public void resume()
        throws ProviderException {
        // Resume only acts when the BasicPlayer is PAUSED; in any other state the call does
        // nothing.
        if (basicPlayer.getStatus() == BasicPlayer.PAUSED) {
            try {
                controller.resume();
            } catch (BasicPlayerException e) {
                throw new ProviderException(e);
            }
        }
    }

    public void setVolume(double vol)
        throws ProviderException {
        try {
            // The requested volume is scaled to 80 percent before it is applied, so vol 1.0 gives
            // a gain of 0.8 and vol 0.5 gives 0.4.
            controller.setGain(vol * GAIN_VAL / MAX_GAIN);
        } catch (BasicPlayerException e) {
            throw new ProviderException(e);
        }
    }

    public void stop() 
        throws ProviderException {
        try {
            controller.stop();
        } catch (BasicPlayerException e) {
            throw new ProviderException(e);
        }
    }

    public void seek(int position)
        throws ProviderException {

    }


    /**
     * Callback method triggered when a stream is opened; queries the stream
     * metadata and copies any new values to the current Media.
     *
     */
    public void opened(Object stream, Map properties) {
        // check current layer; let's only support Layer III for now
        String mp3Layer = (String) properties.get(MP3_LAYER_PROP);
        // we also need to make sure theres no ICY metadata spec
        String icyMetaInt = (String) properties.get(ICY_METAINT_PROP);
        
        // Tags are copied only for MPEG Layer III data with no ICY metaint property; streams that
        // send ICY titles get their titles through progress() instead.
        if ((mp3Layer != null) && (mp3Layer.equals(LAYER_THREE)) 
                && (icyMetaInt == null)) {
            String album = (String) properties.get(ALBUM_PROP);
            String artist = (String) properties.get(AUTHOR_PROP);
            String title = (String) properties.get(TITLE_PROP);
            
            if (log.isDebugEnabled()) {
                String message = " new ICY metadata received;" +
                        " album - " + album + 
                        "; artist - " + artist +
                        "; title - " + title;
                log.debug(message);
            }
            
            // update the Media object with new values
            synchronized(audioPlayer) {
                // Runs while holding the AudioPlayer's monitor. Null or empty tag values leave the
                // Media field unchanged, and other values are trimmed before they are set.
                Media media = audioPlayer.getMedia();
                if (media != null) {
                    if ((artist != null) && (artist.length() > 0))
                        media.setArtist(artist.trim());
                    if ((album != null) && (album.length() > 0))
                        media.setAlbum(album.trim());
                    if ((title != null) && (title.length() > 0))
                        media.setTitle(title.trim());
                }
            }
            
        }
    }
    
    /**
     * Callback method triggered when a block of audio is ready to be played.
     */
    public void progress(int bytesRead, long microseconds, byte[] pcmData, Map properties) {
        // Converts playback position to milliseconds, so 1,760,000 microseconds becomes 1760.
        int newTimeValue = (int) (microseconds / 1000);

        // only fire time updates when more than 250ms have passed
        if (newTimeValue - oldTimeValue > 250) {
            // Worked example: with oldTimeValue 1500, a position of 1760 ms (260 ms later) fires
            // and becomes the new base, while a following 1900 ms (only 140 ms later) is skipped.
            oldTimeValue = newTimeValue;
            
            // Listeners get whole seconds, so 1760 ms is sent as 1.
            final int fireTimeValue = newTimeValue / 1000;
            
            if (log.isTraceEnabled()) {
                log.trace(" firing time update - " + newTimeValue);
            }

            // A new thread is started for each fired update, so this callback returns without
            // waiting on the title check or the AudioPlayer.
            Thread t = new Thread(new Runnable() {
                public void run() {

                    IcyListener icy = IcyListener.getInstance();
                    String newTitle = icy.getStreamTitle();
                    boolean titleChanged = false;
                    synchronized (JSAudioProvider.this) {
                        // A title counts as changed when it is the first non-null title or differs
                        // from the stored one; a null title from the listener never counts as a
                        // change.
                        if ((currentTitle == null) && (newTitle != null)) {
                            currentTitle = newTitle;
                            titleChanged = true;
                        } else if ((newTitle != null) && (!newTitle.equals(currentTitle))) {
                            currentTitle = newTitle;
                            titleChanged = true;                        
                        }
                    }
                    
                    // On a tick where the title changed, titleUpdate is sent in place of
                    // timeUpdate; both carry the same seconds value.
                    if (titleChanged) {
                        audioPlayer.titleUpdate(fireTimeValue, newTitle);
                    } else {
                        audioPlayer.timeUpdate(fireTimeValue);                        
                    }
                        
                }
            }, "JSAudio Updater" + newTimeValue);
            t.start();
        }
    }

    public void setController(BasicController controller) {

    }
    
    /**
     * Callback method triggered when the state of the BasicPlayer
     * changes. 
     *
     */
    public void stateUpdated(BasicPlayerEvent event) {
        // Only end of media is handled; every other event code is ignored.
        switch (event.getCode()) {
            
            case BasicPlayerEvent.EOM:
                log.debug("playback EOM received from BasicPlayer.");
                // doStop(true) runs on its own thread; an AudioException from it is logged with
                // its cause and goes no further.
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            audioPlayer.doStop(true);
                        } catch (AudioException e) {
                            Throwable t = e.getCause();
                            log.error("EOM: AudioException thrown by doStop(); cause is - " + t);
                        }
                    }
                };
                thread.start();
                // reset title and time values
                oldTimeValue = 0;
                // Clearing the title means the first title of the next stream is always reported
                // as a change.
                synchronized (this) {
                    currentTitle = null;
                }
            
        }
    }


}
