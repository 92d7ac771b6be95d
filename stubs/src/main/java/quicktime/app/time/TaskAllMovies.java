/*
 * Stand-in for QuickTime for Java's TaskAllMovies. There is no QuickTime here, so nothing is
 * tasked.
 */
package quicktime.app.time;

import quicktime.QTException;

/**
 * Gives QuickTime time to play the open movies.
 */
public final class TaskAllMovies {

    private TaskAllMovies() {
    }

    /**
     * Starts tasking the open movies.
     *
     * @throws QTException always: QuickTime is not available here
     */
    public static void addMovieAndStart() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }
}
