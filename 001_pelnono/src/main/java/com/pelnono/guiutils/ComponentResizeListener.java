package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * A mouse listener/mouse motion listener that sets the "resize status" of the panel
 * based on the location of the mouse.
 */
public class ComponentResizeListener extends MouseInputAdapter
    implements SwingConstants {

    static Log log = LogFactory.getLog("com.pelnono.guiutils"); 
  /**
   * These codes sit outside the SwingConstants compass values (1 to 8) and outside 0, which means
   * move, so one int field can hold either kind. They are used only for text components.
   */
  private static final int BORDER_TOP = 1000;
  private static final int BORDER_RIGHT = 2000;
  private static final int BORDER_LEFT = 3000;
  private static final int BORDER_BOTTOM = 4000;

  /**
   * Minimum object panel size in pixels. Only the edge arithmetic in calcResize is clamped; a
   * corner resize then recomputes width from the clamped height.
   */
  private static final int MIN_WIDTH = 30;
  private static final int MIN_HEIGHT = 30;
  
  /**
   * Set on the first drag and cleared on release. A click without a drag fires no final moved
   * event.
   */
  private boolean dragStarted=false;
  
  /** Direction based on location of current point. */
  private int direction;

  private ResizablePepperPanel pepperPanel;
  private JPanel objectPanel;
  /**
   * Captured on press, then replaced by each computed rect in handleFireMoved. Every drag delta is
   * therefore applied to the previous result, not to the press-time bounds.
   */
  private Rectangle objectPanelBounds = new Rectangle();

  private PepperComponentEventSupport eventSupport;

  // Keep track of mouse motion with respect to the last mouse click.
  private int lastX=0;
  /**
   * Kept in pepperPanel coordinates. Example: press at x=10, drag to 14 gives delta 10-14 = -4,
   * and an EAST resize then adds 4 to the width.
   */
  private int lastY=0;

  // Width/height ratio.
  private Double aspectRatio = null;

  public ComponentResizeListener(ResizablePepperPanel panel, PepperComponentEventSupport eventSupport) {
    pepperPanel = panel;
    this.eventSupport=eventSupport;
  }

  /** Mouse moved override.
   * If the pepper panel for this listener is not selected, set the cursor to the default cursor.  Otherwise,
   * change the cursor to represent the directional movement that can be made.
   */
  public void mouseMoved(MouseEvent e) {
    Cursor cursor = Cursor.getDefaultCursor();

    if (!pepperPanel.getSelected()){
    	pepperPanel.setCursor(cursor);
    	return;
    }
    
    log.debug( 
    		"MouseEvent source=" + e.getSource().getClass().getName()
    		);
    
    MouseEvent origMouseEvent=e;
    // The listener may sit on child components, so the event is moved into pepperPanel coordinates
    // before the hit test against the panel edges.
    e = SwingUtilities.convertMouseEvent(
    		(Component)e.getSource(), e, pepperPanel);
    
    computeDirection(e);

    if (direction == SOUTH_EAST)
      cursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
    else if (direction == EAST)
      cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    else if (direction == SOUTH_WEST)
      cursor = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
    else if (direction == SOUTH)
      cursor = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
    else if (direction == NORTH_WEST)
      cursor = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
    else if (direction == WEST)
      cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
    else if (direction == NORTH_EAST)
      cursor = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
    else if (direction == NORTH)
      cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    else if (direction == 0 || direction == BORDER_LEFT ||
        // adding the following for text component resizing
        direction == BORDER_RIGHT || direction==BORDER_TOP ||
        direction == BORDER_BOTTOM) {
    	
    		// Not all children of a pepper panel are moveable, so we need
    		// to check to see if the event originated on a mouse over label..
    		// if so, it's not moveable.
    		if (pepperPanel.getIsMusicComponent() && (origMouseEvent.getSource() instanceof MouseOverLabel)){
    			 cursor = Cursor.getDefaultCursor();
    		}else
    		if (origMouseEvent.getSource() instanceof AbstractButton)
				 cursor = Cursor.getDefaultCursor();
			else
			    cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    pepperPanel.setCursor(cursor);
  }

  /** Mouse button pressed override.
   * Keep track of the most recently pressed mouse location.
   */
  public void mousePressed(MouseEvent e) {
	  e = SwingUtilities.convertMouseEvent(
	  		(Component)e.getSource(), e, pepperPanel);
	  
    lastX = e.getX();
    lastY = e.getY();
    
    // Snapshot taken at press time. The whole resize or move is measured from these bounds.
    objectPanel = (JPanel) pepperPanel.getObjectContainer();
    objectPanel.getBounds(objectPanelBounds);
    computeDirection(e);
    
    // A press in the interior (a move) bumps the selection count, but never past 2.
    if (direction == 0){
    	int sc = pepperPanel.getSelectionCount();
		if (sc < 2) pepperPanel.incrementSelectionCount();
    }

    // A press alone starts nothing; mouseDragged decides between resize and move.
    pepperPanel.setResizing(false);
    pepperPanel.setMoving(false);
  }

  /**
   * Mouse dragged override.
   * Given the position of the mouse, set the pepper component to be resizing or moving.
   */
  public void mouseDragged(MouseEvent e) {
    // Drags on a scroll bar are scrolling and must not move the panel.
    if (e.getSource() instanceof JScrollBar) return;
    e = SwingUtilities.convertMouseEvent(
    		(Component)e.getSource(), e, pepperPanel);
    
    dragStarted=true;
    // The direction fixed at press is kept for the whole drag. Border codes are nonzero and so
    // count as resizing, but handleFireMoved moves the panel for them.
    pepperPanel.setResizing(direction != 0);
    pepperPanel.setMoving(direction == 0);

    if (!pepperPanel.getResizing() && !pepperPanel.getMoving())
      return;

    handleFireMoved(e, true);
  }

  
  /**  Using the location of the mouse event, determine which direction the user wants to resize the panel */
  private void computeDirection(MouseEvent e) {
    // The order of tests matters: corners come first, then edge midpoints, and the text borders
    // only when no handle matched. Example: handleSize 6 and height 100 make WEST match for y from
    // 47 to 53.
    Insets insets = pepperPanel.getInsets();
    int x = e.getX();
    int y = e.getY();
    direction = 0;
    
    Rectangle oldBounds = new Rectangle();
    int handleSize = pepperPanel.getHandleSize();
    objectPanel = (JPanel) pepperPanel.getObjectContainer();
    objectPanel.getBounds(oldBounds);
    
    // An empty object container has no handles, so the press always means move.
    if (oldBounds.width == 0 && oldBounds.height == 0 ) return;  // we have no graphic
    
    // is this a "movable" panel that has no "resizable" graphic?
    if (pepperPanel.getMovingEnabled() && ! pepperPanel.getResizingEnabled()){
    	direction = 0;
    }else{
    
	    if (x <= handleSize && y <= handleSize)
	    	direction = NORTH_WEST;
	    else if (x <= handleSize && y >= oldBounds.height - handleSize)
	    	direction = SOUTH_WEST;
	    else if ( (x <= handleSize) &&
	    		(y >= (oldBounds.height/2 - (handleSize/2) )) &&
	    		(y <= (oldBounds.height/2 + (handleSize/2)))
	    )
	    	direction=WEST;
	    else if (x >= oldBounds.width - handleSize &&
	        y <= handleSize)
	      direction = NORTH_EAST;
	    else if (
	    		x >= oldBounds.width - handleSize &&
	        y >= oldBounds.height - insets.bottom - handleSize)
	      direction = SOUTH_EAST;
	    // the middle (y) of the east border
	    else if( 
	    		(x>=oldBounds.width-handleSize)
	    	  &&
	    	  (y>=(oldBounds.height/2 - (handleSize/2) ))
	    	  && 
	    	  ( y<=(oldBounds.height/2 + (handleSize/2) ))
	    ){
	    	direction = EAST;
	    // the middle of the north border
	    }else if ( 
	    	(y<=handleSize) && 
	    	(x>=(oldBounds.width/2 - handleSize/2)) && 
	    	(x<=(oldBounds.width/2 + handleSize/2))
	    ){
	    	direction=NORTH;
	    }else if ( 
	    	(y>=oldBounds.height-handleSize) && 
	    	(x>=(oldBounds.width/2 - handleSize/2)) && 
	    	(x<=(oldBounds.width/2 + handleSize/2))
	    ){
	    	direction=SOUTH;
	    }
	    // adding the following for text components
	    else if (pepperPanel.getTextComponent()){
		    if (x <= handleSize)
		    	direction = BORDER_LEFT;
		    else if (x >= oldBounds.width - handleSize)
		    	direction = BORDER_RIGHT;
		    else if (y <= handleSize)
		    	direction = BORDER_TOP;
		    else if (y >= oldBounds.height - handleSize)
		    	direction = BORDER_BOTTOM;
	    }
	    
    }

  }
  
  
  /**
   * The ratio is taken from the first call's bounds and cached until mouseReleased clears it.
   * Width follows height: 200x100 gives 2.0, so a new height of 60 gives width 120.
   */
  private void maintainAspectRatio(Rectangle oldBounds, Rectangle newBounds) {
	    if (aspectRatio == null) {
	      double fbsW = oldBounds.width;
	      double fbsH = oldBounds.height;
	      double fRatio = fbsW/fbsH;
	      aspectRatio = new Double(fRatio);
	    }
	   
	    double fHeight = aspectRatio * newBounds.height;
	    
	    long lWidth = Math.round(fHeight);
	    
	    newBounds.setSize((int)lWidth, newBounds.height); 
  }

  private Rectangle calcResize(MouseEvent e){
	  Rectangle newRect = null;
	    int newObjectPanelX = objectPanelBounds.x;
	    int newObjectPanelY = objectPanelBounds.y;
	    int newObjectPanelHeight = objectPanelBounds.height;
	    int newObjectPanelWidth = objectPanelBounds.width;
	    
	    log.debug(">>>>>>>>>>>>> op bounds: " + objectPanelBounds);
	    
	    // Positive when the mouse moved left or up.
	    int deltaX=lastX - e.getX();
	    int deltaY=lastY - e.getY();
	    
	    // West and north edges shift the origin and change the size by the same amount, so the
	    // opposite edge stays put.
	    switch (direction) {
	      case NORTH:
	        newObjectPanelY -= deltaY;
	        newObjectPanelHeight += deltaY;
	        break;
	      case NORTH_EAST:
	        newObjectPanelWidth -= deltaX;
	        newObjectPanelY -= deltaY;
	        newObjectPanelHeight += deltaY;
	        break;
	      case EAST:
	        newObjectPanelWidth -= deltaX;
	        break;
	      case SOUTH_EAST:
	        newObjectPanelWidth -= deltaX;
	        newObjectPanelHeight -= deltaY;
	        break;
	      case SOUTH:
	        newObjectPanelHeight -= deltaY;
	        break;
	      case SOUTH_WEST:
	        newObjectPanelX -= deltaX;
	        newObjectPanelWidth += deltaX;
	        newObjectPanelHeight -= deltaY;
	        break;
	      case WEST:
	        newObjectPanelX -= deltaX;
	        newObjectPanelWidth += deltaX;
	        break;
	      case NORTH_WEST:
	        newObjectPanelX -= deltaX;
	        newObjectPanelWidth += deltaX;
	        newObjectPanelY -= deltaY;
	        newObjectPanelHeight += deltaY;
	        break;
	      default:
	        break;
	    }

	    // Verify size does not become too small.
	    if (newObjectPanelWidth < MIN_WIDTH)
	      newObjectPanelWidth = MIN_WIDTH;

	    if (newObjectPanelHeight < MIN_HEIGHT)
	      newObjectPanelHeight = MIN_HEIGHT;
	    
	    newRect = new Rectangle(newObjectPanelX, newObjectPanelY, newObjectPanelWidth, newObjectPanelHeight);
	   
	    // Corner resizes keep the original aspect ratio.
	    if (direction == NORTH_EAST || direction == SOUTH_EAST ||
	          direction == SOUTH_WEST || direction == NORTH_WEST) {
	        // Rescaling changes the width, so the corner opposite the drag is re-anchored.
	        // NORTH_WEST pins bottom-right; SOUTH_WEST pins the right edge and keeps the top.
	        maintainAspectRatio(objectPanelBounds, newRect);
	        // Make sure the rect corner is adjusted to take care of the
	        // new dimensions.
	        if (direction == NORTH_WEST) {
	          int fixedX = objectPanelBounds.x +
	              objectPanelBounds.width;
	          int fixedY = objectPanelBounds.y +
	              objectPanelBounds.height;
	          newRect.setLocation(fixedX - newRect.width,
	                              fixedY - newRect.height);
	        } else if (direction == SOUTH_WEST) {
	          int fixedX = objectPanelBounds.x +
	              objectPanelBounds.width;
	          int fixedY = newRect.y;
	          newRect.setLocation(fixedX - newRect.width,
	                              fixedY);
	        }

	      }else
	    	  if (
	    		   (direction == WEST && newObjectPanelWidth == MIN_WIDTH 
	        		&& objectPanelBounds.width == MIN_WIDTH ) || (
	        	      (direction == NORTH && newObjectPanelHeight == MIN_HEIGHT 
		        	  && objectPanelBounds.height == MIN_HEIGHT))		  
	    	   )
	        	newRect.setLocation(objectPanelBounds.x, objectPanelBounds.y);
	    
return newRect;
}

  /** Mouse released override.  Ends any resize or move in progress. */
  public void mouseReleased(MouseEvent e) {
    // Reset resize stuff.
    aspectRatio = null;
    // Aspect ratio and flags are reset first so the next drag starts fresh, even when no final
    // event is fired.
    pepperPanel.setResizing(false);
    pepperPanel.setMoving(false);
    pepperPanel.repaint();
    e = SwingUtilities.convertMouseEvent(
    		(Component)e.getSource(), e, pepperPanel);
    
    if (dragStarted){
    	dragStarted=false;
    	// The final event carries dragging=false.
    	handleFireMoved(e, false);
    }
  }
  
  private void handleFireMoved(MouseEvent e, boolean dragging){
    // Compute the new rect for the object panel.
    Rectangle newRect = null;
    
    // handling text component resize for borders
    if (direction == 0 ||
    		direction == BORDER_TOP ||
    		direction == BORDER_RIGHT ||
    		direction == BORDER_LEFT ||
    		direction == BORDER_BOTTOM
    ){
		// Move and text-border directions keep the panel size and shift the origin by the mouse
		// delta.
		int newPanelX = objectPanelBounds.x - (lastX - e.getX());
		int newPanelY = objectPanelBounds.y - (lastY - e.getY());
		newRect = new Rectangle(newPanelX, newPanelY, pepperPanel.getWidth(), pepperPanel.getHeight());
    }else{
    	newRect = calcResize(e);
    }

    // Fire an event indicating the pepper component has moved.
    // This is so the parent may update its display location information.
    PepperComponentEvent pEvent =
        new PepperComponentEvent(pepperPanel, newRect, dragging);
    // Offsets must be read before lastX and lastY are updated below, or they would always be 0.
    pEvent.setXOffset(lastX - e.getX());
    pEvent.setYOffset(lastY - e.getY());
    
    // If user let go of mouse, reset coordinates.
    if (dragging ){
    	lastX = e.getX();
    	lastY = e.getY();
    }else{
    	// After release the anchor is zeroed; the next press sets it again.
    	lastX=0;
    	lastY=0;
    }

    // Updated before firing, so the next drag delta applies to the new rect.
    objectPanelBounds = newRect;
    eventSupport.fireComponentMovedEvent(pEvent, e);
  }

}
