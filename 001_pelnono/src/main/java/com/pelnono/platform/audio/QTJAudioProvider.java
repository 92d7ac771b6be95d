/*
 * Plays local audio files through QuickTime for Java and copies tags from AAC files into Media
 * objects. play opens the file as a Movie and stores it in the shared movie field. It then starts
 * a polling thread that reports elapsed seconds to the AudioPlayer singleton and registers an
 * end-of-movie callback that asks that player to stop. pause, resume, seek and stop all act on the
 * same field and are synchronized on the provider, which the polling thread also locks before it
 * reads the movie. isSupported is the only method here that opens the QuickTime session, and it
 * does so only on macOS.
 */
package com.pelnono.platform.audio;

import com.mac.invalidname.qtbebop.Metadata;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.util.Env;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.clocks.ExtremesCallBack;
import quicktime.std.movies.Movie;

public class QTJAudioProvider extends AbstractAudioProvider {
  private static final String LOG_NAME = "com.pelnono.platform.audio";
  private static final String COLON_CHAR = ":";
  private static final int DEFAULT_SAMPLE_RATE = 44100;
  private static final String DEFAULT_BIT_RATE = "128";
  private static final String DEFAULT_CHANNEL_MODE = "Stereo";
  private static final String DEFAULT_ENCODER = "iTunes";
  private static final String FOR_SONG_TXT = "; for song - ";
  private static final String HTTP_PROTOCOL = "http";
  private static final String ZERO_DURATION = "0:00";

  private static final String AAC = "AAC Audio File";
  private static final String AAC_PROTECTED = "AAC Audio File (Protected)";

  /**
   * Singleton player used for state checks, elapsed-time updates, stop requests and the current
   * media URL shown in log messages.
   */
  private AudioPlayer audioPlayer = null;
  private ElapsedTimeHelper timer = null;
  /**
   * Movie currently loaded, or null when nothing is loaded; play sets it and stop disposes and
   * clears it, both while holding the provider's lock.
   */
  private Movie movie = null;
  private PlayEndedCallBack playEndedCallBack = null;

  /**
   * getMetadata fills tags only for the last two of these; for mp3 and wav it returns false and
   * leaves the Media untouched.
   */
  private static final String[] supportedFileTypes =
          {"mp3", "wav", "m4a", "m4p"};

  // no stream types are supported
  private static final String[] supportedStreamTypes = new String[0];

  private static Log log = LogFactory.getLog(LOG_NAME);

  public QTJAudioProvider() {
    audioPlayer = AudioPlayer.getInstance();
  }

