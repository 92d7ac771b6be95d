// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.context;

/**
 * The flags of a context menu event: what was under the pointer.
 */
public interface ContextMenuEventConstants {

    /** Nothing known. */
    int CONTEXT_NONE = 0;
    /** A link. */
    int CONTEXT_LINK = 1;
    /** An image. */
    int CONTEXT_IMAGE = 2;
    /** The document. */
    int CONTEXT_DOCUMENT = 4;
    /** A text field. */
    int CONTEXT_TEXT = 8;
    /** A background image. */
    int CONTEXT_BACKGROUND_IMAGE = 0x10;
}
