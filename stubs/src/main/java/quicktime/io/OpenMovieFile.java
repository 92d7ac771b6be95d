/*
 * Stand-in for QuickTime for Java's OpenMovieFile. There is no QuickTime here, so no file opens.
 */
package quicktime.io;

import quicktime.QTException;

/**
 * A movie file opened by QuickTime. None can be opened here.
 */
public final class OpenMovieFile {

    private OpenMovieFile() {
    }

    /**
     * Opens the file for reading.
     *
     * @param file the file to open
     * @return never returns
     * @throws QTException always: QuickTime is not available here
     */
    public static OpenMovieFile asRead(QTFile file) throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Closes the file; there is nothing to free here.
     */
    public void disposeQTObject() {
    }
}
