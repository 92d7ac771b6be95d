/*
 * Plays short interface sounds for the binder program and serves the list of available sounds to
 * its Javascript pages. Sound names map to file base names through the sound settings page, and
 * files are resolved under pepperHome + "sounds/". Playback uses the platform AudioPlayer on PadOS
 * and otherwise Java Sound, with a Clip that a helper thread stops after 1.5 seconds. The
 * constructor registers two browser actions: one calls a Javascript callback with the file names,
 * and the other plays a named file through playFile. The synchronized methods share the throttle
 * time and the loaded settings state.
 */
package com.pelnono.programs.binder.sounds;

import com.pelnono.platform.audio.AudioException;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * One instance per BinderProgram; the nested action classes hold a reference to it and read its
 * pepperHome, noSoundOption and binder fields directly.
 */
public class SoundHelper {

        /**
         * Static so the static nested action classes can log through the same category as the
         * helper.
         */
        static Log log = LogFactory.getLog("com.pelnono.programs.binder.sounds");

        /**
         * Minimum gap in milliseconds between two sounds started through play; playFile itself has
         * no such limit.
         */
        private static final long TWO_SECONDS = 2000;
        /**
         * Sample size of the PCM format used on the Java Sound path; the frame size is derived
         * from it as channels * 2 bytes.
         */
        private static final int SIXTEEN_BIT = 16;
        /**
         * Action names the binder dispatches to the two nested action classes; Javascript pages
         * call them by these strings.
         */
        private static final String ACTION_GET_SOUND_FILE_NAMES = "GetSoundFileNames";
        private static final String ACTION_PLAY_SOUND_FILE = "PlaySoundFile";

        private static final String URL_PATH_SEPARATOR = "/";
        private static final String FORWARD_SLASH = "/";
        private static final String NAME_EL = "name";
        private static final String FILE_PREFIX = "file:///";
        private static final String BAD_SOUND_PAGE = " corrupted Sound Settings page; ";
        private static final String GET_SELECTED_SOUND = " getSelectedSound(): ";
        private static final String MP3_EXT = ".mp3";
        private static final String WAV_EXT = ".wav";
        private static final String DOT = ".";
        private static final String SEPARATOR = ":::";
        private static final String SOUNDS_PATH = "sounds/";
        private static final String SOUNDS_EL = "sounds";
        /**
         * Message key whose localized text becomes noSoundOption, the "no sound" entry shown first
         * in the list.
         */
        private static final String NO_SOUND_KEY = "Settings.Sounds.Default";
        /**
         * Returned by getSelectedSound when no file is configured; playFile treats it, like
         * noSoundOption, as "play nothing".
         */
        private static final String NO_SOUND_VALUE = "notset";
        private static final String JAR_PREFIX = "jar:file:///";

        private static final String JAR_SEPARATOR = "!/";

        /**
         * Set only on PadOS, and read only in the PadOS branch of playFile, so it stays null
         * elsewhere without being dereferenced.
         */
        private AudioPlayer audioPlayer = null;

        private BinderProgram binder = null;

        /**
         * Zero means nothing has played yet, which lets the first call to play through regardless
         * of the clock.
         */
        private long lastPlayTime = 0;
        /**
         * Paths are built by appending "sounds/" straight after this value, so it must already end
         * with a separator for them to point inside the home directory.
         */
        private String pepperHome;

        /**
         * Localized label that appears in the Javascript list; if a page passes it back, playFile
         * returns silently.
         */
        private String noSoundOption;

        /**
         * Registers both actions before reading the client settings; the actions capture this
         * helper, so they must not be triggered before the constructor finishes.
         */
        public SoundHelper(BinderProgram binder) {
                this.binder = binder;
                binder.registerAction(ACTION_GET_SOUND_FILE_NAMES, new getSoundFileNames(this));
                binder.registerAction(ACTION_PLAY_SOUND_FILE, new playSoundFile(this));

                if(Env.isPadOS()) {
                        audioPlayer = ((ClientManager.getInstance()).getAudioPlayer());
                }
                pepperHome = ((ClientManager.getInstance()).getPepperHome());
                noSoundOption = binder.getMessage(NO_SOUND_KEY);
        }

