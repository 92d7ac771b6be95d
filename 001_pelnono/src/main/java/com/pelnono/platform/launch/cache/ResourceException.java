package com.pelnono.platform.launch.cache;

/**
 * Thrown when a package resource (a PPLD or one of its jars) can't be fetched into, or moved
 * within, the cache. The reason code tells the cases apart: 1 when the locker could not fetch
 * the resource (for instance it doesn't exist), else 0.
 */
public class ResourceException extends Exception
{
    private int reason;

    /**
     * Creates an exception with the reason 0.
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
     * @return the reason code: 1 for a failed download, else 0
     */
    public int getReason()
    {
        return reason;
    }
}
