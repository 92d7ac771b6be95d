/*
 * Shows a modal confirmation dialog for clearing saved wireless networks. Escape and Cancel only
 * close it; OK starts a background thread that asks the WIFIHelper to clear the networks, and the
 * dialog closes right away without waiting for the result.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.programs.binder.BinderProgram;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClearNetsDialog extends JDialog{
    
    private static final String CANCEL_KEY = "Dialog.Cancel";
    private static final String CLEAR_NETS_TEXT_KEY = "ClearNetsDialog.Text";
    private static final String OK_KEY = "Dialog.OK";
    static final String TITLE_KEY = "ClearNetsDialog.Title";
    
    static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");    

    private BinderProgram binder;
    private WIFIHelper wifi;
    private JButton cancelButton;
    private JButton okButton;
    private ActionListener cancelActionListener;
    
    private ClearNetsDialog(){
        
    }
    
    public ClearNetsDialog(BinderProgram binder, JFrame parent, String title){
        super(parent, title, true);
        this.binder = binder;
        // If this fails, wifi stays null and clearNetworks tries to get the helper again on its
        // worker thread.
        try {
            wifi = WIFIHelper.getInstance(binder);
        } catch(Exception e) {
            log.error("Can't get WIFIHelper - ",e);
        }
      
        // The same listener serves the Escape key binding and the Cancel button, so both just
        // dispose the dialog.
        cancelActionListener = new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ClearNetsDialog.this.dispose();
            }
        };
        getRootPane().registerKeyboardAction(cancelActionListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                                             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        // Two rows at preferred size: the message text above the buttons.
        getContentPane().setLayout(new PartitionLayout(true, "p,p", 3));
        
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new PartitionLayout(true, "p", 3));
        // The HTML wrapper lets the label wrap a long message over several lines.
        JLabel messageLabel = new JLabel("<html><p>" + binder.getMessage(CLEAR_NETS_TEXT_KEY) + "</p></html>");
        textPanel.add(messageLabel);

        JPanel buttonPanel = getButtons();
        JPanel buttonWrapper = new JPanel();
        buttonWrapper.setLayout(new BorderLayout());
        buttonWrapper.add(buttonPanel);
        getContentPane().add(textPanel);
        getContentPane().add(buttonWrapper);

        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Must run after cancelActionListener is set, because the Cancel button attaches that field.
     */
    private JPanel getButtons() {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(false, "p,p", 2));
        cancelButton = new JButton(binder.getMessage(CANCEL_KEY));
        cancelButton.addActionListener(cancelActionListener);
        ret.add(cancelButton);
        okButton = new JButton(binder.getMessage(OK_KEY));
        // As the default button, OK is triggered by Enter anywhere in the dialog.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearNetworks();
            }
        });
        ret.add(okButton);
        return ret;
    }
    
    /**
     * The work runs on a separate thread so the event thread is not blocked. The dialog is
     * disposed immediately, so no failure is shown to the user; failures are only logged.
     */
    private void clearNetworks() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Copied to a local variable so the fallback lookup does not change the dialog's
                // field from another thread.
                WIFIHelper helper = wifi;
                if (helper == null) {
                    try {
                        helper = WIFIHelper.getInstance(binder);
                    } catch(Exception e) {
                        log.error("Can't get WIFIHelper - networks not cleared - ",e);
                        return;
                    }
                }
                helper.clearNetworks();
            }
        });
        t.start();
        this.dispose();
    }
    
    /**
     * Clicks OK on Enter and consumes the key event so that no other listener handles it.
     */
    private static class EnterListener extends KeyAdapter {

        private final ClearNetsDialog dialog;

        private EnterListener(ClearNetsDialog dialog) {
            this.dialog = dialog;
        }
        public void keyPressed(KeyEvent e) {
            if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                dialog.okButton.doClick();
                e.consume();
            }
        }
    }
}
