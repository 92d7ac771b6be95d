/*
 * Plays audio through QuickTime wrapper classes on Windows, from local files or from http and
 * https URLs, and copies tags from AAC files into Media objects. The constructor enters QuickTime
 * movies, and isSupported opens the session and checks the version. play builds a Movie from
 * either a file or a data reference, stores it in the shared movie field, starts it, then arms an
 * end-of-movie callback and a polling thread that sends elapsed seconds to the AudioPlayer
 * singleton. pause, resume and stop are synchronized on the provider, which the polling thread
 * locks while reading the movie. seek does nothing.
 */
package com.pelnono.platform.audio;

import com.mac.invalidname.qtbebop.NonQTJMetadata;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.util.Env;
import com.pelnono.quicktime.DataRef;
import com.pelnono.quicktime.ExtremesCallBack;
import com.pelnono.quicktime.Movie;
import com.pelnono.quicktime.OpenMovieFile;
import com.pelnono.quicktime.QTException;
import com.pelnono.quicktime.QTFile;
import com.pelnono.quicktime.QTHandle;
import com.pelnono.quicktime.QTSession;
import com.pelnono.quicktime.TaskAllMovies;
import com.pelnono.quicktime.UserData;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QTPAudioProvider extends AbstractAudioProvider {
  private static final String LOG_NAME = "com.pelnono.platform.audio";
  private static final String COLON_CHAR = ":";
  private static final int DEFAULT_SAMPLE_RATE = 44100;
  private static final String DEFAULT_BIT_RATE = "128";
  private static final String DEFAULT_CHANNEL_MODE = "Stereo";
  private static final String DEFAULT_ENCODER = "iTunes";
  private static final String FOR_SONG_TXT = "; for song - ";
  private static final String HTTP_PROTOCOL = "http";
  private static final String ICY_PROTOCOL = "icy";
  private static final String ZERO_DURATION = "0:00";

  private static final String AAC = "AAC Audio File";
  private static final String AAC_PROTECTED = "AAC Audio File (Protected)";

  private static final String[] supportedFileTypes =
          {"mp3", "wav", "m4a", "m4p"};

  // no stream types are supported
  private static final String[] supportedStreamTypes = new String[0];

  private static Log log = LogFactory.getLog(LOG_NAME);

  private AudioPlayer audioPlayer = null;
  private ElapsedTimeHelper timer = null;
  private Movie movie = null;
  private PlayEndedCallBack playEndedCallBack = null;
  private Thread movieLoadThread = null;

  /**
   * QuickTime movies are entered before any movie work, and a failure becomes
   * PlayerFailedException, so no instance exists without it.
   */
  public QTPAudioProvider() throws PlayerFailedException {
    try {
      QTSession.enterMovies();
      audioPlayer = AudioPlayer.getInstance();
    } catch (QTException qte) {
      throw new PlayerFailedException(qte);
    }
  }

  /**
   * Returns true only when the file opened, its metadata was parsed and every field was set; other
   * types, missing files and QuickTime failures return false.
   */
  public boolean getMetadata(Media media) {
    log.debug("getMetadata() called...");
    boolean result = false;

    String mediaType = media.getType();
    if (mediaType.equals("m4a") || mediaType.equals("m4p")) {

      media.setFormat(mediaType.equals("m4p") ? AAC_PROTECTED : AAC);

      // get whatever metadata we can and set the Media fields
      Movie thisMovie = null;
      OpenMovieFile opmFile = null;
      QTHandle metaHandle = null;
      try {
        String songPath = media.getAbsolutePath();
        File songFile = new File(songPath);
        if (! songFile.exists()) {
          log.error("file doesn't exist - " + songPath);
          return false;
        }

        QTFile qtFile = new QTFile(songPath);
        opmFile = OpenMovieFile.asRead(qtFile);
        thisMovie = Movie.fromFile(opmFile);
        UserData userData = thisMovie.getUserData();
        String value = null;
        // grab the Movie's metadata ('meta' user data, first entry)
        metaHandle = userData.getData(1835365473, 1);
        // Tags come from parsing the raw bytes of that user data item; the handle itself is
        // disposed in the finally block.
        NonQTJMetadata meta = new NonQTJMetadata();
        meta.populateFromMetaAtom(metaHandle.getBytes());
        if ((value = meta.getAlbum()) != null) {
          media.setAlbum(value);
        }
        if ((value = meta.getArtist()) != null) {
          media.setArtist(value);
        }
        if ((value = meta.getCreated()) != null) {
          media.setYear(value);
        }
        if ((value = meta.getGenre()) != null) {
          media.setGenre(value);
        }
        if ((value = meta.getTitle()) != null) {
          media.setTitle(value);
        }
        if ((value = meta.getTrackNumber()) != null) {
          media.setTrackNumber(value);
        }
        // Encoder, bit rate, sample rate and channel mode are fixed values, not read from the
        // file.
        media.setEncoder(DEFAULT_ENCODER);

        // put in default values for those metadata attributes
        // not found in QT metadata
        media.setFileSize((int) songFile.length());
        media.setBitRate(DEFAULT_BIT_RATE);
        media.setSampleRate(DEFAULT_SAMPLE_RATE);
        media.setChannelMode(DEFAULT_CHANNEL_MODE);

        // Truncates to whole seconds, for example 130000 / 600 gives 216.
        int playingTime = thisMovie.getDuration() / thisMovie.getTimeScale();
        media.setPlayingTime(playingTime);
        String timeStr = ZERO_DURATION;
        if (playingTime > 0) {
          // The zero pad is appended on its own, so 185 seconds gives "3:05" and 216 gives "3:36".
          int seconds = playingTime % 60;
          int minutes = (playingTime - seconds) / 60;
          timeStr = new StringBuffer().
                  append(Integer.toString(minutes)).
                  append(COLON_CHAR).
                  append(seconds < 10 ? "0" : "").
                  append(Integer.toString(seconds)).toString();
        }
        media.setPlayingTimeString(timeStr);

        // cleanup
        thisMovie.disposeQTObject();
        // Objects disposed here are nulled so the finally block does not dispose them again;
        // userData is released only here.
        thisMovie = null;
        userData.disposeQTObject();
        opmFile.disposeQTObject();
        opmFile = null;

        result = true;
      } catch(QTException qte) {
        log.error(new StringBuffer().
                append("Exception thrown - ").
                append(qte).
                append("; trying to read Movie user data - ").
                append(media).toString());
      } finally {
        // Runs after success, after a QTException and after the early missing-file return,
        // skipping anything never created or already released.
        try {
          if (metaHandle != null) {
            metaHandle.disposeQTObject();
          }
          if (thisMovie != null) {
            thisMovie.disposeQTObject();
          }
          if (opmFile != null) {
            opmFile.disposeQTObject();
          }
        } catch (Exception e) {
          // Cleanup failures are logged and do not change the result.
          log.error("Exception thrown - " + e + "; trying to dispose Movie objects - " + media);
        }
      }
    }
    return result;
  }

  public static List getFileTypes() {
    List result = Arrays.asList(supportedFileTypes);
    if (log.isDebugEnabled()) {
      log.debug("returning fileTypes - " + result);
    }
    return result;
  }

  public static List getStreamTypes() {
    List result = Arrays.asList(supportedStreamTypes);
    if (log.isDebugEnabled()) {
      log.debug("returning streamTypes - " + result);
    }
    return result;
  }

  /**
   * On Windows only, returns true for QuickTime major version 6 or higher, so 7.0 passes and 5.0
   * fails.
   */
  public static boolean isSupported() {
    boolean result = false;
    if (Env.isWindows()) {
      try {
        QTSession.open();
        int majVersion = QTSession.getMajorVersion();
        int minVersion = QTSession.getMinorVersion();
        if (majVersion < 6) {
          log.info("Invalid QT version - " + majVersion + "." + minVersion);
        } else {
          log.info("Valid QT found - " + majVersion + "." + minVersion);
          result = true;
        }
      } catch (QTException qte) {
        log.info(
                "Exception thrown trying to get QT version - " + qte);
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("returning " + result + ".");
    }
    return result;
  }

  public synchronized void pause() throws ProviderException {

    if (movie != null) {
      try {
        movie.stop();
      } catch(QTException qte) {
        log.error(new StringBuffer().
                append("Exception thrown - ").
                append(qte).
                append(FOR_SONG_TXT).
                append(getMediaURL()).toString());
        throw new ProviderException(qte);
      }
    }
  }

  /**
   * Two paths: http or https URLs become a Movie built from a data reference, and anything else is
   * opened as a local file from the URL's path. Each successful path returns right after starting
   * the timer.
   */
  public synchronized void play(Media media) throws
          UnsupportedAudioFileException, LineUnavailableException,
          IOException, ProviderException {
    OpenMovieFile opmFile = null;
    try {
      URL url = media.toURL();
      String protocol = url.getProtocol();
      // startsWith matches both "http" and "https".
      if (protocol.startsWith(HTTP_PROTOCOL)) {
        String urlPath = url.toString();
        if (media.getType().equals("mp3")) {
          // replace the http(s) scheme with icy
          int httpProtocolLen = HTTP_PROTOCOL.length() + 1;
          if (! protocol.equals(HTTP_PROTOCOL)) {
            httpProtocolLen++;
          }
          urlPath = new StringBuffer().
                  append(ICY_PROTOCOL).
                  append(COLON_CHAR).
                  append(urlPath.substring(httpProtocolLen)).
                  toString();
          log.info("new URL is - " + urlPath);
        }
        // Non-mp3 streams keep their original URL.
        log.info("QTP.play() creating Movie from DataRef - " + urlPath);
        DataRef dataRef = new DataRef(urlPath);
        movie = Movie.fromDataRef(dataRef, 1);
        // The data reference is released once the Movie is built from it.
        dataRef.disposeQTObject();
        // started, tasked and timed like a movie from a file, below
        movie.setActive(true);
        // The callback and timer are created only after movie is set, since the callback's
        // constructor reads its time base.
        movie.start();
        TaskAllMovies.addMovieAndStart();
        playEndedCallBack = new PlayEndedCallBack();
        timer = new ElapsedTimeHelper();
        timer.start();
        return;
      }

      String urlFilePath = url.getFile();
      QTFile songFile = new QTFile(urlFilePath);
      opmFile = OpenMovieFile.asRead(songFile);
      movie = Movie.fromFile(opmFile);
      // If no movie results, the error is logged and play returns without throwing, after finally
      // releases the open file.
      if (movie != null) {
        movie.setActive(true);
        movie.start();
        TaskAllMovies.addMovieAndStart();
        // Nulled after disposal so the finally block skips it.
        opmFile.disposeQTObject();
        opmFile = null;
        songFile = null;

        playEndedCallBack = new PlayEndedCallBack();
        timer = new ElapsedTimeHelper();
        timer.start();
        return;
      }
      log.error("Fatal error; no movie available.");
    } catch(QTException qte) {
      log.error(new StringBuffer().
              append("Exception thrown - ").
              append(qte).
              append(FOR_SONG_TXT).
              append(media.toURL()).toString());
      // QuickTime failures from either path are wrapped in ProviderException; finally still
      // releases the file if it was opened.
      throw new ProviderException(qte);
    } finally {
      if (opmFile != null) {
        try {
          opmFile.disposeQTObject();
        } catch (Exception e) {
          log.error("Exception thrown - " + e + "; trying to dispose movie file - " + media.toURL());
        }
      }
    }
  }

  public synchronized void resume() throws ProviderException {

    if (movie != null) {
      try {
        movie.start();
      } catch(QTException qte) {
        log.error(new StringBuffer().
                append("Exception thrown - ").
                append(qte).
                append(FOR_SONG_TXT).
                append(getMediaURL()).toString());
        throw new ProviderException(qte);
      }
    }
  }

  /**
   * The timer is told to finish first, then the movie is stopped, removed from the tasker,
   * disposed and nulled, all under the lock. A poller waiting for the lock then finds null and
   * exits.
   */
  public synchronized void stop() throws ProviderException {

    if (movie != null) {
      try {
        if (timer != null) {
          timer.finish();
        }
        movie.stop();
        TaskAllMovies.removeMovie();
        movie.disposeQTObject();
        movie = null;
        playEndedCallBack = null;
      } catch(QTException qte) {
        log.error(new StringBuffer().
                append("Exception thrown - ").
                append(qte).
                append(FOR_SONG_TXT).
                append(getMediaURL()).toString());
        throw new ProviderException(qte);
      }
    }
  }

  /**
   * The requested position is ignored.
   */
  public synchronized void seek(int position) throws ProviderException {
    // seeking is not supported by this provider
  }

  private URL getMediaURL() {
    Media media = audioPlayer.getMedia();
    URL result = null;
    if (media != null) {
      result = media.toURL();
    }
    return result;
  }

  private class ElapsedTimeHelper extends Thread {
    /**
     * Volatile, so a finish call from another thread is seen by the polling loop.
     */
    volatile boolean done = false;

    public void run() {
      int totalSeconds = 0;
      // A do-while, so the body runs at least once even if finish was called before the thread
      // started.
      do {
        // state 0 is playing
        if (audioPlayer.getState() == AudioPlayer.PLAYING) {
          // The lock is held only to read the time; timeUpdate is called after releasing it, so
          // the player is never notified while the provider is locked.
          try {

            // must synchronize on the QTPAudioProvider object also
            synchronized(QTPAudioProvider.this) {
              // A null movie means stop has run, so the thread logs and ends.
              if (movie == null) {
                log.error("Fatal error; movie is null!");
                return;
              }
              totalSeconds = movie.getTime() / movie.getTimeScale();
            }

            audioPlayer.timeUpdate(totalSeconds);
          } catch(QTException qte) {
            log.error(new StringBuffer().
                    append("Exception thrown - ").
                    append(qte).
                    append(FOR_SONG_TXT).
                    append(getMediaURL()).toString());
          }
        }
        // Interrupts are ignored; the loop ends only through done or a null movie.
        try {
          Thread.sleep(500);
        } catch (InterruptedException ignore) {
          // noop
        }
      } while (! done);
    }

    public void finish() {
      done = true;
    }
  }

  /**
   * QuickTime callback on the movie's time base that hands off a stop request when the end is
   * reached; it is armed in its constructor.
   */
  private class PlayEndedCallBack extends ExtremesCallBack {
    public PlayEndedCallBack() throws QTException {
      // 2 = trigger at the end of the movie
      super(movie.getTimeBase(), 2);
      callMeWhen();
    }

    public void execute() {

      // short delay before stopping the player
      try {
        // Waits 100 ms before handing off the stop.
        Thread.sleep(100);
      } catch (InterruptedException ignore) {
        // noop
      }

      // doStop runs on its own thread, so execute returns and disposes the callback without
      // waiting for the stop to finish.
      Thread thread = new Thread() {
        public void run() {
          try {
            audioPlayer.doStop(true);
          } catch (AudioException ae) {
            // Logs the cause of the AudioException, not the wrapper itself.
            Throwable t = ae.getCause();
            log.error(new StringBuffer().
                    append("Exception thrown - ").
                    append(t).
                    append(FOR_SONG_TXT).
                    append(getMediaURL()).toString());
          }
        }
      };
      thread.start();

      // The callback releases its own QuickTime object right after starting the stop thread.
      disposeQTObject();
    }
  }
}
