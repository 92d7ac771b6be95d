package com.pelnono.guiutils;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URL;

/**
 * Loads, saves and caches images keyed by URL, and pulls images out of clipboard or drag data.
 */
public interface ImageManager
{
  /* Access to temp image files */
  public static final String TMP_IMG_PREFIX = "TMP";
  /**
   * Name parts for temporary image files. If they are passed to File.createTempFile, the prefix
   * meets its three-character minimum.
   */
  public static final String TMP_IMG_SUFFIX = "IMG";


  /**
   * 
   * @param image
   * @return
   * @throws Exception
   */
  public File createTempImageFile(Image image) throws Exception;

  /**
   * 
   * @param imageURL
   * @return
   * @throws Exception
   */
  public Image loadImage(URL imageURL) throws Exception;

  /**
   * 
   * @param imageURL
   * @param cacheImage
   * @return
   * @throws Exception
   */
  public Image loadImage(URL imageURL, boolean cacheImage) throws Exception;

  /**
   * 
   * @param image
   * @param imageURL
   * @param destPath
   * @throws Exception
   */
  public void saveImage(Image image, URL imageURL, String destPath) throws Exception;

  /**
   * 
   * @param image
   * @param imageURL
   * @throws Exception
   */
  public void saveImage(Image image, URL imageURL) throws Exception;

  /**
   * 
   * @param url
   * @param image
   */
  public void addImageToCache(URL url, Image image);

  /**
   * 
   * @param url
   * @return
   */
  public Image getImageFromCache(URL url);

  /**
   * 
   * @param url
   */
  public void removeImageFromCache(URL url);

  public void resetImageCache();

  /**
   * 
   * @param tf
   * @return
   */
  public Image getImageTransferData(Transferable tf);

}
