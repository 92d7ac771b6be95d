/*
 * Plays MP3 files on Linux through the native decoder in MADPlay. play stores the PLAY command in
 * a shared AudioControl and starts a thread that runs the decoder with that control and the file's
 * path. It also starts an ElapsedTimeHelper that once a second passes the control's time to the
 * AudioPlayer. pause, resume and stop only change the command under the audioControl lock; stop
 * also ends the helper and waits for the play thread, so it relies on play having run first. When
 * decoding returns without a STOP, songEnded tells the player to stop.
 */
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

public class MADAudioProvider extends AbstractAudioProvider
{
    private static final String LOG_NAME = "com.pelnono.platform.audio";

    private static final int STOP        = 0;
    private static final int PLAY        = 1;
    private static final int PAUSE       = 2;
    private static final int RESUME      = 3;

    /**
     * Lock for every command change and time read, and also the object handed to the native
     * decoder.
     */
    AudioControl audioControl = null;
    private AudioPlayer audioPlayer = null;
    private ElapsedTimeHelper eth = null;
    /**
     * Last command sent; the play thread reads it without the lock to tell a requested stop from
     * the song running out.
     */
    int lastCmd = -1;
	MADPlay mp = null;

    private Thread playThread = null;
    /** Array of supported file types */
    private final static String[] supportedFileTypes =
    { "mp3" };

    /** Array of supported stream types */
    private final static String[] supportedStreamTypes =
    {
    };

    private static Log log = LogFactory.getLog(LOG_NAME);
	
	public MADAudioProvider() {
		mp = new MADPlay();
		audioControl = new AudioControl();		
        audioPlayer = AudioPlayer.getInstance();		
    }
	
    /**
     * function is not implemented and always returns false.
     */
    public boolean getMetadata(Media media)
    {
        return false;
    }
    
    /** List supported file types */
    public static List getFileTypes()
    {
        List result = Arrays.asList(supportedFileTypes);
        if (log.isDebugEnabled())
        {
            log.debug("returning fileTypes - " + result);
        }
        return result;
    }

    /** List supported stream types */
    public static List getStreamTypes()
    {
        List result = Arrays.asList(supportedStreamTypes);
        if (log.isDebugEnabled())
        {
            log.debug("returning streamTypes - " + result);
        }
        return result;
    }

    /** Return whether we can run on this host */
    public static boolean isSupported()
    {
        if (Env.isLinuxOS())
        {
            log.debug("returning true.");
            return true;
        }
        else
        {
            log.debug("returning false.");
            return false;
        }
    }
	
	
	public void stop() {
		// The helper sees done only at its next check, up to about a second later, since its sleep
		// is not interrupted.
		eth.finish();
        synchronized (audioControl) {
            lastCmd = STOP;
            audioControl.setCommand(lastCmd);
        }
		try {
			// Waits until the play thread's madPlay call returns.
			playThread.join();
		} catch (Exception ex) {
			log.error("Couldn't join play thread", ex);
		}
	}

	public void resume() {
        synchronized (audioControl) {
            lastCmd = RESUME;
            audioControl.setCommand(lastCmd);
        }
	}

	public void pause() {
        synchronized (audioControl) {
            lastCmd = PAUSE;
            audioControl.setCommand(lastCmd);
        }
	}


    /**
     * Passes the elapsed time from the audio control to the player once a
     * second until finished.
     */
    static class ElapsedTimeHelper extends Thread
    {
        boolean done;
		private final MADAudioProvider provider;

        ElapsedTimeHelper(MADAudioProvider mp)
        {
        	this.provider = mp;
            this.done = false;
        }

        public void run()
        {
            while (!done)
            {
                // Time is forwarded only while the player reports PLAYING; in any other state the
                // loop just sleeps.
                if(provider.audioPlayer.getState() == AudioPlayer.PLAYING) {
                	synchronized (provider.audioControl) {
                        provider.audioPlayer.timeUpdate(provider.audioControl.getTime());
                        // Rechecked under the lock so that a finish during the update ends the
                        // loop at once.
                        if (done) return;
                    }
                }
                try
                {
                    sleep(1000);
                }
                catch (InterruptedException ix)
                {
                    // An interrupt ends the thread only after finish; otherwise the loop carries
                    // on.
                    if (done)
                    {
                        return;
                    }
                }
            }
        }

        public void finish()
        {
            done = true;
        }
    }

    final void songEnded() {
        eth.finish();
        try
        {
            audioPlayer.doStop(true);
        }
        catch (Exception e)
        {
            // errors while stopping are ignored
        }	
	}
	
	public void play(final Media media) throws UnsupportedAudioFileException,
			LineUnavailableException, IOException {
		final URL url = media.toURL();
        synchronized (audioControl) {
            lastCmd = PLAY;
            audioControl.setCommand(lastCmd);
        }
        
		playThread = new Thread() {
			public void run() {
				mp.play(audioControl, url.getPath());
                // After a STOP, stop() has already ended the helper; otherwise the song ran out
                // and songEnded cleans up.
                if(lastCmd != STOP) {
                  songEnded();
                }	
			}
		};
		playThread.start();
        playThread.setPriority(Thread.MAX_PRIORITY);
					
		// Each play call makes a new helper and thread, replacing the fields that stop and
		// songEnded use.
		eth = new ElapsedTimeHelper(MADAudioProvider.this);
        eth.start();
	}

}
