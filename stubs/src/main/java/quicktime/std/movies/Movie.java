/*
 * Stand-in for QuickTime for Java's Movie. There is no QuickTime here, so no movie can be made
 * and every call fails with QTException.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;

/**
 * A QuickTime movie. Times are counted in units of the time scale.
 */
public final class Movie {

    private Movie() {
    }

    /**
     * Makes a movie from an open movie file.
     *
     * @param file the open file
     * @return never returns
     * @throws QTException always: QuickTime is not available here
     */
    public static Movie fromFile(OpenMovieFile file) throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Returns the movie's length in time scale units.
     *
     * @return never returns
     * @throws QTException always: QuickTime is not available here
     */
    public int getDuration() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Returns the current play position in time scale units.
     *
     * @return never returns
     * @throws QTException always: QuickTime is not available here
     */
    public int getTime() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Returns the number of time units in one second.
     *
     * @return never returns
     * @throws QTException always: QuickTime is not available here
     */
    public int getTimeScale() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Returns the movie's time base, which callbacks register on.
     *
     * @return never returns
     * @throws QTException always: QuickTime is not available here
     */
    public int getTimeBase() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Makes the movie active or inactive.
     *
     * @param active true to activate
     * @throws QTException always: QuickTime is not available here
     */
    public void setActive(boolean active) throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Moves the play position.
     *
     * @param time the new position in time scale units
     * @throws QTException always: QuickTime is not available here
     */
    public void setTimeValue(int time) throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Starts playing.
     *
     * @throws QTException always: QuickTime is not available here
     */
    public void start() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Stops playing.
     *
     * @throws QTException always: QuickTime is not available here
     */
    public void stop() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Frees the movie; there is nothing to free here.
     */
    public void disposeQTObject() {
    }
}
