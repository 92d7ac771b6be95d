package com.pelnono.guiutils;

import javax.swing.JToggleButton;

/**
 * Very simple class that extends {@link JToggleButton.ToggleButtonModel}
 * to hold the extra information for a tab.
 *
 * @see         PepperTabPanel
 * @see			TabButton
 * @see			TabButtonManager
 */
public class TabButtonModel extends JToggleButton.ToggleButtonModel {
	/**
	 * Holds a reference to the extra information for this tab button.
	 */
	private PepperTabPanel.TabInfo tabInfo = null;

	/**
	 * Constructor for the model for the tab button.
	 */
	public TabButtonModel(PepperTabPanel.TabInfo info) {
		// info may be null here, but TabButtonGroup's id and title lookups call getTabInfo()
		// without a null check.
		tabInfo = info;
	}


	/**
	 * Returns the associated extra information that is associated with
	 * this tab.
	 *
	 * @return
	 */
	public PepperTabPanel.TabInfo getTabInfo() {
		return tabInfo;
	}
}
