// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.dom;

import org.w3c.dom.events.EventTarget;

/**
 * A DOM node of a page that events can be listened for on (form controls, links, images,
 * frames and the document).
 */
public interface JRexNodeImpl {

    /**
     * @return the node as an event target
     */
    EventTarget getEventTarget();
}
