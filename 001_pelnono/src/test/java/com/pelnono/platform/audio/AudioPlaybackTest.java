package com.pelnono.platform.audio;

import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.util.Env;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import junit.framework.TestCase;

/**
 * A song file played by AudioPlayer through its JavaSound provider, on the sound device
 * stand-in of stubs/ (nullsound), which takes the audio at its real rate: play, pause, resume,
 * the song's end, stop; a type no provider plays; a song's tags.
 */
public class AudioPlaybackTest extends TestCase
{
    private final List events = new ArrayList();

    private AbstractMediaPlayer player;

    protected void setUp() throws Exception
    {
        Env.initialize();
        player = new AbstractMediaPlayer() { };
        player.addMediaListener((MediaListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {MediaListener.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    synchronized (events) {
                        events.add(method.getName());
                    }
                    return null;
                }
            }));
    }

    public void testASongPlaysPausesResumesAndEnds() throws Exception
    {
        AudioPlayer audio = AudioPlayer.getInstance();
        Media song = media(song(3));
        long start = System.currentTimeMillis();
        audio.play(player, song);
        assertEquals(AudioPlayer.PLAYING, audio.getState());
        Thread.sleep(500);
        audio.pause();
        assertEquals(AudioPlayer.PAUSED, audio.getState());
        Thread.sleep(1000);
        audio.resume();
        assertEquals(AudioPlayer.PLAYING, audio.getState());
        for (int i = 0; i < 100 && count("playbackEnded") == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(events.toString(), 1, count("playbackEnded"));
        // three seconds of song, less what the pause flushed (a second at most), and the pause
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(AudioPlayer.STOPPED, audio.getState());

        audio.play(player, song);
        audio.stop();
        assertEquals(AudioPlayer.STOPPED, audio.getState());
    }

    public void testATypeNoProviderPlaysIsRefused() throws Exception
    {
        File text = new File("song.txt");
        text.createNewFile();
        try {
            AudioPlayer.getInstance().play(player, media(text));
            fail("played " + text);
        } catch (AudioException e) {
            assertEquals(AudioPlayer.STOPPED, AudioPlayer.getInstance().getState());
        }
    }

    /**
     * A song's ID3 tags and length (through the helliker stand-in); a song of the network has no
     * file to read them from.
     */
    public void testASongsTagsAreRead() throws Exception
    {
        Media song = media(new File(getClass().getResource("/music/song1.mp3").toURI()));
        assertTrue(AudioPlayer.getInstance().getMetadata(song));
        assertEquals("Morning Tune", song.getTitle());
        assertEquals("Ann Pepper", song.getArtist());
        assertEquals("Demo", song.getAlbum());
        assertEquals(2, song.getPlayingTime());
        assertFalse(AudioPlayer.getInstance().getMetadata(
            new Media(new java.net.URL("http://localhost:1/song.mp3"))));
    }

    /**
     * @return the media of a file, with its path (so FileMapper, whose one instance the mapping
     *         tests set up, is not asked)
     */
    private static Media media(File file) throws Exception
    {
        Media media = new Media(file.toURI().toURL());
        media.setAbsolutePath(file.getAbsolutePath());
        return media;
    }

    private int count(String event)
    {
        synchronized (events) {
            return java.util.Collections.frequency(events, event);
        }
    }

    /**
     * @return a WAV file of silence lasting some seconds
     */
    private static File song(int seconds) throws Exception
    {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        File song = new File("song.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000 * seconds]),
            format, 8000 * seconds), AudioFileFormat.Type.WAVE, song);
        return song;
    }
}
