/*
 * Carries the details of a change to a component as an event: the source, its bounds, whether it
 * is being dragged, whether several components are selected, and x and y offsets that start at
 * zero and are set afterwards.
 */
package com.pelnono.guiutils;

import java.awt.Rectangle;
import java.util.EventObject;

public class PepperComponentEvent extends EventObject {

	private Rectangle bounds = null;
	private boolean isBeingDragged = false;
	private boolean isMultiSelect = false;
	private int xOffset = 0;
	private int yOffset = 0;
	

	/**
	 * With this constructor the bounds stay null and the drag flag false until the setters are
	 * called.
	 */
	public PepperComponentEvent(Object source) {
		super(source);
		
	}

	public PepperComponentEvent(Object source, Rectangle bounds) {
		super(source);
		setBounds(bounds);
	}

	public PepperComponentEvent(Object source, Rectangle bounds, boolean isBeingDragged) {
		super(source);
		setBounds(bounds);
		this.isBeingDragged = isBeingDragged;
	}

	public boolean isBeingDragged() {
		return isBeingDragged;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
	
	public void setMultiSelect(boolean isMultiSelect){
		this.isMultiSelect = isMultiSelect;
	}
	
	public boolean getMultiSelect(){
		return isMultiSelect;
	}

	public int getXOffset() {
		return xOffset;
	}

	public void setXOffset(int offset) {
		xOffset = offset;
	}

	public int getYOffset() {
		return yOffset;
	}

	public void setYOffset(int offset) {
		yOffset = offset;
	}
}