        // Returns the part of 'soundPath' after the last '/' and before the last '.'.
        static String format(String soundPath) {
                // Get teh sound name from the absolute path by:
                // - get teh index of the last folder separator.
                // - get the index of the the '.'
                // - get teh substring between those two.
                StringBuffer result = new StringBuffer();
                // For example, "sounds/beep.mp3" gives lastSep 6 and extIndex 10, which yields
                // "beep". A bare "beep.mp3" gives lastSep -1, so the name starts at 0. The last
                // dot is used, so "a.b.mp3" yields "a.b". A name with no dot makes extIndex -1, and
                // substring throws.
                int lastSep = soundPath.lastIndexOf(URL_PATH_SEPARATOR);
                int extIndex = soundPath.lastIndexOf(DOT);
                result.append(soundPath.substring((lastSep + 1), (extIndex)));
                // Trimming removes spaces around the name, so " beep .mp3" gives lastSep -1 and
                // extIndex 6, substring(0, 6) is " beep ", and the result is "beep".
                return result.toString().trim();
        }

        /**
         * Reads the text of sounds/<soundName>/name from the settings page's root element and
         * trims it. It returns "" when the page cannot be loaded, NO_SOUND_VALUE when any element
         * on the path is missing, and otherwise the configured base name.
         */
        synchronized String getSelectedSound(String soundName) {
                SoundHelper.log.debug(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append(soundName).toString());
                // The settings page is fetched on every lookup, so a changed setting takes effect
                // on the next sound.
                Page soundsPage = binder.loadSoundSettings();
                if(soundsPage == null) {
                        SoundHelper.log.error(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append(" couldn't load - ").append("data/Settings/Sound").toString());
                        return "";
                }
                String soundFile = null;
                Document pageDoc = soundsPage.getPageData();
                // Lock the page document; fall back to the page itself when there is no document.
                synchronized(pageDoc != null ? (Object) pageDoc : soundsPage) {
                        if(pageDoc != null) {
                                Element pageEl = pageDoc.getRootElement();
                                if(pageEl != null) {
                                        Element soundsEl = pageEl.getChild(SOUNDS_EL);
                                        if(soundsEl != null) {
                                                // soundName is used directly as an XML element name,
                                                // so it must match a child of the sounds element
                                                // exactly.
                                                Element playEl = soundsEl.getChild(soundName);
                                                if(playEl != null) {
                                                        Element nameEl = playEl.getChild(NAME_EL);
                                                        if(nameEl != null) {
                                                                soundFile = nameEl.getText().trim();
                                                        }
                                                        else {
                                                                SoundHelper.log.error(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append(BAD_SOUND_PAGE).append("couldn't get name element").toString());
                                                        }
                                                }
                                                else {
                                                        SoundHelper.log.error(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append(BAD_SOUND_PAGE).append(" couldn't get element - ").append(soundName).toString());
                                                }
                                        }
                                        else {
                                                SoundHelper.log.error(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append(BAD_SOUND_PAGE).append(" couldn't get sounds element - ").toString());
                                        }
                                }
                                else {
                                        SoundHelper.log.error(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append(BAD_SOUND_PAGE).append(" couldn't get root element.").toString());
                                }
                        }
                        else {
                                SoundHelper.log.error(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append(BAD_SOUND_PAGE).append(" couldn't get page data Document.").toString());
                        }
                }
                // soundFile is still null when any of the nested checks above failed or the
                // document was missing.
                if(soundFile == null) {
                        SoundHelper.log.error(new StringBuffer().append(getClass().getName()).append(GET_SELECTED_SOUND).append("no sound configured for - ").append(soundName).toString());
                        return NO_SOUND_VALUE;
                }
                return soundFile;
        }

