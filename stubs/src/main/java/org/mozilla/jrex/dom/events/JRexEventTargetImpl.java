// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.dom.events;

import org.w3c.dom.Node;

/**
 * The target of a DOM event the engine sends: a node of the page.
 */
public interface JRexEventTargetImpl {

    /**
     * @return the target as a DOM node
     */
    Node getNode();
}
