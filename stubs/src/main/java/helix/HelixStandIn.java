// Stand-in for the Helix player engine behind the pad's native libhelix-control.
package helix;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the player engine behind libhelix-control, the pad's native player library of
 * com.pelnono.platform.audio.HelixAudioProvider. The stand-in library
 * (stubs/src/main/c/helix-control.c) hands each native method here. One clip plays at a time,
 * through JavaSound on its own thread (mp3 decoded by the mp3spi on the class path). As the
 * engine does, it calls back the provider given to init: playbackEnded when a clip ends,
 * errorOccurred (then playbackEnded) when it can't be played, and titleChanged when a stream
 * sends a new title. A stop ends a clip without playbackEnded.
 */
public class HelixStandIn implements Runnable
{
    /** the engine's code for a failure of no other kind */
    static final int HXR_FAIL = 0x80004005;

    /** the engine's code for a host that can't be reached */
    static final int HXR_INVALID_HOST = -2147221433;

    /** the engine's code for no audio device */
    static final int HXR_AUDIO_DRIVER = -2147221248;

    private static Log log = LogFactory.getLog(HelixStandIn.class);

    /** the provider the callbacks go to */
    private static Object provider;

    /** the clip playing now, or null */
    private static HelixStandIn current;

    private final String url;

    private boolean paused;

    private volatile boolean stopped;

    private volatile boolean done;

    /** the frames played, and the frame rate */
    private long frames;

    private float rate = 1;

    private HelixStandIn(String url)
    {
        this.url = url;
    }

    /**
     * Keeps the provider to call back.
     *
     * @return true
     */
    public static synchronized boolean init(Object callbacks)
    {
        provider = callbacks;
        return true;
    }

    /**
     * Stops the clip playing, and starts to play a file:/// or http:// URL.
     */
    public static synchronized void play(String url, boolean isStream)
    {
        stop();
        current = new HelixStandIn(url);
        new Thread(current, "Helix stand-in " + url).start();
    }

    /** Ends the clip playing, without playbackEnded. */
    public static synchronized void stop()
    {
        if (current != null) {
            current.end();
            current = null;
        }
    }

    /** @return whether no clip plays */
    public static synchronized boolean isDone()
    {
        return current == null || current.done;
    }

    /** Pauses the clip playing. */
    public static synchronized void pause()
    {
        if (current != null) {
            current.paused = true;
        }
    }

    /** Resumes a paused clip. */
    public static synchronized void resume()
    {
        if (current != null) {
            synchronized (current) {
                current.paused = false;
                current.notifyAll();
            }
        }
    }

    /** Stops the clip playing. */
    public static void shutdown()
    {
        stop();
    }

    /** The engine's seek: not done by the stand-in. */
    public static void seek(int time)
    {
        log.info("seek not done by the stand-in: " + time);
    }

    /** @return the seconds played of the clip */
    public static synchronized int getTime()
    {
        return current == null ? 0 : (int) (current.frames / current.rate);
    }

    private synchronized void end()
    {
        stopped = true;
        notifyAll();
    }

    /**
     * Plays the clip, then calls back playbackEnded unless it was stopped; errorOccurred first if
     * it can't be played.
     */
    public void run()
    {
        int error = 0;
        SourceDataLine line = null;
        AudioInputStream in = null;
        String title = null;
        try {
            icy("reset");
            in = url.startsWith("file:")
                ? AudioSystem.getAudioInputStream(new File(new URL(url).getPath()))
                : AudioSystem.getAudioInputStream(new URL(url));
            AudioFormat from = in.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, from.getSampleRate(),
                16, from.getChannels(), from.getChannels() * 2, from.getSampleRate(), false);
            in = AudioSystem.getAudioInputStream(pcm, in);
            rate = pcm.getFrameRate();
            try {
                line = AudioSystem.getSourceDataLine(pcm);
                line.open(pcm);
            } catch (Exception e) {
                error = HXR_AUDIO_DRIVER;
                throw e;
            }
            line.start();
            byte[] buf = new byte[pcm.getFrameSize() * 1024];
            for (int n = 0; n >= 0; n = in.read(buf)) {
                synchronized (this) {
                    while (paused && !stopped) {
                        wait();
                    }
                    if (stopped) {
                        break;
                    }
                }
                line.write(buf, 0, n);
                frames += n / pcm.getFrameSize();
                Object now = icy("getStreamTitle");
                if (now != null && !now.equals(title)) {
                    title = (String) now;
                    callback("titleChanged", new Class[] {String.class, int.class},
                             new Object[] {title, new Integer(getTime())});
                }
            }
            if (!stopped) {
                line.drain();
            }
        } catch (Exception e) {
            log.error("Can't play " + url, e);
            if (error == 0) {
                error = e instanceof java.net.UnknownHostException
                    || e instanceof java.net.ConnectException ? HXR_INVALID_HOST : HXR_FAIL;
            }
        } finally {
            if (line != null) {
                line.close();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        done = true;
        if (error != 0) {
            callback("errorOccurred", new Class[] {int.class, int.class, int.class},
                     new Object[] {new Integer(2), new Integer(error), new Integer(0)});
        }
        if (!stopped) {
            callback("playbackEnded", new Class[0], new Object[0]);
        }
    }

    /** Calls a method of the provider. */
    private static void callback(String name, Class[] types, Object[] args)
    {
        try {
            provider.getClass().getMethod(name, types).invoke(provider, args);
        } catch (Exception e) {
            log.error("Callback " + name + " failed", e);
        }
    }

    /** Calls a method of the mp3spi's ICY title listener; null if it can't. */
    private static Object icy(String name)
    {
        try {
            Class c = Class.forName("javazoom.spi.mpeg.sampled.file.IcyListener");
            Object listener = c.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
            return c.getMethod(name, new Class[0]).invoke(listener, new Object[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
