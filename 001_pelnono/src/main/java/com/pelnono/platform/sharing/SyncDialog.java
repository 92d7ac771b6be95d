package com.pelnono.platform.sharing;

import com.pelnono.guiutils.ExcludingSelectionModel;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is the box that a user uses to sync with someone.
 */
public class SyncDialog extends JDialog {

    /** sync full package option string */
    private static final String OPT_FULL_PACKAGE = "FullPackage";

    /** sync current section option string */
    private static final String OPT_CURRENT_SECTION = "CurrentSection";

    /** sync current page option string */
    private static final String OPT_CURRENT_PAGE = "CurrentPage";

    /** length of the password field on the sync dialog. */
    private static final int PW_FIELD_LENGTH = 10;

    /** dialog title */
    private static final String DLG_TITLE = "SyncDialog.Title";

    /** with label text */
    private static final String SYNC_WITH_LABEL =
        "SyncDialog.WithLabel";

    /** message shown when no computers are online */
    private static final String NO_COMPUTERS_ONLINE =
        "SyncDialog.NoComputersOnline";

    /** string prepping the user for the content clause */
    private static final String CONTENT_LABEL =
        "SyncDialog.ContentLabel";

    /** "full package" radio button string */
    private static final String FULL_PACKAGE_STR =
        "SyncDialog.FullPackage";

    /** "current section" radio button string */
    private static final String CURRENT_SECTION_STR =
        "SyncDialog.CurrentSection";

    /** "current page" radio button string */
    private static final String CURRENT_PAGE_STR =
        "SyncDialog.CurrentPage";

    /** cancel button string */
    private static final String CANCEL_STR =
        "SyncDialog.Cancel";

    /** sync button string */
    private static final String SYNC_STR =
        "SyncDialog.Sync";

    /** message label text */
    private static final String EMPTY_LABEL =
        "SyncDialog.EmptyLabel";

    /** password label string */
    private static final String PASSWORD_LABEL =
        "SyncDialog.PasswordLabel";

    /** Previous Recipients string */
    private static final String PREV_RECIPIENTS_STR =
        "SyncDialog.PrevRecipients";

    /** Other Computers string */
    private static final String COMPUTERS_STR =
        "SyncDialog.Computers";

    /** label that indicates nothing was selected */
    private static final String NOTHING_SELECTED =
        "SyncDialog.NothingSelected";

    /** error message if no password is provided */
    private static final String NO_PASSWORD =
        "SyncDialog.NoPassword";

    /** Class Logger */
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    /** List of all the other running Pepper instances */
    private JList keeperList;

    /** password field */
    private JPasswordField passwordField;

    /** label to relay info to the user */
    private JLabel msgLabel;

    /** Computers that we can talk to directly */
    private List localComputers;

    /** Computers that we've previously sent to */
    private List prevComputers;

