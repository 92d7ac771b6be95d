// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.context;

/**
 * The flags of a context menu event: what was under the pointer.
 */
public interface ContextMenuEventConstants {

    /** A link. */
    int CONTEXT_LINK = 1;
    /** An image. */
    int CONTEXT_IMAGE = 2;
    /** The document. */
    int CONTEXT_DOCUMENT = 4;
}
