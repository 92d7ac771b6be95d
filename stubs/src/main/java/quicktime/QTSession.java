/*
 * Stand-in for QuickTime for Java's QTSession. There is no QuickTime here, so no session opens.
 */
package quicktime;

/**
 * The QuickTime session. Opening it always fails with {@link QTException}.
 */
public final class QTSession {

    private QTSession() {
    }

    /**
     * Opens a QuickTime session.
     *
     * @throws QTException always: QuickTime is not available here
     */
    public static void open() throws QTException {
        throw new QTException(QTException.NOT_AVAILABLE);
    }

    /**
     * Returns the major version of the installed QuickTime.
     *
     * @return 0, as none is installed
     */
    public static int getMajorVersion() {
        return 0;
    }

    /**
     * Returns the minor version of the installed QuickTime.
     *
     * @return 0, as none is installed
     */
    public static int getMinorVersion() {
        return 0;
    }
}
