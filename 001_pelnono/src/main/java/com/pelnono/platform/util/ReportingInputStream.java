/*
 * Wraps an input stream and reports the running count of consumed bytes to a ProgressListener. The
 * listener's maximum is set once from the given length; each read or skip that yields bytes pushes
 * the new total, and mark and reset keep that total in step with the stream position.
 */
package com.pelnono.platform.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReportingInputStream extends FilterInputStream {
    private long size = 0;
    private long read = 0;
    private long markPos = 0;
    private ProgressListener listener = null;

    public ReportingInputStream(InputStream in, ProgressListener listener, long length)    {
        super(in);
        size = length;
        this.listener = listener;
        // The listener must be non-null, since it is called here before any read.
        listener.setMax(size);
    }

    public int read() throws IOException    {
        int c = in.read();
        // A result of -1 means end of stream, so only real bytes are counted.
        if (c >= 0)   {
            read ++;
            listener.setProgress(read);
        }
        return c;
    }

    public int read(byte[] b) throws IOException    {
        int numRead = in.read(b);
        if (numRead > 0)    {
            read += numRead;
            listener.setProgress(read);
        }
        return numRead;
    }

    public int read(byte[] b, int off, int len) throws IOException    {
        int numRead = in.read(b, off, len);
        if (numRead > 0)    {
            read += numRead;
            listener.setProgress(read);
        }
        return numRead;
    }

    public long skip(long n) throws IOException   {
        long numRead = in.skip(n);
        if (numRead > 0)    {
            read += numRead;
            listener.setProgress(read);
        }
        return numRead;
    }

    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        // The count is remembered so reset can rewind the reported progress: mark at 100, read 50
        // more, and reset reports 100 again.
        markPos = read;
    }

    public synchronized void reset() throws IOException {
        in.reset();
        read = markPos;
        listener.setProgress(read);
    }

}
