/*
 * Sets and animates the macOS Dock icon through the Cocoa Java bridge. The icon can come from an
 * image file path or from a Swing ImageIcon. An ImageIcon's pixels are grabbed, reduced to RGB and
 * wrapped in an NSBitmapImageRep. bounceDockIcon requests the user's attention and, at the
 * informational level, withdraws the request after a second.
 */
package com.pelnono.platform.util;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBitmapImageRep;
import com.apple.cocoa.application.NSImage;

import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper for the OSX Dock
 *
 */

public class OSXDockHelper {

    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    public static void setApplicationDockIcon(String path) {
        NSImage img = new NSImage(path, false);
        NSApplication.sharedApplication().setApplicationIconImage(img);
    }

    public static void setApplicationDockIcon(ImageIcon img) {
        
        int w = img.getIconWidth();
        int h = img.getIconHeight();
        int[] pixels = new int[w * h];
        // Grabs the whole image into pixels in row-major order, with a scansize of w, each int
        // packed as ARGB in the default color model.
        PixelGrabber grabber = new PixelGrabber(img.getImage(), 0, 0, w, h, pixels, 0, w);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            log.error("interrupted waiting for pixels!");
            return;
        }
        if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
            log.error("image fetch aborted or errored");
            return;
        }
        byte[] bytes = pixelsToBytes(pixels);
        NSImage nsImage = new NSImage();
        // Width and height match the grabbed array. 8 bits per sample and 3 samples per pixel
        // without alpha match the three bytes pixelsToBytes writes for each pixel.
        NSBitmapImageRep rep = new NSBitmapImageRep(w, h, 8, 3, false, false, "NSDeviceRGBColorSpace", 0, 0);
        rep.setBitmapData(bytes);
        nsImage.addRepresentation(rep);
        NSApplication.sharedApplication().setApplicationIconImage(nsImage);
    }
    
    /**
     * Drops alpha and writes red, green and blue for each pixel, so the result is three times
     * pixels.length in size. Example: 0x80FF4020 becomes 0xFF, 0x40, 0x20.
     */
    protected static byte[] pixelsToBytes(int[] pixels) {
        byte[] bytes = new byte[pixels.length * 3];
        int byteCount = 0;
        for (int pixelCount = 0; pixelCount < pixels.length; ++pixelCount) {
            int pixel = pixels[pixelCount];
            byte red = (byte) ((pixel >> 16) & 0xFF);
            byte green = (byte) ((pixel >> 8) & 0xFF);
            byte blue = (byte) ((pixel >> 0) & 0xFF);
            bytes[byteCount++] = red;
            bytes[byteCount++] = green;
            bytes[byteCount++] = blue;
        }
        return bytes;
    }    
    
    public static void bounceDockIcon(boolean critical) {
        int howMuch = critical
        ? NSApplication.UserAttentionRequestCritical : NSApplication.UserAttentionRequestInformational;
        final int requestID = NSApplication.sharedApplication().requestUserAttention(howMuch);
        // Informational requests are cancelled after a second
        if (!critical) {
            // The delay runs on a separate thread, so the caller is not held for the second. An
            // interrupt only shortens the wait; the request is still cancelled.
            Thread cancelThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exc) {                                                    
                    }
                    NSApplication.sharedApplication().cancelUserAttentionRequest(requestID);
                }
            });
            cancelThread.start();                               
        }
    }
}
