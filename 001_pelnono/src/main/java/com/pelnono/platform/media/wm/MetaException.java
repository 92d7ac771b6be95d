/*
 * Checked exception that the ASX parser throws on unreadable files or unusable elements.
 */
package com.pelnono.platform.media.wm;

public class MetaException extends Exception {
    /**
     * Package-private, so only this package's code can create it.
     */
    MetaException(String msg) {
        super(msg);
    }
}
