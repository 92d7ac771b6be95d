package com.pelnono.platform.program;

import com.pelnono.guiutils.AudioMessages;
import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.audio.AudioException;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaEvent;
import com.pelnono.platform.media.MediaException;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.SystemManager;
import com.pelnono.platform.util.URLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plays a list of network media through the AudioPlayer.
 *
 * <p>
 * Player states: 0 = playing, 1 = paused, 2 = stopped.
 */
public class NetPlaylist extends AbstractMediaPlayer implements PropertyChangeListener {

    static Log log = LogFactory.getLog("com.pelnono.platform.audio");


    private static final String KEY_TRY_NEXT = "NetPlaylist.trynext";
    private static final String KEY_COULD_NOT_PLAY = "NetPlaylist.could.not";

    /**
     * The AudioPlayer we use for playback
     */
    private static AudioPlayer audioPlayer;

    /**
     * The accumulated list of Medias to be played
     */
    private ArrayList theList = new ArrayList();

    private Integer myPid = new Integer(9999);
    
    /**
     * The location of the current set of medias
     */
    private String location;

    /**
     * GUI services used for status messages and power sleep control
     */
    private static GuiServicesProvider gsp;
    

    /**
     * audioPlayer and gsp are static, so each new instance replaces them for every instance and
     * for isRadioStream. On PadOS it also listens for system sleep so playback can be stopped.
     */
    public NetPlaylist(AudioPlayer ap) {
        audioPlayer = ap;
        if (Env.isPadOS()) {
            SystemManager.getInstance().addPropertyChangeListener(this);
        }
        gsp = ClientManager.getInstance().getGuiServicesProvider();
    }

    /**
     * Answer true unless the given URL ends with an extension of one of the
     * file types supported by the audioPlayer (like ".aac" or ".wav").
     */
    public static boolean isRadioStream(String targetURL) {

        boolean isRadio = true;

        // For this url to be a radio stream, the AudioPlayer must *not* recognize the suffix
        // of the given url as one of its supported file types (like aac or wav).
        List types = audioPlayer.getSupportedFileTypes();
        int size = (types == null)
                   ? 0
                   : types.size();
        String ext = null;
        for (int i=0; i < size; i++) {
            ext = "." + (String)types.get(i);
            if (targetURL.endsWith(ext)) {
                 // yep, what we're being asked to play audio for ends with an extension like wav or aac.
                 isRadio = false;
                 break;
            }
        }
        return isRadio;
    } // isRadioStream


    /**
     * Gets the location of the current media set
     */
    public String getLocation() {
        return location;
    }
    
    /**
     * Set the location of the media set
     */
    public void setLocation(String location) {
        this.location = location;
    }
    
