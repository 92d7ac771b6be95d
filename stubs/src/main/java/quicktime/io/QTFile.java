/*
 * Stand-in for QuickTime for Java's QTFile: a plain java.io.File.
 */
package quicktime.io;

import java.io.File;

/**
 * A file for QuickTime to open.
 */
public class QTFile extends File {

    /**
     * Creates a file for the given path.
     *
     * @param path the file's path
     */
    public QTFile(String path) {
        super(path);
    }
}
