package com.pelnono.platform.audio;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JNI bridge to the wm-player library. The native methods return null on success or an error
 * message, and they deliver values by calling setAudtime/setTitle.
 */
public class WMPlayerShared
{
   /**
    * Windows Media Shared Library
    */
   private static final String WMPLAYER_LIB = "wmplayer-shared";

   /**
    * Empty string
    */
   private static final String EMPTY_STRING = "";

   /**
    * String for logging
    */
   private static final String LOG_NAME = "com.pelnono.platform.audio";

   /**
    * Logger
    */
   private static Log log=null;
   
   /**
    * Name of media file playing
    */
   private String title = null;
   
   /**
    * Current time in seconds
    */
   private int audtime;
   
   /**
    * Static initializer assures load of this library as soon
    * as the class is loaded.
    */
   static
   {
      // The library must load before initIDs() runs. If loading fails, the class cannot
      // initialize, and any use of this class fails.
      System.loadLibrary(WMPLAYER_LIB);
      log = LogFactory.getLog(LOG_NAME);
      
      // Invoke the method load method id's
      String error = initIDs();
      if (error != null)
      {
         log.error(error);
      }
   }
   
   WMPlayerShared() {}

   /**
    * Invoke native player to get current playback time.
    */
   public int getAudtime()
   {
      // On a native error the time is forced to 0 rather than returning the previous value.
      String error = nGetAudtime();
      if (error != null)
      {
         audtime = 0;
         log.error(error);  
      }
      return audtime;
   }
   
   /**
    * Invoke native player to get name of current media track.
    */
   public String getTitle()
   {
      String error = nGetTitle();
      if (error != null)
      {   
         title = EMPTY_STRING;
         log.error(error);
      }
      return title;
   }

   /**
    * Load field and method ID's needed by native code
    */   
   private static native String initIDs();

   /**
    * Invoke native player to get current playback time
    */   
   public native String nGetAudtime();

   /**
    * Invoke native player to get name of current media track
    */   
   public native String nGetTitle();

   /**
    * Called by native code to set audtime
    */
   void setAudtime(int audtime)
   {
      // Package-private, but native code can still call it because JNI ignores Java access rules.
      this.audtime = audtime;
   }

   /**
    * Called by native code to set title
    */
   void setTitle(String title)
   {
      this.title = title;
   }
}
