// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * One chunk of a response body, handed to JRexStreamListener.onDataAvailable.
 */
public class JRexInputStream extends InputStream {

    private byte[] data;
    private int pos;
    private int end;

    /**
     * Creates a stream over count bytes of a buffer.
     *
     * @param data the buffer
     * @param count the number of bytes, from the start of the buffer
     */
    public JRexInputStream(byte[] data, int count) {
        this.data = data;
        this.end = count;
    }

    /**
     * Reads one byte.
     *
     * @return the byte, or -1 at the end of the chunk
     */
    public int read() throws IOException {
        return pos < end ? (data[pos++] & 0xff) : -1;
    }

    /**
     * Reads up to len bytes of the chunk.
     *
     * @param b the destination
     * @param off where to write in b
     * @param len the most bytes to read
     * @return the number of bytes read, or -1 at the end of the chunk
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (pos >= end) {
            return -1;
        }
        int n = Math.min(len, end - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Returns the number of bytes left in the chunk.
     *
     * @return the bytes left
     */
    public int available() {
        return end - pos;
    }
}
