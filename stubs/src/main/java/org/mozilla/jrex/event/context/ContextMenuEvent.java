// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event.context;

import org.w3c.dom.Node;

/**
 * A context menu request in a canvas: what was under the pointer and where.
 */
public class ContextMenuEvent implements ContextMenuEventConstants {

    private int peer;
    private int flags;
    private int clientX;
    private int clientY;
    private int screenX;
    private int screenY;
    private Node target;
    private String uri;
    private String imageURI;

    /**
     * Creates an event.
     *
     * @param peer the canvas's peer id
     * @param flags a combination of the CONTEXT_ flags
     * @param clientX x in the view
     * @param clientY y in the view
     * @param screenX x on the screen
     * @param screenY y on the screen
     * @param target the DOM node under the pointer
     * @param uri the link's URI, or null
     * @param imageURI the image's URI, or null
     */
    public ContextMenuEvent(int peer, int flags, int clientX, int clientY, int screenX,
            int screenY, Node target, String uri, String imageURI) {
        this.peer = peer;
        this.flags = flags;
        this.clientX = clientX;
        this.clientY = clientY;
        this.screenX = screenX;
        this.screenY = screenY;
        this.target = target;
        this.uri = uri;
        this.imageURI = imageURI;
    }

    /**
     * @return the canvas's peer id
     */
    public int getJRexPeer() {
        return peer;
    }

    /**
     * @return a combination of the CONTEXT_ flags
     */
    public int getContextFlags() {
        return flags;
    }

    /**
     * @return x in the view
     */
    public int getClientX() {
        return clientX;
    }

    /**
     * @return y in the view
     */
    public int getClientY() {
        return clientY;
    }

    /**
     * @return x on the screen
     */
    public int getScreenX() {
        return screenX;
    }

    /**
     * @return y on the screen
     */
    public int getScreenY() {
        return screenY;
    }

    /**
     * @return the DOM node under the pointer, or null
     */
    public Node getTargetNode() {
        return target;
    }

    /**
     * @return the DOM type of the target node, 0 without one
     */
    public short getNodeType() {
        return target == null ? 0 : target.getNodeType();
    }

    /**
     * @return the link's URI, or null
     */
    public String getURI() {
        return uri;
    }

    /**
     * @return the image's URI, or null
     */
    public String getImageURI() {
        return imageURI;
    }

    /**
     * @return a readable form for logs
     */
    public String toString() {
        return "ContextMenuEvent[peer=" + peer + " flags=" + flags + " uri=" + uri + " image="
                + imageURI + "]";
    }
}
