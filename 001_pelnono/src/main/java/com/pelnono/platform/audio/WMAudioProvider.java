package com.pelnono.platform.audio;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.util.Env;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Audio provider which implements all audio related functionality via the 'wm-player' process. 'wm-player' generally
 * only handles MS Windows Media formats (wma, asf, etc.).
 */
public class WMAudioProvider extends AbstractAudioProvider
{
	/**
	 * Windows Media port
	 */
	private static final int WMPLAYER_PORT = 4343;

	/**
	 * URL delimiter for HTTP URLs
	 */
	private static final String HTTP_URL_PREFIX = "http://";

	/**
	 * URL delimiter for File URLs
	 */
	private static final String FILE_URL_PREFIX = "file:///";

	private static final String PLAYER_SHMKEY_FILE = "/tmp/.player-shmkey";

	/**
	 * File types this provider plays
	 */
	private static final String[] supportedFileTypes =
	{ "asf", "wma" };

	private static final String[] supportedStreamTypes =
	{ "asfstream" };

	/**
	 * Localhost IP
	 */
	private static final String LOOPBACK_ADDRESS = "127.0.0.1";
	
	/**
	 * Strings for logging
	 */
	private static final String LOG_NAME = "com.pelnono.platform.audio";
	
	/**
	 * Logger
	 */
	private static Log log = LogFactory.getLog(LOG_NAME);

	/**
	 * Flag to indicate if we had a playback problem
	 */
	private static boolean errorFlag = false;

	/**
	 * Parent AudioPlayer of this provider
	 */
	private AudioPlayer audioPlayer = null;

	/**
	 * ElapsedTimeHelper thread for maintaining time notifications
	 */
	private ElapsedTimeHelper timer = null; 

	/**
	 * InetAddress containing Localhost IP
	 */
	private InetAddress localHost = null;

	/**
	 * Socket for this connection
	 */
	private Socket socket = null;

	/**
	 * WMPlayerShared object used to invoke native methods for getting runtime info
	 * from WM plugin.
	 */
	private WMPlayerShared playerShared = null; 

	/**
	 * Constructor to get audio player and initialize comm objects.
	 * @throws PlayerFailedException
	 */
	public WMAudioProvider() throws PlayerFailedException
	{
		// One AudioPlayer instance is shared; the timer thread and title notifications all report
		// to it.
		log.debug("WMAudioProvider ctor called.");
		audioPlayer = AudioPlayer.getInstance();

		// Get our localhost IP address
		try
		{
			// Parsing a literal IP does no name lookup. If it still fails, the constructor throws
			// instead of leaving localHost null, because every writeCommand() connects to it.
			localHost = InetAddress.getByName(LOOPBACK_ADDRESS);
			log.debug("localhost IP address is - " + localHost.getHostAddress());
		}
		catch (UnknownHostException e)
		{
			log.error(" Can't get localhost (" + LOOPBACK_ADDRESS + ") IP address; can't talk to starbak daemon player.");
			throw new PlayerFailedException("Can't get localhost InetAddress.");
		}
		
		// Get handle to WMPlayerShared to send native method calls
		playerShared = new WMPlayerShared();
	}

	/** 
	 * Load metadata for given input stream into Media object
	 * @param media Media object	  	
	 * @return true If the metadata was retrieved and loaded properly
	 */
	public boolean getMetadata(Media media)
	{
		boolean result = false;
		File file = new File(media.getAbsolutePath());

		if (file != null)
		{
			// normally here is where we would extract title, etc.
			//  but for now just use file name
			media.setTitle(file.getName());
			// The cast truncates lengths above Integer.MAX_VALUE (about 2 GB). A file that does
			// not exist reports length 0.
			media.setFileSize((int) file.length());
			result = true;
		}
		return result;
	}

	/**
	 * Return List of file types this provider supports for files.
	 * @return List of Strings indicating supported file extensions
	 */
	public static List getFileTypes()
	{
		// The list is fixed-size and backed by the static array, so setting an element changes
		// what later callers see.
		List result = Arrays.asList(supportedFileTypes);
		if (log.isDebugEnabled())
		{
			log.debug("returning fileTypes - " + result);
		}
		return result;
	}

	/**
	 * Return List of file types this provider supports for streams.
	 * @return List of Strings indicating supported file extensions
	 */
	public static List getStreamTypes()
	{
		List result = Arrays.asList(supportedStreamTypes);
		if (log.isDebugEnabled())
		{
			log.debug("returning streamTypes - " + result);
		}
		return result;
	}

	/**
	 * Test to see if this is a Linux platform, the only platform this provider supports
	 * @return true if the OS is supported
	 */
	public static boolean isSupported()
	{
		boolean result = false;
		// Only the operating system is checked; whether the wm-player daemon is running is not.
		if (Env.isLinuxOS())
		{
			result = true;
		}
		if (log.isDebugEnabled())
		{
			log.debug("returning " + result + ".");
		}		
		return result;
	}

	/**
	 * Pause currently playing media.
	 * @throws ProviderException Some interface problem occured.
	 */
	public synchronized void pause() throws ProviderException
	{
		log.info("sending PAUS to wmplayer.");
		writeCommand("PAUS");
	}

