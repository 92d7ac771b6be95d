package com.pelnono.component;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import modelobjects.layout.PartitionLayout;

/**
 * A panel holding a non-floatable toolbar whose buttons all get the same border.
 * 
 * By default this is an empty 5-pixel border, so the buttons appear flush.
 */
public class ToolbarPanel extends JPanel {

	private JToolBar toolBar = null;
	private Border buttonBorder = null;
	
	public ToolbarPanel() {
		this(new EmptyBorder(5, 5, 5, 5));
	}
	
	public ToolbarPanel(Border b) {
		buttonBorder = b;
		this.setLayout(new PartitionLayout(true, "p", 1));
		
		toolBar = new JToolBar(); 
		toolBar.setFloatable(false);
		// Calls super.add because this class's add(Component) puts components into the toolbar;
		// calling it here would add the toolbar to itself.
		super.add(toolBar); // add to self
	}

	/**
	 * Add a button for this action to the toolbar.
	 * @param a Action     the action to add.
	 * @return             the JButton created
	 */
	public JButton add(Action a) {
		JButton b = toolBar.add(a);
		b.setBorder(buttonBorder);
		return b;
	}
	
	public Component add(Component c) {
		toolBar.add(c);
		// Only Swing components can take the border; other components are added unchanged.
		if (c instanceof JComponent) {
			((JComponent)c).setBorder(buttonBorder);
		}
		return c;
	}
}
