package com.pelnono.platform.program;

import com.pelnono.platform.media.MediaListener;
import com.pelnono.script.Bridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.JLabel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * The music bar on the running Keeper (KeeperRun): playlists of two songs with ID3 tags and an
 * ICY stream from a web server on this machine, opened from a page's links and played through
 * NetPlaylist on the sound device stand-in (nullsound); and the event sounds. Needs a display.
 */
public class KeeperUserMusicIT extends TestCase
{
    private static final File SITE = new File("target/music-site");

    private static final int METAINT = 1024;

    private AbstractPepperProgram binder;

    private KeeperRun.Site site;

    /** what the NetPlaylist told its listeners: the event's name and the song's title */
    private final List events = new ArrayList();

    private MediaListener listener;

    protected void setUp() throws Exception
    {
        binder = KeeperRun.binderAfterSetup();
        SITE.mkdirs();
        for (int i = 1; i <= 2; i++) {
            Files.copy(new File("target/test-classes/music/song" + i + ".mp3").toPath(),
                new File(SITE, "song" + i + ".mp3").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        site = new KeeperRun.Site(SITE);
        String songs = "File1=" + site.url("song1.mp3") + "\nTitle1=Morning Tune\nFile2="
            + site.url("song2.mp3") + "\nTitle2=Evening Tune\n";
        write("list.pls", "[playlist]\nNumberOfEntries=2\n" + songs);
        write("missing.pls", "[playlist]\nNumberOfEntries=2\nFile1=" + site.url("nosong.mp3")
            + "\nTitle1=Gone\nFile2=" + site.url("song2.mp3") + "\nTitle2=Evening Tune\n");
        write("local.m3u", new File(SITE, "song1.mp3").toURI() + "\n"
            + new File(SITE, "song2.mp3").toURI() + "\n");
        write("radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + site.url("station")
            + "\nTitle1=Pepper Radio\n");
        write("music.html", "<html><body><h1>Music</h1><p><a href=\"list.pls\">My playlist</a></p>"
            + "<p><a href=\"radio.pls\">Radio</a></p><p><a href=\"missing.pls\">Broken</a></p>"
            + "</body></html>");
        site.server.createContext("/station", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                radio(exchange);
            }
        });
        listener = KeeperRun.mediaEvents(events);
        playlist().addMediaListener(listener);
        KeeperRun.showWeb(binder);
        KeeperRun.address(site.url("music.html"));
        KeeperRun.waitForText(binder, "My playlist");
    }

    protected void tearDown() throws Exception
    {
        playlist().removeMediaListener(listener);
        playlist().setContinuousMode(false);
        playlist().setShuffleMode(false);
        KeeperRun.perform(binder, "StopSong", null);
        site.server.stop(0);
    }

    /**
     * A playlist link plays its first song in the music bar with the song's tags; the toolbar's
     * buttons and the keys F1-F4 go to the next and previous song, pause, resume, stop and play
     * again; a song of this computer shows its length; a song that ends is followed by the next,
     * the last ends the list.
     */
    public void testAPlaylistPlaysInTheMusicBarWithItsButtonsAndKeys() throws Exception
    {
        KeeperRun.clickText(binder, "My playlist");
        waitFor("playbackStarted:Morning Tune");
        shows("Ann Pepper");
        shows("Morning Tune/Demo");
        KeeperRun.click(KeeperRun.find(frame(), "Next Song"));
        waitFor("playbackStarted:Evening Tune");
        shows("Bob Pepper");
        KeeperRun.key(KeyEvent.VK_F1);
        waitFor("playbackStarted:Morning Tune");
        KeeperRun.key(KeyEvent.VK_F4);
        waitFor("playbackStopped:Morning Tune");
        shows("Pepper");
        // after a stop, Play plays the list again
        KeeperRun.key(KeyEvent.VK_F3);
        waitFor("playbackStarted:Morning Tune");

        // songs of this computer can be paused (network songs are streams: they stop)
        KeeperRun.address(new File(SITE, "local.m3u").toURI().toString());
        waitFor("playbackStarted:Morning Tune");
        KeeperRun.key(KeyEvent.VK_F3);
        waitFor("playbackPaused:Morning Tune");
        assertEquals(1, playlist().getState());
        // its length, read from its file (2.16 s)
        shows("00:02");
        KeeperRun.click(KeeperRun.find(frame(), "Resume"));
        waitFor("playbackResumed:Morning Tune");
        waitFor("playbackStarted:Evening Tune");
        waitFor("playlistEnd:Evening Tune");
        assertEquals(2, playlist().getState());
    }

    /**
     * The song list picks a song, plays the list again after its end in continuous mode, and
     * shuffles it; a song that can't be played is passed over for the next.
     */
    public void testTheSongListPicksPlaysOnAndShuffles() throws Exception
    {
        KeeperRun.clickText(binder, "My playlist");
        waitFor("playbackStarted:Morning Tune");
        songList("Evening Tune");
        waitFor("playbackStarted:Evening Tune");
        songList("Continuous Play On");
        String before = waitFor("playbackStarted:Morning Tune");
        assertTrue(before, before.indexOf("playbackEnded:Evening Tune") > 0);
        assertFalse(before, before.indexOf("playlistEnd") >= 0);
        songList("Shuffle On");
        assertTrue(playlist().getShuffleMode());
        songList(null);
        assertNotNull(shown("Shuffle Off"));
        assertNotNull(shown("Evening Tune"));
        assertNotNull(shown("Morning Tune"));
        closeMenus();

        KeeperRun.address(site.url("music.html"));
        KeeperRun.clickText(binder, "Broken");
        waitFor("streamFailed:Gone");
        waitFor("playbackStarted:Evening Tune");
    }

