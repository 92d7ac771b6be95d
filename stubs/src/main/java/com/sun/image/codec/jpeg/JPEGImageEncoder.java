/*
 * Stand-in for the JDK's old JPEG encoder (com.sun.image.codec.jpeg), which later JDKs dropped
 * and no registry serves. It writes through javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * Writes images as JPEG data to one stream.
 */
public class JPEGImageEncoder {

    private final OutputStream out;

    /**
     * Creates an encoder; use {@link JPEGCodec#createJPEGEncoder(OutputStream)}.
     *
     * @param out where the JPEG data goes
     */
    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    /**
     * Returns the settings the JPEG writer uses for an image by default.
     *
     * @param image the image to be written
     * @return the default settings
     */
    public ImageWriteParam getDefaultJPEGEncodeParam(BufferedImage image) {
        Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
        return ((ImageWriter) writers.next()).getDefaultWriteParam();
    }

    /**
     * Writes the image as JPEG data. JPEG has no transparency, so an image with it is first
     * drawn onto an opaque one.
     *
     * @param image the image
     * @throws IOException if writing fails or no JPEG writer takes the image
     */
    public void encode(BufferedImage image) throws IOException {
        BufferedImage opaque = image;
        if (image.getColorModel().hasAlpha()) {
            opaque = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_RGB);
            Graphics2D g = opaque.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        if (!ImageIO.write(opaque, "jpeg", out)) {
            throw new IOException("no JPEG writer takes an image of type " + image.getType());
        }
    }
}