        // Checks the amount of time since we played the last sound.
        // If enough time has passed, gets the name of the file to play
        // from the Binder Settings page, and plays it.
        public synchronized void play(String soundName) {
                long timeNow = System.currentTimeMillis();
                // Plays only if more than two seconds have passed. For example, with lastPlayTime
                // 10000, a call at 11500 fails 11500 > 12000 and returns, while a call at 12001
                // plays.
                if(!(timeNow > (lastPlayTime + TWO_SECONDS) || lastPlayTime == 0))
                        return;
                // The result is never null in the shown code paths; an empty string from a failed
                // page load reaches playFile and is rejected there by isInSoundsDir.
                String soundFileName = getSelectedSound(soundName);
                if(soundFileName == null) {
                        log.error(new StringBuffer().append(getClass().getName()).append(DOT).append("play() - no such sound file - ").append(soundFileName).toString());
                        return;
                }
                playFile(soundFileName);
                // Recorded even when playFile returned early for silence or a missing file, so
                // those calls also start the two-second window.
                lastPlayTime = timeNow;
        }

        //TODO: support .wav files if they are in the list.
        synchronized void playFile(String soundFileName) {
                // A null name throws NullPointerException at the first equals, before any path is
                // built.
                if(soundFileName.equals(NO_SOUND_VALUE) || soundFileName.equals(noSoundOption))
                        return;

                // Name checks go through canonical paths. For example, "../x" resolves outside
                // sounds/ and is rejected, and "" resolves to sounds/ itself, which also fails the
                // prefix test.
                if(!isInSoundsDir(soundFileName)) {
                        log.error(new StringBuffer().append(getClass().getName()).append(".playFile() - sound file not in sounds directory - ").append(soundFileName).toString());
                        return;
                }

                // On PadOS only the .mp3 form is tried, given to the platform player as an
                // absolute file path.
                if(Env.isPadOS()) {
                        Media soundMedia = new Media();
                        soundMedia.setAbsolutePath(new StringBuffer().append(pepperHome).append(SOUNDS_PATH).append(soundFileName).append(MP3_EXT).toString());
                        log.debug(new StringBuffer().append("soundMedia path is - ").append(soundMedia.getAbsolutePath()).toString());
                        try {
                                audioPlayer.playSound(soundMedia, new Integer(0));
                        }
                        catch(AudioException e) {
                                log.error(new StringBuffer().append("AudioException thrown playing sound: ").append(soundFileName).append(" - ").append(e).toString());
                        }
                }
                else {
                        // Base URL without an extension; the .mp3 form is tried first and the .wav
                        // form only when that yields no stream.
                        String prefix = new StringBuffer().append(FILE_PREFIX).append(pepperHome).append(SOUNDS_PATH).append(soundFileName).toString();
                        AudioInputStream ais = getAudioInputStream(new StringBuffer().append(prefix).append(MP3_EXT).toString());
                        if(ais == null)
                                ais = getAudioInputStream(new StringBuffer().append(prefix).append(WAV_EXT).toString());
                        if(ais == null) {
                                log.error(new StringBuffer().append(getClass().getName()).append(".playFile() - couldn't find soundFile - ").append(soundFileName).toString());
                                return;
                        }
                        AudioFormat sourceFormat = ais.getFormat();
                        AudioFormat.Encoding sourceEncoding = sourceFormat.getEncoding();
                        AudioFormat.Encoding targetEncoding = null;
                        // Signed or unsigned PCM keeps its signedness; any other encoding, such as
                        // compressed audio, is decoded to signed PCM.
                        if((sourceEncoding == AudioFormat.Encoding.PCM_SIGNED) || (sourceEncoding == AudioFormat.Encoding.PCM_UNSIGNED)) {
                                targetEncoding = sourceEncoding;
                        }
                        else {
                                targetEncoding = AudioFormat.Encoding.PCM_SIGNED;
                        }
                        // The target keeps the sample rate and channel count but forces 16-bit
                        // little-endian samples. A 44100 Hz stereo source gives a frame size of 2
                        // * 2 = 4 bytes and a frame rate of 44100.
                        AudioFormat targetFormat = new AudioFormat(targetEncoding,
                                                                   sourceFormat.getSampleRate(),
                                                                   SIXTEEN_BIT,
                                                                   sourceFormat.getChannels(),
                                                                   (sourceFormat.getChannels() * (SIXTEEN_BIT / 8)),
                                                                   sourceFormat.getSampleRate(),
                                                                   false);
                        Clip clip;
                        try {
                                // Throws IllegalArgumentException if no converter exists for this
                                // pair of formats; the catch below logs it and returns without
                                // playing.
                                ais = AudioSystem.getAudioInputStream(targetFormat, ais);
                                AudioFormat format = ais.getFormat();
                                // Create a new Clip with the default length
                                DataLine.Info info = new DataLine.Info(((clipClass == null) ? (clipClass = classForName("javax.sound.sampled.Clip")) : clipClass), format);
                                clip = (Clip) AudioSystem.getLine(info);
                                // Opening loads the whole stream into the clip, which is why the
                                // stream can be closed in the finally block before start.
                                clip.open(ais);
                        }
                        catch(Exception e) {
                                log.error(new StringBuffer().append(getClass().getName()).append(".playFile(): couldn't get Clip line - ").append(e).toString(), e);
                                return;
                        }
                        finally {
                                // Runs on the error path too; ais refers to the converted stream
                                // if conversion succeeded, and otherwise to the original one.
                                try {
                                        ais.close();
                                }
                                catch(IOException ignore) {
                                }
                        }
                        // start returns immediately, so playFile does not block while the sound
                        // plays.
                        clip.start();
                        // Give the clip 1.5 seconds to play, then stop it.
                        Thread newThread = new Thread(new Runnable() {
                                public void run() {
                                        try {
                                                Thread.sleep(1500);
                                                clip.stop();
                                                clip.close();
                                        }
                                        catch(Exception e) {
                                                log.error(new StringBuffer().append(getClass().getName()).append(".play() - couldn't stop clip").append(e).toString(), e);
                                        }
                                }
                        }
                                                 );
                        newThread.start();
                }
        }

