package com.pelnono.platform.program;

import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.MediaListener;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;

import junit.framework.TestCase;

/**
 * Pad mode (see KeeperPadIT): the music bar and the event sounds play through the pad's player
 * library, here the stand-in libhelix-control of stubs/ on the sound device stand-in
 * (nullsound). Needs a display.
 */
public class KeeperPadSoundIT extends TestCase
{
    private static final File SITE = new File("target/pad-music-site");

    private AbstractPepperProgram binder;

    private KeeperRun.Site site;

    /** what the NetPlaylist told its listeners: the event's name and the song's title */
    private final List events = new ArrayList();

    private MediaListener listener;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.padBinderAfterSetup();
        SITE.mkdirs();
        for (int i = 1; i <= 2; i++) {
            copy("music/song" + i + ".mp3", new File(SITE, "song" + i + ".mp3"));
        }
        // a pad's event sounds are mp3 files
        copy("music/song1.mp3", new File(System.getProperty("pepper.home"), "sounds/padtone.mp3"));
        Files.write(new File(SITE, "bad.mp3").toPath(), "not a song".getBytes());
        site = new KeeperRun.Site(SITE);
        write("list.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + site.url("song1.mp3")
            + "\nTitle1=Morning Tune\nFile2=" + site.url("song2.mp3") + "\nTitle2=Evening Tune\n");
        write("missing.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + site.url("nosong.mp3")
            + "\nTitle1=Gone\n");
        write("local.m3u", new File(SITE, "song1.mp3").toURI() + "\n");
        write("bad.m3u", new File(SITE, "bad.mp3").toURI() + "\n");
        listener = KeeperRun.mediaEvents(events);
        playlist().addMediaListener(listener);
    }

    protected void tearDown() throws Exception
    {
        playlist().removeMediaListener(listener);
        KeeperRun.perform(binder, "StopSong", null);
        site.server.stop(0);
    }

    /**
     * A playlist plays in the music bar: Next goes to the next song, the last song ends the
     * list; a song of this computer pauses and resumes, and plays to its end.
     */
    public void testAPlaylistPlaysAndEndsInTheMusicBar() throws Exception
    {
        open(site.url("list.pls"));
        waitFor("playbackStarted:Morning Tune");
        KeeperRun.click(KeeperRun.find(KeeperRun.gsp().getMainFrame(), "Next Song"));
        waitFor("playbackStarted:Evening Tune");
        waitFor("playlistEnd:Evening Tune");

        open(new File(SITE, "local.m3u").toURI().toString());
        waitFor("playbackStarted:");
        KeeperRun.key(KeyEvent.VK_F3);
        waitFor("playbackPaused:");
        KeeperRun.key(KeyEvent.VK_F3);
        waitFor("playbackResumed:");
        waitFor("playbackEnded:");
        waitForStop();
    }

    /**
     * The pad going to sleep (the line "system:sleep" its system sends SystemManager) stops the
     * music.
     */
    public void testTheMusicStopsWhenThePadSleeps() throws Exception
    {
        open(site.url("list.pls"));
        waitFor("playbackStarted:Morning Tune");
        java.net.Socket system = new java.net.Socket("127.0.0.1", 6969);
        system.getOutputStream().write("system:sleep\n".getBytes());
        system.close();
        waitFor("playbackStopped:Morning Tune");
        waitForStop();
    }

    /**
     * An event sound plays on the sound device to its end.
     */
    public void testAnEventSoundPlays() throws Exception
    {
        KeeperRun.perform(binder, "PlaySoundFile", "padtone");
        assertTrue(AudioSystem.getMixer(null).getSourceLines().length > 0);
        assertEquals(AudioPlayer.PLAYING, AudioPlayer.getInstance().getState());
        waitForStop();
    }

    /**
     * A song that isn't there or isn't a song stops the music bar with an error, and a sound
     * that isn't an mp3 file leaves the player ready for the next.
     */
    public void testWhatCantBePlayed() throws Exception
    {
        open(site.url("missing.pls"));
        waitFor("playbackError:Gone");
        waitForStop();
        open(new File(SITE, "bad.m3u").toURI().toString());
        waitFor("playbackError:");
        waitForStop();

        // a sound the pepper home has no file for
        KeeperRun.perform(binder, "PlaySoundFile", "nosuch");
        waitForStop();
        KeeperRun.perform(binder, "PlaySoundFile", "padtone");
        assertEquals(AudioPlayer.PLAYING, AudioPlayer.getInstance().getState());
        waitForStop();
    }

    private NetPlaylist playlist()
    {
        return ClientManager.getInstance().getNetPlaylist();
    }

    /**
     * Hands a playlist to the music bar, as the browser's audio content handler does with a
     * playlist link's reply.
     */
    private void open(String url) throws Exception
    {
        InputStream in = new URL(url).openStream();
        try {
            playlist().updateList(in, url);
        } finally {
            in.close();
        }
    }

    private void copy(String resource, File to) throws Exception
    {
        Files.copy(new File("target/test-classes", resource).toPath(), to.toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
    }

    private void write(String name, String text) throws Exception
    {
        Files.write(new File(SITE, name).toPath(), text.getBytes());
    }

    private void waitForStop() throws Exception
    {
        AudioPlayer player = AudioPlayer.getInstance();
        for (int i = 0; i < 100 && player.getState() != AudioPlayer.STOPPED; i++) {
            Thread.sleep(100);
        }
        assertEquals(AudioPlayer.STOPPED, AudioPlayer.getInstance().getState());
    }

    /**
     * Waits for an event of the NetPlaylist (a name and title, or the start of one), and forgets
     * the events until it.
     */
    private void waitFor(String event) throws Exception
    {
        for (int i = 0; i < 150; i++) {
            synchronized (events) {
                for (int j = 0; j < events.size(); j++) {
                    if (((String) events.get(j)).startsWith(event)) {
                        events.subList(0, j + 1).clear();
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        fail(event + " not in " + events);
    }
}
