/*
 * Swing delegate for tabbed panes, built on the Metal delegate. It paints no focus indicator, tab
 * borders or content border, and draws its own tab backgrounds. Tabs placed on the right get
 * shaped backgrounds: a curved outline when unselected, and a body with dark right and bottom
 * strips when selected. The delegate also wraps the mouse listener that Swing installs, sending
 * each event to it first and then to listeners added through addMouseListener. Such listeners can
 * only be added after createMouseListener has run during installation; additions made before that
 * are dropped.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.util.LightweightEventSupport;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

public class PepperTabbedPaneUI extends MetalTabbedPaneUI {
    /**
     * Created by createMouseListener and null until then, which addMouseListener and
     * removeMouseListener check for.
     */
    private PepperMouseHandler mouseAdapter;
    
    public void addMouseListener(MouseListener mouseListener) {
        if (mouseAdapter == null) {
            // Listeners added before installation are ignored, not queued.
            return;
        }
        mouseAdapter.addMouseListener(mouseListener);
    }
    
    public void removeMouseListener(MouseListener mouseListener) {
        if (mouseAdapter == null) {
            return;
        }        
        mouseAdapter.removeMouseListener(mouseListener);
    }  
    
    public static ComponentUI createUI(JComponent c) {
        // Returns a new instance for each tab pane, so each pane has its own mouse handler and
        // listener list.
        return new PepperTabbedPaneUI();
    }
   
    protected void paintFocusIndicator(Graphics g, int tabPlacement,
        Rectangle[] rects, int tabIndex, Rectangle iconRect,
        Rectangle textRect, boolean isSelected)
    {
        // no op
    }

    protected void paintTabBorder(Graphics g, int tabPlacement,
                                  int tabIndex, int x, int y,
                                  int w, int h, boolean isSelected) {
        // no op
    }           
    
    protected void paintContentBorder(Graphics g, int tabPlacement,
                                  int selectedIndex) {
        
        // no op                                     
    }
        
    protected MouseListener createMouseListener() {
        // Reuses the wrapper once it exists, so the listeners already registered on it are kept
        // and Swing's handler is wrapped only once.
        if (mouseAdapter == null)
            mouseAdapter = new PepperMouseHandler(super.createMouseListener());
        return mouseAdapter;
    }    
   
    protected void paintTabBackground(Graphics g, int tabPlacement,
                                  int tabIndex, int x, int y,
                                  int w, int h, boolean isSelected) {        
        
        if (g instanceof Graphics2D) {
            Graphics2D g2d = (Graphics2D)g;
            // Turns on antialiasing, which smooths the curved edges of right-placed tabs.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);       
        }
        
        // Each tab is filled with its own background colour.
        g.setColor(tabPane.getBackgroundAt(tabIndex));
        
        // Only RIGHT placement differs between selected and unselected tabs; every other placement
        // fills the same rectangle in both branches.
        if (!isSelected) {      
            
            switch (tabPlacement) {
		        case LEFT:
		            g.fillRect(x + 1, y + 1, w - 2, h - 3);
		            break;
		        case BOTTOM:
		            g.fillRect(x + 1, y, w - 3, h - 1);
		            break;   
                case RIGHT:    
                    // Nothing is painted here when the context is not a Graphics2D.
                    if (g instanceof Graphics2D) {
                        
                        Graphics2D g2d = (Graphics2D)g;
                        
                        // Both lines are single points, used to anchor the path at the top-left
                        // and bottom-right.
                        Line2D.Double line1 = new Line2D.Double(x + 1, y + 1, x + 1, y + 1);
                        Line2D.Double line2 = new Line2D.Double(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
                        // arc1 runs clockwise from 90 to 0 degrees inside a (w-2)-sized square at
                        // the top of the tab; arc2 runs clockwise from 270 to 180 degrees inside a
                        // w-sized square at the bottom.
                        Arc2D.Double arc1 = new Arc2D.Double(x + 1, y + 1, w - 2, w - 2, 90, -90, Arc2D.OPEN);
                        Arc2D.Double arc2 = new Arc2D.Double(x + 1, y + h - w - 1, w, w, 270, -90, Arc2D.OPEN);
                        
                        // Each piece is appended connected, so the path runs from the start point
                        // through the top arc, the corner point and the bottom arc, then closes
                        // back to the start.
                        GeneralPath path = new GeneralPath(line1);
                        path.append(arc1, true);
                        path.append(line2, true);
                        path.append(arc2, true);
                        path.closePath();
                        
                        g2d.fill(path);
                    }    
                    break;	
		        default:
		            // TOP and any other placement use a rectangle inset by one pixel.
		            g.fillRect(x + 1, y + 1, w - 3, h - 1);	                    
		    }   
        }
        else {
            switch (tabPlacement) {
		        case LEFT:
		            g.fillRect(x + 1, y + 1, w - 2, h - 3);
		            break;
		        case BOTTOM:
		            g.fillRect(x + 1, y, w - 3, h - 1);
		            break;   
                case RIGHT:
                    // The body is inset 3 pixels at top and bottom and stops 6 pixels short of the
                    // right edge, leaving room for the strips.
                    g.fillRect(x, y + 3, w - 6, h - 6);
                    
                    // With x=0, y=0, w=20, h=30, this slanted right strip has corners (14,4),
                    // (17,7), (17,28) and (14,25); it is filled black, then outlined in the tab
                    // colour.
                    int[] xs = new int[] { x + (w - 6),
                                           x + (w - 6) + 3,
                                           x + (w - 6) + 3,
                                           x + (w - 6) };
                    int[] ys = new int[] { y + 4,
                                           y + 7,
                                           y + h - 2,
                                           y + h - 5 };
                    
                    g.setColor(Color.black);
                    g.fillPolygon(xs, ys, 4);  
                    
                    g.setColor(tabPane.getBackgroundAt(tabIndex));
                    g.drawPolygon(xs, ys, 4);
                    
                    // In the same example the bottom strip has corners (0,25), (13,25), (16,29)
                    // and (3,29), so its lower edge is shifted 3 pixels right.
                    xs = new int[] { x,
                                     x + (w - 7),
                                     x + (w - 7) + 3,
                                     x + 3 };
                    ys = new int[] { y + h - 5,
                                     y + h - 5,
                                     y + h - 1,
                                     y + h - 1 };
                    
                    g.setColor(Color.black);
                    g.fillPolygon(xs, ys, 4);
                    
                    g.setColor(tabPane.getBackgroundAt(tabIndex));
                    g.drawPolygon(xs, ys, 4);                    
                    break;	
		        default:
		            g.fillRect(x + 1, y + 1, w - 3, h - 1);	                    
		    }                
        }     
    }
    
    protected void paintIcon(Graphics g, int tabPlacement, 
            int tabIndex, Icon icon, Rectangle iconRect, boolean isSelected) {
        
        if (icon != null) {
            // Unselected icons are drawn 1 pixel further right than selected ones.
            if (isSelected)
                icon.paintIcon(tabPane, g, iconRect.x, iconRect.y);
            else
                icon.paintIcon(tabPane, g, iconRect.x + 1, iconRect.y);
        }
    }

	/**
	 * Each callback passes the event to the wrapped Swing handler first, then to every listener in
	 * listenerSupport by method name.
	 */
	private class PepperMouseHandler implements MouseListener {

		private MouseListener mouseListener;
		private LightweightEventSupport listenerSupport = new LightweightEventSupport();

		private PepperMouseHandler(MouseListener mouseListener) {
			this.mouseListener = mouseListener;
		}

		public void mouseClicked(MouseEvent event) {
			mouseListener.mouseClicked(event);
			// mouseListenerClass is resolved on first use and then cached in the static field; the
			// same expression repeats in each callback.
			listenerSupport.fireEvent(mouseListenerClass == null ? (mouseListenerClass =
					classForName("java.awt.event.MouseListener"))
					: mouseListenerClass, "mouseClicked", event);
		}

		public void mousePressed(MouseEvent event) {
			mouseListener.mousePressed(event);
			listenerSupport.fireEvent(mouseListenerClass == null ? (mouseListenerClass =
					classForName("java.awt.event.MouseListener"))
					: mouseListenerClass, "mousePressed", event);
		}

		public void mouseReleased(MouseEvent event) {
			mouseListener.mouseReleased(event);
			listenerSupport.fireEvent(mouseListenerClass == null ? (mouseListenerClass =
					classForName("java.awt.event.MouseListener"))
					: mouseListenerClass, "mouseReleased", event);
		}

		public void mouseEntered(MouseEvent event) {
			mouseListener.mouseEntered(event);
			listenerSupport.fireEvent(mouseListenerClass == null ? (mouseListenerClass =
					classForName("java.awt.event.MouseListener"))
					: mouseListenerClass, "mouseEntered", event);
		}

		public void mouseExited(MouseEvent event) {
			mouseListener.mouseExited(event);
			listenerSupport.fireEvent(mouseListenerClass == null ? (mouseListenerClass =
					classForName("java.awt.event.MouseListener"))
					: mouseListenerClass, "mouseExited", event);
		}

		// inner class support methods

		public void addMouseListener(MouseListener mouseListener) {
			// Null listeners are ignored on both add and remove.
			if (mouseListener == null) {
				return;
			}
			listenerSupport.addEventListener(mouseListener);
		}

		public void removeMouseListener(MouseListener mouseListener) {
			if (mouseListener == null) {
				return;
			}
			listenerSupport.removeEventListener(mouseListener);
		}
	}

	/**
	 * Cached MouseListener class, used as the listener type when firing events.
	 */
	static Class mouseListenerClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class is rethrown as NoClassDefFoundError with the original exception as
            // its cause, so callers handle no checked exception.
            throw (NoClassDefFoundError)
                  new NoClassDefFoundError().initCause(e);
        }
    }    
}
