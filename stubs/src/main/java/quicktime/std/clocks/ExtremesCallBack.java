/*
 * Stand-in for QuickTime for Java's ExtremesCallBack. There is no QuickTime here, so no callback
 * can be registered.
 */
package quicktime.std.clocks;

import quicktime.QTException;

/**
 * A callback that QuickTime calls when a movie reaches its start or its end.
 */
public abstract class ExtremesCallBack {

    /**
     * Creates a callback on a time base.
     *
     * @param timeBase the movie's time base
     * @param flags 1 = trigger at the start, 2 = trigger at the end
     * @throws QTException always: QuickTime is not available here
     */
    public ExtremesCallBack(int timeBase, int flags) throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Registers the callback so that {@link #execute()} is called at the extreme.
     *
     * @throws QTException always: QuickTime is not available here
     */
    public void callMeWhen() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Called when the movie reaches the extreme.
     */
    public abstract void execute();
}