    /**
     * A radio station's stream plays with the titles it sends; a pause stops a stream.
     */
    public void testARadioStreamShowsItsTitles() throws Exception
    {
        KeeperRun.clickText(binder, "Radio");
        waitFor("streamTitleChanged:Morning Tune");
        shows("Morning Tune");
        waitFor("streamTitleChanged:Evening Tune");
        shows("Evening Tune");
        KeeperRun.key(KeyEvent.VK_F3);
        waitFor("playbackStopped:Pepper Radio");
    }

    /**
     * An event plays the sound the Sounds page names for it, at most one in two seconds; the
     * page's Next chooses the next sound of the pepper home's sounds folder and plays it.
     */
    public void testAnEventPlaysTheSoundItsPageNames() throws Exception
    {
        Set clips = new HashSet();
        KeeperRun.gsp().playSound("sharingRequest");
        KeeperRun.gsp().playSound("sharingRequest");
        clips(clips, 1500);
        assertEquals(1, clips.size());
        // chime: 5184 frames (8000 a second) as its mp3 decodes
        assertEquals(5184, ((Clip) clips.iterator().next()).getFrameLength());

        Bridge.getPackage(binder.getPackageId()).action("ShowPage", "pepper://"
            + binder.getPackageId() + "/data/Settings/Sound?sectionId=data/Settings&isPage=true");
        KeeperRun.waitForText(binder, "sharingRequest");
        clips.clear();
        // the sounds come in the folder's order, with no sound among them; ding decodes to 4032
        for (int i = 0; i < 2 && clips.isEmpty(); i++) {
            KeeperRun.clickText(binder, "sharingRequest", "Next");
            clips(clips, 1000);
        }
        assertEquals(1, clips.size());
        assertEquals(4032, ((Clip) clips.iterator().next()).getFrameLength());
    }

    private void radio(HttpExchange exchange) throws IOException
    {
        boolean titles = "1".equals(exchange.getRequestHeaders().getFirst("Icy-Metadata"));
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        if (titles) {
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String[] names = {"Morning Tune", "Evening Tune"};
        int sent = 0;
        try {
            for (int song = 0; song < 2; song++) {
                byte[] mp3 = Files.readAllBytes(new File(SITE, "song" + (song + 1) + ".mp3").toPath());
                // a stream has no tags: the frames after the ID3v2 tag
                int start = 10 + ((mp3[6] << 21) | (mp3[7] << 14) | (mp3[8] << 7) | mp3[9]);
                for (int i = start; i < mp3.length; i++) {
                    out.write(mp3[i]);
                    if (titles && ++sent % METAINT == 0) {
                        // a station sends as it plays, so its titles come over time (the
                        // decoder forgets a title it had read before it started)
                        out.flush();
                        Thread.sleep(1000);
                        byte[] title = ("StreamTitle='" + names[song] + "';").getBytes();
                        int blocks = (title.length + 15) / 16;
                        out.write(blocks);
                        out.write(title);
                        out.write(new byte[blocks * 16 - title.length]);
                    }
                }
            }
        } catch (InterruptedException e) {
        } finally {
            exchange.close();
        }
    }

    private NetPlaylist playlist()
    {
        return ClientManager.getInstance().getNetPlaylist();
    }

    private java.awt.Container frame()
    {
        return KeeperRun.gsp().getMainFrame();
    }

    private void write(String name, String text) throws IOException
    {
        Files.write(new File(SITE, name).toPath(), text.getBytes());
    }

    /**
     * Waits for an event of the NetPlaylist.
     *
     * @return the events until it, which later calls don't see again
     */
    private String waitFor(String event) throws Exception
    {
        for (int i = 0; i < 150 && !events.contains(event); i++) {
            Thread.sleep(100);
        }
        synchronized (events) {
            assertTrue(events.toString(), events.contains(event));
            List seen = events.subList(0, events.indexOf(event) + 1);
            String text = seen.toString();
            seen.clear();
            return text;
        }
    }

    /**
     * Waits for a text in the music bar.
     */
    private void shows(String text) throws Exception
    {
        for (int i = 0; i < 50 && KeeperRun.find(frame(), text) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(text, KeeperRun.find(frame(), text) instanceof JLabel);
    }

    /**
     * Opens the song list with its button and picks an item (with null, leaves it open).
     */
    private void songList(String item) throws Exception
    {
        KeeperRun.click(KeeperRun.find(frame(), "Choose a Song"));
        if (item != null) {
            Component pick = shown(item);
            assertNotNull(item, pick);
            KeeperRun.click(pick);
            // a click of the mouse on an item closes the menu
            closeMenus();
        }
    }

    private void closeMenus() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MenuSelectionManager.defaultManager().clearSelectedPath();
            }
        });
    }

    /**
     * @return the component with a text in the Keeper's window or a window of its own (a popup)
     */
    private Component shown(String text)
    {
        Component found = KeeperRun.find(frame(), text);
        Window[] all = Window.getWindows();
        for (int i = 0; found == null && i < all.length; i++) {
            found = all[i].isShowing() ? KeeperRun.find(all[i], text) : null;
        }
        return found;
    }

    /**
     * Collects the clips the sound device has open during a time.
     */
    private void clips(Set clips, long millis) throws Exception
    {
        Mixer mixer = AudioSystem.getMixer(null);
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Line[] open = mixer.getSourceLines();
            for (int i = 0; i < open.length; i++) {
                clips.add(open[i]);
            }
            Thread.sleep(20);
        }
    }
}
