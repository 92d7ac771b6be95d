/*
 * Builds a search dialog with a text field and three option checkboxes, labelled from the message
 * catalog passed to the constructor. Pressing Find (or Enter, since it is the default button)
 * queues a task that packs the field and checkbox values into a FindConfig and passes it to the
 * visible program's search, leaving the dialog open. Cancel, Escape and, on macOS, Command+period
 * hide and dispose the dialog, and closing the window also disposes it.
 */
package com.pelnono.guiutils;

import com.pelnono.guiutils.browser.FindConfig;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelobjects.layout.PartitionLayout;

/**
 * Dialog for entering search criteria for <C>Program.search()</C>.
 */
public class FindDialog extends JDialog {

    private JTextField findField;
    private JCheckBox caseCb;
    private JCheckBox wrapCb;
    private JCheckBox backCb;
    private MessageCatalog catalog;
    private JButton findButton;
    private JButton cancelButton;

    private static final String FIND_TEXT_KEY   = "Find.text";
    private static final String MATCH_CASE_KEY  = "Find.match";
    private static final String WRAP_KEY        = "Find.wrap";
    private static final String BACKWARDS_KEY   = "Find.backwards";
    private static final String FIND_KEY        = "Find.find.button";
    private static final String CANCEL_KEY      = "Find.cancel.button";


    /**
     * The catalog is stored before initUI runs, because every label and button text is looked up
     * from it there.
     */
    public FindDialog(JFrame owner, String title, boolean modal, MessageCatalog catalog) {
        super(owner, title, modal);
        this.catalog = catalog;
        initUI();
    }


    /** Select all the text in the search text field. **/
    public void selectAllText() {
        // Selecting the previous query lets the user type a new one over it in a single step.
        findField.selectAll();
    }


    /** Reinitialize the data entry area of the dialog. **/
    public void reInit() {      
      // Registers the find button again as the root pane's default, so Enter starts a search.
      getRootPane().setDefaultButton(findButton);
    }


    private void initUI() {

        JPanel thePanel = new JPanel(new PartitionLayout(false, "p,r", 5));

        JLabel findLabel = new JLabel(catalog.getString(FIND_TEXT_KEY));
        thePanel.add(findLabel);

        findField = new JTextField(40);
        thePanel.add(findField);

        caseCb = new JCheckBox(catalog.getString(MATCH_CASE_KEY));
        // The panel receives components two at a time; an empty label fills the first slot so that
        // each checkbox lines up under the text field.
        thePanel.add(new JLabel(""));
        thePanel.add(caseCb);

        wrapCb = new JCheckBox(catalog.getString(WRAP_KEY));
        thePanel.add(new JLabel(""));
        thePanel.add(wrapCb);

        backCb = new JCheckBox(catalog.getString(BACKWARDS_KEY));
        thePanel.add(new JLabel(""));
        thePanel.add(backCb);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        
        
        
        findButton = new JButton(new FindAction(catalog.getString(FIND_KEY)));
        CancelAction cancelAction = new CancelAction(catalog.getString(CANCEL_KEY));
        cancelButton = new JButton(cancelAction);
        
        buttonPanel.add(findButton);
        buttonPanel.add(cancelButton);
        
        // Bound to the same action object as the button, so Escape anywhere in the focused dialog
        // behaves exactly like pressing Cancel.
        cancelButton.registerKeyboardAction(
            cancelAction, 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        
        if (Env.isMacOS()){ // OSX '.' closes the window
	        cancelButton.registerKeyboardAction(
	                cancelAction, 
	                KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.META_MASK), 
	                JComponent.WHEN_IN_FOCUSED_WINDOW
	            );
        }

        JPanel contentPane = (JPanel)getContentPane();
        contentPane.add(thePanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Closing from the window frame disposes the dialog just as the Cancel action does.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        getRootPane().setDefaultButton(findButton);

    }

    /** Action to perform search. **/
    class FindAction extends AbstractAction {

        public FindAction(String name) {
            super(name);
        }
        
        public void actionPerformed(ActionEvent event) {

          // The search is queued to run after this event finishes, and the field and checkboxes
          // are read only when that task runs.
          SwingUtilities.invokeLater(
            new Runnable() {
              
              public void run() {

                  FindConfig findConfig = new FindConfig(
                      findField.getText(),    // text
                      backCb.isSelected(),    // backwards
                      wrapCb.isSelected(),    // wrap
                      false,                  // wholeWords
                      caseCb.isSelected(),    // matchCase
                      true);                  // allFiles

                  // The search goes to whichever program is visible when the task runs, not to a
                  // program fixed when the dialog was built.
                  ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram().search(findConfig);

              }

            });

        }

    }


  /** Action to implement cancel. **/
  class CancelAction extends AbstractAction {
      
    public CancelAction(String name) {
      super(name);
    }
    
    public void actionPerformed(ActionEvent event) {
      // Hides the dialog first, then releases its window resources.
      setVisible(false);
      dispose();
    }

  }

}
