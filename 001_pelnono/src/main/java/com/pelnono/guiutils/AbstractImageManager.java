package com.pelnono.guiutils;

import com.pelnono.platform.util.Env;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractImageManager implements ImageManager {
    static Log log = LogFactory.getLog("com.pelnono.guiutils");

    /**
     * Map used to hold reference to image that in use by MOA. This data
     * structure is used so that when the image file for MOA is updated, so is
     * the in memory cache.
     */
    private HashMap imageCache = new HashMap();

    /**
     * Call this if you need a "real" temp file to work with.
     *
     * @return File      reference to temp file
     * @throws Exception e
     */
    public File createTempImageFile(Image image) throws Exception {
        // The file holds JPEG data despite the "IMG" suffix. It is removed when the JVM exits.
        File temp = File.createTempFile("TMP", "IMG");
        temp.deleteOnExit();

        BufferedImage bi = null;

        if (!(image instanceof BufferedImage)) {
            bi = convertToBufferedImage(image);
        } else {
            bi = (BufferedImage) image;
        }

        saveBI(bi, temp);

        return temp;
    }

    /**
     * Call this if there is an "old" image associated, eg. edit MOAs
     *
     * @param image      the new Image that is being added.
     * @param imageURL   the original imageURL which is being replaced,
     *                   should be null if there is no pre-existing image
     * @param imagePath  path in PepperCentral for where we want to save it.
     * @throws Exception e
     */
    public void saveImage(Image image, URL imageURL, String imagePath)
        throws Exception {
        // Non-buffered images are copied to TYPE_INT_RGB first, so any alpha is not kept.
        if (!(image instanceof BufferedImage)) {
            saveBI(convertToBufferedImage(image), imageURL, imagePath);
        } else {
            saveBI((BufferedImage) image, imageURL, imagePath);
        }
    }

    /** Call this when we don't have an "original" image. */
    public void saveImage(Image image, URL destURL) throws Exception {
        if (!(image instanceof BufferedImage)) {
            saveBI(convertToBufferedImage(image), destURL);
        } else {
            saveBI((BufferedImage) image, destURL);
        }
    }

    /**
     * Converts an Image to a BufferedImage.
     *
     * @param image
     * @return BufferedImage - BufferedImage that represents this Image
     */
    protected BufferedImage convertToBufferedImage(Image image) {
        // The image must already be loaded. If it is not, getWidth/getHeight return -1 and the
        // BufferedImage constructor throws IllegalArgumentException.
        Graphics2D g2 = null;
        BufferedImage buffImage = null;

        try {
            JPanel panel = new JPanel();
            int imageWidth = image.getWidth(panel);
            int imageHeight = image.getHeight(panel);
            buffImage = new BufferedImage(imageWidth, imageHeight,
                    BufferedImage.TYPE_INT_RGB);

            // Use a graphics context to transfer the Image to
            // the BufferedImage
            g2 = buffImage.createGraphics();
            // A null observer draws only the pixels available at this moment.
            g2.drawImage(image, 0, 0, null);
        } finally {
            try {
                if (g2 != null) {
                    g2.dispose();
                }
            } catch (Exception ex) {
            }
        }

        return buffImage;
    }

    /**
     * Takes a BufferedImage and saves its contents to a file. Note : file needs
     * to be closed by placing in finally block
     *
     * @param bi       The BufferedImage
     * @param tempFile
     * @throws Exception
     */
    protected void saveBI(BufferedImage bi, File tempFile)
        throws Exception {
        BufferedOutputStream out = null;

        try {
            FileOutputStream outStream = new FileOutputStream(tempFile);

            // Create a buffered stream to improve performance
            out = new BufferedOutputStream(outStream);

            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
            encoder.getDefaultJPEGEncodeParam(bi);
            encoder.encode(bi);
        } finally {
            // Flush and close are each tried on their own, and their exceptions are not passed on.
            if (out != null) {
                try {
                    out.flush();
                } catch (Exception ex) {
                }

                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Save an image to the location given by imagePath and cache it under
     * imageURL.
     *
     * @param bi        The BufferedImage
     * @param imageURL  the key for the image cache, may be null
     * @param imagePath path in PepperCentral for where we want to save it.
     * @throws Exception
     */
    protected void saveBI(BufferedImage bi, URL imageURL, String imagePath)
        throws Exception {
        BufferedOutputStream out = null;

        try {
            // Create PepperCentral URI Connection and get Stream
            URL outURL = new URL(Env.getPepperURL(imagePath));
            log.debug("outURL = " + outURL.toString());

            // The connection must return a FileOutputStream; any other stream type fails this
            // cast.
            FileOutputStream outStream = (FileOutputStream) outURL
                .openConnection().getOutputStream();

            // Create a buffered stream to improve performance
            out = new BufferedOutputStream(outStream);

            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
            encoder.getDefaultJPEGEncodeParam(bi);
            encoder.encode(bi);
            out.close();

            // The cache is updated only after encoding succeeds, so a failed write leaves any
            // earlier cached image in place.
            if ((imageURL != null) && (bi != null)) {
                addImageToCache(imageURL, bi);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                } catch (Exception ex) {
                }

                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /** Saves an image to destURL and caches it. */
    protected void saveBI(BufferedImage bi, URL destURL)
        throws Exception {
        BufferedOutputStream out = null;

        try {
            // destURL is both the write target and the cache key.
            FileOutputStream outStream = (FileOutputStream) destURL
                .openConnection().getOutputStream();

            // Create a buffered stream to improve performance
            out = new BufferedOutputStream(outStream);

            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
            encoder.getDefaultJPEGEncodeParam(bi);
            encoder.encode(bi);

            if ((destURL != null) && (bi != null)) {
                addImageToCache(destURL, bi);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                } catch (Exception ex) {
                }

                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Remove image from MOA image cache if in the imageCache
     *
     * @param imageURL
     */
    public void removeImageFromCache(URL imageURL) {
        // A null URL is ignored rather than looked up.
        if (imageURL == null) {
            return;
        }

        String key = getCacheKey(imageURL);
        imageCache.remove(key);
    }

    /** Reset MOA imageCache. */
    public void resetImageCache() {
        synchronized (imageCache) {
            imageCache.clear();
        }
    }

    /** this should be the same key that is used for adding to the image cache. */
    private String getCacheKey(URL imageURL) {
        String key = imageURL.getPath();

        return key;
    }

    /**
     * Add image to MOA image cache.
     *
     * @param imageURL
     * @param image
     */
    public void addImageToCache(URL imageURL, Image image) {
        if (imageURL == null) {
            return;
        }

        String key = getCacheKey(imageURL);
        imageCache.put(key, image);
    }

    /**
     * Get image from MOA image cache if in the imageCache
     *
     * @param imageURL
     */
    public Image getImageFromCache(URL imageURL) {
        if (imageURL == null) {
            return null;
        }

        String key = getCacheKey(imageURL);

        return (Image) imageCache.get(key);
    }
}
