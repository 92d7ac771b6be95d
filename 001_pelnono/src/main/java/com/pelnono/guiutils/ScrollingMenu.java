package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
*   A menu whose contents scroll vertically instead of forcing
*   the menu's width to grow.
*/
public class ScrollingMenu 
{
	ActionEventPopupShower popupShower = null;
	JComboBox cb = null;
	JPopupMenu popup = null;
	Vector actions = new Vector();
	Vector names = new Vector();
	
	int maxrows = 8;
	
	// Row being chosen through setSelectedIndex, or -1 outside that call.
	int chosenIndex = -1;
	
	public ScrollingMenu(List actionList, int maxrows)
	{
		this.maxrows = maxrows;
		
		Vector actionNames = new Vector();

		for (int i=0; i<actionList.size(); i++)
		{
			// actions and names stay index-aligned, including null entries, which get a blank
			// name. This lets a combo box index map straight back to its action.
			final AbstractAction action = (AbstractAction) actionList.get(i);
			actions.add((AbstractAction)actionList.get(i));
			
			if (action != null)
				names.add(action.getValue(Action.NAME));
			else
				names.add(" ");
		}
		
		cb = new JComboBox(names)
		{
			public void setSelectedIndex(int anIndex)
			{
				chosenIndex = anIndex;
				try
				{
					super.setSelectedIndex(anIndex);
				}
				finally
				{
					chosenIndex = -1;
				}
			}
		};
		cb.addActionListener(new DefaultActionListener());
		
		
		Font f = UIManager.getFont("MenuItem.font");
		
		cb.setFont(f);
		
		// For example, 20 actions with maxrows 8 show 8 rows and scroll; 3 actions show 3 rows.
		int rows = Math.min(names.size(),maxrows);
		cb.setMaximumRowCount(rows);		
		
		
		popup = new PepperComboPopup(cb);
		popupShower = new ActionEventPopupShower(popup);
      
	}
   
	public void addPopupMenuListener(PopupMenuListener l)
	{
		cb.addPopupMenuListener(l);
	}

	public void setSelectedItem(Object o)
	{
		cb.setSelectedItem(o);
	}
	
	public Object getSelectedItem()
	{
		return cb.getSelectedItem();
	}

	protected AbstractAction getAction(int index)
	{
		return (AbstractAction) actions.get(index);
	}

	public void showPopup(final ActionEvent event) 
	{
		// Queued on the event dispatch thread, so the popup opens after the current event
		// finishes.
		SwingUtilities.invokeLater( new Runnable()
			{
				public void run() 
				{
					popupShower.showPopUp(event);
				}
			}
		);
	}
	
	

   /**
    * we program the combo box to fire action events whenever any list item
    * is selected in order to emulate a menu.  this class executes the
    * associated action for each item.
    */
	class DefaultActionListener
		implements ActionListener 
	{
		public void actionPerformed(ActionEvent e) 
		{			
			int index = (chosenIndex != -1) ? chosenIndex : cb.getSelectedIndex();
			
			// -1 means nothing is selected.
			if (index == -1)
				return;
			
			AbstractAction action = getAction(index);
		
			// A null entry runs nothing, but the popup still closes.
			if (action != null)
				action.actionPerformed(e);
			
			// this is necessary to compensate for the fact that the
			// combo box isn't designed to be a popup menu
			if (popup.isShowing())
				popup.hide();
		}
	}

   /**
    * this class implements the popup menu by subclassing basic combo box 
    * popup so that the popup emphasizes its association with a combo box.
    * this is not the most efficient way to implement this functionality,
    * but its good enough for now.
    */

	class PepperComboPopup extends BasicComboPopup 
	{
		public PepperComboPopup(JComboBox combo)
		{
			super(combo);
		}
	
		public void show(Component invoker, int x, int y) 
		{
			setListSelection(comboBox.getSelectedIndex());
			
			// Called for its side effect: it sizes the scroller to the maximum row count before
			// the popup shows.
			Point point = getPopupLocation();
			super.show(invoker, x, y);
		}
		
		private void setListSelection(int selectedIndex) 
		{
			if (selectedIndex == -1)
				list.clearSelection();
			else 
			{
				list.setSelectedIndex(selectedIndex);
				list.ensureIndexIsVisible(selectedIndex);
			}
		}

		private Point getPopupLocation() 
		{
			Dimension popupSize = getPreferredSize();
			Insets insets = getInsets();
	
			// The width loses the horizontal insets; the height fits the combo box's maximum row
			// count.
			popupSize.setSize(popupSize.width - (insets.right + insets.left),
											  getPopupHeightForRowCount(comboBox.getMaximumRowCount()));

			Rectangle popupBounds = computePopupBounds(
				0, 
				comboBox.getBounds().height, 
				popupSize.width, 
				popupSize.height);

			Dimension scrollSize = popupBounds.getSize();
			Point popupLocation = popupBounds.getLocation();
	
			scroller.setMaximumSize(scrollSize);
			scroller.setPreferredSize(scrollSize);
			scroller.setMinimumSize(scrollSize);
			list.revalidate();
		   
			return popupLocation;
		}
		
		protected void configureList() 
		{
			super.configureList();
			// 20 pixels of padding left and right of every item.
			list.setBorder(BorderFactory.createEmptyBorder(1, 20, 1, 20));
		}
	}	
 
}
