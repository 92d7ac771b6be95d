/*
 * Implements image loading, saving and clipboard extraction with javax.imageio, on top of a cache
 * reached through the inherited getImageFromCache and addImageToCache. loadImage looks in the
 * cache before reading from the URL. Each saveBI overload encodes a BufferedImage as JPEG, either
 * to a file, to a URL built from a path by Env, or to a destination URL, and the URL-based
 * overloads put the written image into the cache. All three flush and close the stream in finally,
 * ignoring errors from doing so.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.util.Env;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageManagerIO extends AbstractImageManager
{
  static Log log = LogFactory.getLog("com.pelnono.guiutils");


  /**
   * 
   * @param imageURL
   * @return
   * @throws Exception
   */
  public Image loadImage(URL imageURL) throws Exception
  {
    // The one-argument form always caches what it reads.
    return this.loadImage(imageURL, true);
  }

  /**
   * 
   * @param imageURL
   * @param cacheImage
   * @return
   * @throws Exception
   */
  public Image loadImage(URL imageURL, boolean cacheImage) throws Exception
  {
    // A cache hit is returned even when cacheImage is false; the flag only decides whether a
    // freshly read image is stored.
    Image image = this.getImageFromCache(imageURL);

    if (image == null)
    {
      // ImageIO.read returns null when no registered reader can decode the data, so callers can
      // receive null.
      image = ImageIO.read(imageURL);

      if (cacheImage)
        this.addImageToCache(imageURL, image);
    }

    return image;
  }

  /**
   * 
   * @param bi
   * @param tempFile
   * @throws Exception
   */
  protected void saveBI(BufferedImage bi, File tempFile) throws Exception
  {
    BufferedOutputStream out = null;

    try
    {
      FileOutputStream outStream = 
        new FileOutputStream(tempFile);
      out = new BufferedOutputStream(outStream);

      // The output is always JPEG, whatever name or extension the file has.
      ImageIO.write(bi, "jpg", out);
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.flush();
        } catch (Exception ingored) { }
        try
        {
          out.close();
        } catch (Exception ingored) { }
      }
    }
  }

  /**
   * 
   * @param bi
   * @param imageURL
   * @param imagePath
   * @throws Exception
   */
  protected void saveBI(BufferedImage bi, URL imageURL, String imagePath) throws Exception
  {
    /* Assume no URL-level auth required for this image */
    BufferedOutputStream out = null;

    try
    {
      // The destination comes from imagePath through Env.getPepperURL, while the cache entry below
      // is keyed by imageURL, not by this destination.
      URL outURL = new URL(Env.getPepperURL(imagePath));
      log.debug("outURL = "+outURL.toString());
      URLConnection outConn = outURL.openConnection();
      outConn.setDoOutput(true);
      OutputStream outStream = outConn.getOutputStream();
      out = new BufferedOutputStream(outStream);

      ImageIO.write(bi, "jpg", out);

      if (imageURL != null)
        this.addImageToCache(imageURL, bi);
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.flush();
        } catch (Exception ingored) { }
        try
        {
          out.close();
        } catch (Exception ingored) { }
      }
    }
  }

  /**
   * 
   * @param bi
   * @param destURL
   * @throws Exception
   */
  protected void saveBI(BufferedImage bi, URL destURL) throws Exception
  {
    /* Assume no URL-level auth required for this image */
    BufferedOutputStream out = null;

    try
    {
      OutputStream outStream = null;
      // file: URLs are written straight to disk. "+" becomes "%2B" before decoding so that
      // URLDecoder keeps a literal plus instead of turning it into a space: /tmp/a+b%20c.jpg
      // decodes to /tmp/a+b c.jpg.
      if (destURL.getProtocol().startsWith("file"))
        outStream = new FileOutputStream(new File(URLDecoder.decode(destURL.getPath().replace("+", "%2B"), "UTF-8")));
      else
      {
        // Other protocols write through an output-enabled URLConnection, so success depends on
        // that protocol's handler.
        URLConnection destConn = destURL.openConnection();
        destConn.setDoOutput(true);
        outStream = destConn.getOutputStream();
      }

      out = new BufferedOutputStream(outStream);

      ImageIO.write(bi, "jpg", out);

      if (destURL != null)
        this.addImageToCache(destURL, bi);
    }
    finally
    {
      if (out != null)
      {
        try
        {
          out.flush();
        } catch (Exception ingored) { }
        try
        {
          out.close();
        } catch (Exception ingored) { }
      }
    }
  }

  /**
   * 
   * @param tf
   * @return
   */
  public Image getImageTransferData(Transferable tf)
  {
    try
    {
      // Returns null when imageFlavor is not offered, and also when fetching it throws, since the
      // exception is swallowed.
      if (!tf.isDataFlavorSupported(DataFlavor.imageFlavor))
        return null;
      else 
        return (Image)tf.getTransferData(DataFlavor.imageFlavor);
    }
    catch (Exception e)
    {
    }
    return null;
  }

}
