/*
 * Stand-in for QuickTime for Java (package quicktime), which no registry serves and which this
 * machine doesn't have: every QuickTime call here fails with this exception.
 */
package quicktime;

/**
 * A failed QuickTime call. It is checked, as callers catch it around each QuickTime call.
 */
public class QTException extends Exception {

    /** The message of every failure here: QuickTime isn't installed on this machine. */
    public static final String NOT_AVAILABLE = "QuickTime is not available here";

    /**
     * Creates an exception with the given message.
     *
     * @param message what failed
     */
    public QTException(String message) {
        super(message);
    }
}
