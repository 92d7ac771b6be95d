/*
 * Stand-in for the JDK's old JPEG codec (com.sun.image.codec.jpeg), which later JDKs dropped and
 * no registry serves. It hands on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

/**
 * Makes JPEG encoders.
 */
public final class JPEGCodec {

    private JPEGCodec() {
    }

    /**
     * Makes an encoder that writes to the given stream.
     *
     * @param out where the JPEG data goes; the encoder neither flushes nor closes it
     * @return the encoder
     */
    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return new JPEGImageEncoder(out);
    }
}