        /**
         * True only for names that resolve strictly inside the sounds directory after "..", "."
         * and links are resolved.
         */
        private boolean isInSoundsDir(String soundFileName) {
                try {
                        File soundsDir = new File(new StringBuffer().append(pepperHome).append(SOUNDS_PATH).toString()).getCanonicalFile();
                        File soundFile = new File(soundsDir, soundFileName).getCanonicalFile();
                        // Appending the separator keeps a sibling such as "soundsX" and the
                        // directory itself from passing the prefix test.
                        return soundFile.getPath().startsWith(soundsDir.getPath() + File.separator);
                }
                catch(IOException e) {
                        // Any failure to resolve a path counts as outside the directory, so
                        // nothing is played.
                        return false;
                }
        }

        /**
         * Returns null when the string is not a valid URL (logged), when the file cannot be read,
         * or when no reader supports its format (both silent); callers use null to try another
         * extension.
         */
        private AudioInputStream getAudioInputStream(String soundFilePath) {
                AudioInputStream ais = null;
                try {
                        URL url = new URL(soundFilePath);
                        ais = AudioSystem.getAudioInputStream(url);
                }
                catch(MalformedURLException e) {
                        log.error(new StringBuffer().append(getClass().getName()).append(".play() - couldn't create sound URL - ").append(e).toString(), e);
                        return null;
                }
                catch(IOException ignore) {
                }
                catch(UnsupportedAudioFileException ignore) {
                }
                return ais;
        }

