package com.pelnono.guiutils;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.net.URL;

import javax.swing.JPanel;

/**
 * Image manager uses a simple Toolkit to access images.
 * 
 * @see com.pelnono.guiutils.AbstractImageManager
 */
public class ImageManagerTK extends AbstractImageManager {
    private int trackId = 0;

    /**
     * caches the loaded image.
     * 
     * @see com.pelnono.guiutils.AbstractImageManager#loadImage(java.net.URL)
     */
    public Image loadImage(URL imageURL) throws Exception {
        return loadImage(imageURL, true);
    }

    /**
     * @see com.pelnono.guiutils.AbstractImageManager#loadImage(java.net.URL,
     *      boolean)
     */
    public Image loadImage(URL imageURL, boolean cacheImage) throws Exception {
        Image image = getImageFromCache(imageURL);

        if (image == null) {
            // Each uncached load takes a fresh tracker id from this instance's counter, so ids
            // never repeat across calls on the same manager.
            int id = ++trackId;

            image = Toolkit.getDefaultToolkit().getImage(imageURL);
            MediaTracker tracker = new MediaTracker(new JPanel());

            try {
                tracker.addImage(image, id);
                // A timeout of 0 waits with no limit until the image finishes or fails; an
                // interrupt ends the wait early and is passed on to the caller.
                tracker.waitForID(id, 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            } finally {
                // Runs even after an interrupt, so the short-lived tracker never keeps a reference
                // to the image.
                tracker.removeImage(image, id);
            }

            // With cacheImage false, every call loads the image again.
            if (cacheImage) {
                addImageToCache(imageURL, image);
            }
        }
        return image;
    }

    /**
     * function not implemented for this implementation.
     */
    public Image getImageTransferData(Transferable transferable) {
        return null;
    }
}