    /**
     * Sets the list of Medias to be played and starts playback
     */
    public void updateList(List list) {
        // A null or empty list is ignored, leaving the current list and playback untouched.
        if (list != null && list.size() > 0) {
            theList.clear();
            theList.addAll(list);

            // This local AudioPlayer comes from ClientManager and hides the static field inside
            // this method.
            final AudioPlayer audioPlayer = ClientManager.getInstance()
                                                         .getAudioPlayer();
            final GuiServicesProvider gui = gsp;
            final AbstractPepperProgram program = ClientManager.getInstance().getCurrentProgram();
            
            int apstate = audioPlayer.getState();
            Thread stopper = null;
            // stop the player if it is playing or paused
            if (apstate == AudioPlayer.PLAYING || apstate == AudioPlayer.PAUSED) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            NetPlaylist.this.setState(STOPPED);
                            audioPlayer.stop();
                        } catch (AudioException e) {
                            gui.writeStatus(AudioMessages.getMessage(program, e, getMedia(), "stop"));
                        }
                    }
                });
                t.start();
                stopper = t;
            }
            final Thread stopThread = stopper;
            // plist is a copy of theList, so a later updateList does not change the list
            // this thread reads.
            final ArrayList plist = new ArrayList(theList);
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (stopThread != null) {
                        try {
                            stopThread.join();
                        } catch (InterruptedException e) {
                        }
                    }
                    boolean playing = false;
                    int i=0;
                    String message = "";
                    Media media = null;
                    int n = plist.size();
                    // play the first entry that can be played
                    while (i < n) {
                        media = (Media)plist.get(i);
                        try {
                            NetPlaylist.this.play(media);
                            playing = true;
                            break;    
                        } catch (MediaException e) {
                            message = AudioMessages.getMessage(program, (AudioException)e, media, "play");
                            gui.writeStatus(message + program.getMessage(KEY_TRY_NEXT));
                        }
                        i++;
                    }
                    if (!playing) {
                        gui.writeStatus(message + program.getMessage(KEY_COULD_NOT_PLAY));
                    }
                }
                            
            });
            t.start();
        }
    }

    /**
     * Extracts a list of Medias from a playlist file
     * 
     * @param file the playlist file
     * @return the list
     */
    public static List extractSongList(File file)
        throws Exception {
        return extractSongList(new FileInputStream(file), FileUtils.getFileType(file));
    }

    /**
     * Extracts a list of Medias from an {@link InputStream}
     * 
     * @param inputStream the InputStream containing the list
     * @param fileExt the extension used  (i.e pls, m3u, etc)
     * @return the list
     */
    private static List extractSongList(InputStream inputStream, String fileExt)
            throws Exception {
        
        // The format is chosen by extension or by the first line's text, checked in the order pls,
        // m3u, mp3. For example, a ".m3u" file whose first line contains "playlist" is parsed as
        // PLS. An unrecognized format returns an empty list. If the stream is empty and the
        // extension is not pls, the null first line throws.
        ArrayList urlList = new ArrayList();
        ArrayList titleList = new ArrayList();
        ArrayList mediaList = new ArrayList();
        BufferedReader r = null;
        
        try {        
            //
            // Read the input stream
            //
            r = new BufferedReader(new InputStreamReader(inputStream));
            String line = r.readLine();

            if (fileExt.toLowerCase().equals("pls")
                          || line.toLowerCase().indexOf("playlist") != -1) {
                // PLS has the following format:

                // a. a listing of the numbers of entries in the playlist
                // with the format "NumberOfEntries=<number>"
                // b. for each <number> entries, there is a block of
                // fields with values separated by "="
                //
                //     URL in the format <FileX>
                //     Title in the format <TitleX>
                //     Length in seconds in the format <LengthX> (optional)
                //
                // ...where <X> is the entry number (required)

                while (line != null) { 
                    line = line.trim();
                    if (line.length() == 0) {
                        line = r.readLine();
                        continue;
                    }    
                    if (line.toLowerCase().startsWith("file")) {
                        StringTokenizer st = new StringTokenizer(line, "=");
                        st.nextToken(); 
                        urlList.add(st.nextToken());
                    } else if (line.toLowerCase().startsWith("title")) {
                        StringTokenizer st = new StringTokenizer(line, "=");
                        st.nextToken();
                        String title = st.nextToken();
                        // A leading parenthesised prefix is dropped, but the space after it stays.
                        // "(#1 - 3/9) Jazz" becomes " Jazz".
                        if (title.startsWith("(")) {
                            int end = title.indexOf(')');
                            if (end > 0) {
                                title = title.substring(end + 1);
                            }    
                        }
                        titleList.add(title);
                    }
                    line = r.readLine();
                }
            } else if (fileExt.toLowerCase().equals("m3u")
                                          || line.toLowerCase().indexOf("m3u") != -1) {
                // Extended m3u:
                // The first line of the extended m3u file is the tag #EXTM3U
                // Each media entry consists of two lines:
                //  The file length and title are contained in an extension line:
                //   #EXTINF:<length in seconds>,<display title> e.g:        #EXTINF:191,Artist - Title
                //  followed by the URL line.
                // Blank lines and other comment lines are skipped.

                boolean gotTitle = false;
                log.debug("m3u file...");
                while (line != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        // "#EXTINF:191,Artist - Title" gives "Artist - Title". With no comma,
                        // indexOf returns -1, so the whole line becomes the title.
                        String theTitle = line.substring(line.indexOf(",") + 1, line.length());
                        titleList.add(theTitle.trim());
                        line = r.readLine();
                        gotTitle = true;
                        continue;
                    } else if (line.length() == 0 || line.startsWith("#")) {
                        line = r.readLine();
                        continue;
                    } else {    
                        urlList.add(line);
                        
                        // gotTitle is cleared after every URL line. A URL without an #EXTINF line
                        // just before it gets a generated title, which keeps the two lists the
                        // same length.
                        if (!gotTitle) {   // no #EXTINF title for this entry
                            titleList.add(makeTitle(line));
                        }
                    }
                    line = r.readLine();
                    gotTitle = false;
                }
            } else if (fileExt.toLowerCase().equals("mp3") 
                      || line.toLowerCase().indexOf("mp3") != -1) {     
                   
                 // Every non-blank line is taken as a URL, including lines starting with '#'.
                 while (line != null) {
                     line = line.trim();
                     if (line.length() == 0) {
                         line = r.readLine();
                         continue;
                     }
                     urlList.add(line);
                     titleList.add(makeTitle(line));    
                     line = r.readLine();
                }
            } // end if fileExt is mp3 or m3u


            int size = urlList.size();
            int titleSize = titleList.size();
            String song = null;
            String title = null;
            Media media = null;

            for (int i=0; i < size; i++) {
                song = (String)urlList.get(i);
                // A relative or malformed entry throws MalformedURLException, which ends
                // extraction of the whole list.
                media = new Media(new URL(song));
                media.setStreamPath(song);
    
                // Titles are matched to URLs by index only when both counts are equal. Otherwise
                // every entry gets a generated title. A title over 100 characters is cut to its
                // first 99.
                if (size == titleSize) {
                    title = (String)titleList.get(i);
                    if (title != null) {
                        if (title.length() > 100 ) {
                            title = title.substring(0, 99);
                        }
                    }
                    media.setTitle((title==null) ? "" : title);
                } else {
                    media.setTitle(makeTitle(song));    
                }  
    
                mediaList.add(media);
            } // end for
        } finally {
            // Close failures are swallowed, including r still being null, so they never replace
            // the result or the original exception.
            try {
                r.close();
            } catch (Exception e) {
            }    
        }                            
        
        return mediaList;
    } // end extractSongList (with file extension checking)


    /**
     * Falls back to the whole string when the URL is invalid or URLUtils.getFile returns an empty
     * string.
     */
    private static String makeTitle(String urlString) {   
        try {
            final URL url = new URL(urlString);
            String file = URLUtils.getFile(url);
            if (file.length() == 0) {
                return urlString;
            } else {
                return file;
            }
        } catch (Exception e) {
            log.info("invalid URL - " + urlString);
            return urlString;
        }
        
    }
    
    /**
     * Process the list of songs into individual instructions
     * to play the songs.
     *
     * <p>Takes either a PLS, M3U, or MP3 list file.
     *
     * The input stream is closed once the list has been read.
     *
     * @param inputStream stream from which to read song list
     * @param location location of input stream (uri)
     */    
    public void updateList(InputStream inputStream, String location) {

        this.location = location;

        String temp = location;
        int index = temp.lastIndexOf("?"); // strip any query string so the extension can be found
        if (index > 0) {
            temp = temp.substring(0, index);        
        }
        String fileExt = temp.substring(temp.lastIndexOf(".")+1,temp.length());
        
        try {
            updateList(extractSongList(inputStream, fileExt));
        } catch (Exception e) {
            log.error("Couldn't update song list", e);
        }
    }

    /**
     * Pauses playback (streams are stopped instead).
     */
    public void pause()
            throws MediaException {
        // Streams cannot be paused, so they are stopped instead. State 1 is only ever set for
        // non-stream media.
        if (getMedia().isStream()) {
            stop();
            return;
        }
        log.trace("called.");
        setState(PAUSED);
        audioPlayer.pause();
        fireMediaEvent("playbackPaused");
    }
    
    /**
     * Play the current song.
     */
    public void play() 
            throws MediaException {
        play(getMedia());
    }
    
    /**
     * Play a specified media object.
     */
    public void play(Media media)
            throws MediaException {
        // The media becomes current before the attempt, so it stays current even when playback
        // fails. State 0 and playbackStarted follow only a successful start. A failure fires
        // streamFailed and is rethrown.
        log.trace("called.");
        setMedia(media);
        // a song of this computer: its tags and length, read from its file
        audioPlayer.getMetadata(media);
        fireMediaEvent(new MediaEvent(this, media), "streamConnecting");
        try {
            audioPlayer.play(this, media);
            setState(PLAYING);
            fireMediaEvent("playbackStarted");
        } catch (MediaException e) {
            // notify listeners that the stream failed to play
            fireMediaEvent("streamFailed");
            throw e;
        }    
    }
    
    /**
     * Stops playback.
     */
    public void stop()
            throws MediaException {
        // When already stopped, nothing is done and no second playbackStopped is fired. If the
        // player's stop throws, the state and event stay unchanged.
        log.debug("called.");

        if (state == STOPPED) {
            // we've already been stopped, so don't do anything
            return;
        }

        audioPlayer.stop();
        setState(STOPPED);
        fireMediaEvent("playbackStopped");
    }
    
    /**
     * Play next song; at the end of the playlist, fires playlistEnd and stops.
     */
    public void forward()
    throws MediaException {
        // A one-entry list does nothing here, not even playlistEnd. If the current media is not in
        // the list, indexOf gives -1 and the first entry is played.
        log.trace("called.");
        // If there's only one song in the list there's no point in trying
        // to forward...
        if (theList.size() == 1) {
            return;
        }
        Media next = getNextSong();
        if (next == null) {
            fireMediaEvent("playlistEnd");
            stop();
        } else {    
            play(next);
        }    
        return;
    }

    /**
     * Play previous song; at the beginning of the playlist, fires playlistEnd and stops.
     */
    public void back() 
            throws MediaException {
        // If the current media is not in the list, idx becomes -2, so playlistEnd fires and
        // playback stops.
        log.trace("called.");
        // If there's only one song in the list there's no point in trying
        // to go back...
        if (theList.size() == 1) {
            return;
        }
        Media next = getPreviousSong();
        if (next == null) {
            fireMediaEvent("playlistEnd");
            stop();
        } else {
            play(next);
        }    
    }

    /**
     * Resume playback of the current song.
     */    
    public void resume()
    	throws MediaException {
        // No state check is made; resume is passed to the player whatever the current state.
        log.trace("called.");
        audioPlayer.resume();
        setState(PLAYING);
        fireMediaEvent("playbackResumed");
    }


    /**
     * Both checks read the old state, so they must run before super.setState. Going from paused to
     * playing leaves power sleep alone.
     */
    public void setState(int newState) {
        // allow power sleep again when stopping; prevent it when playback starts from stopped
        if (newState == STOPPED) {
            gsp.powerSleepOff(false);
        }
        if (state == STOPPED && newState == PLAYING) {
            gsp.powerSleepOff(true);
        }
        super.setState(newState);
    }

    /**
     * Return an iterator filled with the current list of Medias
     * @return an iterator over Medias	 	
     */
    public Iterator getPlaylistIterator() {
        // The iterator reads the live list, so an updateList during iteration makes it fail with
        // ConcurrentModificationException.
        return theList.iterator();
    }
	
    /**
     * The song list offers shuffle for a playlist.
     */
    public boolean supportsShuffleMode() {
        return true;
    }

    /**
     * Turning shuffle on puts the list in a random order, which next and previous then follow;
     * turning it off keeps that order.
     */
    public void setShuffleMode(boolean shuffleMode) {
        super.setShuffleMode(shuffleMode);
        if (shuffleMode) {
            synchronized (theList) {
                Collections.shuffle(theList);
            }
        }
    }

    /**
     * The song list offers continuous play: after the last song the list starts again.
     */
    public boolean supportsContinuousMode() {
        return true;
    }

	/**
	 * Returns the next song in the current playlist, the first after the last in continuous mode
	 */
	private Media getNextSong() {
        Media target = null;
        synchronized (theList) {
            int idx = theList.indexOf(getMedia());
            if (idx == theList.size() - 1 && getContinuousMode()) {
                idx = -1;
            }
            if (++idx >= 0 && idx < theList.size()) {
                target = (Media)theList.get(idx);
            }
        }
        return target;
	}

	/**
	 * Returns the previous song in the current playlist
	 */
	private Media getPreviousSong() {
        Media target = null;
        synchronized (theList) {
            int idx = theList.indexOf(getMedia());
            if (--idx >= 0 && idx < theList.size()) {
                target = (Media)theList.get(idx);
            }
        }
        return target;
	}

	/**
	 * Stops playback when the system goes to sleep
	 */
	public void propertyChange(PropertyChangeEvent e) {
	    // Only a "system" change to "sleep" stops playback. A stop failure is logged without its
	    // exception.
	    if (e.getPropertyName().equals("system") && e.getNewValue().equals("sleep")){
	        try {
	            stop();
	        } catch (MediaException me) {
	            log.error("Error during stop");
	        }
	        log.debug("suspend event");
	    }
	}
	
}  // end class NetPlaylist