    /**
     * dispose of the dialog.
     */
    private ActionListener cancelActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SyncDialog.this.dispose();
            }
        };

    /** Manager that coordinates classes for the application */
    private static ClientManager mgr = ClientManager.getInstance();

    private static AbstractPepperProgram binder =
                    (AbstractPepperProgram)mgr.getGuiServicesProvider();

    /**
     * Constructs a new SyncDialog with a parent frame.
     * @param owner Frame that this dialog is a descendant of.
     */
    public SyncDialog (JFrame owner) {
        super (owner, binder.getMessage(DLG_TITLE), true);
        getRootPane().registerKeyboardAction(cancelActionListener,
               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        localComputers = new ArrayList();
        prevComputers = new ArrayList();
        JPanel borderPanel = new JPanel(new PartitionLayout(true,
                                                            "p,p,p,p", 2));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JPanel listPanel = getBuddyListPanel();
        msgLabel = new JLabel("<html><br></html>");
        JPanel pwPanel = getPasswordPanel();
        JPanel sendPanel = getSyncButtons();
        JPanel buttonWrapper = new JPanel();
        buttonWrapper.setLayout(new BorderLayout());
        buttonWrapper.add(sendPanel, BorderLayout.EAST);
        borderPanel.add(listPanel);
        borderPanel.add(pwPanel);
        borderPanel.add(msgLabel);
        borderPanel.add(buttonWrapper);
        getContentPane().add(borderPanel);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Build and return the panel with the list of available Pepper
     * instances.
     * @return JPanel with a list of available Pepper instances inside.
     */
    private JPanel getBuddyListPanel () {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,p", 2));
        JLabel buddyLabel = new JLabel(binder.getMessage(SYNC_WITH_LABEL));
        ret.add(buddyLabel);
        HashMap buddyHash = SharingDialog.
                getBuddyList(ClientManager.getInstance().getCurrentProgram());
        Iterator buddyIter = buddyHash.entrySet().iterator();
        while (buddyIter.hasNext()) {
            Map.Entry entry = (Map.Entry)buddyIter.next();
            SharingBuddy buddy = (SharingBuddy) entry.getKey();
            ShareInfo share = (ShareInfo) entry.getValue();
            Object info = buddy.getInfo();
            if (info instanceof BuddyInfo) {
                String buddyDisplayName = BuddyUtils.getBuddyName (
                        ((BuddyInfo)info));
                if (BuddyUtils.isLocal((BuddyInfo)info)) {
                    if (share.getLastSendTime() > 0) {
                        prevComputers.add(buddyDisplayName);
                    }
                    else {
                        localComputers.add(buddyDisplayName);
                    }
                }
            }
        }
        int prevComputerSize = prevComputers.size();
        int computersSize = localComputers.size();
        if (prevComputerSize == 0 && computersSize == 0) {
            keeperList = new JList (
         new String[] { binder.getMessage(NO_COMPUTERS_ONLINE) });
        } else {
            DefaultListModel model = new DefaultListModel();
            java.util.List noSelect = new ArrayList();
            // sort each group separately so the Prev Recipients and
            // Other Computers group headers aren't sorted in with the rest
            String[] prevComp =
                    (String[])prevComputers.toArray(new String[0] );
            Arrays.sort(prevComp, String.CASE_INSENSITIVE_ORDER);
            prevComputers = Arrays.asList(prevComp);
            if (prevComputerSize > 0) {
                model.addElement(binder.getMessage(PREV_RECIPIENTS_STR));
                noSelect.add(binder.getMessage(PREV_RECIPIENTS_STR));
                for (int i=0; i < prevComputerSize; i++) {
                    model.addElement((String)prevComputers.get(i));
                }
            }
            String[] localComp =
                    (String[])localComputers.toArray(new String[0] );
            Arrays.sort(localComp, String.CASE_INSENSITIVE_ORDER);
            localComputers = Arrays.asList(localComp);
            if (computersSize > 0) {
                model.addElement(
                        binder.getMessage(COMPUTERS_STR));
                noSelect.add(binder.getMessage(COMPUTERS_STR));
                 for (int i=0; i < computersSize; i++) {
                    model.addElement((String)localComputers.get(i));
                }
            }
            keeperList = new JList (model);
            ExcludingSelectionModel selModel =
                  new ExcludingSelectionModel(model, noSelect);
            keeperList.setSelectionModel(selModel);
            keeperList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        JScrollPane scroller = new JScrollPane(keeperList);
        scroller.setPreferredSize(new Dimension(250, 150));
        ret.add(scroller);
        return ret;
    }

    /**
     * Build and return the panel with the password field.
     * @return JPanel with the password field inside.
     */
    private JPanel getPasswordPanel () {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,p", 2));
        JLabel pwLabel = new JLabel(binder.getMessage(PASSWORD_LABEL));
        ret.add(pwLabel);
        passwordField = new JPasswordField(PW_FIELD_LENGTH);
        ret.add(passwordField);
        return ret;
    }

    /**
     * Build and return the panel with the send and cancel buttons.
     * @return JPanel with send and cancel buttons inside.
     */
    private JPanel getSyncButtons () {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(false, "p,p", 2));
        JButton cancelButton = new JButton(binder.getMessage(CANCEL_STR));
        cancelButton.addActionListener(cancelActionListener);
        if (Env.isMacOS()) {
            cancelButton.registerKeyboardAction(cancelActionListener,
             KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, ActionEvent.META_MASK),
             JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        ret.add(cancelButton);
        JButton sendButton = new JButton(binder.getMessage(SYNC_STR));
        getRootPane().setDefaultButton(sendButton);
        sendButton.addActionListener(new ActionListener () {
                public void actionPerformed (ActionEvent evt) {
                    startSync();
                }
            });
        ret.add(sendButton);
        return ret;
    }


    /**
     * Sync the selected package with the selected computer.
     */
    private void startSync () {
        String buddyName = (String)keeperList.getSelectedValue();
        if (buddyName == null || (!localComputers.contains(buddyName)
                && !prevComputers.contains(buddyName))) {
            msgLabel.setText(binder.getMessage(NOTHING_SELECTED));
            return;
        }
        String password = new String(passwordField.getPassword());
        // tell the user if there's no password
        if (password == null || password.equals("")) {
            msgLabel.setText(binder.getMessageCatalog()
                .getMessage(NO_PASSWORD, buddyName));
            pack();
            return;
        }
        SharingBuddy shareBuddy = new SharingBuddy();
        BuddyInfo bi = BuddyUtils.getBuddyInfo(buddyName);
        shareBuddy.setInfo(bi);
        if (bi != null) {
            try {
                SharingProvider provider = mgr.getSharingProvider();
                String packageID = mgr.getCurrentProgram().getPackageId();
                String content = OPT_FULL_PACKAGE;
                if (localComputers.contains(buddyName) ||
                    prevComputers.contains(buddyName)) {
                    if (content.equals(OPT_FULL_PACKAGE)) {
                        provider.syncPackage(shareBuddy, packageID,
                            password);
                    }
                    else if (content.equals(OPT_CURRENT_SECTION)) {
                        log.error("Sync current section not implemented");
                    }
                    else if (content.equals(OPT_CURRENT_PAGE)) {
                        log.error("Sync current page not implemented");
                    }
                }
                dispose();
            }
            catch (Exception e) {
                log.error("Couldn't sync package", e);
            }
        } else {
            log.error("Buddy was in list of buddies but went offline "
                + "before we could send the package");
        }
    }

}
