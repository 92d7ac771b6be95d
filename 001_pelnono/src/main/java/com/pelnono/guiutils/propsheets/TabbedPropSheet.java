package com.pelnono.guiutils.propsheets;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public interface TabbedPropSheet
{
	/** 
	 * add a tab panel to the prop sheet
	 * @param panel
	 * @param icon
	 * @param title
	 * @param description
	 */
	public void addTabPanel( JPanel panel, Icon icon, String title, String description);
	
	/**
	 * add a tab panel at a given index to the prop sheet
	 * @param panel
	 * @param icon
	 * @param title
	 * @param description
	 * @param index
	 */
	public void insertTabPanel(JPanel panel, Icon icon, String title, String description, int index );

	/**
	 * remove a tab from the prop sheet
	 * @param title
	 * @return true if the tab was found and removed, otherwise false
	 */
	public boolean removeTabPanel(String title);
	
	/**
	 * change the enabled state of a tab panel
	 * @param title
	 * @param enabled
	 */
	public void enableTabPanel( String title, boolean enabled );
	
	/**
	 * get a reference to the tabbed pane  
	 * @return a reference to the tabbed pane  
	 */
	public JTabbedPane getTabbedPane();
}
