/*
 * Builds a modal Swing dialog where the user picks recipients and a scope of the current package,
 * then hands each recipient to the sharing provider. Recipients come from online chat buddies,
 * from email addresses on a local buddy page, and from typed addresses. The constructor builds the
 * buddy list, the content radio buttons, the address and message fields and the buttons, then
 * starts a low-priority thread that computes sizes and relabels the radio buttons on the event
 * thread. Share, or Enter in the message area, runs startShare, which validates recipients, builds
 * the messages, resolves the chosen scope into page and section sets and sends to each buddy. The
 * static currProg is reassigned by every constructor, and all instance methods read the package
 * and pages through it.
 */
package com.pelnono.platform.sharing;

import com.pelnono.guiutils.ExcludingSelectionModel;
import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.mail.PepperAddressException;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.SectionList;
import com.pelnono.platform.program.actions.CommonActionHelper;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.NumberFormatter;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class SharingDialog extends JDialog {

    // content settings
    private static final String OPT_FULL_PACKAGE = "FullPackage";
    /**
     * These strings are the action commands of the content radio buttons; getContentToSend returns
     * one of them, and startShare, populateShareContent and getFilesToSend branch on it with
     * equals.
     */
    private static final String OPT_CURRENT_SECTION = "CurrentSection";
    private static final String OPT_CURRENT_PAGE = "CurrentPage";
    private static final String OPT_CHECKED = "Checked";

    // i18n
    private static final String DLG_TITLE = "SharingDialog.Title";
    /**
     * Keys looked up through binder.getMessage, or through its message catalog when arguments are
     * needed; for example SIZE_STR takes the formatted byte count that is appended to a radio
     * button label.
     */
    private static final String SEND_TO_LABEL = "SharingDialog.SendToLabel";
    private static final String NOT_ONLINE_STR = "SharingDialog.NotOnline";
    private static final String NO_BUDDIES_STR = "SharingDialog.NoBuddies";
    private static final String CONTENT_LABEL = "SharingDialog.ContentLabel";
    private static final String CLEAR_LIST_STR = "SharingDialog.ClearList";
    private static final String FULL_PACKAGE_STR = "SharingDialog.FullPackage";
    private static final String CURRENT_SECTION_STR = "SharingDialog.CurrentSection";
    private static final String CURRENT_PAGE_STR = "SharingDialog.CurrentPage";
    private static final String CHECKED_STR = "SharingDialog.Checked";
    private static final String OPTIONAL_MSG_STR = "SharingDialog.OptionalMsg";
    private static final String CANCEL_STR = "SharingDialog.Cancel";
    private static final String SHARE_STR = "SharingDialog.Share";
    private static final String PREV_RECIPIENTS_STR = "SharingDialog.PrevRecipients";
    private static final String BUDDIES_STR = "SharingDialog.Buddies";
    private static final String SIZE_STR = "SharingDialog.ContentsSize";

    /**
     * Catalog templates filled with argument arrays: the IM and email intros take the package
     * title and a size sentence, PKG_SIZE takes the title and a formatted size, and INVALID_EMAIL
     * takes the rejected token.
     */
    private static final String IM_INTRO_MSG = "SharingDialog.IMIntro";
    private static final String EMAIL_INTRO_MSG = "SharingDialog.EmailIntro";
    private static final String PKG_SIZE_MSG = "SharingDialog.PkgSize";
    private static final String SELECT_A_BUDDY_MSG = "SharingDialog.SelectABuddy";
    private static final String OTHER_LABEL_STR = "SharingDialog.OtherLabel";
    private static final String NO_LOCAL_EMAIL_MSG = "SharingDialog.NoLocalEmail";
    private static final String INVALID_EMAIL_MSG = "SharingDialog.InvalidEmail";


    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    /**
     * XPath that getEmailAddrs applies to the Buddies page to collect the text of each stored
     * email address.
     */
    private static final String EMAIL_XPATH =
            "/pageFile/body/section/page/address/emailAddress/theAddress";
    private static final String BUDDIES_PAGE = "Buddies.xml";
    /**
     * Request id passed to getFileNVsForSend when files are only being sized, and then to
     * cleanTempFiles so that the temporary files made under that id are removed again.
     */
    private static final String DUMMY_REQUEST_ID = "SharingDialog";

    // GUI elements
    private JPanel topPanel;
    private JPanel bottomPanel;
    private JPanel listPanel;
    private JPanel contentPanel;
    private JPanel textPanel;
    private JPanel sendPanel;
    private JPanel otherPanel;
    private JPanel buttonWrapper;
    private JButton cancelButton;
    private JButton sendButton;
    private JButton clearListButton;
    private JList buddyList;
    private JTextArea messageText;
    private JTextField otherText;
    private ButtonGroup contentOptions;
    private JRadioButton allButton;
    private JRadioButton sectionButton;
    private JRadioButton pageButton;
    private JRadioButton checkedButton;
    private List prevRecipients;
    private List regularBuddies;

    // calculated sizes (filled in dynamically)
    private String packageSize = null;
    /**
     * These formatted size strings are written by the thread started in calculateSizes and read by
     * startShare. Each stays null until its calculation finishes, and in that case the intro
     * message leaves the size out.
     */
    private String sectionSize = null;
    private String pageSize = null;
    private String checkedSize = null;

    /**
     * One listener serves the Escape binding, the Cancel button and, on macOS, Command-period. It
     * must exist before getSendButtons runs, which is why the constructor creates it before
     * building the sub-panels.
     */
    private ActionListener cancelActionListener;

    // platform objects
    private static ClientManager mgr = ClientManager.getInstance();
    private static GuiServicesProvider gsp = mgr.getGuiServicesProvider();
    /**
     * Static, so each new dialog overwrites it; every panel builder and size calculation reads the
     * page, section and package id through it.
     */
    private static AbstractPepperProgram currProg;
    /**
     * The GUI services provider cast to AbstractPepperProgram; every label and status text in the
     * dialog is produced by its message lookups.
     */
    private static AbstractPepperProgram binder = (AbstractPepperProgram)gsp;


    /**
     * Creates the modal dialog with a catalog title, lays out the panels, centres the dialog on
     * its owner and starts the size calculation. currProg is set first because getBuddyListPanel
     * and getContentOptions read the current program.
     */
    public SharingDialog(JFrame owner) {
        super(owner, binder.getMessage(DLG_TITLE), true);

        currProg = mgr.getCurrentProgram();

        // close the dialog if Esc is pressed
        cancelActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        getRootPane().registerKeyboardAction(cancelActionListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Filled by getBuddyListPanel; each list is then replaced by a sorted fixed-size view.
        prevRecipients = new ArrayList();
        regularBuddies = new ArrayList();

        // start laying out the panel.  There are two
        // rows (top panel, bottom panel)
        getContentPane().setLayout(new PartitionLayout(true, "p,p", 10));
        // The top row places the buddy list beside the content options, and the bottom row stacks
        // the address field, the message area and the buttons, in the order of the add calls
        // below.
        topPanel = new JPanel();
        topPanel.setLayout(new PartitionLayout(false, "p,r", 2));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new PartitionLayout(true, "p,p,p", 2));

        // create each of the sub-panels
        listPanel = getBuddyListPanel();
        contentPanel = getContentOptions();
        textPanel = getMessagePanel();
        sendPanel = getSendButtons();
        otherPanel = getOtherPanel();

        buttonWrapper = new JPanel();
        buttonWrapper.setLayout(new BorderLayout());
        buttonWrapper.add(sendPanel, BorderLayout.EAST);

        // add the components in to their proper panels
        topPanel.add(listPanel);
        topPanel.add(contentPanel);
        bottomPanel.add(otherPanel);
        bottomPanel.add(textPanel);
        bottomPanel.add(buttonWrapper);

        // add the top and bottom panels to the content panel
        getContentPane().add(topPanel);
        getContentPane().add(bottomPanel);

        // pack sizes the dialog to its initial labels; when updateButton later lengthens a label,
        // the dialog is resized to its new preferred size.
        pack();
        setLocationRelativeTo(owner);

        // The sizes are computed on a separate thread, so the constructor returns without waiting
        // for the file scans; the button labels change later, on the event thread.
        calculateSizes();
    }


    /**
     * Builds the recipient column: a label, a scrolling list and a Clear button. Buddies with a
     * last send time above zero go under a previous-recipients header and the rest under a buddies
     * header, each group sorted case-insensitively. For example Bo (sent before), al and Cy give:
     * header, Bo, header, al, Cy. The header strings are put in noSelect, and
     * ExcludingSelectionModel receives them as the entries to exclude.
     */
    private JPanel getBuddyListPanel() {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,p,p", 2));
        JLabel buddyLabel = new JLabel(binder.getMessage(SEND_TO_LABEL));
        ret.add(buddyLabel);

        HashMap buddyHash = getBuddyList(currProg);
        // With no buddies the list shows one disabled line: the no-buddies text when the chat
        // service runs on AOL or LOCAL, and the not-online text otherwise.
        if(buddyHash.size() == 0) {
            ChatService service = mgr.getChatService();
            if(service != null && (service.isRunning(ChatServiceType.AOL) ||
                    service.isRunning(ChatServiceType.LOCAL))){

                buddyList = new JList(new String[] {
                    binder.getMessage(NO_BUDDIES_STR) });
            } else {
                buddyList = new JList(new String[] {
                    binder.getMessage(NOT_ONLINE_STR) });
            }
            buddyList.setEnabled(false);
        } else {
            DefaultListModel model = new DefaultListModel();
            List noSelect = new ArrayList();
            Iterator buddyIter = buddyHash.entrySet().iterator();
            while(buddyIter.hasNext()) {
                Map.Entry entry = (Map.Entry)buddyIter.next();
                SharingBuddy buddy = (SharingBuddy)entry.getKey();
                ShareInfo share = (ShareInfo)entry.getValue();
                Object info = buddy.getInfo();
                String buddyDisplayName = null;
                // Chat buddies carry BuddyInfo and email buddies carry a plain String; any other
                // info leaves the display name null.
                if(info instanceof BuddyInfo) {
                    buddyDisplayName = BuddyUtils.getBuddyName((BuddyInfo)info);
                } else if(info instanceof String) {
                    buddyDisplayName = (String)info;
                }
                if(share.getLastSendTime() > 0) {
                    prevRecipients.add(buddyDisplayName);
                } else {
                    regularBuddies.add(buddyDisplayName);
                }
            }
            // The sort replaces the list with an Arrays.asList view, which cannot grow, so nothing
            // is added to it after this point.
            String[] prevArr = (String[])prevRecipients.toArray(new String[0]);
            Arrays.sort(prevArr, String.CASE_INSENSITIVE_ORDER);
            prevRecipients = Arrays.asList(prevArr);
            int prevBuddySize = prevRecipients.size();
            if(prevBuddySize > 0) {
                model.addElement(binder.getMessage(PREV_RECIPIENTS_STR));
                noSelect.add(binder.getMessage(PREV_RECIPIENTS_STR));
                for(int i = 0; i < prevBuddySize; i++) {
                    model.addElement((String)prevRecipients.get(i));
                }
            }
            String[] regArr = (String[])regularBuddies.toArray(new String[0]);
            Arrays.sort(regArr, String.CASE_INSENSITIVE_ORDER);
            regularBuddies = Arrays.asList(regArr);
            int regSize = regularBuddies.size();
            if(regSize > 0) {
                model.addElement(binder.getMessage(BUDDIES_STR));
                noSelect.add(binder.getMessage(BUDDIES_STR));
                for(int i = 0; i < regSize; i++) {
                    model.addElement((String)regularBuddies.get(i));
                }
            }

            buddyList = new JList(model);
            ExcludingSelectionModel selModel = new ExcludingSelectionModel(model, noSelect);
            buddyList.setSelectionModel(selModel);

            // The current buddy is preselected and scrolled into view only if its name equals a
            // model entry exactly, because indexOf compares with equals.
            String currBuddy = gsp.getCurrentBuddy();
            int currBuddyIndex = model.indexOf(currBuddy);
            if(currBuddyIndex != -1) {
                selModel.setSelectionInterval(currBuddyIndex, currBuddyIndex);
                buddyList.ensureIndexIsVisible(currBuddyIndex);
            }
        }
        JScrollPane scroller = new JScrollPane(buddyList);
        scroller.setPreferredSize(new Dimension(200, 200));
        ret.add(scroller);

        // have a button to clear the selection as well
        JPanel clearWrapper = new JPanel();
        clearWrapper.setLayout(new BorderLayout());
        clearListButton = new JButton(binder.getMessage(CLEAR_LIST_STR));
        clearListButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Clears only the list selection; text typed in the other-recipients field stays.
                buddyList.clearSelection();
            }
        });
        clearWrapper.add(clearListButton, BorderLayout.WEST);
        ret.add(clearWrapper);
        return ret;
    }


    /**
     * Builds the content-scope radio group and chooses its default. On a SectionPage the
     * current-page option is disabled. The first matching rule below picks the default: a page
     * whose id is "data/package" selects the full package, a section page selects the current
     * section, and any other page selects the current page.
     */
    private JPanel getContentOptions() {
        Page currPage = currProg.getCurrentPage();
        boolean anyCheckedPages = false;
        boolean enableFull = true;
        boolean enablePage = true;
        boolean enableSection = true;
        boolean enableChecked = false;

        // The page option is greyed out for a section page, and the section rule further down then
        // selects the section option by default.
        if (currPage instanceof SectionPage) {
            enablePage = false;
            if (anyCheckedPages) {
                enableChecked = true;
            }
        }

        JPanel ret = new JPanel();

        String layout = "";
        layout = "p,p,p,p,p,r";
        ret.setLayout(new PartitionLayout(true, layout, 2));

        JLabel contentLabel = new JLabel(binder.getMessage(CONTENT_LABEL));
        ret.add(contentLabel);

        contentOptions = new ButtonGroup();
        allButton = new JRadioButton(binder.getMessage(FULL_PACKAGE_STR));
        allButton.setActionCommand(OPT_FULL_PACKAGE);
        allButton.setEnabled(enableFull);
        contentOptions.add(allButton);
        ret.add(allButton);

        sectionButton = new JRadioButton(binder.getMessage(CURRENT_SECTION_STR));
        sectionButton.setActionCommand(OPT_CURRENT_SECTION);
        sectionButton.setEnabled(enableSection);
        contentOptions.add(sectionButton);
        ret.add(sectionButton);

        pageButton = new JRadioButton(binder.getMessage(CURRENT_PAGE_STR));
        pageButton.setActionCommand(OPT_CURRENT_PAGE);
        pageButton.setEnabled(enablePage);
        contentOptions.add(pageButton);
        ret.add(pageButton);

        if (enableChecked && anyCheckedPages) {
            checkedButton.setSelected(true);
        }
        else if (enableFull && currPage.getId().equals("data/package")) {
            allButton.setSelected(true);
        }
        else if (enableSection && currPage instanceof SectionPage) {
            sectionButton.setSelected(true);
        }
        else if (enablePage) {
            pageButton.setSelected(true);
        }

        return ret;
    }


    /**
     * Builds the optional message area, three rows by forty columns with line wrap on.
     */
    private JPanel getMessagePanel() {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,p", 2));
        JLabel textLabel = new JLabel(binder.getMessage(OPTIONAL_MSG_STR));
        ret.add(textLabel);
        messageText = new JTextArea(3, 40);
        messageText.setLineWrap(true);
        // Clearing the area's own focus traversal keys makes it inherit its container's keys, so
        // Tab moves the focus instead of inserting a tab character.
        messageText.setFocusTraversalKeys(
                KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        messageText.setFocusTraversalKeys(
                KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        messageText.addKeyListener(new EnterListener());
        JScrollPane scroller = new JScrollPane(messageText);
        scroller.setBorder(BorderFactory.createEtchedBorder());
        ret.add(scroller);
        return ret;
    }


    /**
     * Free-text recipient field; getRecipients splits its text on commas, semicolons and colons.
     */
    private JPanel getOtherPanel() {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,p", 2));
        JLabel textLabel = new JLabel(binder.getMessage(OTHER_LABEL_STR));
        ret.add(textLabel);
        otherText = new JTextField(40);
        ret.add(otherText);
        return ret;
    }


    /**
     * Cancel uses the shared listener, so it disposes the dialog. Share is the root pane's default
     * button, so Enter in an ordinary field also runs startShare.
     */
    private JPanel getSendButtons() {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(false, "p,p", 2));

        cancelButton = new JButton(binder.getMessage(CANCEL_STR));
        cancelButton.addActionListener(cancelActionListener);
        if (Env.isMacOS()) {
            cancelButton.registerKeyboardAction(cancelActionListener,
                    KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, KeyEvent.META_MASK),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        ret.add(cancelButton);

        sendButton = new JButton(binder.getMessage(SHARE_STR));
        getRootPane().setDefaultButton(sendButton);
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                startShare();
            }
        });
        ret.add(sendButton);
        return ret;
    }


    /**
     * Returns and leaves the dialog open when getRecipients has already reported a problem in the
     * status line. Otherwise it converts the names to SharingBuddy objects, builds a chat message
     * and an email message, resolves the selected scope into page and section sets, and calls
     * sharePackage once per buddy.
     */
    private void startShare() {

        List recipients = getRecipients();
        if (recipients == null) {
            return;
        }

        String content = getContentToSend();
        SharingProvider provider = mgr.getSharingProvider();
        String packageID = currProg.getPackageId();
        String packageName = currProg.getPackageTitle();
        String message = messageText.getText();

        List sharingBuddies = getSharingBuddies(recipients);

        try {

            String chatMessage = null;
            String emailMessage = null;
            // A typed message is used as it stands for both channels; only an empty message leads
            // to the generated intros.
            if (message != null && !message.equals("")) {
                chatMessage = message;
                emailMessage = message;
            }
            else {
                String sizeMsg = "";
                String size = null;

                if (content.equals(OPT_FULL_PACKAGE)) {
                    size = packageSize;
                }
                else if (content.equals(OPT_CURRENT_SECTION)) {
                    size = sectionSize;
                }
                else if (content.equals(OPT_CURRENT_PAGE)) {
                    size = pageSize;
                }
                else if (content.equals(OPT_CHECKED)) {
                    size = checkedSize;
                }

                // Example: title "Trip", full package, packageSize "1.2 MB": PKG_SIZE receives
                // {Trip, 1.2 MB}, and its text becomes the second argument of both intros. If the
                // size thread has not finished, size is null and the intros receive an empty size
                // sentence.
                if (size != null) {
                    sizeMsg = binder.getMessageCatalog().getMessage(PKG_SIZE_MSG,
                            new Object[] { packageName, size });
                }
                else {
                    sizeMsg = "";
                }

                chatMessage = binder.getMessageCatalog().getMessage(IM_INTRO_MSG,
                        new Object[] { packageName, sizeMsg });
                emailMessage = binder.getMessageCatalog().getMessage(EMAIL_INTRO_MSG,
                        new Object[] { packageName, sizeMsg });
            }

            boolean isChat = false;
            boolean includeExternalFiles = true;
            Set sections = new HashSet();
            Set pages = new HashSet();

            populateShareContent(pages, sections, packageID, currProg, content);

            // Two empty sets stand for the whole package, so both are passed as null. The checked
            // scope is exempt, so an empty checked selection is passed as empty sets rather than
            // as the full package.
            if (sections.size() == 0 && pages.size() == 0 &&
                    !content.equals(OPT_CHECKED)) {
                sections = null;
                pages = null;
            }

            for (int i=0; i<sharingBuddies.size(); i++) {
                SharingBuddy shareBuddy = (SharingBuddy)sharingBuddies.get(i);
                String userMessage = null;

                // An email buddy receives the email text; any other buddy receives the chat text
                // and sets isChat, so the chat window is opened after the loop.
                if (shareBuddy.getInfo() instanceof String) {
                    userMessage = emailMessage;
                }
                else {
                    userMessage = chatMessage;
                    isChat = true;
                }

                provider.sharePackage(shareBuddy, packageID, userMessage, sections, pages, includeExternalFiles);
            }

            if (isChat) {
                gsp.showChatWindow(true);
            }

            // Disposal happens only after every sharePackage call returns. An exception is logged
            // and the dialog stays open, while the recipients handled before the failure have
            // already been sent to.
            dispose();
        }
        catch(Exception e) {
            log.error("Couldn't share package", e);
        }
    }


    // Returns a map of SharingBuddy objects to ShareInfo objects with the most recent send information available
    protected static HashMap getBuddyList(AbstractPepperProgram app) {
        // Merges the online chat buddies with the Buddies-page addresses, which are read only when
        // the default local mail address contains '@'. It then asks the provider for ShareInfo for
        // all buddies in one call and pairs the results by position, so the provider must return
        // one entry per buddy in the same order. Without a provider the map stays empty even when
        // buddies exist.
        HashMap ret = new HashMap();

        ChatService chatService = mgr.getChatService();
        BuddyInfo[] chatBuddies = null;

        if(chatService == null) {
            log.error("ChatService is null, can't get list of online buddies");
        } else {
            // get list of online chat buddies
            chatBuddies = chatService.getBuddies(true);
        }

        // get list of email addresses, if a local mail address is set up
        List emailBuddies = null;
        MailAccounts.reload();
        String localEmail = MailAccounts.getDefaultLocalAddress();
        if(localEmail != null && localEmail.indexOf('@') > -1) {
            emailBuddies = getEmailAddrs();
        }

        // create SharingBuddy objects
        List shareBuddies = new ArrayList();
        ShareInfo[] info = null;
        if(chatBuddies != null) {
            for(int i = 0; i < chatBuddies.length; i++) {
                SharingBuddy sb = new SharingBuddy();
                sb.setInfo(chatBuddies[i]);
                shareBuddies.add(sb);
            }
        }
        if(emailBuddies != null) {
            for(int i = 0; i < emailBuddies.size(); i++) {
                SharingBuddy sb = new SharingBuddy();
                sb.setInfo((String)emailBuddies.get(i));
                shareBuddies.add(sb);
            }
        }

        // retrieve ShareInfo data for buddies
        String packageID = app.getPackageId();
        SharingProvider sharingProvider = mgr.getSharingProvider();
        if(sharingProvider == null) {
            log.error("SharingProvider is null, can't get buddy info");
        } else {
            SharingBuddy[] shareBuddiesArr = (SharingBuddy[])shareBuddies.toArray(new SharingBuddy[0]);
            info = sharingProvider.getShareInfo(packageID, shareBuddiesArr);

            for(int i = 0; i < shareBuddies.size(); i++) {
                ret.put(shareBuddies.get(i), info[i]);
            }
        }

        return ret;
    }


    /**
     * The three calculations run one after another on a single thread, and each stores its size
     * string and relabels its button. startShare may read a field that this thread has not written
     * yet.
     */
    private void calculateSizes() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                calculatePackageSize();
                calculateSectionSize();
                calculatePageSize();
                // the checked size is calculated separately
            }
        });

        // run the calculation at low priority
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Sums every file under the package base directory recursively, whereas the section and page
     * sizes count only what getFilesToSend reports. The formatted size is appended to the
     * full-package label through SIZE_STR.
     */
    private void calculatePackageSize() {
        // entire report
        String packageID = currProg.getPackageId();
        File packageBaseDirFile = SharingManager.getPackageBaseDir(packageID);
        long size = 0;

        List files = FileUtils.getRecursiveDirListing(packageBaseDirFile);
        size = FileUtils.getFileSizes(files);

        String text = binder.getMessage(FULL_PACKAGE_STR);
        packageSize = NumberFormatter.formatBytes(size);
        text = text + binder.getMessageCatalog().getMessage(SIZE_STR, packageSize);
        updateButton(allButton, text);
    }

    /**
     * Sizes the current section with external files included, stores the formatted size for
     * startShare and relabels the section button.
     */
    private void calculateSectionSize() {
        boolean includeExternalFiles = true;
        long size = calculateShareSize(OPT_CURRENT_SECTION, includeExternalFiles);
        String text = binder.getMessage(CURRENT_SECTION_STR);
        sectionSize = NumberFormatter.formatBytes(size);
        text = text + binder.getMessageCatalog().getMessage(SIZE_STR, sectionSize);
        updateButton(sectionButton, text);
    }

    /**
     * Sizes the current page the same way and relabels the page button.
     */
    private void calculatePageSize() {
        boolean includeExternalFiles = true;
        long size = calculateShareSize(OPT_CURRENT_PAGE, includeExternalFiles);
        String text = binder.getMessage(CURRENT_PAGE_STR);
        pageSize = NumberFormatter.formatBytes(size);
        text = text + binder.getMessageCatalog().getMessage(SIZE_STR, pageSize);
        updateButton(pageButton, text);
    }

    /**
     * Same pattern for the checked scope, writing checkedSize and relabelling checkedButton.
     */
    private void calculateCheckedSize() {
        boolean includeExternalFiles = true;
        long size = calculateShareSize(OPT_CHECKED, includeExternalFiles);
        String text = binder.getMessage(CHECKED_STR);
        checkedSize = NumberFormatter.formatBytes(size);
        text = text + binder.getMessageCatalog().getMessage(SIZE_STR, checkedSize);
        updateButton(checkedButton, text);
    }


    /**
     * The set is copied into a list for FileUtils.getFileSizes; because a set holds each entry
     * once, a file reached through two pages is counted only once.
     */
    private long calculateShareSize(String content, boolean includeExternalFiles) {
        Set files = getFilesToSend(content, includeExternalFiles);
        long size = FileUtils.getFileSizes(new ArrayList(files));
        return size;
    }


    /**
     * Collects the values of the name-value pairs that the manager would send for the scope,
     * removes the temporary files created under DUMMY_REQUEST_ID, then adds the PPLD files of the
     * package directory. The method is synchronized on the dialog, so two calls on the same dialog
     * cannot interleave their temporary files under the one shared request id.
     */
    protected synchronized Set getFilesToSend(String content, boolean includeExternalFiles) {
        String packageID = currProg.getPackageId();
        File packageBaseDirFile = SharingManager.getPackageBaseDir(packageID);
        // The cast requires the installed sharing provider to be a SharingManager.
        SharingManager provider = (SharingManager)mgr.getSharingProvider();
        Set pages = new HashSet();
        Set sections = new HashSet();

        populateShareContent(pages, sections, packageID, currProg, content);
        if(sections.size() == 0 && pages.size() == 0 && !content.equals(OPT_CHECKED)) {
            // not a subset; this should be the full package
            sections = null;
            pages = null;
        }

        Set fileNVs = provider.getFileNVsForSend(sections, pages, packageID, includeExternalFiles, DUMMY_REQUEST_ID);

        Set files = new HashSet();
        Iterator iter = fileNVs.iterator();
        while(iter.hasNext()) {
            NameValue nv = (NameValue)iter.next();
            // Only the value of each pair is kept, and equal values collapse into one set entry.
            files.add(nv.getValue());
        }
        SharingManager.cleanTempFiles(packageBaseDirFile, DUMMY_REQUEST_ID);
        files.addAll(SharingManager.getPPLDFiles(packageBaseDirFile));
        return files;
    }


    /**
     * Posts the change to the event dispatch thread because the callers run on the size thread.
     * After the label text changes, the dialog is resized to its preferred size so the longer
     * label is not cut off.
     */
    protected void updateButton(final AbstractButton button, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.setText(text);
                SharingDialog.this.setSize(SharingDialog.this.getPreferredSize());
                SharingDialog.this.invalidate();
                SharingDialog.this.validate();
                SharingDialog.this.repaint();
            }
        });
    }


    // Returns a List of email addresses from the user's buddy
    // list in the local zone.
    protected static List getEmailAddrs() {
        // Reads the Buddies page under the data folder of the binder package in the home directory
        // and returns an empty list if the file is absent. Blank values are removed, so ["a@x",
        // "", "b@y"] becomes ["a@x", "b@y"]; the iterator's remove needs the list returned by
        // findNodeValues to be modifiable.
        String homedir = mgr.getPepperHome();
        String buddyPagePath = ClientManager.getBinderPackageName() + File.separator + "data" + File.separator + BUDDIES_PAGE;
        File buddyPage = new File(homedir, buddyPagePath);

        List ret = new ArrayList();
        if(buddyPage.exists()) {
            ret = JDOMUtils.findNodeValues(buddyPage, EMAIL_XPATH);

            // remove blanks
            Iterator iter = ret.iterator();
            while(iter.hasNext()) {
                String addr = (String)iter.next();
                if(addr.equals("")) {
                    iter.remove();
                }
            }
        }

        return ret;
    }


    // Returns List of SharingBuddy objects, given String AIM/email addresses
    protected List getSharingBuddies(List buddyNames) {
        // A name containing '@' becomes an email buddy holding the string; any other name becomes
        // a chat buddy with the BuddyInfo from BuddyUtils.getBuddyInfo. The result keeps the input
        // order.
        List ret = new ArrayList();

        for(int i = 0; i < buddyNames.size(); i++) {
            SharingBuddy shareBuddy = new SharingBuddy();
            String buddyName = (String)buddyNames.get(i);
            if(buddyName.indexOf('@') > -1) {
                // email address
                shareBuddy.setInfo(buddyName);
            } else {
                // AIM buddy
                BuddyInfo buddyInfo = BuddyUtils.getBuddyInfo(buddyName);
                shareBuddy.setInfo(buddyInfo);
            }

            ret.add(shareBuddy);
        }

        return ret;
    }


    /**
     * Returns null after a status message in three cases: nothing is selected and the field is
     * blank; the field contains '@' but the default local mail address fails validation; or an '@'
     * token fails validation. Otherwise it returns the typed tokens first and then the selected
     * list names.
     */
    protected List getRecipients() {
        Object[] buddyNames = buddyList.getSelectedValues();

        if ((buddyNames == null || buddyNames.length == 0) &&
            (otherText.getText() == null || otherText.getText().trim().length() == 0)) {
            gsp.writeStatus(binder.getMessage(SELECT_A_BUDDY_MSG));
            return null;
        }

        String other = otherText.getText();
        // The local account is checked once for the whole field, and only when some typed text
        // contains '@'.
        if (other != null && other.indexOf('@') > -1) {
            // make sure we have a local mail account
            MailAccounts.reload();
            String localAddr = MailAccounts.getDefaultLocalAddress();
            try {
                MailUtils.validateAddress(localAddr);
            }
            catch (AddressException e) {
                gsp.writeStatus(binder.getMessage(NO_LOCAL_EMAIL_MSG));
                return null;
            }
            catch(PepperAddressException e) {
                gsp.writeStatus(binder.getMessage(NO_LOCAL_EMAIL_MSG));
                return null;
            }
        }

        List recipients = new ArrayList();

        if (other != null && !other.trim().equals("")) {
            // validate any email addresses
            StringTokenizer toker = new StringTokenizer(other.trim(), ",;:");
            while (toker.hasMoreTokens()) {
                String token = toker.nextToken().trim();
                if(token.indexOf('@') > -1) {
                    try {
                        MailUtils.validateAddress(token);
                    }
                    catch (AddressException e) {
                        gsp.writeStatus(binder.getMessageCatalog().getMessage(INVALID_EMAIL_MSG, token));
                        return null;
                    }
                    catch (PepperAddressException e) {
                        gsp.writeStatus(binder.getMessageCatalog().getMessage(INVALID_EMAIL_MSG, token));
                        return null;
                    }
                }
                recipients.add(token);
            }
        }

        // add the buddy names to the recipient list
        recipients.addAll(Arrays.asList(buddyNames));

        return recipients;
    }


    /**
     * Fills the caller's sets for the scope. The full-package scope adds nothing; current section
     * and current page add one item each; the checked scope reads the checked pages and sections
     * from the DOM of the active browser view.
     */
    protected void populateShareContent(Set pages, Set sections, String packageID,
            AbstractPepperProgram currProg, String content) {

        if (content.equals(OPT_FULL_PACKAGE)) {
            // make sure the pages of all sections are loaded
            SectionList sectionList = currProg.getSections();
            Iterator iter = sectionList.iterator();
            while(iter.hasNext()){
                Section sec = (Section)iter.next();
                // getSectionPageMgr is called only to load the pages of sections not yet loaded;
                // its return value is not used.
                if (!sec.arePagesLoaded()) {
                    currProg.getSectionMgr().getSectionPageMgr(sec);
                }
            }
            // nothing to populate for FULL_PACKAGE case
        }
        else if (content.equals(OPT_CURRENT_SECTION)) {
            sections.add(currProg.getCurrentSection());
        }
        else if (content.equals(OPT_CURRENT_PAGE)) {
            Page currPage = currProg.getCurrentPage();
            pages.add(currPage);
        }
        else if (content.equals(OPT_CHECKED)) {
            Document doc = currProg.getBrowserContainer().getActiveView().getDOM();
            List selectedList = Checked.getCheckedPages(doc);
            List pageList = CommonActionHelper.getPagesFromCheckBoxes(currProg, selectedList);
            pages.addAll(pageList);

            selectedList = Checked.getCheckedSections(doc);
            List sectionList = getSectionsFromCheckBoxes(currProg, selectedList);
            sections.addAll(sectionList);
        }
    }


    /**
     * A section id that cannot be resolved is logged and skipped, so the result can be shorter
     * than infoList.
     */
    protected static List getSectionsFromCheckBoxes(AbstractPepperProgram currProg, List infoList) {
        List sections = new ArrayList();
        for(int i = 0; i < infoList.size(); i++) {
            Checked.Info info = (Checked.Info)infoList.get(i);
            try {
                sections.add(currProg.getSection(info.getSectionId()));
            }
            catch(Exception e) {
                log.error("Couldn't get section", e);
            }
        }

        return sections;
    }


    /**
     * Returns the action command of the selected radio button, which is one of the OPT_ constants,
     * or null when no button is selected.
     */
    protected String getContentToSend() {
        ButtonModel model = contentOptions.getSelection();
        if (model == null) {
            return null;
        }
        return model.getActionCommand();
    }

    /**
     * Enter in the message area clicks Share and is consumed, so no newline is inserted. Only the
     * key code is tested, so Enter held with any modifier does the same.
     */
    private class EnterListener extends KeyAdapter {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          sendButton.doClick();
          e.consume();
        }
      }
    }
}