  /**
   * Returns true only when the file opened and every field below was set; returns false for other
   * types, missing files and QuickTime failures.
   */
  public boolean getMetadata(Media media) {
    boolean result = false;

    String mediaType = media.getType();
    // The type is compared with equals, so media and its type must be non-null.
    if (mediaType.equals("m4a") || mediaType.equals("m4p")) {

      media.setFormat(mediaType.equals("m4p") ? AAC_PROTECTED : AAC);

      // get whatever metadata we can and set the Media fields
      Movie thisMovie = null;
      OpenMovieFile opmFile = null;
      try {
        String songPath = media.getAbsolutePath();
        File songFile = new File(songPath);
        // A missing file is reported and rejected before any QuickTime object is created, so there
        // is nothing to dispose on this path.
        if (! songFile.exists()) {
          log.error("file doesn't exist - " + songPath);
          return false;
        }
        QTFile qtFile = new QTFile(songPath);
        opmFile = OpenMovieFile.asRead(qtFile);
        thisMovie = Movie.fromFile(opmFile);
        Metadata meta = new Metadata(thisMovie);

        String value = null;
        // Each tag is copied only when present, so values already on the Media survive when the
        // file lacks that tag.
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

        // put in default values for those metadata attributes
        // not found in QT metadata
        media.setFileSize((int) songFile.length());
        // Bit rate, sample rate, channel mode and encoder are fixed values, not read from the
        // file.
        media.setBitRate(DEFAULT_BIT_RATE);
        media.setSampleRate(DEFAULT_SAMPLE_RATE);
        media.setChannelMode(DEFAULT_CHANNEL_MODE);
        media.setEncoder(DEFAULT_ENCODER);

        // Duration is in time-scale units, so dividing by units per second gives whole seconds,
        // truncated; for example 130000 / 600 gives 216.
        int playingTime = thisMovie.getDuration() / thisMovie.getTimeScale();
        media.setPlayingTime(playingTime);
        String timeStr = ZERO_DURATION;
        // 216 seconds splits into 36 seconds and 3 minutes, giving "3:36"; 65 gives "1:05" through
        // the zero pad; minutes are not capped, so 3725 gives "62:05". Zero or less keeps "0:00".
        if (playingTime > 0) {
          int seconds = playingTime % 60;
          int minutes = (playingTime - seconds) / 60;
          timeStr = new StringBuffer().
                  append(Integer.toString(minutes)).
                  append(COLON_CHAR).
                  append(seconds < 10 ? "0" + seconds : Integer.toString(seconds)).toString();
        }
        media.setPlayingTimeString(timeStr);

        // Disposal on the success path; when a QTException is thrown, the catch block disposes
        // whatever had been created.
        thisMovie.disposeQTObject();
        opmFile.disposeQTObject();

        result = true;
      } catch(QTException qte) {
        log.error(new StringBuffer().append("Exception thrown - ").
                append(qte).
                append("; trying to read Movie user data - ").
                append(media).toString());
        // Cleanup errors are swallowed so the method still returns false after logging the
        // original exception.
        try {
          if (thisMovie != null) {
            thisMovie.disposeQTObject();
          }
          if (opmFile != null) {
            opmFile.disposeQTObject();
          }
        } catch (Exception e) {
          // noop; failures are ignored
        }
      }
    }
    return result;
  }

  /**
   * Arrays.asList returns a fixed-size list backed by the static array, so callers cannot add or
   * remove entries.
   */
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
   * Returns true for QuickTime major version 6 or higher, so 7.1 passes and 5.0 fails; on other
   * systems it returns false without touching QuickTime. The session is not closed here.
   */
  public static boolean isSupported() {
    boolean result = false;
    // only try this on MacOS
    if (Env.isMacOS()) {
      try {
        QTSession.open();
        int majVersion = QTSession.getMajorVersion();
        int minVersion = QTSession.getMinorVersion();
        if (majVersion < 6) {
          log.info("Invalid QT found - " + majVersion + "." + minVersion);
        } else {
          log.info("Valid QT found - " + majVersion + "." + minVersion);
          result = true;
        }
      } catch (QTException qte) {
        log.info(
                "Exception thrown trying to get QT version - " + qte);
      }
    }
    return result;
  }