	/**
	 * Starts playing the given media.
	 * @param media The Media to play.
	 * @throws LineUnavailableException Exception
	 * @throws ProviderException Some interface problem occured.
	 */
	public synchronized void play(Media media)
					throws UnsupportedAudioFileException, LineUnavailableException, java.io.IOException, ProviderException
	{
		// Determine whether media is a stream or file
		String tmp = media.toURL().toString();
		String urlStr = null;
		boolean isStreamURL = false;
		// errorFlag is static, so it is shared by every instance and cleared at the start of each
		// play.
		errorFlag = false;  // reset error flag
		
		// Get the current media's url (file or stream)
		if (tmp.startsWith(HTTP_URL_PREFIX))
		{
			isStreamURL = true;
			urlStr = tmp;
		}
		else if (tmp.startsWith("file:"))
		{
			// The daemon gets a plain filesystem path for file URLs but the whole URL for http.
			// Any other scheme, https included, is rejected before any command is sent.
			urlStr = media.getAbsolutePath();
		}
		else
		{
			throw new java.io.IOException("Invalid URL - " + tmp);
		}

		if (log.isDebugEnabled())
			log.debug("mediaURL is - " + urlStr);
			
		// Callback to wmplayer to start playing
		writeCommand("LOAD " + urlStr);
		// LOAD must reach the daemon before PLAY. Each command uses its own connection, so the
		// order relies on these calls running one after the other.
		writeCommand("PLAY");

		// Start the elapsed time thread
		timer = new ElapsedTimeHelper();
		// A new helper starts on every play; stop() finishes only the one held in timer.
		timer.start();
	}

	/**
	 * Notification that an error has occured.
	 */
	public void errorOccurred(int severity, int hxCode, int userCode)
	{
		// Only the fact that an error happened is kept; severity and the codes are not stored.
		log.debug("Error occurred " + hxCode);

		// Just set the flag
		errorFlag = true;
	}

	/**
	 * Notification that playback of track has ended, (i.e. EOS)
	 */
	public void playbackEnded()
	{
		log.debug("playbackEnded called!!!");
	}

	/**
	 * Resume paused media.
	 * @throws ProviderException Some interface problem occured.
	 */
	public synchronized void resume() throws ProviderException
	{
		log.info("sending PLAY to wmplayer.");
		writeCommand("PLAY");
	}

	/**
	 * Stops currently playing media.
	 * @throws ProviderException Some interface problem occured.
	 */
	public synchronized void stop() throws ProviderException
	{
		log.debug("sending CLOS to wmplayer.");
		writeCommand("CLOS");
		
		// Stop the elapsed time thread
		if (timer != null)
		{
			timer.finish();
		}
	}


	/**
	 * Notification of title change from player
	 */
	public void titleChanged(final String newTitle, final int currentTime)
	{
		/**
		 * Update title of song in player screen from notification from
		 * wm-player daemon.
		 */
		Thread t =
						new Thread(new Runnable()
						{
							public void run()
							{
								// Runs on its own thread so this notification returns without
								// waiting for titleUpdate().
								audioPlayer.titleUpdate(currentTime, newTitle);
							}
						}, "WMAudio title update");
		t.start();
	}

	/**
	 * Return URL of media currently playing.
	 * @return URL or null if none
	 */
	private URL getMediaURL()
	{
		Media media = audioPlayer.getMedia();
		URL result = null;
		
		if (media != null)
		{
			result = media.toURL();
		}
		return result;
	}

	/**
	 * Creates packet, opens the socket, sends the data, and closes the socket.
	 * @param command The command to send (in ASCII)
	 */
	private synchronized void writeCommand(String command) throws ProviderException
	{
		// Commands are newline-terminated lines. getBytes() uses the platform default charset.
		String packet = command + "\n";
		
		try
		{
			// This local socket hides the field of the same name. A fresh connection is opened and
			// closed for every command, so no state is kept between commands.
			Socket socket = new Socket(localHost, WMPLAYER_PORT);
			try
			{
				OutputStream out = socket.getOutputStream();
				out.write(packet.getBytes());
			}
			finally
			{
				socket.close();
			}
		}
		catch (UnknownHostException e)
		{
			throw new ProviderException("Couldn't connect to wm-player daemon; " + command);
		}
		catch (IOException e)
		{
			throw new ProviderException("Couldn't send command to wm-player daemon; " + command);
		}
	}

	/**
	 * Thread to perform the function of sending event to listeners via:
	 *   AudioPlayer.timeUpdate(int seconds);
	 */
	private class ElapsedTimeHelper extends Thread
	{
		volatile boolean done = false;
		
		/**
		 * Name the thread.
		 */
		public ElapsedTimeHelper()
		{
			super("Windows Media time helper");
		}

		public void run()
		{
			int totalSeconds = 0;
			int state;

			// Continue updating time until player is stopped
			do
			{
				/**
				 * If State is playing (0), get time and issue update to AudioPlayer.
				 */
				state = audioPlayer.getState();
				// Time is polled only in state 0 (playing). Other states leave the last reported
				// value in place.
				if (state == AudioPlayer.PLAYING)
				{
					totalSeconds = playerShared.getAudtime();
					audioPlayer.timeUpdate(totalSeconds);
				}
		
				try
				{
					// Polls twice a second. An interrupt is ignored, so only finish() ends the
					// loop.
					Thread.sleep(500);  // 500ms or every 0.5 seconds
				}
				catch(InterruptedException e) {}

				// Exit loop when player stopped.
			} while (!done);
		}
		
		public void finish()
		{
			done = true;
		}
		
	}  // end ElapsedTimeHelper

}
