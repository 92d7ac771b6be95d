/*
 * Lazily creates one shared ImageManager by loading ImageManagerIO through reflection on the first
 * call and reusing it afterwards. If loading fails, the error is logged, null is returned and the
 * next call tries again.
 */
package com.pelnono.guiutils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageManagerFactory
{
  static Log log = LogFactory.getLog( "com.pelnono.guiutils" );

  /* Our instance */
  private static ImageManager imageManager = null;


  /**
   * 
   * @return
   */
  public static ImageManager getImageManager()
  {
    try
    {
      if (imageManager == null)
      {
        Class klass = Class.forName("com.pelnono.guiutils.ImageManagerIO");
        imageManager = (ImageManager)klass.newInstance();
      }
    }
    catch (Exception e)
    {
      log.error("Couldn't load image manager", e);
    }

    return imageManager;
  }
}
