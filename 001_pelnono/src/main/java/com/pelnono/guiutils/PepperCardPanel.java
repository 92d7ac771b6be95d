package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Card panel with a white background whose PepperCardLayout tracks cards by name.
 */
public class PepperCardPanel extends JPanel{
	static Log log = LogFactory.getLog("com.pelnono.guiutils");
	private PepperCardLayout cardLayout;

	/**
	 * Create a panel that normally has one component visible at a time.
	 */
	public PepperCardPanel() {
		cardLayout = new PepperCardLayout();
		setLayout(cardLayout);
		setBackground(Color.white);

	}

	/**
	 * Add this panel to the card layout.
	 * 
	 * @param component
	 * @param id
	 */
	public void addPanel(Component component, String id) {
		// The current card is hidden first, so after adding, the new card is shown as the only
		// visible one.
		Component curComp = getDisplayedComponent();
		if (curComp != null) {
			curComp.setVisible(false);
		}
		add(component, id);
		cardLayout.addLayoutComponent(component, id);
		showPanel(id);
		
	}

	/**
	 * Same steps as the Component overload.
	 */
	public void addPanel(JComponent component, String id) {
		Component curComp = getDisplayedComponent();
		if (curComp != null) {
			curComp.setVisible(false);
		}
		add(component, id);
		cardLayout.addLayoutComponent(component, id);
		showPanel(id);
		
	}

	/**
	 * Will call removePanel(id,true) which will also flip the card
	 * automatically to the last card.
	 * 
	 * @param id
	 */
	public void removePanel(String id) {
		removePanel(id,true);
	}
	
	/**
	 * Remove the card with the given name.
	 * If flip is false then you need to call showPanel for the correct
	 * component.
	 * 
	 * @param id
	 * @param flip will cause the view to flip to the last card
	 */
	public void removePanel(String id, boolean flip) {
		// For an unknown id nothing is removed, but flip still moves to the last card.
		Component comp = cardLayout.removeByName(id);
		if (comp != null) {
			remove(comp);
			log.debug("successfully removed card for:" + id);
			log.debug("Card count=" + cardLayout.getCardCount());
		}
		if(flip){
			// Revalidates so the flipped card is laid out.
			cardLayout.last(this);
			invalidate();
			validate();
			
		}
	}
	
	public void changeCardName(String oldName, String newName){
		cardLayout.changeCardName(oldName,newName);
	}

	/**
	 * Get the currently visible panel.
	 * 
	 * @return The panel or null if not found
	 */
	public Component getDisplayedComponent() {
		return cardLayout.getCurrentComponent();
		
	}

	/**
	 * Get the name of the current card
	 * 
	 * @return the name of the current card
	 */
	public String getCurrentCardName() {
		return cardLayout.getCurrentCardName();
	}

	public void showLast() {
		cardLayout.last(this);
		refresh();
	}

	public void showFirst() {
		cardLayout.first(this);
		refresh();
	}

	public void showNext() {
		cardLayout.next(this);
		refresh();
	}

	public void showPrevious() {
		cardLayout.previous(this);
		refresh();
	}

	public void showPanel(String id) {
		// Unlike showFirst, showLast, showNext and showPrevious, this does not call refresh.
		cardLayout.show(this, id);
	}

	/**
	 * Get a reference to PepperCardLayout which is the underlying layout
	 * manager.
	 * 
	 * @return reference to PepperCardLayout
	 */
	public PepperCardLayout getCards() {
		return cardLayout;
	}
	
	public Component getCardComponent(String id){
		return cardLayout.getComponentByName(id);
	}

	public boolean containsComponent(Component comp) {
		return cardLayout.containsComponent(comp);
	}

	public void refresh() {
		invalidate();
		validate();
	}

}
