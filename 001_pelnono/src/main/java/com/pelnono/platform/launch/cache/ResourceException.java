package com.pelnono.platform.launch.cache;

/**
 * Thrown when a package resource (a PPLD or one of its jars) can't be fetched into, or moved
 * within, the cache. The reason code tells the cases apart: {@link #DOWNLOAD_FAILED} when the
 * locker could not fetch the resource (for instance it doesn't exist), else {@link #OTHER}.
 */
public class ResourceException extends Exception
{
    /** Reason code of any failure other than a failed download */
    public static final int OTHER = 0;

    /** Reason code of a resource the locker could not fetch */
    public static final int DOWNLOAD_FAILED = 1;

    private int reason = OTHER;

    /**
     * Creates an exception with the reason {@link #OTHER}.
     *
     * @param message what went wrong
     */
    public ResourceException(String message)
    {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param reason  the reason code
     */
    public ResourceException(String message, int reason)
    {
        super(message);
        this.reason = reason;
    }

    /**
     * @return the reason code: {@link #DOWNLOAD_FAILED} or {@link #OTHER}
     */
    public int getReason()
    {
        return reason;
    }
}
