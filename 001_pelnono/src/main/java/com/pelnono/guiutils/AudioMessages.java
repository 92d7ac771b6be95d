/*
 * Builds a user-facing status string for an AudioException. It starts with a catalog prefix and
 * appends a message chosen by the type of the exception's cause and by whether the media is a
 * stream. File-related messages also get " - " plus the media URL. Causes it does not recognise
 * fall back to matching the exception's own message text, and failing that to a logged fatal
 * message. All text comes from program.getMessage using the keys below.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.audio.AudioException;
import com.pelnono.platform.audio.ProviderException;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.quicktime.QTException;

import java.io.EOFException;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioMessages
{
   static Log log = LogFactory.getLog("com.pelnono.guiutils");
   
   /**
    * Message keys resolved through the program's catalog, not literal text.
    */
   private static final String AUDIO_PREFIX = "GuiUtils.Status.Prefix";
   private static final String FATAL_ERROR = "GuiUtils.Status.SystemFatal";
   private static final String FILE_UNSUPPORTED = "GuiUtils.Status.FileUnsupported";
   private static final String FILE_ERROR = "GuiUtils.Status.FileError";
   private static final String FILE_IO_ERROR = "GuiUtils.Status.FileIOError";
   private static final String FILENAME_ERROR = "GuiUtils.Status.FilenameError";
   private static final String INVALID_MEDIA_ERROR = "GuiUtils.Status.MediaInvalid";
   private static final String LINE_ERROR = "GuiUtils.Status.LineUnavailable";
   private static final String NO_PROVIDER_ERROR = "GuiUtils.Status.NoProviderError";
   private static final String PROVIDER_ERROR = "GuiUtils.Status.ProviderError";
   private static final String STREAM_BUSY = "GuiUtils.Status.StreamBusy";
   private static final String STREAM_ERROR = "GuiUtils.Status.StreamError";
   private static final String STREAM_IO_ERROR = "GuiUtils.Status.StreamIOError";
   private static final String STREAM_UNSUPPORTED = "GuiUtils.Status.StreamUnsupported";

   /**
    * Error codes read from a QTException found as the cause of a ProviderException.
    */
   private static final int QT_bdNameError = -37;
   private static final int QT_fnfError = -43;

   /**
    * With a null Media, bURL stays empty and stream stays false, so file messages are used without
    * a URL. Example: an EOFException cause for non-stream media at URL u yields prefix +
    * FILE_ERROR text + " - " + u.
    */
   public static String getMessage(AbstractPepperProgram program, AudioException e, Media m, String audioStr)
   {
      String msg = program.getMessage(AUDIO_PREFIX);
      Throwable t = e.getCause();
      String bURL = "";
      boolean stream = false;

      URL url = null;
      if (m != null)
      {
         url = m.toURL();
         if (url != null)
            bURL = " - " + url.toString();         
         stream = m.isStream();
      }
  
      // EOFException is a subclass of IOException, so it must be tested first or it would fall
      // into the generic I/O branch.
      if (t instanceof EOFException)
      {
         if (stream)
            msg += program.getMessage(STREAM_BUSY);
         else
            msg += program.getMessage(FILE_ERROR) + bURL;         
      }
      else if (t instanceof IOException)
      {
         if (stream)
            msg += program.getMessage(STREAM_IO_ERROR);
         else
            msg += program.getMessage(FILE_IO_ERROR) + bURL;
      }
      else if (t instanceof UnsupportedAudioFileException)
      {
         if (stream)
            msg += program.getMessage(STREAM_UNSUPPORTED);
         else
            msg += program.getMessage(FILE_UNSUPPORTED);
      }
      else if (t instanceof LineUnavailableException)
      {
         msg += program.getMessage(LINE_ERROR);
      }
      else if (t instanceof IOException)
      {
         if (stream)
            msg += program.getMessage(STREAM_ERROR);
         else
            msg += program.getMessage(FILE_ERROR) + bURL;
      }
      else if (t instanceof ProviderException)
      {
         // Only the two listed QuickTime codes add text. Any other code leaves just the prefix,
         // and a non-QuickTime cause adds the generic provider message.
         Throwable pe = t.getCause();
         if (pe != null && pe instanceof QTException)
         {
            int errCode = ((QTException)pe).errorCode();
            if (errCode == QT_fnfError)
               msg += program.getMessage(FILE_ERROR) + bURL;
            else if (errCode == QT_bdNameError)
               msg += program.getMessage(FILENAME_ERROR) + bURL;
         }
         else
            msg += program.getMessage(PROVIDER_ERROR);
      }
      else 
      {
         // No known cause type matched, so the exception's own message is matched by its leading
         // text instead.
         boolean found = false;
         String emsg = e.getMessage();
         if (emsg != null)
         {            
            String s = "Invalid Media object; has no URL.";
            if (emsg.startsWith(s))
            {
               msg += program.getMessage(INVALID_MEDIA_ERROR) + bURL;
               found = true;
            }
            else if (emsg.startsWith("Invalid Media object; no type - "))
            {
               msg += program.getMessage(INVALID_MEDIA_ERROR) + bURL;
               found = true;
            }
            else if (emsg.startsWith("No audio provider for media - ") ||
                     emsg.startsWith("No current audio provider, index is - "))
            {
               msg += program.getMessage(NO_PROVIDER_ERROR) + bURL;
               found = true;
            }
         }
         // Unmatched exceptions are logged with their stack trace and reported as fatal.
         if (! found)
         {
            log.error("AudioMessages.getMessage(): unexpected Exception:", e);
            msg += program.getMessage(FATAL_ERROR);
         }        
      }
      return msg;
   }
}