  /**
   * Stops playback but keeps the Movie so resume can start it again from the same point; does
   * nothing when no movie is loaded.
   */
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
   * When the file cannot be opened, play logs the error and returns without throwing. Failures
   * while starting the movie throw ProviderException instead.
   */
  public synchronized void play(Media media) throws
          UnsupportedAudioFileException, LineUnavailableException,
          IOException, ProviderException {

    OpenMovieFile opmFile = null;

    // Create the QuickTime Movie from the local file
    try {
      QTFile songFile = new QTFile(media.toURL().getFile());
      opmFile = OpenMovieFile.asRead(songFile);
      movie = Movie.fromFile(opmFile);
    } catch(QTException qte) {
      movie = null;
      log.error(new StringBuffer().
              append("Exception thrown - ").
              append(qte).
              append(FOR_SONG_TXT).
              append(media.toURL()).toString());
    }
    if (movie == null) {
      log.error("Fatal error; no current song!");
      return;
    }

    try {
      // Adds the movie to QuickTime for Java's shared tasker before starting, so it gets serviced
      // while it plays.
      TaskAllMovies.addMovieAndStart();
      movie.setActive(true);
      movie.start();
      // This is reached only when the Movie was created; the earlier failure path has already
      // returned.
      opmFile.disposeQTObject();
      
      // Must come after movie is assigned, since the callback's constructor reads the movie's time
      // base.
      playEndedCallBack = new PlayEndedCallBack();
      // Each play starts a fresh polling thread; stop ends it through finish.
      timer = new ElapsedTimeHelper();
      timer.start();
    } catch(QTException qte) {
      log.error(new StringBuffer().
              append("Exception thrown - ").
              append(qte).
              append(FOR_SONG_TXT).
              append(media.toURL()).toString());
      throw new ProviderException(qte);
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
   * The movie is disposed and nulled before the timer is told to finish, so the polling thread
   * sees null at its next check and exits either way.
   */
  public synchronized void stop() throws ProviderException {

    if (movie != null) {
      try {
        movie.stop();
        movie.disposeQTObject();
        movie = null;
        playEndedCallBack = null;
        timer.finish();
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
   * The position is passed to setTimeValue unchanged, so it is in the movie's time-scale units,
   * not the seconds reported by the timer.
   */
  public synchronized void seek(int position) throws ProviderException {
    if (movie != null) {
      try {
        movie.setTimeValue(position);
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
   * Returns null when the player holds no media, which then appears as "null" in log text.
   */
  private URL getMediaURL() {
    Media media = audioPlayer.getMedia();
    URL result = null;
    if (media != null) {
      result = media.toURL();
    }
    return result;
  }

  /**
   * Background poller that reports the playing position to the player about every half second
   * until finish is called or the movie is gone.
   */
  private class ElapsedTimeHelper extends Thread {
    boolean done = false;

    public void run() {
      int totalSeconds = 0;
      // Updates are sent only in the PLAYING state; in any other state the loop just sleeps and
      // checks again.
      while (! done) {
        // state 0 is playing
        if (audioPlayer.getState() == AudioPlayer.PLAYING) {

          // Locking the provider stops pause, stop or seek from changing the movie while its time
          // is read.
          synchronized(QTJAudioProvider.this) {
            try {
              // A null movie means stop has run, so the thread ends.
              if (movie == null) {
                break;
              }
              // Converts the movie time to whole seconds, for example 9000 at a time scale of 600
              // gives 15.
              totalSeconds = movie.getTime() / movie.getTimeScale();
              audioPlayer.timeUpdate(totalSeconds);

              // no need to continue this loop if we're done
              if (done) {
                break;
              }
            } catch(QTException qte) {
              log.error(new StringBuffer().
                      append("Exception thrown - ").
                      append(qte).
                      append(FOR_SONG_TXT).
                      append(getMediaURL()).toString());
            }
          }
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {
          // An interrupt ends the loop only if finish was already called; otherwise polling
          // continues.
          if (done) {
            break;
          }
        }
      }
    }

    public void finish() {
      done = true;
    }
  }

  /**
   * QuickTime callback tied to the movie's time base that ends playback when the movie reaches its
   * end; it is armed as soon as it is constructed.
   */
  private class PlayEndedCallBack extends ExtremesCallBack {
    public PlayEndedCallBack() throws QTException {
      // 2 = trigger at the end of the movie
      super(movie.getTimeBase(), 2);
      callMeWhen();
    }

    public void execute() {
      log.debug("called.");

      // short delay before stopping the player
      try {
        // Waits 250 ms, then asks the player to stop; any exception from doStop is ignored.
        Thread.sleep(250);
      } catch (InterruptedException ignore) {
        //  noop
      }
      try {
        audioPlayer.doStop(true);
      } catch (Exception e) {
        // noop; failures are ignored
      }
    }
  }
}
