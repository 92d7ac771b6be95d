/*
 * Shows a modal dialog that shares the current program's package with one buddy, with an optional
 * message typed by the user. The constructor builds three panels in order: a label naming the
 * buddy, a wrapping text area, and right-aligned Cancel and Share buttons. Escape, the Cancel
 * button and Cmd-period on a Mac all close the dialog through one listener. Share, also reached by
 * Enter in the text area, resolves the buddy and calls the sharing provider. The dialog closes
 * only when that call returns normally; an unknown buddy or a thrown exception is logged and
 * leaves the dialog open.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateDialog extends JDialog
{
	static Log log = LogFactory.getLog("com.pelnono.platform.sharing");
	/**
	 * Keys into the message catalog, looked up through binder, not literal text.
	 */
	private static final String DLG_TITLE  = "UpdateDialog.Title";
	private static final String SEND_TO_LABEL  = "UpdateDialog.SendToLabel";
	private static final String OPTIONAL_MSG_STR  = "UpdateDialog.OptionalMsg";
	private static final String CANCEL_STR = "UpdateDialog.Cancel";
	private static final String SHARE_STR  = "UpdateDialog.Share";
	private static final String WANT_TO_SHARE_MSG  = "UpdateDialog.WantToShare";
	private JTextArea messageText;
	private String buddyName;

	private JButton cancelButton;
	private JButton sendButton;
	/**
	 * Created in the constructor before getSendButtons runs, because that method attaches it to
	 * the Cancel button and the Mac shortcut.
	 */
	private ActionListener cancelActionListener;

    /**
     * Both are static, so they are fetched once when the class loads: binder supplies catalog
     * strings, mgr the sharing provider and current program.
     */
    private static ClientManager mgr = ClientManager.getInstance();
    private static AbstractPepperProgram binder = (AbstractPepperProgram)mgr.getGuiServicesProvider();

    public UpdateDialog(JFrame parent, String buddyName)
    {
        // True makes the dialog modal, so the parent frame is blocked until it is disposed.
        super(parent, binder.getMessage(DLG_TITLE), true);

        this.buddyName = buddyName;

        cancelActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            };

        // Escape closes the dialog whichever of its components has focus.
        getRootPane().registerKeyboardAction(cancelActionListener,
                                             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                                             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        getContentPane().setLayout(new PartitionLayout(true, "p,p,p", 10));
        JPanel deliveryPanel = getDeliveryOptions(buddyName);
        JPanel messagePanel = getMessagePanel();
        JPanel buttonPanel = getSendButtons();
        // Putting the button panel at EAST of a BorderLayout pushes the buttons to the right edge.
        JPanel buttonWrapper = new JPanel();
        buttonWrapper.setLayout(new BorderLayout());
        buttonWrapper.add(buttonPanel, BorderLayout.EAST);

        getContentPane().add(deliveryPanel);
        getContentPane().add(messagePanel);
        getContentPane().add(buttonWrapper);

        pack();
        setLocationRelativeTo(parent);
    }

    private JPanel getDeliveryOptions(String buddyName)
    {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p", 2));
        
        // The catalog entry is filled in with buddyName, so the label names the recipient.
        String msg = binder.getMessageCatalog().getMessage(SEND_TO_LABEL, buddyName);
        JLabel deliveryLabel = new JLabel(msg);

        ret.add(deliveryLabel);

        return ret;
    }

    private JPanel getMessagePanel()
    {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,p", 2));

        JLabel textLabel = new JLabel(binder.getMessage(OPTIONAL_MSG_STR));
        ret.add(textLabel);

        // Three rows by 25 columns sets the preferred size before scrolling starts.
        messageText = new JTextArea(3, 25);
        messageText.setLineWrap(true);
        // Clearing the text area's own traversal keys makes it inherit the window's, so Tab and
        // Shift-Tab move focus instead of typing a tab character.
        messageText.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                                          null);
        messageText.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                                          null);
        messageText.addKeyListener(new EnterListener());

        JScrollPane scroller = new JScrollPane(messageText);
        scroller.setBorder(BorderFactory.createEtchedBorder());
        ret.add(scroller);

        return ret;
    }

    private JPanel getSendButtons()
    {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(false, "p,p", 2));

        cancelButton = new JButton(binder.getMessage(CANCEL_STR));
        cancelButton.addActionListener(cancelActionListener);
        // Mac users also get Cmd-period as a cancel key, active anywhere in the window.
        if (Env.isMacOS())
        {
            cancelButton.registerKeyboardAction(cancelActionListener,
                                                KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
                                                                       KeyEvent.META_MASK),
                                                JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        ret.add(cancelButton);

        sendButton = new JButton(binder.getMessage(SHARE_STR));
        // The default button fires on Enter in most components, but the text area handles Enter
        // itself, hence EnterListener.
        getRootPane().setDefaultButton(sendButton);
        sendButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt)
                {
                    startShare();
                }
            });
        ret.add(sendButton);

        return ret;
    }

    /**
     * Builds the recipient, fills in a message, and calls sharePackage with the current program's
     * package id.
     */
    private void startShare()
    {
        SharingBuddy shareBuddy = new SharingBuddy();
        // A name containing '@' is passed to setInfo as a string; any other name must resolve
        // through BuddyUtils.
        if (buddyName.indexOf('@') > -1)
        {
            shareBuddy.setInfo(buddyName);
        } else {
            BuddyInfo buddyInfo = BuddyUtils.getBuddyInfo(buddyName);
            if (buddyInfo != null) {
                shareBuddy.setInfo(buddyInfo);
            } else {
                // A null here routes to the error log below, and the dialog stays open.
                shareBuddy = null;
            }
        }
        if (shareBuddy != null)
        {
            try {
                SharingProvider sharer = mgr.getSharingProvider();
                String packageID = mgr.getCurrentProgram().getPackageId();
                String packageName = mgr.getCurrentProgram().getPackageTitle();
                String message = messageText.getText();

                String userMessage = null;
                // An empty box is replaced by the catalog's default text with the package title
                // filled in, so the recipient always gets a message.
                if ((message != null) && (!message.equals(""))) {
                    userMessage = message;
                } else {
                    userMessage = binder.getMessageCatalog().getMessage(WANT_TO_SHARE_MSG,
                                                                        new Object [] {packageName});
                }

                sharer.sharePackage(shareBuddy,
                                    packageID,
                                    userMessage,
                                    null,
                                    null,
                                    true);

                // Reached only if sharePackage returns normally; any exception skips this, is
                // logged, and leaves the dialog open for another try.
                dispose();
            } catch (Exception e) {
                log.error("Couldn't share package", e);
            }
        } else {
            // this is really weird - shouldn't happen
            log.error("Buddy was in list of buddies but went offline before we could send the package");
        }
    }

    private class EnterListener extends KeyAdapter
    {
        public void keyPressed(KeyEvent e)
        {
            // doClick runs startShare at once, exactly as a mouse click on Share would.
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // pressing enter in the message box sends the message
                sendButton.doClick();
                // Consuming the event stops the text area's own Enter binding, so no newline is
                // added to the message being sent.
                e.consume();
            }
        }
    }
}