        /**
         * Lazily filled by playFile; a concurrent first use would only repeat the lookup.
         */
        static Class clipClass;
        static Class classForName(String className) {
                try {
                        return Class.forName(className);
                }
                catch(ClassNotFoundException e) {
                        // A missing Java Sound Clip class becomes an Error, which the catch
                        // (Exception) in playFile does not intercept.
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }

// Returns 'true' if 'name' ends with '.wav' or '.mp3'.
        class DirFilter implements FilenameFilter {
                public DirFilter() {
                }
                /**
                 * Only the last path component is tested, and the test is case-sensitive, so
                 * "beep.MP3" is not listed.
                 */
                public boolean accept(File dir, String name) {
                        boolean result = false;
                        String f = new File(name).getName();
                        if(f.endsWith(MP3_EXT) || f.endsWith(WAV_EXT)) {
                                result = true;
                        }
                        return result;
                }
        }

// Passes the Javascript callback an array with the "no sound" option followed by the names
// of all .mp3 and .wav files in the Pepper sounds directory.
// Each name is just the name without the leading path and trailing .wav/.mp3
        static class getSoundFileNames extends ProgramAbstractAction {

                private final SoundHelper helper;

                getSoundFileNames(SoundHelper helper) {
                        this.helper = helper;
                }

                public void actionPerformed(ActionEvent event) {
                        // The callback's name arrives as the event parameter; a plain ActionEvent
                        // carries none, so nothing is sent.
                        if((event instanceof ActionEventWithParams) == false) {
                                log.error("No callback function name parameter specified.");
                                return;
                        }
                        ActionEventWithParams aep = (ActionEventWithParams) event;
                        String callback = aep.getParam();
                        // Need to create and pass the array as an array of Objects.
                        ArrayList names = new ArrayList();
                        // Placed first so index 0 of the list is always the "no sound" choice.
                        names.add(helper.noSoundOption);
                        File soundsDir = new File(new StringBuffer().append(helper.pepperHome).append(SOUNDS_PATH).toString());
                        // list returns null when the directory is missing or unreadable, which the
                        // loop guard turns into a list holding only the "no sound" entry; entry
                        // order is not specified.
                        String[] files = soundsDir.list(helper.new DirFilter());
                        String name = null;
                        String formattedName = null;
                        for(int i = 0; files != null && i < files.length; i++) {
                                name = files[i];
                                if(name.endsWith(MP3_EXT) || name.endsWith(WAV_EXT)) {
                                        // Extensions are stripped, so "beep.mp3" and "beep.wav"
                                        // both appear as "beep", and playing "beep" on the Java
                                        // Sound path picks the .mp3 first.
                                        formattedName = format(name);
                                        names.add(formattedName);
                                }
                        }

                        try {
                                // The array is wrapped in a one-element Object[] so the callback
                                // receives the whole list as its single argument.
                                helper.binder.getBrowserContainer().getActiveView().getJSObject().call(callback, new Object[] {
                                        names.toArray()
                                }
                                                                                        );
                        }
                        catch(Exception e) {
                                log.error(new StringBuffer().append(this.getClass().getName()).append(".getSoundFileNames() couldn't call Javascript callback function - ").append(callback).toString(), e);
                        }
                }
        }

// Class used as the action for "PlaySoundFile" javascript calls.
        static class playSoundFile extends ProgramAbstractAction {

                private final SoundHelper helper;

                playSoundFile(SoundHelper helper) {
                        this.helper = helper;
                }

                public void actionPerformed(ActionEvent event) {
                        if((event instanceof ActionEventWithParams) == false) {
                                log.error("No sound filename parameter specified.");
                                return;
                        }
                        ActionEventWithParams aep = (ActionEventWithParams) event;
                        // The parameter is a base name as produced by format, and it goes straight
                        // to playFile, bypassing play's two-second throttle and the settings
                        // lookup.
                        helper.playFile(aep.getParam());
                }
        }
}
