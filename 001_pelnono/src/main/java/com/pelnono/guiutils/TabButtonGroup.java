package com.pelnono.guiutils;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * This is used to group together the set of tabs so that they are mutually
 * exclusive, each being selected at any one particular time.  This extends
 * the basic {@link ButtonGroup} class from Swing to provide additional helper
 * methods such as finding a specific {@link TabButton} by index, or searching
 * for by a specific ID or title.  This model was created to reduce the size of
 * objects used by {@link PepperTabPanel} and to provide common functions used
 * for tab manipulation.
 *
 * @see         PepperTabPanel
 * @see			TabButton
 * @see 		ButtonGroup
 */
public class TabButtonGroup extends ButtonGroup {

	public void add(AbstractButton b, int pos) {
		if(b == null) {
			return;
		}
		// A position at or past the end appends; a negative one makes the Vector throw.
		if ( pos < buttons.size() ) buttons.add(pos, b);
		else buttons.addElement(b);
		// Keeps at most one button selected. A selected newcomer becomes the selection only if
		// none exists; otherwise it is deselected.
		if(b.isSelected()) {
			if(getSelection() == null) {
				setSelected(b.getModel(), true);
			} else {
				b.setSelected(false);
			}
		}
		b.getModel().setGroup(this);
	}

	public TabButton elementAt(int pos) {
		// Throws for an index out of range, and a ClassCastException if the button is not a
		// TabButton.
		return (TabButton) buttons.elementAt(pos);
	}
	
	public TabButtonModel modelAt(int pos) {
		TabButton button = (TabButton) buttons.elementAt(pos);
		// The model must be a TabButtonModel.
		if ( button != null) return (TabButtonModel) button.getModel();
		else return null;
	}

	/**
	 * Returns the index of the currently selected button.
	 * 
	 * @return
	 */
	public int getSelectedIndex() {
		ButtonModel theModel = null;
		for ( int i = 0; i < buttons.size(); i++ ) {
			theModel = buttons.elementAt(i).getModel();
			// Returns the first selected index, or -1 when nothing is selected or the group is
			// empty.
			if ( isSelected(theModel)) return i;
		}
		return -1;
	}

	/**
	 * Returns the index of the first tab with this id or -1 if no tab
	 * is found.
	 *
	 * @param id
	 *
	 */
	public int indexOfTabById(String id) {
		TabButtonModel theModel = null;		
		for ( int i=0; i < buttons.size(); i++ ) {
			theModel = (TabButtonModel) buttons.elementAt(i).getModel();
			// Each tab's TabInfo and its id must be non-null. A null argument never matches.
			if ( theModel != null )
			if ( theModel.getTabInfo().getId().equals(id) ) return i;
		}
		return -1;		
	}

	/**
	 * Returns the index of the first tab with this title or -1 if no tab
	 * is found.
	 *
	 * @param title
	 *
	 */
	public int indexOfTabByTitle(String title) {
		TabButtonModel theModel = null;		
		for ( int i=0; i < buttons.size(); i++ ) {
			theModel = (TabButtonModel) buttons.elementAt(i).getModel();
			// Each tab's TabInfo and its title must be non-null. A null argument never matches.
			if ( theModel != null )
			if ( theModel.getTabInfo().getTitle().equals(title) ) return i;
		}
		return -1;		
	}

	public void removeAll() {
		// ButtonGroup.remove also lets go of the selection and of each button's group.
		while (!buttons.isEmpty()) {
			remove(buttons.lastElement());
		}
	}
}
