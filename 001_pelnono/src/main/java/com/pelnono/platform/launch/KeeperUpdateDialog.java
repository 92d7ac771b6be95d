/*
 * Modal dialog that tells the user an update is needed and offers Update or Cancel. The body shows
 * one of two messages, and adds a scrolling HTML pane when PadUpdater reports a non-blank update
 * description. Update opens the update web page through the GUI services provider. Cancel, Escape
 * and, on macOS, Command-period all share one listener. That listener clears the
 * update-in-progress flag on CheckPackageUpdatesAction. After the dialog closes, callers read
 * wasCancelled().
 */
package com.pelnono.platform.launch;

import com.pelnono.guiutils.Cancelable;
import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

public class KeeperUpdateDialog extends JDialog implements Cancelable {
	
	/**
	 * Page opened by the Update button through the GUI services provider.
	 */
	private static final String KEEPER_UPDATE_PAGE_URL = "http://www.vendor.example/updater";
	
	private static final String DIALOG_TITLE_KEY = "Launch.KeeperUpdateDialog.Title";
	private static final String DIALOG_UPDATE_KEY = "Launch.KeeperUpdateDialog.Update";
	private static final String DIALOG_CANCEL_KEY = "Launch.KeeperUpdateDialog.Cancel";
    private static final String DIALOG_BODY_KEY = "Launch.KeeperUpdateDialog.Body";
    private static final String DIALOG_BODY_WITH_DESC_KEY = "Launch.KeeperUpdateDialog.BodyWithDesc";
    
    /**
     * Resolved once, when the class is initialised, and used to look up every message key. The
     * provider must be an AbstractPepperProgram or the cast throws.
     */
    private static AbstractPepperProgram binderProgram = 
        (AbstractPepperProgram)ClientManager.getInstance().getGuiServicesProvider();
    
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JPanel buttonWrapper;
    private JButton updateButton;
    private JButton cancelButton;
    /**
     * Starts true, so any way of closing the dialog counts as cancelled. Only the Update listener
     * sets it to false.
     */
    private boolean wasCancelled = true;

    /**
     * Unlike the Update path, this also clears the update-in-progress flag before disposing the
     * dialog.
     */
    private ActionListener cancelActionListener =  new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            wasCancelled = true;
            setVisible(false);
            CheckPackageUpdatesAction.setUpdateinProgress(false);
            dispose();
        }
    };
	
	public KeeperUpdateDialog(JFrame owner) {
	    // The final true makes the dialog modal, so showing it blocks the caller until the dialog
	    // is hidden or disposed.
	    super(owner, binderProgram.getMessage(DIALOG_TITLE_KEY), true);
	    
		// Escape cancels while focus is anywhere inside the dialog's root pane.
		getRootPane().registerKeyboardAction(
				cancelActionListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), 
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);		
    	
	    getContentPane().setLayout(new PartitionLayout(true, "p,p", 10));
	   
	    mainPanel = getMainPanel();
	    // getButtonPanel assigns updateButton, so it must run before setDefaultButton below, which
	    // would otherwise receive null.
	    buttonPanel = getButtonPanel();
	    
	    // Place button panel on the East side of a BorderLayout
	    buttonWrapper = new JPanel();
	    buttonWrapper.setLayout(new BorderLayout());
	    buttonWrapper.add(buttonPanel, BorderLayout.EAST);
	    
	    getContentPane().add(mainPanel);
	    getContentPane().add(buttonWrapper);
	    
	    // Pressing Enter activates Update.
	    getRootPane().setDefaultButton(updateButton);
	    
	    // Packing sizes the dialog to its parts' preferred sizes, including the 650x145
	    // description pane, before centring it on the owner.
	    pack();
	    setLocationRelativeTo(owner);
	}
	
	/**
	 * Meaningful once the modal dialog has closed; true unless Update was pressed.
	 */
	public boolean wasCancelled() {
		return wasCancelled;
	}
	
    private JPanel getMainPanel() {
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new PartitionLayout(true, "p,r", 4 ));
       
        
        String fullUpdateDescription = PadUpdater.getFullUpdateDescription();
       
        // A blank description selects the plain body message; otherwise a different message key
        // introduces the description pane below it.
        if(!StringUtils.isBlank(fullUpdateDescription)) {
            JLabel mainLabel = new JLabel(
                    binderProgram.getMessage(DIALOG_BODY_WITH_DESC_KEY));
            mainPanel.add(mainLabel);
            
        	JPanel updateDescriptionPanel = 
        	             getUpdateDescriptionPanel(fullUpdateDescription);	
        	mainPanel.add(updateDescriptionPanel);
        } else {
        	JLabel mainLabel = new JLabel(
        			binderProgram.getMessage(DIALOG_BODY_KEY));
        	mainPanel.add(mainLabel);
        }  
        
        return mainPanel;    
    }

    /**
     * Create and return a panel containing
     * a scrolling html editor pane filled in
     * with the string that was passed in.
     */
    private JPanel getUpdateDescriptionPanel(String updateDescription) {

    	JPanel descriptionPanel = new JPanel();
    	descriptionPanel.setLayout(new BorderLayout());
    	JEditorPane editorPane = new JEditorPane();
    	editorPane.setEditable(false);
    	// The content type is set before the text, so the description is rendered as HTML rather
    	// than plain text.
    	editorPane.setContentType("text/html");    	
    	editorPane.setText(updateDescription);
    	JScrollPane scrollPane = new JScrollPane(editorPane);    	
    	// The fixed preferred and minimum size make long descriptions scroll instead of growing
    	// the dialog.
    	scrollPane.setVerticalScrollBarPolicy(
    			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    	Dimension scrollPaneDim = new Dimension(650, 145);
    	scrollPane.setPreferredSize(scrollPaneDim);
    	scrollPane.setMinimumSize(scrollPaneDim);  	
    	descriptionPanel.add(scrollPane, BorderLayout.CENTER);
    	descriptionPanel.setBorder(
    			BorderFactory.createEmptyBorder(1, 3, 3, 3));
    	
    	return descriptionPanel;
    }

    /**
     * Returns a cancel/update button panel. The "Update" button
     * opens the update web page and closes the dialog.
     */
    private JPanel getButtonPanel() {

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new PartitionLayout( false, "p,p", 2 ) );

        // Create the update button and its listener
        updateButton = new JButton(
                binderProgram.getMessage(DIALOG_UPDATE_KEY));
        updateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            	// The update-in-progress flag is deliberately not cleared on this path, unlike in
            	// the cancel listener.
            	wasCancelled = false;
            	GuiServicesProvider gsp = 
                     ClientManager.getInstance().getGuiServicesProvider();
                gsp.showWebPage(gsp.getVisibleProgram(), 
                		        KEEPER_UPDATE_PAGE_URL, null);
                setVisible(false);
                dispose();
               
            }
        });

        // Create the cancel button and its listeners
        cancelButton = new JButton(
                binderProgram.getMessage(DIALOG_CANCEL_KEY));
        cancelButton.addActionListener(cancelActionListener);
       
        // Modifier mask 4 is InputEvent.META_MASK, so on macOS Command-period also cancels.
        // WHEN_IN_FOCUSED_WINDOW makes it work wherever focus is in the dialog.
        if (Env.isMacOS()) {
        	cancelButton.registerKeyboardAction(
        			cancelActionListener, 
        			KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, 4), 
        			JComponent.WHEN_IN_FOCUSED_WINDOW);	
        }        
               
        buttonPanel.add( updateButton );
        buttonPanel.add( cancelButton );
        
        return buttonPanel;
    }
}
