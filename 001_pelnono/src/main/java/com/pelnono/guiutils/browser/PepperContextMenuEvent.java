package com.pelnono.guiutils.browser;

import org.w3c.dom.Node;

/**
 * A request for a context menu in a browser view: what was clicked (link, image or document, as
 * context flags), where, the node under the pointer and the link and image addresses. Immutable.
 *
 * @see PepperContextMenuListener
 */
public class PepperContextMenuEvent extends BrowserEvent {
	public static final int UNUSED_TYPE = -1;

	private int contextFlags;
	private int screenX;
	private int screenY;
	private Node targetNode;
	private short nodeType;
	private String uri;
	private String imageUri;

	/**
	 * Create a new PepperContextMenuEvent described by the specified fields.
	 *
	 * @param viewID the id of the view
	 * @param contextFlags what was clicked: 1 link, 2 image, 4 or 0x10 document
	 * @param clientX the pointer position in the view (not kept)
	 * @param clientY the pointer position in the view (not kept)
	 * @param screenX the pointer position on the screen
	 * @param screenY the pointer position on the screen
	 * @param targetNode the node under the pointer
	 * @param nodeType the type of that node
	 * @param uri the link address, or null
	 * @param imageUri the image address, or null
	 */
	public PepperContextMenuEvent(String viewID, int contextFlags, int clientX, int clientY,
			int screenX, int screenY, Node targetNode, short nodeType, String uri, String imageUri) {
		super(viewID, UNUSED_TYPE, null);
		this.contextFlags = contextFlags;
		this.screenX = screenX;
		this.screenY = screenY;
		this.targetNode = targetNode;
		this.nodeType = nodeType;
		this.uri = uri;
		this.imageUri = imageUri;
	}

	/**
	 * Returns what was clicked: 1 link, 2 image, 4 or 0x10 document, or'ed together.
	 */
	public int getContextFlags() {
		return contextFlags;
	}

	/**
	 * Returns the pointer's x position on the screen.
	 */
	public int getScreenX() {
		return screenX;
	}

	/**
	 * Returns the pointer's y position on the screen.
	 */
	public int getScreenY() {
		return screenY;
	}

	/**
	 * Returns the node under the pointer.
	 */
	public Node getTargetNode() {
		return targetNode;
	}

	/**
	 * Returns the type of the node under the pointer.
	 */
	public short getNodeType() {
		return nodeType;
	}

	/**
	 * Returns the link address, or null.
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Returns the image address, or null.
	 */
	public String getImageURI() {
		return imageUri;
	}
}
