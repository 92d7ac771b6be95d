/*
 * Keeps one shared table from command strings to Swing actions for the program's menus, toolbars
 * and keyboard shortcuts. getInstance creates the single manager on first use, and initialize
 * fills its table through initCommonActions, which passes each action through registerAction or
 * registerActionWithKey into ActionHelper together with the program's common strings.
 * registerKeyboardActions has to run after the table is filled, because it walks the table and
 * binds every action that has an accelerator to the main frame's root pane. The static
 * updateHistoryButtons methods then turn the back and forward actions on or off from a browser
 * view's history state.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionHelper;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonActionMgr {
    static Log log = LogFactory.getLog("com.pelnono.platform.program.actions");

    /**
     * Maps each command string to its Action. It stays null until initCommonActions runs, and
     * getAction, enableAction, getActionMap, registerAction and registerKeyboardActions all use it
     * directly, so initialization must come first.
     */
    private HashMap actionMap = null;

    /**
     * Command keys for the action table. initCommonActions registers actions for only some of
     * them; for example ACTION_FIND, ACTION_URL, ACTION_EXIT and ACTION_UNDO get no entry here, so
     * getAction returns null for them until something registers them.
     */
    public final static String ACTION_SHOW_PAGE = "ShowPage";
    public final static String ACTION_OPEN_FILE = "OpenFile";
    public final static String ACTION_RENAME_PACKAGE = "RenamePackage";

    public final static String ACTION_NEW_SECTION = "NewSection";
    public final static String ACTION_DELETE_SECTION = "DeleteSection";
    public final static String ACTION_DELETE_WEB_HISTORY = "DeleteWebHistory";
    public final static String ACTION_CLEAR_GLOBAL_HISTORY = "ClearHistory";
    public final static String ACTION_RENAME_SECTION = "RenameSection";
    public final static String ACTION_CLONE_PAGE = "ClonePage";
    public final static String ACTION_NEW_PAGE = "NewPage";
    public final static String ACTION_DELETE_PAGE = "DeletePage";
    public final static String ACTION_DELETE_DOWNLOAD = "DeleteDownload";
    public final static String ACTION_MOVE_PAGE = "MovePage";
    public final static String ACTION_MOVE_SECTION_UP = "MoveSectionUp";
    public final static String ACTION_MOVE_SECTION_DOWN = "MoveSectionDown";
    public final static String ACTION_REORDER = "Reorder";
    public final static String ACTION_MORE_PAGES = "GetMorePages";

    public final static String ACTION_MAIL = "Mail";
    public final static String ACTION_PRINT = "Print";
    public final static String ACTION_SORT_PAGE = "SortPage";
    public final static String ACTION_BURN_ON_CD = "BurnOnCD";

    public final static String ACTION_KEEP_CLIPPING = "KeepClipping";
    public final static String ACTION_KEEP_BOOKMARK = "KeepBookmark";

    public final static String ACTION_ABOUT = "About";
    public final static String ACTION_EXIT = "Exit";

    public final static String ACTION_FIND = "FindBox";
    public final static String ACTION_FIND_DIALOG = "FindInPage";
    public final static String ACTION_TOGGLE_FULLSCREEN = "ToggleFullScreen";

    public final static String ACTION_URL = "UrlBox";
    public final static String ACTION_VIEW_FORWARD = "Forward";
    public final static String ACTION_VIEW_FORWARD_POPUP = "ForwardPopup";
    public final static String ACTION_VIEW_BACK = "Back";
    public final static String ACTION_VIEW_BACK_POPUP = "BackPopup";
    public final static String ACTION_VIEW_PREV = "PrevPage";
    public final static String ACTION_VIEW_NEXT = "NextPage";
    public final static String ACTION_REFRESH = "Refresh";
    public final static String ACTION_DEEP_REFRESH = "DeepRefresh";
    public final static String ACTION_STOP = "Stop";
    public final static String ACTION_SHOW_TAB_CONTENTS = "ShowTabContents";

    public final static String ACTION_PACKAGE_QUIT = "PackageQuit";

    public final static String ACTION_CHAT = "Chat";
    public final static String ACTION_PUSH = "Push";
    public final static String ACTION_SYNC = "Sync";

    public final static String ACTION_GET_MORE_PACKAGES = "GetMorePackages";
    public final static String ACTION_CHECK_PACKAGE_UPDATES = "CheckPackageUpdates";

    public final static String ACTION_SEND_TO_BLOG = "SendToBlog";

    public final static String MENU_EDIT = "Edit";

    public final static String ACTION_UNDO = "Undo";
    public final static String ACTION_REDO = "Redo";
    /**
     * These editing names are the same strings Swing's DefaultEditorKit uses for its copy, cut,
     * paste and select-all actions.
     */
    public final static String ACTION_COPYTOCLIPBOARD = "copy-to-clipboard";
    public final static String ACTION_CUTTOCLIPBOARD = "cut-to-clipboard";
    public final static String ACTION_PASTEFROMCLIPBOARD = "paste-from-clipboard";
    public final static String ACTION_SELECT_ALL = "select-all";
    public final static String ACTION_SELECT_URL = "select-url";
    public final static String ACTION_DESELECT_ALL = "unselect";

    public final static String ACTION_DOWNLOAD = "Download";
    public final static String ACTION_DOWNLOAD_MUSIC = "DownloadMusic";

    public final static String ACTION_OPEN_LINK_NEW_TAB = "OpenLinkNewTab";
    public final static String ACTION_OPEN_LINK_NEW_WINDOW = "OpenLinkNewWindow";

    public final static String ACTION_TEST_MAIL_SETTINGS = "TestMailSettings";

    public final static String ACTION_PRINT_DOM = "PrintDOM";
    public final static String ACTION_VIEW_SOURCE = "ViewSource";
    public final static String ACTION_DEBUG_PAGE = "DebugPage";
    public final static String ACTION_DEBUG_MENU = "Debug";

    /**
     * The single shared manager, created by the first getInstance call and returned by every later
     * call.
     */
    private static CommonActionMgr actionMgr;
    /**
     * Becomes true only at the very end of initCommonActions, so it stays false if registration
     * fails part way.
     */
    private static boolean initialized = false;

    /**
     * Filled on the first registerKeyboardActions call from the main frame and reused afterwards.
     */
    private JComponent rootPane = null;

    /**
     * Private so that getInstance is the only way to obtain a manager.
     */
    private CommonActionMgr() {
    }

    public static CommonActionMgr getInstance() {
        if (actionMgr == null) {
            log.debug("\n\nCREATING CommonActionMgr!!!!\n\n\n");
            actionMgr = new CommonActionMgr();
        }

        return actionMgr;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Registers the common actions on the shared instance; a second call reuses the existing map
     * instead of starting a new one.
     */
    public static void initialize() {
        getInstance().initCommonActions();
    }

    /**
     * Builds an action whose actionPerformed does nothing, named after the command, so a command
     * can have a table entry (as Chat does) without any behaviour.
     */
    public static Action makeDummyAction(String command) {
        Action ret = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
            }

        };
        ret.putValue(Action.NAME, command);
        return ret;
    }

    /**
     * Registers a placeholder action that does nothing for the given command,
     * enabled.
     */
    public void registerAction(String command) {
        // Each registerAction overload fills in a default and forwards, ending in the
        // four-argument form: no action means a do-nothing placeholder, and no flag means enabled.
        registerAction(command, true);
    }

    public void registerAction(String command, boolean enable) {
        registerAction(command, makeDummyAction(command), enable);
    }

    public void registerAction(String command, Action action) {
        registerAction(command, action, true);
    }

    public void registerAction(String command, Action action, boolean enable) {
        // The enabled state is set before the action is handed to ActionHelper, so the action is
        // already in that state when it enters the table.
        action.setEnabled(enable);
        ActionHelper.registerAction(actionMap, command, action,
            AbstractPepperProgram.getCommonStrings());
    }

    /**
     * Unlike registerAction there is no enable flag here: the action is always enabled, and it
     * goes through ActionHelper.registerActionWithKey instead.
     */
    public void registerActionWithKey(String command, Action action) {
        action.setEnabled(true);
        ActionHelper.registerActionWithKey(actionMap, command, action,
            AbstractPepperProgram.getCommonStrings());
    }

    /**
     * Binds every action whose ACCELERATOR_KEY value is set to the main window's root pane with
     * WHEN_IN_FOCUSED_WINDOW, so the key fires the action whatever component in that window has
     * focus. The map key is passed as the action command, and actions without an accelerator are
     * skipped.
     */
    public void registerKeyboardActions() {

        Iterator iter = actionMap.keySet().iterator();
        Action action = null;
        String command = null;
        KeyStroke keyStroke = null;

        if (rootPane == null) {
            rootPane = ClientManager.getInstance()
                .getGuiServicesProvider().getMainFrame().getRootPane();
        }

        while (iter.hasNext()) {
            command = (String) iter.next();
            action = (Action) actionMap.get(command);
            keyStroke = (KeyStroke) action
                .getValue(Action.ACCELERATOR_KEY);
            if (keyStroke != null) {
                rootPane.registerKeyboardAction(action, command, keyStroke,
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        }

    }

    /**
     * Returns the live table itself, so changes made by a caller affect later lookups.
     */
    public HashMap getActionMap() {
        return actionMap;
    }

    /**
     * Returns null for a command that was never registered.
     */
    public Action getAction(String command) {
        return (Action) actionMap.get(command);
    }

    /**
     * Enable or disable a given action.
     */
    public void enableAction(String command, boolean state) {
        Action action = getAction(command);

        // A command with no registered action is ignored silently.
        if (action != null) {
            action.setEnabled(state);
        }
    }

    /** Initialization */
    public void initCommonActions() {

        // The table is created only once, so calling initCommonActions again adds to and reuses
        // the same map.
        if (actionMap == null) {
            actionMap = new HashMap();
        }

        registerAction(ACTION_OPEN_FILE, new OpenFileAction());
        registerAction(ACTION_SHOW_PAGE, new ShowPageAction());
        registerAction(ACTION_RENAME_PACKAGE, new RenamePackageAction());

        registerActionWithKey(ACTION_NEW_SECTION, new NewSectionAction());
        registerActionWithKey(ACTION_DELETE_SECTION,
            new DeleteSectionAction());
        registerActionWithKey(ACTION_RENAME_SECTION,
            new RenameSectionAction());
        registerActionWithKey(ACTION_MOVE_SECTION_UP,
            new MoveSectionUpAction());
        registerActionWithKey(ACTION_MOVE_SECTION_DOWN,
            new MoveSectionDownAction());
        registerAction(ACTION_DELETE_WEB_HISTORY,
            new DeleteWebHistoryAction());
        registerAction(ACTION_CLEAR_GLOBAL_HISTORY,
            new ClearHistoryAction());

        registerAction(ACTION_CLONE_PAGE, new ClonePageAction());
        registerAction(ACTION_NEW_PAGE, new NewPageAction());
        registerAction(ACTION_DELETE_PAGE, new DeletePageAction());
        registerAction(ACTION_MOVE_PAGE, new MovePageAction());
        registerAction(ACTION_REORDER, new ReorderAction());
        // Some commands, such as EmptyDeleted, AddSkin, GetMoreSkins and the Toggle view commands
        // below, use literal keys with no constant, so any code looking them up has to repeat the
        // exact strings.
        registerAction("EmptyDeleted", new EmptyDeletedAction());
        registerAction(CommonActionMgr.ACTION_PRINT, new PrintAction());
        registerActionWithKey(ACTION_KEEP_CLIPPING, new KeepAction(
            "Clipping"));
        registerActionWithKey(ACTION_KEEP_BOOKMARK, new KeepAction(
            "Bookmark"));
        registerAction(ACTION_SORT_PAGE, new SortPageAction());
        registerAction(ACTION_MAIL, new MailAction());
        registerAction(ACTION_SEND_TO_BLOG, new SendToBlogAction());

        registerAction(ACTION_GET_MORE_PACKAGES,
            new GetMorePackagesAction());
        registerAction("AddSkin", new AddSkinAction());
        registerAction("GetMoreSkins", new GetMoreSkinsAction());

        // Previous and next share one action class; the type constant passed in picks the
        // direction.
        registerActionWithKey(ACTION_VIEW_PREV, new ViewNavAction(
            ViewNavAction.TYPE_PREV));
        registerActionWithKey(ACTION_VIEW_NEXT, new ViewNavAction(
            ViewNavAction.TYPE_NEXT));

        // These four back and forward actions are the ones updateHistoryButtons enables and
        // disables.
        registerActionWithKey(ACTION_VIEW_BACK, new BackAction());
        registerActionWithKey(ACTION_VIEW_BACK_POPUP,
            new HistoryPopupMenuAction(true));
        registerActionWithKey(ACTION_VIEW_FORWARD, new ForwardAction());
        registerActionWithKey(ACTION_VIEW_FORWARD_POPUP,
            new HistoryPopupMenuAction(false));
        registerActionWithKey(ACTION_REFRESH, new RefreshAction());
        registerActionWithKey(ACTION_DEEP_REFRESH, new DeepRefreshAction());
        registerActionWithKey(ACTION_STOP, new StopAction());
        registerActionWithKey(ACTION_SHOW_TAB_CONTENTS,
            new ShowTabContentsAction());

        registerActionWithKey(ACTION_PACKAGE_QUIT, new PackageQuitAction());

        // Chat only gets a placeholder action
        registerAction(ACTION_CHAT);
        registerActionWithKey(ACTION_PUSH, new PushAction());
        registerActionWithKey(ACTION_SYNC, new SyncAction());

        registerAction(ACTION_ABOUT, new AboutAction());
        registerAction(ACTION_CHECK_PACKAGE_UPDATES,
            new CheckPackageUpdatesAction());

        registerAction(ACTION_TEST_MAIL_SETTINGS, new TestMailSettingsAction());

        // Each editing command gets its own DelegatedAction. When run, it uses the current
        // package's enabled action if there is one, then its default action, and otherwise hands
        // the event to the program, so per-package actions attached to one command do not affect
        // the others.
        registerActionWithKey(ACTION_COPYTOCLIPBOARD, new DelegatedAction());
        registerActionWithKey(ACTION_CUTTOCLIPBOARD, new DelegatedAction());
        registerActionWithKey(ACTION_PASTEFROMCLIPBOARD,
            new DelegatedAction());
        registerActionWithKey(ACTION_SELECT_ALL, new DelegatedAction());
        registerActionWithKey(CommonActionMgr.ACTION_DESELECT_ALL,
            new DelegatedAction());

        registerActionWithKey(ACTION_FIND_DIALOG, new FindDialogAction());
        registerActionWithKey(ACTION_TOGGLE_FULLSCREEN,
            new ToggleFullScreenAction());
        registerActionWithKey("ToggleTabs", new ViewMenuAction(ViewMenuAction.TABS));
        registerActionWithKey("ToggleFlags", new ViewMenuAction(ViewMenuAction.FLAGS));
        registerActionWithKey("ToggleNavbar", new ViewMenuAction(ViewMenuAction.NAVBAR));
        registerActionWithKey("ToggleMedia", new ViewMenuAction(ViewMenuAction.MEDIA));

        registerActionWithKey(ACTION_VIEW_SOURCE, new ViewSourceAction());
        registerActionWithKey(ACTION_PRINT_DOM, new PrintDOMAction());
        registerActionWithKey(ACTION_DEBUG_PAGE, new DebugPageAction());

        registerActionWithKey(ACTION_SELECT_URL, new SelectURLAction());

        // Both download commands use the same class; the music variant only passes the extra music
        // argument.
        registerAction(ACTION_DOWNLOAD, new DownloadTargetAction());
        registerAction(ACTION_DOWNLOAD_MUSIC, new DownloadTargetAction(
            "music"));

        // 2 opens the link in a new tab, 1 in a new window
        registerAction(ACTION_OPEN_LINK_NEW_TAB, new OpenLinkAction(
            ACTION_OPEN_LINK_NEW_TAB, 2));
        registerAction(ACTION_OPEN_LINK_NEW_WINDOW, new OpenLinkAction(
            ACTION_OPEN_LINK_NEW_WINDOW, 1));

        // Set last, after every registration has succeeded.
        initialized = true;
    }

    /**
     * Picks the view whose history is checked: the view with the given id, or the active view when
     * viewId is null. With no browser container the view stays null, and the other overload then
     * disables all four history actions.
     */
    public static void updateHistoryButtons(AbstractPepperProgram program,
            String viewId) {
        WebBrowserContainer container = program.getBrowserContainer();
        WebBrowserView view = null;
        if (container != null) {
            if (viewId != null) {
                view = container.getView(viewId);
            } else {
                view = container.getActiveView();
            }
        }
        updateHistoryButtons(program, view);
    }

    public static void updateHistoryButtons(AbstractPepperProgram program,
            WebBrowserView view) {

        // Both start as false so that a null view disables back and forward.
        boolean canGoBack = false;
        boolean canGoForward = false;

        if (view != null) {
            canGoBack = view.canGoBack();
            canGoForward = view.canGoForward();
        }

        // Each popup action follows its button: back and back-popup share canGoBack, forward and
        // forward-popup share canGoForward.
        program.enableAction(CommonActionMgr.ACTION_VIEW_BACK, canGoBack);
        program
            .enableAction(CommonActionMgr.ACTION_VIEW_BACK_POPUP, canGoBack);
        program.enableAction(CommonActionMgr.ACTION_VIEW_FORWARD,
            canGoForward);
        program.enableAction(CommonActionMgr.ACTION_VIEW_FORWARD_POPUP,
            canGoForward);
    }

}
