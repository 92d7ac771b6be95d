/*
 * Shows a modal dialog that lists available package updates as checkboxes, all checked at first,
 * or a "no updates" notice when the list is empty, and starts updating the checked packages when
 * the user confirms. The constructor picks the title, body and buttons from whether the list is
 * empty, then places the body above a button row aligned to the right. One cancel listener is
 * shared by Escape, the cancel button and, on macOS, Command-period. That listener and the update
 * button both record the outcome in wasCancelled, which the caller reads after the modal call
 * returns.
 */
package com.pelnono.platform.launch;

import com.pelnono.guiutils.Cancelable;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateDialog
extends JDialog
implements Cancelable 
{

	//
	// constants
	//

	private static final String	DIALOG_TITLE_KEY =
		"Launch.UpdateDialog.Title";
	
	private static final String	DIALOG_TITLE_NO_UPDATES_KEY =
        "Launch.UpdateDialog.TitleNoUpdates";
	
	private static final String DIALOG_UPDATE_KEY =
		"Launch.UpdateDialog.Update";

	private static final String	DIALOG_CANCEL_KEY =
		"Launch.UpdateDialog.Cancel";

	private static final String	DIALOG_NO_UPDATES_AVAILABLE_KEY =
        "Launch.UpdateDialog.NoUpdatesAvailable";

	private static final String	DIALOG_BODY_KEY =
		"Launch.UpdateDialog.Body";
	
	private static final String	DIALOG_BODY_NO_UPDATES_KEY =
        "Launch.UpdateDialog.BodyNoUpdates";
	
	protected static final String	NOT_PLUGGED_IN_TITLE_KEY =
		"Launch.NotPluggedInDialog.Title";

	protected static final String	NOT_PLUGGED_IN_BODY_KEY =
		"Launch.NotPluggedInDialog.Body";
	
	protected static final String   UPDATE_PROGRESS_TITLE =
        "Progress.Updating.Title";

    /**
     * Resolved once, when the class is initialized, so ClientManager's GUI services provider must
     * already be set and be an AbstractPepperProgram, or the cast fails. It supplies every
     * localized string and the main frame.
     */
    private static AbstractPepperProgram binderProgram = 
                (AbstractPepperProgram)ClientManager.getInstance().getGuiServicesProvider();

	//
	// data members
	//

	// GUI components
	private static final int MIN_DIALOG_WIDTH = 250;
	
	private JPanel			mainPanel;
	private JPanel			buttonPanel;
	private JPanel			buttonWrapper;
	private JButton			updateButton;
	private JButton			cancelButton;
	/**
	 * Maps each JCheckBox to the InstalledPackageInfo it stands for. getMainPanel rebuilds it, and
	 * getCheckedPackages reads it when Update is pressed.
	 */
	private HashMap			checkBoxMap;
	
	private ActionListener	cancelActionListener;
	
	// has the dialog been 'X'ed?
	private boolean			wasCancelled = true;
	

	protected static Log	log = 
								LogFactory.getLog("com.pelnono.platform.launch");


	//
	// public methods
	//

	public UpdateDialog(JFrame dialogParent, List packageUpdatesList) 
	{
		// The third argument makes the dialog modal, so setVisible(true) blocks the caller until a
		// listener hides and disposes it.
		super(dialogParent, binderProgram.getMessage(DIALOG_TITLE_KEY), true); //modal	
		boolean noUpdatesFound = packageUpdatesList.isEmpty();
		
		// To allow canceling dialog
		cancelActionListener = new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				wasCancelled = true;
				setVisible(false);
				CheckPackageUpdatesAction.setUpdateinProgress(false);
 
				dispose();
			}
		};
		
		// Escape is bound on the root pane for any focused descendant, so it cancels even when the
		// cancel button does not have focus.
		getRootPane().registerKeyboardAction(cancelActionListener, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			
		// dialog - main panel 
		getContentPane().setLayout(new PartitionLayout(true, "p,p", 10));
	
		// Toggle different text if no udpates available
		if(noUpdatesFound)	
		{
			this.setTitle(binderProgram.getMessage(DIALOG_TITLE_NO_UPDATES_KEY));	
			mainPanel = getMainPanel(binderProgram.getMessage(DIALOG_BODY_NO_UPDATES_KEY), packageUpdatesList);
			
			// This panel is too narrow, make wider when no updates found
			if(mainPanel.getPreferredSize().width < MIN_DIALOG_WIDTH)
			{
				// Applied only when the preferred width is under 250. For example, a 180-pixel
				// panel becomes 250 wide and keeps its preferred height, while wider panels are
				// left alone.
				mainPanel.setPreferredSize(new Dimension(MIN_DIALOG_WIDTH,mainPanel.getPreferredSize().height));
			}
			
			// Toggle buttons
			buttonPanel = getButtonPanelNoUpdates();
		}
		else
		{
			mainPanel = getMainPanel(binderProgram.getMessage(DIALOG_BODY_KEY), packageUpdatesList);		
			buttonPanel = getButtonPanel();  	
		}	
		
		// BorderLayout.EAST keeps the button panel at its preferred size against the right edge
		// instead of stretching it across the dialog.
		buttonWrapper = new JPanel();
		buttonWrapper.setLayout(new BorderLayout());
		buttonWrapper.add(buttonPanel, BorderLayout.EAST);
		
		getContentPane().add(mainPanel);
		getContentPane().add(buttonWrapper);
		
		// pack sizes the dialog from the preferred sizes, including the widened main panel, before
		// it is centered on the parent.
		pack();
		setLocationRelativeTo(dialogParent);
	}


	public boolean wasCancelled() 
	{
		return wasCancelled;
	}


	//
	// helper methods
	//

	private JPanel getMainPanel(String mainPanelText, List packageUpdatesList) 
	{
		// Builds a label over a panel with one checked box per list entry, and refills checkBoxMap
		// as a side effect. The layout encoding gets one comma-separated "p" per package: 3
		// packages give "p,p,p", and an empty list still yields "p" because the loop starts at 1.
		int numberUpdatesFound = packageUpdatesList.size();
				
		// main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new PartitionLayout(true,"p,p", 2));
		
		// body
		JLabel mainLabel = new JLabel(mainPanelText);
		mainPanel.add(mainLabel);

		// checkboxes - panel with checkboxes for each package
		JPanel packageCheckboxPanel = new JPanel();
		
		StringBuffer partitionLayoutEncoding = new StringBuffer("p");
		for (int i=1; i<numberUpdatesFound; i++)
		{
			partitionLayoutEncoding.append(",p");
		}
		
		packageCheckboxPanel.setLayout(new PartitionLayout(true,partitionLayoutEncoding.toString(), 2));
		
		// auto select checkboxes 
		checkBoxMap = new HashMap(numberUpdatesFound);
		for(Iterator i=packageUpdatesList.iterator();i.hasNext();)
		{
			InstalledPackageInfo info = (InstalledPackageInfo)i.next();
			JCheckBox checkBox =  new JCheckBox(info.getPackageName(), true);
			packageCheckboxPanel.add(checkBox);
			checkBoxMap.put(checkBox,info);
		}
		mainPanel.add(packageCheckboxPanel);
			
		return mainPanel;
	}
	
	
	/**
	 * Used only when updates exist. Cancel is added before Update, and Update becomes the root
	 * pane's default button, so Enter triggers it.
	 */
	private JPanel getButtonPanel() 
	{
		// button panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new PartitionLayout(false, "p,p", 2));
		
		// cancel
		cancelButton = new JButton(
			binderProgram.getMessage(DIALOG_CANCEL_KEY));
		cancelButton.addActionListener(cancelActionListener);
		
		if ( Env.isMacOS() ) 
		{
			cancelButton.registerKeyboardAction(cancelActionListener, 
				KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.META_MASK), 
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
		buttonPanel.add(cancelButton);

		// update
		updateButton = new JButton(
			binderProgram.getMessage(DIALOG_UPDATE_KEY));
			getRootPane().setDefaultButton(updateButton);
			
		updateButton.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent evt) 
				{	
					// Marks the dialog as confirmed before the update is started, so a caller
					// reading wasCancelled after the modal call sees false.
					wasCancelled = false;
					
					// update the packages (InstalledPackageInfo objects) whose boxes are checked
					updatePackages(getCheckedPackages());
					
					setVisible(false);
					dispose();
				}
			});
		buttonPanel.add(updateButton);
		
		return buttonPanel;
	}

	/**
	 * Used when the list is empty. Its one button is labelled with the no-updates message, is the
	 * default button and uses the cancel listener, so dismissing it reports a cancel and clears
	 * the in-progress flag.
	 */
	private JPanel getButtonPanelNoUpdates() 
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new PartitionLayout(false, "p", 2));
		
		cancelButton = new JButton(
			binderProgram.getMessage(DIALOG_NO_UPDATES_AVAILABLE_KEY));
			getRootPane().setDefaultButton(cancelButton);
		
		cancelButton.addActionListener(cancelActionListener);
		
		if ( Env.isMacOS() )
		{
			cancelButton.registerKeyboardAction(cancelActionListener, 
				KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.META_MASK), 
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
		
		buttonPanel.add(cancelButton);
			
		return buttonPanel;	
	}
		
	/**
	 * Has three outcomes. An empty selection only clears the in-progress flag. On a pad platform
	 * that is not plugged in, it queues an information dialog on the event thread and clears the
	 * flag once that dialog is dismissed. Otherwise it hands an Updater to the progress bar, which
	 * leaves clearing the flag to Updater.
	 */
	private void updatePackages(final List packagesToUpdate) 
	{

		if (packagesToUpdate.size() == 0) 
		{
			CheckPackageUpdatesAction.setUpdateinProgress(false);
			return;
		}

		if (Env.isPadOS() && !UpdateChecker.isPluggedIn()) 
		{
			log.info("Pad applications update aborted, pad not plugged in");
			// Show 'not plugged in' dialog
			SwingUtilities.invokeLater(new Runnable()
				{
					public void run() 
					{
						JOptionPane.showMessageDialog(binderProgram.getMainFrame(),
									binderProgram.getMessage(NOT_PLUGGED_IN_BODY_KEY),
									binderProgram.getMessage(NOT_PLUGGED_IN_TITLE_KEY),
									JOptionPane.INFORMATION_MESSAGE);
						CheckPackageUpdatesAction.setUpdateinProgress(false);					
					}
				});
			return;
		} 
		else
		{
			Updater updater = new Updater(packagesToUpdate);
			ClientManager.getInstance().getGuiServicesProvider().showProgressBar(updater, binderProgram.getMessage(UPDATE_PROGRESS_TITLE), false, true, false);
		}	
	}
			
	/**
	 * Returns the InstalledPackageInfo of every selected box, and an empty list if none is
	 * checked. The order follows HashMap iteration over the checkboxes, not the order of the list
	 * the dialog was built from.
	 */
	private List	getCheckedPackages()
	{
		ArrayList	checkedPackages = new ArrayList();
		
		for(Iterator i=checkBoxMap.keySet().iterator();i.hasNext();)
		{
			JCheckBox checkBox = (JCheckBox)i.next();
			if(checkBox.isSelected())	{checkedPackages.add(checkBoxMap.get(checkBox));}
		}
		
		return checkedPackages;
	}
}
