package com.pelnono.platform.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of a pipe whose reading end is a {@link TigerPipedInputStream}. The reader
 * sees the end of the stream when this end is closed, or when the thread that wrote to it has
 * ended.
 */
public class TigerPipedOutputStream extends OutputStream {

    private TigerPipedInputStream sink;

    /**
     * Creates the writing end connected to <code>sink</code>.
     *
     * @param sink the reading end
     * @throws IOException if <code>sink</code> is already connected
     */
    public TigerPipedOutputStream(TigerPipedInputStream sink) throws IOException {
        sink.connect();
        this.sink = sink;
    }

    /**
     * Writes one byte, blocking while the pipe is full.
     */
    public void write(int b) throws IOException {
        sink.receive(new byte[] {(byte) b}, 0, 1);
    }

    /**
     * Writes <code>len</code> bytes, blocking while the pipe is full.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        sink.receive(b, off, len);
    }

    /**
     * Wakes the reader so it takes what has been written.
     */
    public void flush() throws IOException {
        sink.wakeReader();
    }

    /**
     * Closes this end: the reader gets the end of the stream after the remaining bytes.
     */
    public void close() throws IOException {
        sink.receivedLast();
    }
}
