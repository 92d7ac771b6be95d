/*
 * Turns many kinds of Swing listener callbacks on one PepperComponent into a few component-level
 * events: key typing, document edits, change and action events go to fireComponentChangedEvent,
 * mouse presses and drags to the gained-focus events, and focus loss to the lost-focus event.
 * Mouse press, release, drag and move are also passed on to an optional resize listener. The
 * constructor registers this object as a component listener. The first resize then walks the
 * component tree and adds this same object as mouse, motion and focus listener, so no mouse or
 * focus callbacks arrive before that first resize.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.util.LightweightEventSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PepperComponentEventSupport extends MouseAdapter implements MouseMotionListener,KeyListener,DocumentListener,
	ChangeListener,ActionListener,ComponentListener,FocusListener{
	static Log log = LogFactory.getLog("com.pelnono.guiutils");
	private LightweightEventSupport support = new LightweightEventSupport();
	private PepperComponent component;
	/**
	 * Keeps the tree walk in componentResized to a single run; components added after the first
	 * resize are not wired by it.
	 */
	private boolean initComplete = false;
	/**
	 * Stays null unless initResizeListener finds a resizable panel with resizing or moving
	 * enabled; every mouse handler checks for null before forwarding.
	 */
	private ComponentResizeListener resizeListener;
	private boolean dragging = false;//set while the mouse is dragged, reset when it goes up
	
	public PepperComponentEventSupport(PepperComponent component){
		this.component = component;

		// Only an AWT Component can receive the component listener; for anything else
		// componentResized never fires and the automatic listener setup never starts.
		if(component instanceof Component){
			((Component)component).addComponentListener(this);
		}
	}
	
	/**
	 * Initialize the optional resize listener. This listener can be used to change
	 * the size of the PepperComponent which basically has a static size by default.
	 * 
	 *
	 */
	protected void initResizeListener(){
		
		// Both flags are read only when this runs, so turning resizing on later creates no
		// listener unless this is called again.
		if(component instanceof ResizablePepperPanel  &&
				(((ResizablePepperPanel)component).getResizingEnabled() || 
				((ResizablePepperPanel)component).getMovingEnabled())){
			ResizablePepperPanel panel   = (ResizablePepperPanel)component;
			resizeListener = new ComponentResizeListener(panel,this);
		}
	}
	
	public void fireComponentChangedEvent(PepperComponent source){
	}
	
	public void fireComponentGainedFocusEvent(PepperComponent source){
		fireComponentGainedFocusEvent(source,null);
	}
	
	/**
	 * Passes no mouse event and a dragging flag of false.
	 */
	public void fireComponentGainedFocusEvent(PepperComponent source,MouseEvent mouseEvent){
		fireComponentGainedFocusEvent(source,mouseEvent,false);
	}
	public void fireComponentGainedFocusEvent(PepperComponent source,MouseEvent mouseEvent,boolean isDragging){
	}
	
	public void fireComponentLostFocusEvent(PepperComponent source){
		}
	
	public void fireComponentMovedEvent(PepperComponentEvent event){
		fireComponentMovedEvent(event, null);
	}
	
	public void fireComponentMovedEvent(PepperComponentEvent event,MouseEvent mouseEvent){
	}
	
	
	
	public void stateChanged(ChangeEvent event){
		log.debug(">>>>event: " + event);
		fireComponentChangedEvent(component);
	}
	
	public void keyPressed(KeyEvent e){}
	public void keyReleased(KeyEvent e){}
	
	public void keyTyped(KeyEvent e){
		fireComponentChangedEvent(component);
	}
	
	public void changedUpdate(DocumentEvent e){
		fireComponentChangedEvent(component);
	}
	public void insertUpdate(DocumentEvent e){
		fireComponentChangedEvent(component);
	}
	
	public void removeUpdate(DocumentEvent e){
		fireComponentChangedEvent(component);
	}
	
	public void actionPerformed(ActionEvent event){
		log.debug(">>>>event: " + event);
		fireComponentChangedEvent(component);
	}
	
	/**
	 * The panel is marked selected and the resize listener sees the press before the gained-focus
	 * event is fired with the current dragging flag; after a release that flag is false, so a
	 * plain press reports no drag.
	 */
	public void mousePressed(MouseEvent event){
		
		log.debug("mouse pressed");
		if(component != null && component instanceof PepperPanel){
			((PepperPanel)component).setSelected(true);
		}
		if(resizeListener != null){
			log.debug("calling resizeListener mouse pressed");
			resizeListener.mousePressed(event);
		}
		fireComponentGainedFocusEvent(component,event,dragging);
	}
	
	public void mouseReleased(MouseEvent event){
		if(resizeListener != null){
			resizeListener.mouseReleased(event);
		}
		dragging = false;//reset to false when mouse goes up
	}
	
	public void mouseDragged(MouseEvent event){
		// Set before forwarding, so a press that arrives before the next release would report
		// dragging as true.
		dragging = true;
		if(resizeListener != null){
			resizeListener.mouseDragged(event);
		}
		
		// a selected panel being dragged fires no gained focus event
		if(component instanceof PepperPanel && ((PepperPanel)component).getSelected()){
			return;
		}
		// Goes through the two-argument overload, which passes false for dragging, not the
		// dragging field.
		fireComponentGainedFocusEvent(component,event);		
	}
	
	public void mouseMoved(MouseEvent event){
		log.debug("in mouseMoved");
		
		if(resizeListener != null){
			resizeListener.mouseMoved(event);
		}
	}
	
	public void focusGained(FocusEvent event){
		log.debug(">>>>focus gained event: "+ event);
	}
	
	public void focusLost(FocusEvent event){
		log.debug(">>>>focus lost event: " + event);
		// Only focus loss produces an event here; focus gain is only logged.
		fireComponentLostFocusEvent(component);
	}
	
	/**Initialize the listeners for this component, listeners are generally used to 
	 * allow resizing and moving of components, focus events etc.
	 * 
	 * @param comp
	 * @param mouseListener
	 * @param mouseMotionListener
	 * @param focusListener
	 * @param recursively also initialize the child components
	 */
	public static void initListeners(Component comp,MouseListener mouseListener,MouseMotionListener mouseMotionListener,
			FocusListener focusListener, boolean recursively){
		try{
			if(comp == null){
				return;
			}
			
			// A JPanel that is not a PepperComponent gets no listeners but is still recursed into;
			// only components that are not JPanels get the focus listener.
			if(comp instanceof JPanel){
				if(comp instanceof PepperComponent){
					PepperComponent pepperComponent = (PepperComponent)comp;
					if(pepperComponent.getSupportsToolBar()){
						// A panel with tool-bar support wires the panel, its tool bar and each
						// direct child of the tool bar; deeper tool-bar descendants are not walked
						// by this branch.
						comp.addMouseListener(mouseListener);
						comp.addMouseMotionListener(mouseMotionListener);
						JToolBar toolBar =  pepperComponent.getToolBar();
						if(toolBar != null){
							toolBar.addMouseListener(mouseListener);
							toolBar.addMouseMotionListener(mouseMotionListener);
							Component [] comps = toolBar.getComponents();
							for(int i =0, size=comps.length;i<size;i++){
								comps[i].addMouseListener(mouseListener);
								comps[i].addMouseMotionListener(mouseMotionListener);
								
								}
						}
						
						
						
					}else if(pepperComponent instanceof ResizablePepperPanel){
						// A resizable panel without tool-bar support gets only mouse and motion
						// listeners.
						comp.addMouseListener(mouseListener);
						comp.addMouseMotionListener(mouseMotionListener);	
					}
				}//other panels get no listeners
				
			}else{
				comp.addMouseListener(mouseListener);
				comp.addMouseMotionListener(mouseMotionListener);
				comp.addFocusListener(focusListener);	
			}
			
			// A non-recursive call, or a component that is not a Container, stops after wiring
			// itself.
			if(!recursively || !(comp instanceof Container)){
				return;
			}
			
			Container container = (Container)comp;
			Component [] comps = container.getComponents();
			if(comps != null){
				for(int i=0;i<comps.length;i++){
					initListeners(comps[i],mouseListener,mouseMotionListener,focusListener,recursively);
				}
			}
		}catch(Exception e){
			// Each recursive call catches its own errors, so a failure in one child's subtree is
			// logged and the loop over its siblings goes on.
			log.error("Error initializing listeners",e);
		}
	}
	
	public void componentResized(ComponentEvent event){
		if(!initComplete){
			// The component from the event is the root of the walk, and this object serves as all
			// three listeners.
			initListeners(event.getComponent(),this,this,this,true);			
			initComplete = true;
		}
	}
	public void componentMoved(ComponentEvent e){}
	public void componentShown(ComponentEvent e){}
	public void componentHidden(ComponentEvent e){}
	
	
}
