package com.pelnono.platform.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The reading end of a pipe between two threads, filled by a connected
 * {@link TigerPipedOutputStream}. It works like <code>java.io.PipedInputStream</code> (a
 * bounded buffer; reads block until data arrives, writes block while the buffer is full), except
 * that the reader sees the end of the stream, instead of an error, once the writing thread has
 * ended, even if that thread never closed its end.
 */
public class TigerPipedInputStream extends InputStream {

    /** Size of the pipe's buffer */
    private static final int PIPE_SIZE = 8192;

    /** How long a blocked end waits before it looks at the other end's thread again, in ms */
    private static final long POLL_INTERVAL = 100;

    private final byte[] buffer = new byte[PIPE_SIZE];
    /** Position of the next byte to read */
    private int readPos = 0;
    /** Number of unread bytes in the buffer */
    private int count = 0;

    private boolean connected = false;
    private boolean closedByWriter = false;
    private boolean closedByReader = false;
    private Thread writeSide = null;
    private Thread readSide = null;

    /**
     * Creates an unconnected pipe end; pass it to the <code>TigerPipedOutputStream</code>
     * constructor to connect the two.
     */
    public TigerPipedInputStream() {
        super();
    }

    /**
     * Connects the writing end.
     */
    synchronized void connect() throws IOException {
        if (connected) {
            throw new IOException("Already connected");
        }
        connected = true;
    }

    /**
     * Called by the writing end: stores <code>len</code> bytes, waiting while the buffer is full.
     */
    synchronized void receive(byte[] b, int off, int len) throws IOException {
        writeSide = Thread.currentThread();
        while (len > 0) {
            if (closedByWriter || closedByReader) {
                throw new IOException("Pipe closed");
            }
            if (count == PIPE_SIZE) {
                if (readSide != null && !readSide.isAlive()) {
                    throw new IOException("Read end dead");
                }
                notifyAll();
                try {
                    wait(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
                continue;
            }
            int writePos = (readPos + count) % PIPE_SIZE;
            int n = Math.min(len, Math.min(PIPE_SIZE - count, PIPE_SIZE - writePos));
            System.arraycopy(b, off, buffer, writePos, n);
            count += n;
            off += n;
            len -= n;
        }
        notifyAll();
    }

    /**
     * Called by the writing end when data should be passed on: wakes the reader.
     */
    synchronized void wakeReader() {
        writeSide = Thread.currentThread();
        notifyAll();
    }

    /**
     * Called by the writing end when it is closed: the reader sees the end of the stream once the
     * buffer is empty.
     */
    synchronized void receivedLast() {
        closedByWriter = true;
        notifyAll();
    }

    /**
     * Waits until a byte can be read. Returns false at the end of the stream: the writer closed
     * its end, or the writing thread has ended.
     */
    private boolean awaitData() throws IOException {
        readSide = Thread.currentThread();
        while (count == 0) {
            if (closedByReader) {
                throw new IOException("Pipe closed");
            }
            if (closedByWriter || (writeSide != null && !writeSide.isAlive())) {
                return false;
            }
            if (!connected) {
                throw new IOException("Pipe not connected");
            }
            notifyAll();
            try {
                wait(POLL_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        return true;
    }

    /**
     * Reads one byte, blocking until one is available.
     *
     * @return the byte, or -1 at the end of the stream
     * @throws IOException if this end is closed or the pipe is not connected
     */
    public synchronized int read() throws IOException {
        if (!awaitData()) {
            return -1;
        }
        int c = buffer[readPos] & 0xFF;
        readPos = (readPos + 1) % PIPE_SIZE;
        count--;
        notifyAll();
        return c;
    }

    /**
     * Reads up to <code>len</code> bytes, blocking until at least one is available.
     *
     * @return the number of bytes read, or -1 at the end of the stream
     * @throws IOException if this end is closed or the pipe is not connected
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!awaitData()) {
            return -1;
        }
        int read = 0;
        while (count > 0 && read < len) {
            int n = Math.min(len - read, Math.min(count, PIPE_SIZE - readPos));
            System.arraycopy(buffer, readPos, b, off + read, n);
            readPos = (readPos + n) % PIPE_SIZE;
            count -= n;
            read += n;
        }
        notifyAll();
        return read;
    }

    /**
     * @return the number of bytes that can be read without blocking
     */
    public synchronized int available() throws IOException {
        return count;
    }

    /**
     * Closes this end; the writer's next write fails.
     */
    public synchronized void close() throws IOException {
        closedByReader = true;
        count = 0;
        notifyAll();
    }
}
