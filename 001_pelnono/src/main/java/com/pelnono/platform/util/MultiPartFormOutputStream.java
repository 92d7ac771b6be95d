package com.pelnono.platform.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes the body of a <code>multipart/form-data</code> POST (RFC 2388): text fields and files,
 * each part opened by the boundary; {@link #close()} writes the closing boundary.
 */
public class MultiPartFormOutputStream extends FilterOutputStream {

    private static final String NEWLINE = "\r\n";
    private static final String PREFIX = "--";

    private String boundary;

    /**
     * Creates a stream that writes the parts to <code>os</code>.
     *
     * @param os       the connection's output stream
     * @param boundary the boundary, as given to {@link #getContentType(String)}
     */
    public MultiPartFormOutputStream(OutputStream os, String boundary) {
        super(os);
        this.boundary = boundary;
    }

    /**
     * Writes a text field.
     *
     * @param name  the field name
     * @param value the field value (UTF-8)
     * @throws IOException if writing fails
     */
    public void writeField(String name, String value) throws IOException {
        writeAscii(PREFIX + boundary + NEWLINE
                + "Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE + NEWLINE);
        out.write(value.getBytes("UTF-8"));
        writeAscii(NEWLINE);
    }

    /**
     * Writes a file field holding the contents of <code>file</code>.
     *
     * @param name     the field name
     * @param mimeType the file's content type
     * @param file     the file to send
     * @throws IOException if the file can't be read or writing fails
     */
    public void writeFile(String name, String mimeType, File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            writeAscii(PREFIX + boundary + NEWLINE
                    + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                    + file.getName() + "\"" + NEWLINE
                    + "Content-Type: " + mimeType + NEWLINE + NEWLINE);
            byte[] buf = new byte[FileUtils.DEFAULT_BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            writeAscii(NEWLINE);
        }
        finally {
            in.close();
        }
    }

    /**
     * Writes the closing boundary and closes the underlying stream.
     */
    public void close() throws IOException {
        writeAscii(PREFIX + boundary + PREFIX + NEWLINE);
        super.close();
    }

    private void writeAscii(String s) throws IOException {
        out.write(s.getBytes("US-ASCII"));
    }

    /**
     * @return a new random boundary
     */
    public static String createBoundary() {
        return "----------" + RandomStringGenerator.generateRandomString(24);
    }

    /**
     * Opens a connection for a POST to <code>url</code>: output on, no caching.
     *
     * @param url where to post
     * @return the unconnected connection
     * @throws IOException if the connection can't be opened
     */
    public static URLConnection createConnection(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        return conn;
    }

    /**
     * @param boundary the boundary the parts are written with
     * @return the request's Content-Type value
     */
    public static String getContentType(String boundary) {
        return "multipart/form-data; boundary=" + boundary;
    }
}
