package com.pelnono.platform.util;

import java.awt.Dimension;
import java.awt.Image;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the container for methods used by various 
 * image functions.
 */
public class ImageUtils {

    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    /**
     * Compute to preserve aspect ratio when scaling an image.
     * @param maxSize - max size of the image display area
     * @param theImage - the image
     * @return if image smaller than maxSize, size is not scaled up.
     */
    public static Dimension computeAspectRatio(Dimension maxSize, Image theImage) {
        // Both values are -1 while the size is unknown. Such a size passes the fit check below and
        // is returned unchanged.
        int imageWidth = theImage.getWidth(null);
        int imageHeight = theImage.getHeight(null);
        return computeAspectRatio(maxSize, new Dimension(imageWidth, imageHeight));
    }

    /**
     * Compute to preserve aspect ratio when scaling an image.
     * @param maxSize - max size of the image display area
     * @param imageSize - size of image
     * @return if image smaller than maxSize, size is not scaled up.
     */
    public static Dimension computeAspectRatio(Dimension maxSize, Dimension imageSize) {
        int imageWidth = imageSize.width;
        int imageHeight = imageSize.height;
        // An image that already fits both bounds keeps its own size; it is never scaled up.
        if (imageWidth <= maxSize.width && imageHeight <= maxSize.height) {
            return new Dimension(imageWidth, imageHeight);
        }
        float reqWidth = (float) maxSize.width;
        float reqHeight = (float) maxSize.height;
        float ratioX = reqWidth / imageWidth;
        float ratioY = reqHeight / imageHeight;
        // The smaller ratio makes both sides fit. For example, 400x200 into 100x100 gives ratios
        // 0.25 and 0.5, so 0.25 is used and the result is 100x50.
        float ratio = ratioX < ratioY ? ratioX : ratioY;
        // intValue truncates, so results round down.
        int newWidth = (new Float(imageWidth * ratio)).intValue();
        int newHeight = (new Float(imageHeight * ratio)).intValue();
        return new Dimension(newWidth, newHeight);
    }

}
