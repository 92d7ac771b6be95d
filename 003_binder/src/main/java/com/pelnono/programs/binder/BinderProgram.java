/*
 * Runs the binder, the program that owns the shared main frame, shows one hosted program at a time
 * in it and serves the other programs as their GuiServicesProvider. init hooks one launch listener
 * into the installer, launcher and process manager, then builds the top bars, the card panel of
 * each program's sections and the flag panel. The first page load calls initializeFrame, whose
 * background thread finishes startup. setCurrentProcess swaps the visible program's tabs and card,
 * while status and progress text goes to a progress dialog or to the status bar. Window, search,
 * flag and revenue preferences live in the prefs page XML, which shutdownBinder saves before it
 * exits.
 */
package com.pelnono.programs.binder;

import com.pelnono.guiutils.AnimatedPanel;
import com.pelnono.guiutils.GradientPanel;
import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PepperCardPanel;
import com.pelnono.guiutils.PepperTabPanel;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.ProgramStatusBar;
import com.pelnono.guiutils.ProgressDialog;
import com.pelnono.guiutils.SystemTray;
import com.pelnono.guiutils.TextComponentTransferHandler;
import com.pelnono.guiutils.browser.GlobalHistory;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.guiutils.mozilla.MozillaContainer;
import com.pelnono.guiutils.mozilla.MozillaPopupListener;
import com.pelnono.platform.chat.ChatManager;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.launch.CheckUpdatesDialog;
import com.pelnono.platform.launch.Installer;
import com.pelnono.platform.launch.Launcher;
import com.pelnono.platform.launch.cache.PackageInstallEvent;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.mail.AddressCache;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.mdns.MDNSService;
import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.page.ContentSectionPage;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.page.ProgramListingSectionPage;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.Boot;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.program.HyperlinkHelper;
import com.pelnono.platform.program.NetworkMonitor;
import com.pelnono.platform.program.NoTabSection;
import com.pelnono.platform.program.PackageContext;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.program.PepperURLConnection;
import com.pelnono.platform.program.ProgramChangeEvent;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.TabbedSectionMgr;
import com.pelnono.platform.program.WebSection;
import com.pelnono.platform.program.WinUtils;
import com.pelnono.platform.program.actions.AddPackageAction;
import com.pelnono.platform.program.actions.CheckPackageUpdatesAction;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.DeletePackageAction;
import com.pelnono.platform.program.actions.DownloadTargetAction;
import com.pelnono.platform.program.actions.MovePackageAction;
import com.pelnono.platform.program.actions.OpenPepperFileAction;
import com.pelnono.platform.program.actions.PackageQuitAction;
import com.pelnono.platform.program.actions.PadModeAction;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.program.actions.SetSearchScopeAction;
import com.pelnono.platform.program.actions.ShowLogAction;
import com.pelnono.platform.program.actions.ShowNetworkInfoAction;
import com.pelnono.platform.program.actions.UpdatePageAction;
import com.pelnono.platform.sharing.SharingManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.PepperTimer;
import com.pelnono.platform.util.StdoutToLog;
import com.pelnono.platform.util.URLUtils;
import com.pelnono.platform.wifi.WiFiControl;
import com.pelnono.platform.xml.JDOMUtils;
import com.pelnono.programs.binder.actions.ChangeSyncPwdAction;
import com.pelnono.programs.binder.actions.SetupHelperAction;
import com.pelnono.programs.binder.actions.ToggleDebugModeAction;
import com.pelnono.programs.binder.help.SupportFormHelper;
import com.pelnono.programs.binder.music.MusicControlsPanel;
import com.pelnono.programs.binder.music.SaveSongListAction;
import com.pelnono.programs.binder.padhelpers.BluetoothHelper;
import com.pelnono.programs.binder.padhelpers.DateTimeHelper;
import com.pelnono.programs.binder.padhelpers.GasGauge;
import com.pelnono.programs.binder.padhelpers.PowerHelper;
import com.pelnono.programs.binder.padhelpers.ReCalibrateHelper;
import com.pelnono.programs.binder.padhelpers.ResetAction;
import com.pelnono.programs.binder.padhelpers.SysInfoHelper;
import com.pelnono.programs.binder.padhelpers.WIFIHelper;
import com.pelnono.programs.binder.sounds.SoundHelper;
import com.pelnono.programs.binder.web.URLPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import modelobjects.framework.threads.CancellableThread;
import modelobjects.framework.threads.CancellableThreadManager;
import modelobjects.framework.threads.ThreadEvent;
import modelobjects.framework.threads.ThreadEventListener;
import modelobjects.layout.PartitionLayout;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Pepper Program for Binder
 */
public class BinderProgram extends AbstractPepperProgram implements GuiServicesProvider {

    /**
     * Read through getDesignResource by initKeeperVersion. Of its properties only the four
     * version.* keys are used, and they are also copied into system properties so other code can
     * read them.
     */
    public static final String VERSION_PROPERTIES_FILE = "design/version.properties";
    public static final String LOG_NAME = "com.pelnono.programs.binder";
    /**
     * Message catalog keys. ACTIVE_PACKAGE_KEY fills in a missing program description from the
     * display name. PACKAGE_INSTALLED_KEY and SPLASHSCREEN_TEXT_KEY take a package name,
     * WORKING_KEY is the progress label when a task gives none, and URL_ERROR_TEXT_KEY takes the
     * escaped bad URL.
     */
    private static final String ACTIVE_PACKAGE_KEY = "ActivePackage";
    private static final String DEBUG_OPTIONS_KEY = "DebugOptions";
    private static final String NEW_MESSAGES_KEY = "Status.NewMessages";
    private static final String PACKAGE_INSTALLED_KEY = "Status.PackageInstalled";
    private static final String SPLASHSCREEN_TEXT_KEY = "SplashScreen.LaunchText";
    private static final String SPLASHSCREEN_WAIT_TEXT_KEY = "SplashScreen.WaitText";
    private static final String URL_ERROR_TEXT_KEY = "Text.URLError";
    private static final String WORKING_KEY = "Status.Working";

    /**
     * The services signed on by startChat. shutdownBinder shuts down exactly these, and skips chat
     * entirely while this is still null because startChat has not run.
     */
    private ChatServiceType[] chatServices;

    /**
     * Read by BinderShutdownHook, so that a JVM exit which began in shutdownBinder, and has
     * already done its own saving, does not save every program a second time.
     */
    private boolean shutdownFromBinder = false; // used to know when System.exit() was
    // called from Binder

    private CancellableThreadManager threadMgr = null;
    /**
     * setToolbar relies on this field naming the toolbar that tbPanel holds: it removes this one
     * before adding the replacement at index 0.
     */
    private JToolBar m_toolBar = null;
    private JToolBar m_mediaBar = null;
    private URLPanel urlPanel = null; // panel containing URL combo box
    /**
     * Package-private so that SearchFieldListener can pass it as the FindBox event source. The
     * find action compares an event's source with it to choose between running a search and
     * focusing the field.
     */
    JTextField searchEntryField = null; // text field for search mode
    private JButton searchEntryButton = null;
    /**
     * Kept after makeMediaBar so that initNorthPanel can hand it to the music panel.
     */
    private JButton playButton = null; // button for playing and pausing
    private JFrame m_progFrame = null; // contains the program view(s)
    /**
     * Cards are keyed by package id, and each holds one program's TabbedSectionMgr.
     * setCurrentProcess adds a program's card the first time the program is shown and flips to the
     * existing card afterwards.
     */
    PepperCardPanel cardPanel = null;

    private JPanel centerPanel = null;
    /**
     * Holds the visible program's tab panel in the centre, with tabActions on the west and
     * closeBox on the east. It is created hidden, and setCurrentProcess shows it only while tabs
     * are switched on.
     */
    JPanel tabsPanel = null;
    JPanel northPanel = null;
    // panel containing status, system tray and flag panels
    private JPanel southPanel = null;
    /**
     * Lays out the toolbar, the media bar and the music panel in that order. setToolbar keeps a
     * replacement toolbar at index 0.
     */
    private JPanel tbPanel = null; // panel containing toolbar
    private JPanel tbUrlSplitPane = null; // panel containing toolbar and urlPanel
    private boolean fullScreen = false; // north and south panels hidden, frame maximized
    private JPanel m_statusPanel = null; // panel containing labels - status and progress
    private JSplitPane imSplitPane = null; // main panel + IM side panel
    private int imSplitPaneDividerSize; // size of panel divider between program stuff
    // and IMs
    private ProgramStatusBar m_statusBar = null;
    /**
     * Its contexts are what updateFlagPrefs writes into the prefs page, and what initFlagPanel
     * restores from that page at startup.
     */
    FlagPanel m_flagPanel = null; // panel containing active packages
    private MusicControlsPanel musicPanel = null;
    private JButton closeBox = null;

    /**
     * Helpers for the network, the pad hardware and sounds. All but netServiceHelper and
     * soundHelper are made by initPadHelpers, so they stay null off the pad unless emulation mode
     * is on.
     */
    private NetServiceHelper netServiceHelper = null;
    private WIFIHelper wifiHelper = null;
    private BluetoothHelper btHelper = null;
    private PowerHelper powerHelper = null;
    private ReCalibrateHelper calibrateHelper = null;
    private DateTimeHelper dateTimeHelper = null;
    private SoundHelper soundHelper = null;

    /**
     * supportFormHelper is made by initHelp during finishInitialization. sysInfoHelper is made by
     * initPadHelpers.
     */
    private SupportFormHelper supportFormHelper = null;
    private SysInfoHelper sysInfoHelper = null;

    private SearchFieldListener searchListener = null;
    /**
     * The frame's last known size and location. initFrameSize sets them, MainFrameListener follows
     * moves and resizes off the pad, and savePrefs writes them into the window element. On the pad
     * they stay 0, because both setters skip the pad.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameXPos = 0;
    private int frameYPos = 0;
    private boolean imPanelVisible = false;
    /**
     * Created on the first blinkFrame call on Windows and reused after that, so the image passed
     * in that first call stays the blink image.
     */
    private FrameBlinkTimer frameblinkTimer = null;
    /**
     * Starts true. BinderWindowListener sets it on activation and deiconify, and clears it on
     * deactivation and iconify.
     */
    private boolean binderActive = true;
    /**
     * Set by blinkFrame so that the next windowActivated restarts the blink timer instead of
     * marking the binder active. That event clears it.
     */
    private boolean ignoreActivate = false;
    /**
     * Only raised from 0 to 1 in blinkFrame and not lowered in this class, so ignoreActivate is
     * set at most once per run.
     */
    private int blinkCount = 0;
    /**
     * Filled by initKeeperVersion from the version properties, or each set to X when the file
     * can't be read.
     */
    private String versionMajor = null;
    private String versionMinor = null;
    private String versionPatch = null;
    private String versionBuild = null;
    /**
     * The program whose card and tabs are on screen. initUI starts it as the binder itself.
     * setCurrentProcess changes it before any UI work, so getVisibleProgram already returns the
     * new program while the switch runs.
     */
    private AbstractPepperProgram visibleProgram = null;
    /**
     * Cached by loadSoundSettings once getPage has returned a page.
     */
    private Page soundPage = null;
    /**
     * Starts at 0, so the first checkUpdates call that is not a first run always passes the daily
     * interval test and records the time.
     */
    private long lastUpdateCheckTime = 0;
    private final static long UPDATE_CHECK_INTERVAL = 86400000; // daily 24 hours
    /**
     * The sleep between checks in the pad's update loop. The check.updates system property
     * replaces it, given in minutes: 30 gives 30 * 60 * 1000 = 1800000.
     */
    static long update_check_interval = 86400000;
    /**
     * Static and shared with the nested classes, which log through it directly.
     */
    static Log log = LogFactory.getLog(LOG_NAME);
    /**
     * Also the default for prefWidth as well as prefHeight. With no window prefs the frame asks
     * for 800 by 800, and initFrameSize trims that on smaller screens.
     */
    private static final int PREF_SCREEN_HEIGHT = 800;
    private static final int MAX_SCREEN_HEIGHT = 2000;
    private static final Dimension CENTER_PANEL_ZERO_HEIGHT = new Dimension(500, 0);
    /**
     * initCenterPanel gives the centre panel this minimum size, and CENTER_PANEL_PREF_DIM as its
     * preferred size.
     */
    private static final Dimension CENTER_PANEL_MIN_DIM = new Dimension(500, PREF_SCREEN_HEIGHT);
    private static final Dimension CENTER_PANEL_PREF_DIM = new Dimension(600, 600);
    private static final Dimension CENTER_PANEL_TEMP_MIN_DIM = new Dimension(500, MAX_SCREEN_HEIGHT);
    private static final Dimension CENTER_PANEL_TEMP_PREF_DIM = new Dimension(600, MAX_SCREEN_HEIGHT);
    /**
     * Keys under which initActions registers its actions. Other code fetches the actions through
     * getAction with these names.
     */
    public static final String ACTION_CHANGE_PWD = "ChangePwdAction";
    public static final String ACTION_ADD_PACKAGE = "AddPackage";
    public static final String ACTION_DELETE_PACKAGE = "DeletePackage";
    public static final String ACTION_MOVE_PACKAGE = "MovePackage";
    public static final String ACTION_CHANGE_MAIL_SETTINGS = "ChangeMailSettings";
    /**
     * Page ids. SETTINGS_TOC_PAGE is the section passed with a page id to getPage by
     * loadSoundSettings, findPages and updatePage. SETUP_SECTION_PAGE is the section of the mail
     * setup page used by the mail-settings action.
     */
    public static final String SETTINGS_TOC_PAGE = "data/Settings";
    public static final String POWER_SETTINGS_PAGE = "data/Settings/Power";
    public static final String PERSONAL_SETTINGS_PAGE = "data/Settings/User";
    public static final String MAIL_SETTINGS_PAGE = "data/Settings/Mail";
    public static final String MAIL_SETUP_PAGE = "data/Setup/Mail";
    public static final String SETUP_SECTION_PAGE = "data/Setup";
    public static final String SOUNDS_SETTINGS_PAGE = "data/Settings/Sound";
    public static final String NETWORK_SETTINGS_PAGE = "data/Settings/Network";
    public static final String DATETIME_SETTINGS_PAGE = "data/Settings/Date";
    /**
     * The section that gets the first browser view in initUI. registerProgram also installs
     * packages here when a package's own default section is missing.
     */
    public static final String DEFAULT_PACKAGE_INSTALL_SECTION_ID = "data/package";
    // id for the buddies section
    public static final String BUDDY_SECTION_ID = "data/Buddies";
    // path for buddy pages
    public static final String BUDDY_PAGES_PATH = "data/Buddies/";
    public static final String BUDDY_SECTION = "Buddies";
    /**
     * An absolute class-path resource used by initFrameSize for the frame icon. When the resource
     * is missing, no icon is set.
     */
    public static final String PEPPER_ICON = "/design/images/keeper-16.gif";
    /**
     * The section manager whose tab panel sits in tabsPanel. setCurrentProcess removes that panel
     * before adding the next one, so this must stay in step with what tabsPanel holds.
     */
    private TabbedSectionMgr currentProgUI = null;
    private static final int SEARCH_FIELD_SIZE = 10; // columns
    /**
     * Relative to the base directory. copyThumbnail stores each package's images in a subdirectory
     * named after its package id.
     */
    private static final String THUMBNAIL_DATA_PATH = "data/thumbnails/";
    private static final String SEARCH_OPTIONS_KEY = "Search.options";
    private static final String SEARCH_LOCAL_KEY = "Search.local";
    private static final String SEARCH_LOCAL_TIP_KEY = "Search.local.tooltip";
    private static final String SEARCH_GOOGLE_KEY = "Search.google";
    private static final String SEARCH_GOOGLE_TIP_KEY = "Search.google.tooltip";
    private static final String SEARCH_YAHOO_KEY = "Search.yahoo";
    private static final String SEARCH_YAHOO_TIP_KEY = "Search.yahoo.tooltip";
    private static final String SEARCH_AMAZON_KEY = "Search.amazon";
    private static final String SEARCH_AMAZON_TIP_KEY = "Search.amazon.tooltip";
    /**
     * The prefix toolbarIcon adds before resolving an image through getDesignResource.
     */
    private static final String TOOLBAR_ICONS = "design/images/toolbar/";
    // XML elements
    private static final String WINDOW_EL = "window";
    /**
     * Prefs page layout: the root holds window (with width, height, xPos and yPos), searchScope
     * with a type attribute, flags with one context element per saved flag, and revenueStatus.
     */
    private static final String WIDTH_EL = "width";
    private static final String HEIGHT_EL = "height";
    private static final String XPOS_EL = "xPos";
    private static final String YPOS_EL = "yPos";
    private static final String SEARCH_SCOPE_EL = "searchScope";
    private static final String FLAGS_EL = "flags";
    /**
     * Each context element carries the children named below. updateFlagPrefs writes them and
     * initFlagPanel reads them back under the same names.
     */
    private static final String CONTEXT_EL = "context";
    private static final String CONTEXT_DISPLAYNAME_EL = "displayName";
    private static final String CONTEXT_PATH_EL = "path";
    private static final String CONTEXT_DESC_EL = "description";
    private static final String CONTEXT_PAGE_EL = "page";
    private static final String CONTEXT_PKGID_EL = "packageId";
    private static final String CONTEXT_SECTION_EL = "section";
    private static final String CONTEXT_PAGEPATH_EL = "pagePath";
    private static final String CONTEXT_TYPE_EL = "type";
    private static final String CONTEXT_IMAGE_EL = "image";
    private static final String CONTEXT_THUMB_EL = "thumbPath";
    /**
     * The revenueStatus text is mirrored in the revenue.status system property. Paid is used when
     * neither the prefs nor the property supply a value.
     */
    private static final String REVENUE_STATUS_EL = "revenueStatus";
    private static final String REVENUE_STATUS_VALUE_FREE = "Free";
    private static final String REVENUE_STATUS_VALUE_PAID = "Paid";
    private static final String VERSION_MAJOR_PROP = "version.major";
    private static final String VERSION_MINOR_PROP = "version.minor";
    private static final String VERSION_PATCH_PROP = "version.patch";
    private static final String VERSION_BUILD_PROP = "version.build";
    /**
     * setFrameTitle uses this message alone for the binder, and appends a dash and the display
     * name for any other program.
     */
    private static final String DEFAULT_FRAME_TITLE_KEY = "DefaultKeeperTitle";
    /**
     * showTabs records the View menu choice, so setCurrentProcess leaves tabsPanel hidden while
     * tabs are off. showFlags records the flag panel choice.
     */
    private boolean showTabs = true;
    private boolean showFlags = true;
    /**
     * Saved by savePrefs as the type attribute of searchScope, and restored through setSearchScope
     * in initPrefs.
     */
    private int searchScope = SEARCH_LOCAL; // 0 = local, 1 = google, 2= amazon, 3 = yahoo
    /**
     * Window preferences read by initWindowPrefs. xPosSet and yPosSet say a coordinate was saved;
     * where one was not, initFrameSize computes it.
     */
    private int prefWidth = PREF_SCREEN_HEIGHT;
    private int prefHeight = PREF_SCREEN_HEIGHT;
    private int prefXPos = 0;
    private int prefYPos = 0;
    private boolean xPosSet = false;
    private boolean yPosSet = false;
    private static final int PAD_WMBAR_HEIGHT = 0;
    /**
     * Loaded by createSearchPanel. setSearchScope uses them only once searchEntryButton exists,
     * which is after they are loaded.
     */
    private ImageIcon findIcon, googleIcon, yahooIcon, amazonIcon;
    static boolean initialized = false;
    /**
     * Set by the first initializeFrame call, which starts finishInitialization.
     */
    private static boolean initializing = false;
    /**
     * Set when finishInitialization comes to telling the login listeners, and once they are told.
     */
    private boolean loginListenersDue = false;
    /**
     * Both login flags are read and written only inside fireLoggedIn's synchronized block.
     */
    private boolean loginListenersTold = false;
    /**
     * Replaced by each showProgressBar call that asks for a dialog. showingProgressDialog is set
     * when that dialog is handed its thread, and cleared by the thread listener's completion task
     * or by hideProgressBar. While it is set, status and progress calls from the dialog's source
     * thread go to the dialog.
     */
    private ProgressDialog progressDialog = null;
    private boolean showingProgressDialog = false;
    private boolean busySplashInited = false;
    private boolean animating = false;
    private static final int REANIMATE_DELAY = 1000; //// 1 second
    private long animateFinishTime = System.currentTimeMillis();
    private boolean isPad = Env.isPadOS();
    /**
     * Opens the tab actions menu. enableTabActions switches it together with those actions.
     */
    private JButton tabActions = null;
    /**
     * Created by makeToolBar. animate does nothing while it is null.
     */
    private AnimatedPanel animator = null;
    private Component lastComp = null; // the last component holding focus
    /**
     * Popups built on first use. The package splash hides the wait popup when it shows, and the
     * wait popup is not shown over a visible splash.
     */
    private JPopupMenu splashMenu = null;
    private JPopupMenu waitMenu = null;
    /**
     * Kept so that getEditButton can hand out the toolbar's Edit button.
     */
    private JButton editButton = null;

    public BinderProgram(Integer pid) {
        super(pid);
        // Set the GuiServicesProvider before anything else calls it so they can all get
        // the same BinderProgram instance.
        ClientManager.getInstance().setGuiServicesProvider(this);
    }

    /**
     * super.init runs first. A single ProgramLaunchListener then receives install, download,
     * update, launch and process events from the installer, both cache managers, the launcher and
     * the process manager. The UI is built last, after the version system properties are set.
     */
    public void init(PepperProgramConfig config) throws PepperProgramException {
        super.init(config);
        // install the installlistener
        ProgramLaunchListener launchListener = new ProgramLaunchListener(this);
        Installer installer = ClientManager.getInstance().getPackageInstaller();
        Launcher launcher = ClientManager.getInstance().getPackageLauncher();
        installer.addInstallListener(launchListener);
        installer.getCacheManager().addPackageInstallListener(launchListener);
        installer.getCacheManager().addPackageDownloadListener(launchListener);
        launcher.getCacheManager().addPackageInstallListener(launchListener);
        launcher.getCacheManager().addPackageDownloadListener(launchListener);
        launcher.getCacheManager().addPackageUpdateListener(launchListener);
        launcher.addLaunchListener(launchListener);
        ProcessMgr.getInstance().addProcessListener(launchListener);
        // the binder itself allows no sharing or sync
        setAllowSharing(false);
        setAllowSync(false);
        // initialize the version string
        initKeeperVersion();
        // force FileMapper to get the instance
        FileMapper.getInstance();
        log.debug("BinderProgram init started");
        initUI();
    }

    /**
     * The binder does not act on program change events.
     */
    public void programChanged(ProgramChangeEvent event) {
    }

    public Component getLastFocusedComponent() {
        return lastComp;
    }

    public void setLastFocusedComponent(Component comp) {
        lastComp = comp;
    }

    public JButton getEditButton() {
        return editButton;
    }

    /**
     * Get a property value.  For now we only override this to return property values
     * from the WIFI and Bluetooth helpers.
     */
    public Object getProperty(String propertyName) {
        // Asks the WIFI helper first, and the Bluetooth helper only when the WIFI helper gives
        // null. A name neither helper knows, or any name before initPadHelpers has run, yields the
        // empty string, so callers never get null.
        String property = null;

        if (wifiHelper != null) {
            property = wifiHelper.getProperty(propertyName);
        }
        if (property == null && btHelper != null) {
            property = btHelper.getProperty(propertyName);
        }
        if (property == null) {
            property = "";
        }
        return property;
    }

    /**
     * Read by blinkFrame, FrameBlinkTimer.start and FrameblinkAction to decide whether the frame
     * should blink.
     */
    protected boolean isBinderActive() {
        return binderActive;
    }

    private void initNetwork() {
        // The shared monitor is registered with ClientManager, and the helper is created, before
        // the monitor's init runs. finishInitialization logs any exception thrown here and carries
        // on.
        NetworkMonitor nm = NetworkMonitor.getInstance();
        ClientManager.getInstance().setNetworkMonitor(nm);
        netServiceHelper = new NetServiceHelper(this);
        nm.init();
    }

    private void initHelp() {
        supportFormHelper = new SupportFormHelper(this);
    }

    /**
     * The sharing manager runs on its own thread named SharingManager. It is registered with
     * ClientManager as both sharing provider and sharing listener, after its thread has been
     * started.
     */
    void initSharing() {
        SharingManager sharingManager = new SharingManager(this);
        Thread t = new Thread(sharingManager, "SharingManager");
        t.start();
        ClientManager.getInstance().setSharingProvider(sharingManager);
        ClientManager.getInstance().setSharingListener(sharingManager);
    }

    void initSounds() {
        // Made during finishInitialization, and followed at once by loading the sound settings
        // page.
        soundHelper = new SoundHelper(this);
        loadSoundSettings();
    }

    public void playSound(String soundName) {
        // Does nothing until initSounds has run in finishInitialization.
        if (soundHelper != null) {
            soundHelper.play(soundName);
        }
    }

    void initPadHelpers() {
        // Any Throwable from a helper is logged and ends this setup, leaving the later helpers
        // null. For example, if BluetoothHelper fails, the power, system info and WIFI helpers
        // stay unset: getProperty then returns the empty string for every name, and the power
        // getters return false.
        try {
            dateTimeHelper = new DateTimeHelper(this);
            calibrateHelper = new ReCalibrateHelper(this);
            btHelper = new BluetoothHelper(this);
            powerHelper = PowerHelper.getInstance(this);
            sysInfoHelper = new SysInfoHelper(this);
            wifiHelper = WIFIHelper.getInstance(this);
            // The WIFI helper also listens to WiFiControl, besides answering getProperty.
            WiFiControl.getInstance().addWiFiListener(wifiHelper);
            new GasGauge(this);
        } catch (Throwable e) {
            log.error("Couldn't load pad helpers", e);
        }
    }

    /**
     * The power helper exists only after initPadHelpers (and only if the power page loads). Off
     * the pad, or before then, these calls do nothing or return false.
     */
    public void powerSaveOff(boolean state) {
        // Both checks matter. In emulation mode initPadHelpers also runs, so powerHelper may exist
        // while Env.isPadOS() is false, and these calls still do nothing there.
        if (Env.isPadOS() && powerHelper != null) {
            powerHelper.powerSaveOff(state);
        }
    }

    public boolean getPowerSaveOff() {
        if (Env.isPadOS() && powerHelper != null) {
            return powerHelper.getPowerSaveOff();
        } else {
            return false;
        }
    }

    public void powerSleepOff(boolean state) {
        if (Env.isPadOS() && powerHelper != null) {
            powerHelper.powerSleepOff(state);
        }
    }

    public boolean getPowerSleepOff() {
        if (Env.isPadOS() && powerHelper != null) {
            return powerHelper.getPowerSleepOff();
        } else {
            return false;
        }
    }

    /**
     * An IOException, or a null stream, leaves all four parts as X, so getKeeperVersion gives
     * X.X.X, Build X. The stream is closed in finally, and an error while closing is ignored. The
     * banner is logged before the values go into system properties.
     */
    private void initKeeperVersion() {
        // set the version strings
        Properties versionProps = new Properties();
        InputStream versionPropsInStream = null;

        try {
            versionPropsInStream = getDesignResource(VERSION_PROPERTIES_FILE).openStream();

            if (versionPropsInStream != null) {
                versionProps.load(versionPropsInStream);
                versionMajor = versionProps.getProperty(VERSION_MAJOR_PROP);
                versionMinor = versionProps.getProperty(VERSION_MINOR_PROP);
                versionPatch = versionProps.getProperty(VERSION_PATCH_PROP);
                versionBuild = versionProps.getProperty(VERSION_BUILD_PROP);
            } else {
                log.error("The " + VERSION_PROPERTIES_FILE + " file was not found");
                versionMajor = "X";
                versionMinor = "X";
                versionPatch = "X";
                versionBuild = "X";
            }
        } catch (IOException ioe) {
            log.error("IOException while reading the " + VERSION_PROPERTIES_FILE + " file", ioe);
            versionMajor = "X";
            versionMinor = "X";
            versionPatch = "X";
            versionBuild = "X";
        } finally {
            if (versionPropsInStream != null) {
                try {
                    versionPropsInStream.close();
                } catch (IOException ee) {
                }
            }
        }
        logVersion();
        System.setProperty(VERSION_MAJOR_PROP, versionMajor);
        System.setProperty(VERSION_MINOR_PROP, versionMinor);
        System.setProperty(VERSION_PATCH_PROP, versionPatch);
        System.setProperty(VERSION_BUILD_PROP, versionBuild);
    }

    /**
     * For example, major 2, minor 1, patch 0 and build 57 give 2.1.0, Build 57.
     */
    public String getKeeperVersion() {
        return versionMajor + "." + versionMinor + "." + versionPatch + ", Build " + versionBuild;
    }

    /**
     * Logs a banner at info level with the version, the OS, the Java runtime and VM versions, and
     * one line for each mode that is on.
     */
    public void logVersion() {
        log.info("**");
        log.info("** Pepper Keeper (c) 2002-2006 Example Corp. All rights reserved.");
        log.info("** Version: " + getKeeperVersion());
        log.info("** Platform: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        log.info("** Java Version: " + System.getProperty("java.version"));
        log.info("** Java VM Version: " + System.getProperty("java.vm.version"));
        if (isDesignMode()) {
            log.info("** Design Mode ");
        }
        if (isEmulationMode()) {
            log.info("** Pad Emulation Mode");
        }
        if (ClientManager.getInstance().isDebugMode()) {
            log.info("** Debug Mode");
        }
        if (ClientManager.getInstance().isStagingMode()) {
            log.info("** Staging Mode");
        }
        log.info("**");
    }

    public SoundHelper getSoundHelper() {
        return soundHelper;
    }

    public DateTimeHelper getDateTimeHelper() {
        return dateTimeHelper;
    }

    /**
     * A "safe" way to trigger the animation, from any thread
     */
    public void animate(boolean state) {
        // Starts or stops the toolbar animation without the wait popup.
        animate(state, false);
    }

    /**
     * Returns at once until initialization has finished or while makeToolBar has not made the
     * animator. A start request while the animator is already running only brings up the wait
     * popup, if one is wanted and it is not showing. Otherwise the popup is shown or hidden and
     * the animator switched, all on the event thread, so this can be called from any thread.
     */
    public void animate(boolean state, boolean showWaitMsg) {
        if (!initialized || animator == null) {
            return; // no animation yet
        }
        if (state && animator.isRunning()) {
            if ((showWaitMsg && waitMenu == null) || (showWaitMsg && !waitMenu.isVisible())) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showWaitMenu();
                    }
                });
            }
            return; // ignore
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (state && showWaitMsg) {
                    showWaitMenu();
                } else if (!state && waitMenu != null && waitMenu.isVisible()) {
                    waitMenu.setVisible(false);
                }
                animator.animate(state);
            }
        });
    }

    /**
     * Centres the wait popup on the frame: an 800 by 600 frame and a 200 by 50 popup place it at
     * 300, 275. It stays hidden while the package splash is visible.
     */
    private void showWaitMenu() {
        if (waitMenu == null) {
            waitMenu = initWaitMenu();
        }
        if (!waitMenu.isVisible()) {
            // don't show while the package splash is showing
            if (splashMenu != null && splashMenu.isVisible()) {
                return; // we're done
            }
            // get the main frame
            JFrame frame = getMainFrame();
            // get its size
            int frameWidth = frame.getWidth();
            int frameHeight = frame.getHeight();
            // get popup's preferred x,y relative to frame
            Dimension prefSize = waitMenu.getPreferredSize();
            int xOffset = (frameWidth - prefSize.width) / 2;
            int yOffset = (frameHeight - prefSize.height) / 2;
            // show the popup
            waitMenu.show(frame, xOffset, yOffset);
        }
    }

    /**
     * A single centred label from SPLASHSCREEN_WAIT_TEXT_KEY, padded by 50 in width and 30 in
     * height over its natural size.
     */
    private JPopupMenu initWaitMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(UIManager.getColor("Pepper.background"));
        JLabel label = null;
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(UIManager.getColor("Pepper.background"));
        String text = getMessage(SPLASHSCREEN_WAIT_TEXT_KEY);
        label = new JLabel(text, JLabel.CENTER);
        panel.add(label, BorderLayout.CENTER);
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width + 50,
                panel.getPreferredSize().height + 30));
        menu.add(panel);
        return menu;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Shows a status message in the progress dialog if it is showing for the calling
     * thread, otherwise in the status bar
     */
    public void writeStatus(String message) {
        // When the status bar is used, this form passes now as false and isTransient as true.
        if (showingProgressDialog && progressDialog.isSourceThread()) {
            progressDialog.setStatusMessage(message);
        } else {
            m_statusBar.showStatusMessage(message, false, true);
        }
    }

    /**
     * The same routing, with the caller choosing now and the message kept transient. In the
     * dialog, both flags have no effect.
     */
    public void writeStatus(String message, boolean now) {
        if (showingProgressDialog && progressDialog.isSourceThread()) {
            progressDialog.setStatusMessage(message);
        } else {
            m_statusBar.showStatusMessage(message, now, true);
        }
    }

    /**
     * All three overloads send the text to the dialog when its source thread calls, and otherwise
     * to the status bar with these flags.
     */
    public void writeStatus(String message, boolean now, boolean isTransient) {
        if (showingProgressDialog && progressDialog.isSourceThread()) {
            progressDialog.setStatusMessage(message);
        } else {
            m_statusBar.showStatusMessage(message, now, isTransient);
        }
    }

    /**
     * Threads come from the PepperCancellableThreadManager made at the start of initUI, so these
     * can be called only after init. A cancellable progress dialog's Stop button runs that
     * manager's cancel-all action.
     */
    public CancellableThread createCancellableThread(Runnable runnable, String threadName) {
        return threadMgr.createCancellableThread(runnable, threadName);
    }

    public CancellableThread createCancellableThread(Runnable runnable, String threadName, int threadPriority) {
        return threadMgr.createCancellableThread(runnable, threadName, threadPriority);
    }

    /**
     * Looks up the binder's own process by its pid on each call.
     */
    public PepperProgramProcess getBinderProcess() {
        return (PepperProgramProcess) ProcessMgr.getInstance().getProcess(getPID());
    }

    public FlagPanel getFlagPanel() {
        return m_flagPanel;
    }

    /**
     * These delegate to the flag panel built by initSouthPanel during init. setCurrentProcess
     * passes a context id to selectFlag.
     */
    public void selectFlag(String flagId) {
        getFlagPanel().select(flagId);
    }

    public void removeFlag(String packageId) {
        getFlagPanel().removeFlag(packageId);
    }

    public void blinkFlag(String packageId) {
        getFlagPanel().blinkFlag(packageId);
    }

    /**
     * Does nothing off Windows or while the timer already runs. The timer is built once, so the
     * image of the first call is the one blinked from then on. When the binder is inactive on the
     * first such call, the next window activation restarts the timer instead of ending the
     * blinking. FrameBlinkTimer.start itself does nothing while the binder is active.
     */
    public void blinkFrame(ImageIcon frameBlinkImage) {
        // frame blinking is only done on Windows
        if (!Env.isWindows()) {
            return;
        }
        if (frameblinkTimer == null) {
            frameblinkTimer = new FrameBlinkTimer(this, 750, new FrameblinkAction(frameBlinkImage));
        }
        if (frameblinkTimer.isRunning()) {
            return;
        }
        if (!isBinderActive() && blinkCount == 0) {
            // ignore the next window activation while the binder isn't active
            ignoreActivate = true;
            blinkCount++;
        }
        frameblinkTimer.start();
    }

    /**
     * Builds the package context on the calling thread and attaches it to the program, then leaves
     * the UI work to ProgramStartedTask on the event thread. A null process or program ends here
     * with a log line. If makeContext fails, null is attached.
     */
    void programStarted(PepperProgramProcess process) {
        if (process == null) {
            log.info("programStarted process is null, can't show the program so"
                    + " returning");
            return;
        }
        log.debug("programStarted process=" + process);
        boolean showTheProg = process.getShowProgramArg();
        AbstractPepperProgram newProg = process.getProgram();
        if (newProg == null) {
            log.info("programStarted process.getProgram() is null, can't show the program"
                    + " so returning..");
            return;
        }
        boolean isBinder = newProg instanceof BinderProgram;
        PackageContext context = makeContext(process, isBinder, showTheProg);
        newProg.setPackageContext(context);
        log.debug("programStarted process.getProgram()=" + newProg);
        log.debug("showTheProg = " + showTheProg);
        SwingUtilities.invokeLater(new ProgramStartedTask(this, isBinder, context, showTheProg,
                process, newProg));
    }

    /**
     * For the binder, an existing Prefs.xml under the base directory means setup was done before,
     * so setupComplete runs; otherwise SetupHelper runs the first-start setup. For another
     * program: when it is not to be shown, the animation stops. An init URL starting with pepper
     * is resolved to a page and shown with or without the stored argument. Any other URL goes to
     * showWebPage. No URL, an unresolved page, or any exception shows the default section.
     */
    void handleShowInitialPage(PepperProgramProcess process, boolean isBinder,
            boolean showTheProg) {
        String initPageURLString = process.getInitPageURLArg();
        AbstractPepperProgram prog = process.getProgram();
        if (isBinder) {
            File savedPrefs = new File(getBaseDirPath(), "data/Settings/Prefs.xml");
            if (savedPrefs.exists()) {
                setupComplete();
            } else {
                // first Keeper run
                // do prefs setup..
                SetupHelper setup = new SetupHelper(this);
                setup.run();
            }
        } else {
            if (!showTheProg) {
                // not showing the program so no pages to show!
                animate(false);
                return;
            } else if (initPageURLString != null && initPageURLString.trim().length() > 0) {
                try {
                    String lastPageURI = initPageURLString.trim();
                    // Matches any scheme that starts with pepper. An http URL skips to
                    // showWebPage, and a pepper URL whose page HyperlinkHelper cannot find shows
                    // the default section.
                    if (lastPageURI.startsWith("pepper")) {
                        PageInfo pageInfo = HyperlinkHelper.getPage(prog, new URL(
                                lastPageURI));
                        if (pageInfo != null) {
                            Object arg = process.getInitPageArg();
                            if (arg == null) {
                                log.debug("calling showLastPageVisited");
                                prog.showLastPageVisited(pageInfo);
                            } else {
                                log.debug("calling showPageWithArg");
                                prog.showPageWithArg(pageInfo.getPage().getId(),
                                        pageInfo.getSection().getId(), arg);
                            }
                        } else {
                            log.debug("calling showDefaultSection1");
                            prog.getSectionMgr().showDefaultSection();
                        }
                    } else {
                        getGSP().showWebPage(prog, lastPageURI, null);
                    }
                } catch (Exception e) {
                    log.error("Error showing initial page", e);
                    prog.getSectionMgr().showDefaultSection();
                }
            } else {
                log.debug("calling showDefaultSection2");
                prog.getSectionMgr().showDefaultSection();
            }
        }
    }

    void programStopped(PepperProgramProcess process) {
        // The stop handling runs in ProgramStoppedTask on the event thread.
        SwingUtilities.invokeLater(new ProgramStoppedTask(this, process));
    }

    /**
     * Order matters. Actions are registered before the panels because the toolbar and menus fetch
     * them by name, and all three panels exist before the queued task adds them to the frame. The
     * frame setup is queued with invokeLater and the first browser view is created with
     * invokeAndWait, which the event queue runs afterwards, so the frame is shown first. Because
     * of invokeAndWait, this must not run on the event thread.
     */
    private void initUI() {
        log.debug("Binder initUI - isEventThread=" + SwingUtilities.isEventDispatchThread());
        threadMgr = new PepperCancellableThreadManager(this);
        m_progFrame = ClientManager.getInstance().getMainFrame();
        // On the pad the shared frame is forced to 800 by 600 here, and again in
        // finishInitialization.
        if (Env.isPadOS()) {
            // make sure the frame is the correct size
            Dimension dim = m_progFrame.getSize();
            log.debug("Binder initUI: Keeper size is: " + dim.width + "," + dim.height);
            if (dim.width != 800 || dim.height != 600) {
                log.debug("Binder initUI: forcing keeper size to 800, 600");
                m_progFrame.setSize(new Dimension(800, 600));
            }
        }
        MainFrameListener frameListener = new MainFrameListener(this);
        m_progFrame.addComponentListener(frameListener);
        // Closing the window runs the full shutdown, which ends in System.exit.
        m_progFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                shutdownBinder();
            }
        });
        // prevent windows from painting outside of frame
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        visibleProgram = this;
        initActions();
        // setup panel contining program sections
        initCenterPanel();
        // setup panel containing main menu, user info and url/search panel
        initNorthPanel();
        // bottom panel contains status, system tray and flag panels
        initSouthPanel();
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // set main window title and visibility
                    m_progFrame.setTitle(getMessage(DEFAULT_FRAME_TITLE_KEY));
                    initFrameSize();
                    log.debug("Adding panels to main frame");
                    addPanelsToFrame();
                    m_progFrame.setFocusableWindowState(true);
                    log.debug("Setting main frame visible");
                    m_progFrame.setVisible(true);
                }
            });
        } catch (Exception e) {
            log.error("error initializing main frame", e);
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    log.debug("Creating initial view for section=" + getSection(DEFAULT_PACKAGE_INSTALL_SECTION_ID).getId());
                    getBrowserContainer().createView(getSection(DEFAULT_PACKAGE_INSTALL_SECTION_ID));
                }
            });
        } catch (Exception e1) {
            log.error("error creating default view", e1);
        }
    }

    /**
     * The content pane uses BorderLayout: the toolbar area goes north, the cards in the centre,
     * and the status bar and flags south.
     */
    private void addPanelsToFrame() {
        m_progFrame.getContentPane().setBackground(Color.white);
        m_progFrame.getContentPane().add(northPanel, BorderLayout.NORTH);
        m_progFrame.getContentPane().add(centerPanel, BorderLayout.CENTER);
        m_progFrame.getContentPane().add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Off the pad, a preferred dimension that is not smaller than the screen is cut to the screen
     * size minus 35, and any position that was not saved is computed. On a 1280 by 1024 screen
     * with the default 800 by 800, the frame is 800 by 800 at 240, 112. On a 1024 by 768 screen it
     * is 800 by 733 at 112, 0: since 733 is below the preferred 800, y becomes 384 - 384 = 0, the
     * top of the screen. The icon is set except on the pad and on Mac OS.
     */
    private void initFrameSize() {
        if (!Env.isPadOS()) {
            // set the size and location
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension screenSize = tk.getScreenSize();
            // resize if the frame is too big for the screen
            int theFrameWidth = screenSize.width > prefWidth ? prefWidth
                    : screenSize.width - 35;
            int theFrameHeight = screenSize.height > prefHeight ? prefHeight
                    : screenSize.height - 35;
            log.debug("Setting width: " + theFrameWidth);
            log.debug("Setting height: " + theFrameHeight);
            m_progFrame.setSize(theFrameWidth, theFrameHeight);
            frameWidth = theFrameWidth;
            frameHeight = theFrameHeight;
            if (!xPosSet) {
                prefXPos = (screenSize.width / 2) - (theFrameWidth / 2);
            }
            if (!yPosSet) {
                // prefer top half loc if screen is too small
                prefYPos = (screenSize.height / 2)
                        - (theFrameHeight < prefHeight ? (screenSize.height / 2) : theFrameHeight / 2);
            }
            log.debug("Setting x loc: " + prefXPos);
            log.debug("Setting y loc: " + prefYPos);
            m_progFrame.setLocation(prefXPos, prefYPos);
            frameXPos = prefXPos;
            frameYPos = prefYPos;
        }
        // set the frame icon
        if (!Env.isPadOS() && !Env.isMacOS()) {
            URL url = getClass().getResource(PEPPER_ICON);
            ImageIcon icon = null;
            if (url != null) {
                icon = new ImageIcon(url);
            }
            log.debug("icon is:" + icon);
            if (icon != null) {
                m_progFrame.setIconImage(icon.getImage());
            }
        }
    }

    /**
     * Restores the flags saved in the prefs page.
     */
    private void initFlagPanel(FlagPanel flagPanel) {
        // Each context element must hold every child read here except thumbPath. The image may be
        // missing or malformed; the flag is then kept without an icon. The process id slot gets -1
        // where makeContext passes a real pid. The document is read under its own lock, the same
        // lock savePrefs and updateFlagPrefs take when they write.
        Page prefsPage = getPrefsPage();
        if (prefsPage == null) {
            return;
        }
        Document theDoc = prefsPage.getPageData();
        synchronized (theDoc) {
            Element flagsEl = theDoc.getRootElement().getChild(FLAGS_EL);
            if (flagsEl == null) {
                return;
            }
            log.debug("initializing flag panel..");
            List contextList = flagsEl.getChildren(CONTEXT_EL);
            if (contextList != null) {
                for (int i = 0; i < contextList.size(); i++) {
                    Element contextEl = (Element) contextList.get(i);
                    Integer type = new Integer(contextEl.getChild(CONTEXT_TYPE_EL).getText());
                    log.debug("packageURL = " + contextEl.getChild(CONTEXT_PATH_EL).getText());
                    PackageContext context = new PackageContext(
                            contextEl.getChild(CONTEXT_PKGID_EL).getText(),
                            contextEl.getChild(CONTEXT_PAGE_EL).getText(),
                            contextEl.getChild(CONTEXT_SECTION_EL).getText(),
                            contextEl.getChild(CONTEXT_DISPLAYNAME_EL).getText(),
                            contextEl.getChild(CONTEXT_DESC_EL).getText(),
                            contextEl.getChild(CONTEXT_PATH_EL).getText(), type, -1);
                    // set the icon properly
                    try {
                        URL imageURL = new URL(contextEl.getChild(CONTEXT_IMAGE_EL)
                                .getText());
                        context.setIcon(imageURL);
                    } catch (MalformedURLException mfe) {
                        log.error("Error restoring flag image");
                    } catch (Exception e) {
                        log.error("Missing image element for flag");
                    }
                    Element thumbEl = contextEl.getChild(CONTEXT_THUMB_EL);
                    if (thumbEl != null) {
                        context.setThumbPath(thumbEl.getText());
                    }
                    flagPanel.addFlagAtStartup(context);
                }
            }
        } // end synchronized(theDoc)
    }

    /**
     * The type is 3 for the binder and 1 otherwise. The binder's icon comes from its design
     * resources. For other programs, the icon's file name is joined to the directory of the
     * thumbnail listed for the package: icon design\img\app.png and thumb data/thumbnails/p1/t.png
     * give data/thumbnails/p1/app.png, which is then made into a pepper URL under the binder's
     * package id. A missing program or config, or any exception such as no listing for the
     * package, returns null.
     */
    public PackageContext makeContext(PepperProgramProcess process, boolean isBinder,
            boolean showTheProg) {
        try {
            AbstractPepperProgram prog = process.getProgram();
            if (prog == null) {
                log.info("makeContext: prog null returning");
                return null;
            }
            PepperProgramConfig config = prog.getProgramConfig();
            if (config == null) {
                log.info("makeContext: config null returning");
                return null;
            }
            String description = config.getProgramDescription();
            // A blank description is replaced by the ACTIVE_PACKAGE_KEY message, formatted with
            // the display name.
            if (description == null || description.trim().equals("")) {
                description = getMessageCatalog().getMessage(
                        BinderProgram.ACTIVE_PACKAGE_KEY, config.getDisplayName());
            }
            PackageContext context = new PackageContext(prog.getPackageId(),
                    null, null, config.getDisplayName(),
                    description, config.getURL(), isBinder ? 3 : 1, process.getPid());
            context.setBrowser(prog.getBrowserContainer());
            context.setIsInitialized(showTheProg);
            if (isBinder) {
                URL imageURL = prog.getDesignResource(config.getIcon());
                context.setIcon(imageURL);
            } else {
                SectionPage page = getContentSectionPage();
                List pkgList = page.findPackages(prog.getPackageId(), null);
                Element el = ((SectionPage.PackageInfo) pkgList.get(0)).getElement();
                String thumbPath = el.getChildText("thumbImage");
                context.setThumbPath(thumbPath);
                String icon = config.getIcon();
                icon = icon.replace('\\', '/');
                int index = icon.lastIndexOf('/');
                String iconName = icon;
                if (index != -1) {
                    iconName = iconName.substring(index + 1);
                }
                String iconPath = thumbPath.replace('\\', '/');
                int lastIndex = iconPath.lastIndexOf('/');
                if (lastIndex != -1) {
                    iconPath = iconPath.substring(0, lastIndex + 1);
                }
                iconPath += iconName;
                context.setIcon(Env.makeThePepperURL(iconPath, null,
                        getPackageId(), false));
            }
            return context;
        } catch (Throwable e) {
            log.error("Couldn't make package context", e);
            return null;
        }
    }

    public JSplitPane getSplitPane() {
        return imSplitPane;
    }

    /**
     * This method toggles the visibility of the IM window
     */
    public void toggleChatWindow() {
        showChatWindow(!imPanelVisible);
    }

    public void showChatWindow(boolean state) {
    }

    public String getCurrentBuddy() {
        return null;
    }

    public AbstractPepperProgram getCurrentProgram() {
        return getVisibleProgram();
    }

    public AbstractPepperProgram getVisibleProgram() {
        return visibleProgram;
    }

    /**
     * Looked up from the process manager by the visible program's pid on each call.
     */
    public PepperProgramProcess getVisibleProcess() {
        if (visibleProgram != null) {
            return (PepperProgramProcess) ProcessMgr.getInstance().getProcess(
                    visibleProgram.getPID());
        }
        return null;
    }

    /**
     * Unknown pids, and processes that aren't a PepperProgramProcess, are ignored. Otherwise this
     * does a full switch that updates the UI and saves data.
     */
    public void setCurrentProcess(int processId) {
        ProcessMgr processMgr = ProcessMgr.getInstance();
        PepperProcess process = processMgr.getProcess(processId);
        if (process != null && process instanceof PepperProgramProcess) {
            setCurrentProcess((PepperProgramProcess) process, true, true, true);
        }
    }

    public void setCurrentProcess(PepperProgramProcess process) {
        setCurrentProcess(process, true, true, true);
    }

    /**
     * Synchronized, and does nothing when the process is already visible. The old program's data
     * is saved first unless it is stopping, and visibleProgram changes before any UI work. With
     * updateUI, the old program is told it is hidden, the tab panel and card are swapped, the
     * history buttons and URL follow the new active view, and a program never initialized shows
     * its initial page. Its flag is then selected and its data reinited or refreshed. The frame
     * title, Push and Sync states and the SHOWN event are updated whether updateUI is set or not.
     */
    public synchronized void setCurrentProcess(PepperProgramProcess process, boolean updateUI,
            boolean updateSection, boolean saveCurrentProgData) {
        log.debug("setCurrentProcess starting..");
        if (getVisibleProcess() == process) {
            log.debug(process.getProgram().getPackageId()
                    + " is already the current process, returning");
            return;
        }
        AbstractPepperProgram currentProg = getVisibleProgram();
        if (saveCurrentProgData && currentProg != null && !currentProg.isStopping()) {
            // save the current data
            currentProg.saveDataHandleErrors(false);
        }
        AbstractPepperProgram program = process.getProgram();
        visibleProgram = program;
        String webSectionViewId = null;
        if (updateUI) {
            if (currentProg != null && !currentProg.isStopping()) {
                // notify old programs ui that it is now hidden
                try {
                    // A failing listener is logged so that the switch still goes on.
                    ClientManager.getInstance().fireProgramChangeEvent(currentProg, ProgramChangeEvent.HIDDEN);
                } catch (Exception ee) {
                    log
                            .error(
                                    "Caught error notifying programChangeListener that it is being hidden packageId="
                                    + currentProg.getPackageId(),
                                    ee);
                }
            }
            // The container stays hidden while its child is replaced, and is shown again only when
            // tabs are switched on. The close box shows for every program except the binder.
            Container tabContainer = tabsPanel;
            tabContainer.setVisible(false);
            log.debug("removing tab panel");
            tabContainer.remove(currentProgUI.getTabPanel()); // remove
            currentProgUI = (TabbedSectionMgr) program.getSectionMgr();
            log.debug("adding tab panel to center..");
            tabContainer.add(currentProgUI.getTabPanel(), BorderLayout.CENTER); // add
            enableTabActions(program.enableTabControls());
            log.debug("invalidating tabContainer");
            tabContainer.invalidate();
            tabContainer.validate();
            if (getShowTabs()) {
                if (program instanceof BinderProgram) {
                    closeBox.setVisible(false);
                } else {
                    closeBox.setVisible(true);
                }
                tabContainer.setVisible(true);
            }

            // The first showing adds the program's section manager as its card; later showings
            // only flip to that card.
            if (cardPanel.getCardComponent(program.getPackageId()) == null) {
                log.debug("adding " + program.getPackageId()
                        + " to the card panel and showing.. currentProgUI=" + currentProgUI);
                cardPanel.addPanel(currentProgUI, program.getPackageId());
            } else {
                log.debug("showing " + program.getPackageId() + " in the card panel");
                cardPanel.showPanel(program.getPackageId());
            }
            WebBrowserView activeView = program.getBrowserContainer().getActiveView();
            if (activeView != null) {
                // update back/forward buttons
                CommonActionMgr.getInstance().updateHistoryButtons(program, activeView);
                updateURL(activeView.getCurrentURL());
            }
            PackageContext context = visibleProgram.getPackageContext();
            // justInited stops the refresh below from running straight after an initial page load.
            boolean justInited = false;
            // initialize if not done already
            if (!context.isInitialized()) {
                // Called with isBinder false and showTheProg true, so it goes straight to this
                // program's init URL or default section.
                log.info(context.getPackageId() + " not yet intialized so initing now..");
                handleShowInitialPage(process, false, true);
                context.setIsInitialized(true);
                justInited = true;
            }
            // set the flag as active if active (may have been called before init)
            selectFlag(context.getId());
            WebBrowserContainer webContainer = program.getBrowserContainer();
            Section currentSection = program.getCurrentSection();
            if (currentSection.getViewId() != null) {
                webContainer.viewChange(currentSection.getViewId());
            }
            // A reinit after sync takes precedence. A refresh is skipped when the program was
            // initialized just above.
            if (program.needsReinit()) {
                log.debug("Binder.setCurrentProcess(): reiniting program data after " +
                        "sync");
                program.reinitData();
            } else if (!justInited && program.needsRefresh()) {
                // skip this if we just did an init
                log.debug("calling refresh for page " + program.getCurrentPage().getId());
                program.refreshCurrentPage();
            }
            // clear and hide status
            writeStatus("");
            setProgressBarValue(0);
        }
        if (getMainFrame() != null) {
            // The binder's own process gets the plain title; other programs get their display name
            // appended.
            if (process.getPid() == getPID().intValue()) {
                log.debug("setting frame title to null");
                setFrameTitle(null);
            } else {
                log.debug("setting frame title to " + program.getProgramConfig().getDisplayName());
                setFrameTitle(program.getProgramConfig().getDisplayName());
            }
        }
        // handle sync status
        if (program.getAllowSharing() && isLoggedIn()) {
            // Push and Sync each need the program's own allowance and a logged-in user. The binder
            // turns off both allowances in init, so switching back to it disables both buttons.
            getAction("Push").setEnabled(true);
        } else {
            getAction("Push").setEnabled(false);
        }
        if (program.getAllowSync() && isLoggedIn()) {
            getAction("Sync").setEnabled(true);
        } else {
            getAction("Sync").setEnabled(false);
        }
        log.debug("setCurrentProcess finishing..");
        ClientManager.getInstance().fireProgramChangeEvent(program, ProgramChangeEvent.SHOWN);
    }

    /**
     * For example, a program named Notes gives the default title followed by a dash and Notes.
     */
    private void setFrameTitle(String packageTitle) {
        if (packageTitle == null) {
            getMainFrame().setTitle(getMessage(DEFAULT_FRAME_TITLE_KEY));
        } else {
            getMainFrame().setTitle(getMessage(DEFAULT_FRAME_TITLE_KEY)
                    + " - " + packageTitle);
        }
    }

    /**
     * Sets an attribute of an installed package and updates its display name where
     * needed
     */
    public synchronized void setPackageAttr(String packageId, String attrName,
            String attrValue) {
        // The section comes from the content section page's listing; a missing section is logged
        // and nothing changes. A name attribute, matched in any case, also renames the flag and
        // updates the program's config. If the program is visible it also gets the new frame
        // title; any other running process has only its config updated. Failures while saving are
        // logged, not thrown.
        String sectionId = getContentSectionPage().findSectionForPackage(packageId);
        Section section = getSection(sectionId);
        if (section == null) {
            log.error("Couldn't find section for sectionID " + sectionId + " in package "
                    + packageId);
            return;
        }
        SectionPage sectionPage = section.getSectionPage();
        log.debug("calling setPackageAttr for section id=" + sectionId);
        sectionPage.setPackageAttr(packageId, attrName, attrValue);
        try {
            savePage(sectionPage, section, false);
            if (attrName.equalsIgnoreCase("name")) {
                getFlagPanel().changePackageName(packageId, attrValue);
                if (getVisibleProgram() != null
                        && getVisibleProgram().getPackageId().equalsIgnoreCase(packageId)) {
                    setFrameTitle(attrValue);
                    // update package name in config object
                    getVisibleProgram().getProgramConfig().setDisplayName(attrValue);
                } else {
                    PepperProgramProcess process = ProcessMgr.getInstance().getProcess(packageId);
                    if (process != null) {
                        process.getProgram().getProgramConfig().setDisplayName(attrValue);
                    }
                }
            }
        } catch (Exception e) {
            log.error("SetPackageAttr screwed up *again*", e);
        }
    }

    /**
     * Returns an attribute of an installed package
     */
    public synchronized String getPackageAttr(String packageId, String attrName) {
        // Synchronized like setPackageAttr, so a read does not interleave with a write on this
        // binder.
        ContentSectionPage tocPage = getContentSectionPage();
        String value = tocPage.getPackageAttr(packageId, attrName);
        return value;
    }

    /**
     * Sets the url string in the url panel. pepper:// urls are shown as an empty
     * string.
     */
    public void updateURL(final String text) {
        if (getVisibleProgram() == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (getURLPanel() == null) {
                    return;
                }
                if (text != null && !text.startsWith("pepper://")) {
                    getURLPanel().update(text);
                } else {
                    getURLPanel().update("");
                }
            }
        });
    }

    /**
     * Shows the progress bar in the status bar with the given label.
     */
    public void showProgressBar(final String label, final boolean indeterminate) {
        // Uses the status bar only, even while a progress dialog is showing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_statusBar.showProgressBar(label, indeterminate);
            }
        });
    }

    /**
     * Status bar progress with no dialog.
     */
    public CancellableThread showProgressBar(Runnable runnable, String label, boolean indeterminate) {
        return showProgressBar(runnable, label, indeterminate, false);
    }

    /**
     * Runs the runnable in a cancellable thread, optionally showing a progress dialog
     */
    public CancellableThread showProgressBar(Runnable runnable, String label,
            boolean indeterminate, boolean showProgressDialog) {
        // The dialog is optional, and the thread is always cancellable.
        return showProgressBar(runnable, label, indeterminate, showProgressDialog, true);
    }

    /**
     * Starts a separate thread to do work while a progress dialog is displayed
     */
    public CancellableThread showProgressBar(Runnable runnable, String label,
            boolean indeterminate, boolean showProgressDialog, boolean cancellable) {
        // A cancellable dialog gets the thread manager's cancel-all action. Otherwise it gets a
        // disabled action that does nothing, named by Dialog.Stop, so the Stop button shows but
        // can't be pressed.
        if (showProgressDialog) {
            Action cancelAction = null;
            if (cancellable) {
                cancelAction = threadMgr.getCancelAllAction();
            } else {
                // disable stop button
                cancelAction = new AbstractAction() {
                    public void actionPerformed(ActionEvent event) {
                    }
                };
                cancelAction.setEnabled(false);
                cancelAction.putValue(Action.NAME, getMessage("Dialog.Stop"));
            }
            // Each call creates a fresh dialog in the single progressDialog field, so one dialog
            // is tracked at a time.
            progressDialog = new ProgressDialog(m_progFrame,
                    label == null ? getMessage("ProgressDialog.DefaultTitle") : label,
                    true, getMessageCatalog(), cancelAction,
                    new ImageIcon(getDesignResource("design/images/toolbar/stop.png")), false);
            // Clears the status bar text while the dialog takes over.
            m_statusBar.showStatusMessage("", false, true);
        }
        // The thread name carries the current time in milliseconds after the BinderThread- prefix.
        CancellableThread thread = createCancellableThread(runnable,
                "BinderThread-" + System.currentTimeMillis());
        thread.addThreadEventListener(new BinderThreadListener(label, indeterminate,
                showProgressDialog));
        // The flag is raised and the dialog bound to the thread before the thread starts, so
        // status calls made by the new thread go to the dialog. The dialog itself is shown later
        // on the event thread, and the thread may already be running by then.
        if (showProgressDialog) {
            showingProgressDialog = true;
            progressDialog.setCancellableThread(thread);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    progressDialog.pack();
                    progressDialog.setLocationRelativeTo(m_progFrame);
                    progressDialog.show();
                }
            });
        }
        thread.start();
        return thread;
    }

    /**
     * Hides the progress bar and clears the status message.
     */
    public void hideProgressBar() {
        hideProgressBar(true);
    }

    /**
     * Hides the progress bar, clearing the status message if clearString is set.
     */
    void hideProgressBar(final boolean clearString) {
        // The routing is decided here on the calling thread, because the dialog's source-thread
        // test depends on which thread calls. Inside the queued task it would test the event
        // thread instead.
        final boolean showInProgress = showingProgressDialog && progressDialog.isSourceThread();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (showInProgress) {
                    progressDialog.getProgressBar().setValue(0);
                    progressDialog.getProgressBar().setIndeterminate(false);
                    if (clearString) {
                        progressDialog.setStatusMessage("");
                    }
                    // Clearing showingProgressDialog sends later calls to the status bar, even
                    // while the dialog is still open.
                    showingProgressDialog = false;
                } else {
                    m_statusBar.hideProgressBar(clearString);
                }
            }
        });
    }

    /**
     * Each of these setters follows hideProgressBar's pattern: decide the route on the calling
     * thread, then apply the change on the event thread.
     */
    public void setProgressBarIndeterminate(final boolean state) {
        final boolean showInProgress = showingProgressDialog && progressDialog.isSourceThread();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (showInProgress) {
                    progressDialog.getProgressBar().setIndeterminate(state);
                } else {
                    m_statusBar.setProgressBarIndeterminate(state);
                }
            }
        });
    }

    public void setProgressBarMin(final int min) {
        final boolean showInProgress = showingProgressDialog && progressDialog.isSourceThread();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (showInProgress) {
                    progressDialog.getProgressBar().setMinimum(min);
                } else {
                    m_statusBar.setProgressBarMin(min);
                }
            }
        });
    }

    public void setProgressBarMax(final int max) {
        final boolean showInProgress = showingProgressDialog && progressDialog.isSourceThread();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (showInProgress) {
                    progressDialog.getProgressBar().setMaximum(max);
                } else {
                    m_statusBar.setProgressBarMax(max);
                }
            }
        });
    }

    public void setProgressBarValue(final int value) {
        final boolean showInProgress = showingProgressDialog && progressDialog.isSourceThread();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (showInProgress) {
                    progressDialog.getProgressBar().setValue(value);
                } else {
                    m_statusBar.setProgressBarValue(value);
                }
            }
        });
    }

    /**
     * Read directly on the calling thread, unlike the setters.
     */
    public int getProgressBarValue() {
        if (showingProgressDialog && progressDialog.isSourceThread()) {
            return progressDialog.getProgressBar().getValue();
        }
        return m_statusBar.getProgressBarValue();
    }

    public ProgramStatusBar getStatusBar() {
        return m_statusBar;
    }

    public JProgressBar getProgressBar() {
        return m_statusBar.getProgressBar();
    }

    public void updateFlags(String title) {
    }

    public boolean isActiveFlag(String packageId) {
        // True exactly when the flag panel holds a context for this package id.
        PackageContext packageContext = getFlagPanel().getContext(packageId);
        if (packageContext != null) {
            return true;
        }
        return false;
    }

    public JFrame getMainFrame() {
        return m_progFrame;
    }

    public SystemTray getSystemTray() {
        return m_statusBar.getSystemTray();
    }

    public URLPanel getURLPanel() {
        return urlPanel;
    }

    public JComboBox getURLField() {
        // Needs the URL panel that createUrlSearchPane builds.
        return urlPanel.getComboBox();
    }

    public JTextField getSearchField() {
        return searchEntryField;
    }

    /**
     * Udpates the search button to show the search scope
     */
    public void setSearchScope(final int type) {
        // The field is set at once, and the button is updated later on the event thread. Any value
        // other than the three web scopes shows the local find icon and tooltip, yet the number
        // itself is kept and saved as given.
        searchScope = type;
        if (searchEntryButton != null) { // may be null if picker is being built
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (type == SEARCH_GOOGLE) {
                        searchEntryButton.setIcon(googleIcon);
                        searchEntryButton.setToolTipText(getMessage(SEARCH_GOOGLE_TIP_KEY));
                    } else if (type == SEARCH_AMAZON) {
                        searchEntryButton.setIcon(amazonIcon);
                        searchEntryButton.setToolTipText(getMessage(SEARCH_AMAZON_TIP_KEY));
                    } else if (type == SEARCH_YAHOO) {
                        searchEntryButton.setIcon(yahooIcon);
                        searchEntryButton.setToolTipText(getMessage(SEARCH_YAHOO_TIP_KEY));
                    } else {
                        searchEntryButton.setIcon(findIcon);
                        searchEntryButton.setToolTipText(getMessage(SEARCH_LOCAL_TIP_KEY));
                    }
                }
            });
        }
    }

    public int getSearchScope() {
        return searchScope;
    }

    /**
     * Allows a program to add a toolbar specific to its own functionality.
     */
    public void setToolbar(JToolBar toolbar) {
        // Index 0 keeps the program's toolbar ahead of the media bar and the music panel. The
        // panel is laid out and repainted straight away.
        tbPanel.remove(m_toolBar);
        m_toolBar = toolbar;
        tbPanel.add(toolbar, 0);
        // repaint to avoid artifacts
        tbPanel.invalidate();
        tbPanel.validate();
        tbPanel.repaint();
    }

    public void destroy() throws Exception {
        // Stopping the timer also restores the normal frame icon before shutdown starts.
        if (frameblinkTimer != null) {
            frameblinkTimer.stop();
        }
        shutdownBinder();
        super.destroy();
    }

    /**
     * Compiles the url search area panels.
     */
    protected JPanel createUrlSearchPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new PartitionLayout(false, "r,p", 8, 0, 0, "search"));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        // The URL panel is made here, so getURLPanel returns null until initNorthPanel has run
        // this.
        urlPanel = new URLPanel(this);
        panel.add(urlPanel);
        panel.add(createSearchPanel());
        return panel;
    }

    protected JPanel createSearchPanel() {
        // The icons are loaded first because the scope menu items and setSearchScope both use
        // them.
        findIcon = toolbarIcon("find.png");
        googleIcon = toolbarIcon("google.gif");
        yahooIcon = toolbarIcon("yahoo.gif");
        amazonIcon = toolbarIcon("amazon.png");
        // initialize the listener
        searchListener = new SearchFieldListener(this);
        searchEntryField = new JTextField(SEARCH_FIELD_SIZE);
        searchEntryField.setToolTipText(getMessage("FindBox"));
        searchEntryField.setActionCommand("FindBox");
        // Enter is handled by the key listener. On the pad the field also gets its own transfer
        // handler.
        searchEntryField.addKeyListener(searchListener);
        if (Env.isPadOS()) {
            searchEntryField.setTransferHandler(new TextComponentTransferHandler());
        }
        searchEntryField.addFocusListener(new SearchFieldFocusHandler(this));
        searchEntryField.setEnabled(true);
        searchEntryField.setBorder(BorderFactory.createEmptyBorder());
        JPopupMenu findMenu = new JPopupMenu();
        findMenu.add(new JMenuItem(new SetSearchScopeAction(
                SEARCH_LOCAL, getMessage(SEARCH_LOCAL_KEY), findIcon)));
        findMenu.add(new JMenuItem(new SetSearchScopeAction(
                SEARCH_GOOGLE, getMessage(SEARCH_GOOGLE_KEY), googleIcon)));
        findMenu.add(new JMenuItem(new SetSearchScopeAction(
                SEARCH_YAHOO, getMessage(SEARCH_YAHOO_KEY), yahooIcon)));
        findMenu.add(new JMenuItem(new SetSearchScopeAction(
                SEARCH_AMAZON, getMessage(SEARCH_AMAZON_KEY), amazonIcon)));
        // The button opens with the icon and tooltip of the current scope, using the same mapping
        // as setSearchScope.
        ImageIcon icon = null;
        String tooltip;
        if (getSearchScope() == SEARCH_GOOGLE) {
            icon = googleIcon;
            tooltip = getMessage(SEARCH_GOOGLE_TIP_KEY);
        } else if (getSearchScope() == SEARCH_AMAZON) {
            icon = amazonIcon;
            tooltip = getMessage(SEARCH_AMAZON_TIP_KEY);
        } else if (getSearchScope() == SEARCH_YAHOO) {
            icon = yahooIcon;
            tooltip = getMessage(SEARCH_YAHOO_TIP_KEY);
        } else {
            icon = findIcon;
            tooltip = getMessage(SEARCH_LOCAL_TIP_KEY);
        }
        // One PopupMenuAction drives both the scope button and the arrow beside it, so either one
        // opens the scope menu.
        PopupMenuAction action = new PopupMenuAction("", findMenu);
        searchEntryButton = new IconButton(action, icon);
        searchEntryButton.setToolTipText(tooltip);
        searchEntryButton.setBorder(new EmptyBorder(1, 1, 1, 1));
        JButton searchArrowButton = new IconButton(action, toolbarIcon("downarrow.gif"));
        searchArrowButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        JPanel panel = new JPanel();
        panel.setBackground(UIManager.getColor("TextField.background"));
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(UIManager.getBorder("Pepper.border"));
        panel.add(searchEntryButton);
        panel.add(searchArrowButton);
        panel.add(searchEntryField);
        panel.setPreferredSize(new Dimension(200, 22));
        return panel;
    }

    protected void initPrefs() {
        // super.initPrefs runs first. The binder then reads revenue status, window prefs and
        // search scope under the document's lock. A missing page or document is logged and leaves
        // the defaults in place. A non-numeric scope type throws NumberFormatException out of this
        // method.
        super.initPrefs();
        Page prefsPage = getPrefsPage();
        if (prefsPage == null) {
            log.error("prefs Page is null");
            return;
        }
        Document theDoc = prefsPage.getPageData();
        if (theDoc == null) {
            log.error("prefs page Document is null");
            return;
        }
        synchronized (theDoc) {
            initRevenueStatus(theDoc);
            // restore width, height, x and y locations
            initWindowPrefs(theDoc);
            Element rootEl = theDoc.getRootElement();
            Element searchScope = rootEl.getChild(SEARCH_SCOPE_EL);
            if (searchScope != null) {
                String type = searchScope.getAttributeValue("type");
                if (type != null) {
                    setSearchScope(Integer.parseInt(type));
                }
            }
        } // end synchronized(theDoc)
    }

    /**
     * Without a window element the default size stays; with one, width and height are required.
     * x and y are optional, and an empty or missing value leaves the frame to be centred by
     * initFrameSize.
     */
    private void initWindowPrefs(Document theDoc) {
        Element windowEl = theDoc.getRootElement().getChild(WINDOW_EL);
        if (windowEl == null) {
            return;
        }
        prefWidth = Integer.parseInt(windowEl.getChildText(WIDTH_EL));
        prefHeight = Integer.parseInt(windowEl.getChildText(HEIGHT_EL));
        String xPosString = windowEl.getChildText(XPOS_EL);
        String yPosString = windowEl.getChildText(YPOS_EL);
        // For example, xPos 100 with an empty yPos keeps x at 100 and lets initFrameSize compute
        // y.
        if (xPosString != null && !xPosString.trim().equals("")) {
            xPosSet = true;
            prefXPos = Integer.parseInt(xPosString);
        }
        if (yPosString != null && !yPosString.trim().equals("")) {
            yPosSet = true;
            prefYPos = Integer.parseInt(yPosString);
        }
    }

    /**
     * A saved revenueStatus element always wins and overwrites the system property. Without one,
     * an existing property is kept, and only an unset property becomes Paid.
     */
    private void initRevenueStatus(Document theDoc) {
        if (theDoc == null) {
            if (System.getProperty("revenue.status") == null) {
                System.setProperty("revenue.status", REVENUE_STATUS_VALUE_PAID);
            }
            return;
        }
        Element revenueStatusEl = theDoc.getRootElement().getChild(REVENUE_STATUS_EL);
        if (revenueStatusEl == null) {
            if (System.getProperty("revenue.status") == null) {
                System.setProperty("revenue.status", REVENUE_STATUS_VALUE_PAID);
            }
            return;
        }
        String revenueStatus = revenueStatusEl.getText();
        System.setProperty("revenue.status", revenueStatus);
    }

    /**
     * Only on the mail setup page is the page's changeSettings script run first. A script failure
     * is logged, and the normal save still runs.
     */
    public void saveData(boolean ignored) throws Exception {
        // apply the mail settings through the page's javascript
        if (getCurrentPage().getId().equals(MAIL_SETUP_PAGE)) {
            try {
                JSObject js = getActiveBrowserContainer().getActiveView().getJSObject();
                js.call("changeSettings");
            } catch (Exception e) {
                log.error("Couldn't save data", e);
            }
        }
        super.saveData(ignored);
    }

    /**
     * The superclass is called with false whatever saveToDisk says. Global history and the address
     * cache are each saved in their own try, so one failure doesn't block the other. Flags, search
     * scope, window size and position, and revenue status are then written into the prefs page,
     * which is saved at the end.
     */
    public void savePrefs(boolean saveToDisk) throws Exception {
        log.debug("In BinderProgram savePrefs..");
        super.savePrefs(false);
        try {
            GlobalHistory.getInstance().save();
        } catch (Exception e) {
            log.error(e);
        }
        try {
            AddressCache.getInstance().save();
        } catch (Exception e) {
            log.error("Exception while saving the address cache: " + e);
        }
        Page prefsPage = getPrefsPage();
        Document theDoc = prefsPage.getPageData();
        updateFlagPrefs(theDoc);
        Element rootEl = null;
        // this is an in-memory operation so no page lock is needed
        // we'll grab it anyway to make sure we have the latest
        synchronized (theDoc) {
            rootEl = theDoc.getRootElement();
            Element searchScopeEl = rootEl.getChild(SEARCH_SCOPE_EL);
            if (searchScopeEl == null) {
                searchScopeEl = new Element(SEARCH_SCOPE_EL);
                rootEl.addContent(searchScopeEl);
            }
            searchScopeEl.setAttribute("type", Integer.toString(getSearchScope()));
            Element windowElement = rootEl.getChild(WINDOW_EL);
            if (windowElement == null) {
                windowElement = new Element(WINDOW_EL);
                rootEl.addContent(windowElement);
                windowElement.addContent(new Element(WIDTH_EL).setText(Integer.toString(frameWidth)));
                windowElement.addContent(new Element(HEIGHT_EL).setText(Integer.toString(frameHeight)));
                windowElement.addContent(new Element(XPOS_EL).setText(Integer.toString(frameXPos)));
                windowElement.addContent(new Element(YPOS_EL).setText(Integer.toString(frameYPos)));
            } else {
                // An existing window element is expected to hold all four children, as savePrefs
                // creates them together.
                windowElement.getChild(WIDTH_EL).setText(Integer.toString(frameWidth));
                windowElement.getChild(HEIGHT_EL).setText(Integer.toString(frameHeight));
                windowElement.getChild(XPOS_EL).setText(Integer.toString(frameXPos));
                windowElement.getChild(YPOS_EL).setText(Integer.toString(frameYPos));
            }
            String revenueStatus = System.getProperty("revenue.status");
            // Written only when the property is set, which initRevenueStatus ensures once
            // initPrefs has run.
            if (revenueStatus != null) {
                Element revenueStatusEl = rootEl.getChild(REVENUE_STATUS_EL);
                if (revenueStatusEl == null) {
                    revenueStatusEl = new Element(REVENUE_STATUS_EL);
                    rootEl.addContent(revenueStatusEl);
                }
                revenueStatusEl.setText(revenueStatus);
            }
        } // end synchronized(theDoc)
        prefsPage.save();
    }

    /**
     * Rewrites only the flags part of the prefs page and saves it. Any failure, including a
     * missing prefs page, is logged.
     */
    void saveFlagPrefs() {
        try {
            Page prefsPage = getPrefsPage();
            Document theDoc = prefsPage.getPageData();
            updateFlagPrefs(theDoc);
            prefsPage.save();
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * JDOM's getChildren returns a live list, so clearing it removes every saved context and each
     * add appends to the flags element. The result mirrors the flag panel in its order; with no
     * panel yet, the saved flags are erased. The binder's own flag is left out.
     */
    void updateFlagPrefs(Document theDoc) {
        Element rootEl = null;
        synchronized (theDoc) {
            rootEl = theDoc.getRootElement();
            Element flagsElement = rootEl.getChild(FLAGS_EL);
            if (flagsElement == null) {
                flagsElement = new Element(FLAGS_EL);
                rootEl.addContent(flagsElement);
            }
            List flags = flagsElement.getChildren(CONTEXT_EL);
            if (flags == null) {
                flags = new ArrayList();
                flagsElement.setContent(flags);
            } else {
                flags.clear();
            }
            // write out flags
            if (m_flagPanel != null) {
                List contextList = m_flagPanel.getContexts();
                PackageContext context = null;
                int size = contextList.size();
                for (int i = 0; i < size; i++) {
                    context = (PackageContext) contextList.get(i);
                    // the binder's own flag isn't saved
                    if (context.getType() == PackageContext.KEEPER) {
                        continue;
                    }
                    Element contextEl = new Element(CONTEXT_EL);
                    contextEl.addContent(new Element(CONTEXT_PKGID_EL).setText(context.getPackageId()));
                    contextEl.addContent(new Element(CONTEXT_PAGE_EL).setText(context.getPageId()));
                    contextEl.addContent(new Element(CONTEXT_SECTION_EL).setText(context.getSectionId()));
                    contextEl.addContent(new Element(CONTEXT_DISPLAYNAME_EL).setText(context.getDisplayName()));
                    contextEl.addContent(new Element(CONTEXT_DESC_EL).setText(context.getDescription()));
                    contextEl.addContent(new Element(CONTEXT_PATH_EL).setText(context.getPackagePath()));
                    contextEl.addContent(new Element(CONTEXT_TYPE_EL).setText(Integer.toString(context.getType())));
                    // store the icon url as a string
                    contextEl.addContent(new Element(CONTEXT_IMAGE_EL).setText(
                            context.getIcon().toString()));
                    contextEl.addContent(new Element(CONTEXT_THUMB_EL).setText(
                            context.getThumbPath()));
                    flags.add(contextEl);
                }
            }
        } // end synchronized(theDoc)
    }

    /**
     * Signs on to the chat services: the LAN service ("LOCAL") under the user's name from the
     * Personal settings page (the system's user name while it is blank), and AOL/TOC as well when
     * the IM settings page holds a screen name and a password.
     */
    private void startChat() {
        // readSetting never returns null, so the length tests are safe. The arrays are parallel,
        // one slot per service: the first service gets the user's name and no password, the second
        // the screen name and password, and the last array is all null.
        String name = readSetting("data/Settings/User", "/page/user/fullName");
        String screenName = readSetting("data/Settings/IM", "/page/im/screenName");
        String password = readSetting("data/Settings/IM", "/page/im/password");
        if (name.length() == 0) {
            name = System.getProperty("user.name");
        }
        if (screenName.length() > 0 && password.length() > 0) {
            chatServices = new ChatServiceType[] {ChatServiceType.LOCAL, ChatServiceType.AOL};
            ChatManager.getService().init(chatServices, new String[] {name, screenName},
                    new String[] {null, password}, new String[] {null, null});
        } else {
            chatServices = new ChatServiceType[] {ChatServiceType.LOCAL};
            ChatManager.getService().init(chatServices, new String[] {name}, new String[1],
                    new String[1]);
        }
    }

    /**
     * @return the trimmed text of a settings page's element, "" where there is none
     */
    private String readSetting(String pageId, String xpath) {
        // Uses only the first match. findPages returns clones, so reading can't change the page. A
        // missing page or no match gives the empty string.
        List found = findPages(pageId, xpath);
        return found == null || found.isEmpty() ? "" : ((Element) found.get(0)).getTextTrim();
    }

    /**
     * Raises shutdownFromBinder first so that the shutdown hook won't save again. It then saves
     * the binder's prefs and data, terminates every other process, shuts chat down, and hides and
     * disposes the frame. On Linux the browser container is shut down before the frame is
     * disposed; elsewhere it is shut down after. It exits with 0, or with 1 if any step threw; the
     * finally block makes the JVM exit even after an error.
     */
    void shutdownBinder() {
        shutdownFromBinder = true;
        boolean error = false;
        try {
            savePrefs(true);
            saveData(false);
            // kill all packages
            terminatePackages();
            if (chatServices != null) {
                ChatManager.getService().shutdown(chatServices);
            }
            // on Linux the browser container is shut down before the frame is
            // disposed, elsewhere after
            WebBrowserContainer container = getWebBrowserContainer();
            if (Env.isLinuxOS() && container != null) {
                container.shutdown();
            }
            if (m_progFrame != null) {
                m_progFrame.setVisible(false);
                m_progFrame.dispose();
            }
            if (!Env.isLinuxOS() && container != null) {
                container.shutdown();
            }
        } catch (Throwable t) {
            log.error("Error during shutdown", t);
            error = true;
        } finally {
            // no more I/O
            StdoutToLog.stop();
            if (error) {
                System.exit(1);
            } else {
                System.exit(0);
            }
        }
    }

    /**
     * Terminates programs except for the binder
     */
    private void terminatePackages() throws Exception {
        // The binder's own pid is skipped. Each failure is logged and the loop goes on to the next
        // process.
        ProcessMgr pMgr = ProcessMgr.getInstance();
        Iterator iter = pMgr.getProcessIds();
        while (iter.hasNext()) {
            Integer pid = (Integer) iter.next();
            if (getPID().intValue() != pid.intValue()) {
                log.debug("Binder calling terminate on pid " + pid);
                try {
                    pMgr.terminateProcess(pid.intValue());
                } catch (Exception e) {
                    log.error("Error killing process", e);
                } catch (Throwable t) {
                    log.error("Error killing process", t);
                }
            }
        }
    }

    /**
     * Query strings are dropped from both sides before comparing, so pkg.jnlp?mode=1 matches a
     * program whose URL is pkg.jnlp. Processes without a program, config or URL are skipped. The
     * first match wins, and no match gives null.
     */
    public PepperProgramProcess findProcess(URL url) {
        log.debug("in findProcess for url:" + url.toString());
        Iterator iter = ProcessMgr.getInstance().getProcessEntries();
        while (iter.hasNext()) {
            Object obj = iter.next();
            log.debug("iter value is:" + obj);
            if (obj instanceof PepperProgramProcess) {
                PepperProgramProcess process = (PepperProgramProcess) obj;
                AbstractPepperProgram prog = process.getProgram();
                String progURL = null;
                if (prog != null) {
                    PepperProgramConfig config = prog.getProgramConfig();
                    if (config != null) {
                        progURL = config.getURL();
                    }
                }
                if (progURL == null) {
                    continue;
                }
                // strip off arguments if they exist
                int index = progURL.indexOf("?");
                if (index != -1) {
                    progURL = progURL.substring(0, index);
                }
                String urlString = url.toString();
                index = urlString.indexOf("?");
                if (index != -1) {
                    urlString = urlString.substring(0, index);
                }
                log.debug("found process with url:" + progURL);
                log.debug("findProcess comparing new url:" + urlString + " to"
                        + " prog url:" + progURL);
                // does the incoming url match this program?
                if (urlString.equals(progURL)) {
                    log.debug("found match for " + progURL);
                    return process;
                }
            }
        }
        return null;
    }

    private String copyThumbnail(String packageId, String thumbImage,
            InputStream thumbImageStream, boolean doCopy) {
        String returnName = thumbImage;
        log.debug("Package, Image is: " + packageId + "," + thumbImage);
        try {
            if ((thumbImage != null && thumbImageStream != null)
                    || (thumbImage != null && !doCopy)) {
                thumbImage = thumbImage.replace('\\', '/');
                int index = thumbImage.lastIndexOf('/');
                String imageName = thumbImage;
                if (index != -1) {
                    imageName = imageName.substring(index + 1);
                }
                String thumbnailPath = THUMBNAIL_DATA_PATH + packageId + "/";
                if (doCopy) {
                    File thumbnailDir = new File(getBaseDirPath() + thumbnailPath);
                    if (!thumbnailDir.exists()) {
                        // create directory for images
                        thumbnailDir.mkdirs();
                    }
                    File thumbnailFile = new File(thumbnailDir, imageName);
                    thumbnailFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(thumbnailFile);
                    FileUtils.copyStream(thumbImageStream, out, 64 * 1024);
                }
                returnName = thumbnailPath + imageName;
            }
        } catch (Exception e) {
            log.error("Exception while copying thumbnail file", e);
        }
        return returnName;
    }

    /**
     * Returns null, after logging, when the page can't be loaded.
     */
    public Page loadPersonalSettings() {
        try {
            Page settingsPage = loadPage(PERSONAL_SETTINGS_PAGE);
            return settingsPage;
        } catch (Exception e) {
            log.error("Couldn't load personal settings page", e);
            return null;
        }
    }

    /**
     * Cached after the first successful getPage. If getPage throws, nothing is cached and the next
     * call tries again. If only the load throws, the unloaded page is cached and returned from
     * then on.
     */
    public Page loadSoundSettings() {
        if (soundPage == null) {
            try {
                soundPage = getPage(SOUNDS_SETTINGS_PAGE, SETTINGS_TOC_PAGE);
                if (!soundPage.isLoaded()) {
                    soundPage.load();
                }
            } catch (Exception e) {
                log.error("Couldn't load sound settings page", e);
            }
        }
        return soundPage;
    }

    /**
     * Runs in initUI before any toolbar or menu is built, since those fetch actions by these
     * names. DownloadMusic must already be registered as a DownloadTargetAction; it and the
     * save-song-list action both start disabled. Reset is registered only on the pad.
     */
    protected void initActions() {
        registerAction("LaunchPackage", new LaunchPackageAction(this));
        registerAction(ACTION_CHANGE_PWD, new ChangeSyncPwdAction());
        registerAction(ACTION_DELETE_PACKAGE, new DeletePackageAction());
        registerAction(ACTION_MOVE_PACKAGE, new MovePackageAction());
        registerAction(ACTION_ADD_PACKAGE, new AddPackageAction(this));
        registerAction(ACTION_CHANGE_MAIL_SETTINGS, new UpdatePageAction(
                getPage(MAIL_SETUP_PAGE, SETUP_SECTION_PAGE)));
        registerAction("OpenPepperFile", new OpenPepperFileAction(this));
        registerAction("PadMode", new PadModeAction(this));
        registerAction("ShowLog", new ShowLogAction(this));
        registerAction("ShowNetworkInfo",
                new ShowNetworkInfoAction(this));
        registerAction("ToggleDebugMode", new ToggleDebugModeAction(this));
        registerAction("SetupHelper", new SetupHelperAction(this));
        registerAction(CommonActionMgr.ACTION_FIND, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A find fired from the search field runs the search; fired from anywhere else, it
                // moves the focus to the field. Both run on the event thread.
                SwingUtilities.invokeLater(e.getSource() == searchEntryField
                        ? (Runnable) new SearchTask(searchListener)
                        : new SearchFocusTask(searchListener));
            }
        });
        if (Env.isPadOS()) {
            registerAction("Reset", new ResetAction(this));
        }
        DownloadTargetAction dta = (DownloadTargetAction) getAction("DownloadMusic");
        dta.setEnabled(false);
        SaveSongListAction ssla = new SaveSongListAction(this, dta);
        ssla.setEnabled(false);
        registerAction(SaveSongListAction.ACTION_KEY, ssla);
    }

    private void initTabsPanel() {
        // The binder's own tab panel fills tabsPanel first, and setCurrentProcess later swaps in
        // other programs' panels. tabsPanel and the close box start hidden.
        PepperTabPanel binderTabs = ((TabbedSectionMgr) getSectionMgr()).getTabPanel();
        binderTabs.setVisible(true);
        tabsPanel = new JPanel(new BorderLayout(0, 0));
        tabsPanel.setVisible(false);
        tabsPanel.setBackground(UIManager.getColor("Pepper.background"));
        tabsPanel.add(binderTabs, BorderLayout.CENTER);
        closeBox = new JButton();
        closeBox.setIcon(new ImageIcon(getDesignResource("design/images/close.jpg")));
        closeBox.addActionListener(new PackageQuitAction());
        closeBox.setBorder(BorderFactory.createEmptyBorder());
        closeBox.setOpaque(false);
        closeBox.setVisible(false);
        tabsPanel.add(closeBox, BorderLayout.EAST);
        JPopupMenu menu = new JPopupMenu();
        List actions = getTabActions();
        for (int i = 0; i < actions.size(); i++) {
            menu.add((Action) actions.get(i));
        }
        // build button to activate popup menu
        tabActions = new JButton();
        tabActions.setIcon(new ImageIcon(getDesignResource("design/images/tabarrow.jpg")));
        tabActions.addActionListener(new PopupMenuAction("TabFunctions ", menu));
        tabActions.setBorder(BorderFactory.createEmptyBorder());
        tabActions.setOpaque(false);
        tabActions.setToolTipText(getMessage("TabFunctions"));
        tabsPanel.add(tabActions, BorderLayout.WEST);
    }

    private void enableTabActions(boolean state) {
        // The button and all five section actions switch together, as each program's
        // enableTabControls decides.
        tabActions.setEnabled(state);
        List actions = getTabActions();
        for (int i = 0; i < actions.size(); i++) {
            ((Action) actions.get(i)).setEnabled(state);
        }
    }

    private List getTabActions() {
        // Returns a new list on every call, holding the same five registered actions in menu
        // order.
        ArrayList results = new ArrayList();
        results.add(getAction("NewSection"));
        results.add(getAction("MoveSectionUp"));
        results.add(getAction("MoveSectionDown"));
        results.add(getAction("DeleteSection"));
        results.add(getAction("RenameSection"));
        return results;
    }

    /**
     * Creates the panel holding the card panel with each program's sections and the
     * tabs panel above it.
     */
    private void initCenterPanel() {
        // The binder's section manager becomes the first card, keyed by its own package id.
        // currentProgUI is set here so that the first setCurrentProcess removes the binder's tab
        // panel.
        cardPanel = new PepperCardPanel();
        currentProgUI = (TabbedSectionMgr) getSectionMgr();
        cardPanel.addPanel(currentProgUI, getPackageId());
        cardPanel.setBackground(Color.white);
        initTabsPanel();
        centerPanel = new JPanel(new BorderLayout(0, 0));
        centerPanel.add(cardPanel, BorderLayout.CENTER);
        centerPanel.add(tabsPanel, BorderLayout.NORTH);
        centerPanel.setMinimumSize(CENTER_PANEL_MIN_DIM);
        centerPanel.setPreferredSize(CENTER_PANEL_PREF_DIM);
        centerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.darkGray));
        centerPanel.setBackground(Color.white);
    }

    /**
     * Creates the panel displayed at the bottom of the main frame, holding the status
     * bar and the flag panel of active packages.
     */
    private void initSouthPanel() {
        // The flag panel is filled from the prefs page before it is added.
        m_statusBar = new ProgramStatusBar(true);
        m_flagPanel = new FlagPanel(this); // thumbnail panel for active packages
        initFlagPanel(m_flagPanel);
        southPanel = new JPanel(new BorderLayout());
        southPanel.add(m_statusBar, BorderLayout.NORTH);
        southPanel.add(m_flagPanel, BorderLayout.CENTER);
        // popups are disabled until setup is complete
        getSystemTray().enablePopups(false);
    }

    private JPopupMenu makeEditMenu() {
        // Uses the text actions registered under Swing's editor action names, plus FindInPage.
        JPopupMenu editMenu = new JPopupMenu();
        editMenu.add(getAction("cut-to-clipboard"));
        editMenu.add(getAction("copy-to-clipboard"));
        editMenu.add(getAction("paste-from-clipboard"));
        editMenu.addSeparator();
        editMenu.add(getAction("select-all"));
        editMenu.add(getAction("unselect"));
        editMenu.addSeparator();
        editMenu.add(getAction("FindInPage"));
        return editMenu;
    }

    private JPopupMenu makeViewMenu() {
        // Every check box starts selected, and each one is driven by its registered toggle action.
        JPopupMenu viewMenu = new JPopupMenu();
        JCheckBoxMenuItem tabCb = new JCheckBoxMenuItem(getAction("ToggleTabs"));
        tabCb.setSelected(true);
        JCheckBoxMenuItem flagCb = new JCheckBoxMenuItem(getAction("ToggleFlags"));
        flagCb.setSelected(true);
        JCheckBoxMenuItem nbCb = new JCheckBoxMenuItem(getAction("ToggleNavbar"));
        nbCb.setSelected(true);
        JCheckBoxMenuItem mCb = new JCheckBoxMenuItem(getAction("ToggleMedia"));
        mCb.setSelected(true);
        viewMenu.add(nbCb);
        viewMenu.add(tabCb);
        viewMenu.add(flagCb);
        viewMenu.add(mCb);
        return viewMenu;
    }

    /**
     * Button order: back, back history, forward, forward history, refresh, stop, print (not on the
     * pad), share, sync, edit, view, the animation, and in debug mode the debug menu. The
     * animation sits inside an empty button so that it lines up with the icons. editButton and
     * animator are kept in fields.
     */
    public JToolBar makeToolBar() {
        JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
        toolbar.setBorder(BorderFactory.createEmptyBorder(5, 4, 2, 0));
        toolbar.setFloatable(false);
        toolbar.setOpaque(false);
        addToolBarButton(toolbar, getAction("Back"), "back.png", "back_pressed.png", "Back");
        addToolBarButton(toolbar, getAction("BackPopup"), "down_arrow.png", "down_arrow_pressed.png", null);
        addToolBarButton(toolbar, getAction("Forward"), "forward.png", "forward_pressed.png", "Forward");
        addToolBarButton(toolbar, getAction("ForwardPopup"), "down_arrow.png", null, null);
        addToolBarButton(toolbar, getAction("Refresh"), "refresh.png", "refresh_pressed.png", "Refresh");
        addToolBarButton(toolbar, getAction("Stop"), "stop.png", "stop_pressed.png", "Stop");
        if (!Env.isPadOS()) {
            addToolBarButton(toolbar, getAction("Print"), "print.png", "print_pressed.png", "Print");
        }
        // share and sync the visible program (setCurrentProcess enables them for it)
        addToolBarButton(toolbar, getAction("Push"), "share.png", null, "Push");
        addToolBarButton(toolbar, getAction("Sync"), "sync.png", null, "Sync");
        editButton = addToolBarButton(toolbar, new PopupMenuAction(getMessage("Edit.Caption"),
                makeEditMenu()), "edit.png", "edit_pressed.png", "Edit.Caption");
        addToolBarButton(toolbar, new PopupMenuAction(getMessage("View.Caption"),
                makeViewMenu()), "view.png", "view_pressed.png", "View.Caption");
        JButton animButton = addToolBarButton(toolbar, null, null, null, null);
        animButton.setOpaque(false);
        animator = new AnimatedPanel(getDesignResource(TOOLBAR_ICONS
                + "spin-ball-blue.gif"));
        animButton.add(animator);
        if (isDebugMode()) {
            makeDebugButton(toolbar);
        }
        return toolbar;
    }

    private JToolBar makeMediaBar() {
        // Tooltips come from the message catalog and are stored on each action as its short
        // description, so the buttons pick them up. The play button is kept for the music panel.
        JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
        toolbar.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 2));
        toolbar.setFloatable(false);
        toolbar.setOpaque(false);
        // add prev button
        toolbar.addSeparator();
        String tooltip = getMessage("PrevSong");
        Action a = getAction("PrevSong");
        a.putValue(Action.SHORT_DESCRIPTION, tooltip);
        addToolBarButton(toolbar, a, "music_back.png", "music_back_pressed.png", null);
        // add next button
        tooltip = getMessage("NextSong");
        a = getAction("NextSong");
        a.putValue(Action.SHORT_DESCRIPTION, tooltip);
        addToolBarButton(toolbar, a, "music_next.png", "music_next_pressed.png", null);
        // add play button
        tooltip = getMessage("PlaySong");
        a = getAction("PlaySong");
        a.putValue(Action.SHORT_DESCRIPTION, tooltip);
        playButton = addToolBarButton(toolbar, a, "music_play.png",
                "music_play_pressed.png", null);
        // add stop button
        tooltip = getMessage("StopSong");
        a = getAction("StopSong");
        a.putValue(Action.SHORT_DESCRIPTION, tooltip);
        addToolBarButton(toolbar, a, "music_stop.png", "music_stop_pressed.png", null);
        return toolbar;
    }

    private void makeDebugButton(JToolBar toolbar) {
        // The debug menu entries are fetched by name, so every action here must be registered.
        // Reset is added only on the pad, matching initActions.
        JPopupMenu debugMenu = new JPopupMenu();
        debugMenu.add(getAction(ACTION_ADD_PACKAGE));
        debugMenu.add(getAction("OpenPepperFile"));
        debugMenu.add(getAction("ViewSource"));
        debugMenu.add(getAction("PrintDOM"));
        debugMenu.add(getAction("DebugPage"));
        debugMenu.add(new JCheckBoxMenuItem(getAction("PadMode")));
        debugMenu.add(getAction("ShowLog"));
        debugMenu.add(getAction("ShowNetworkInfo"));
        if (Env.isPadOS()) {
            debugMenu.add(getAction("Reset"));
        }
        debugMenu.add(getAction("ToggleDebugMode"));
        PopupMenuAction a = new PopupMenuAction("Debug", debugMenu);
        a.putValue(Action.SHORT_DESCRIPTION, getMessage(DEBUG_OPTIONS_KEY));
        addToolBarButton(toolbar, a, "debug.png", null, "Debug");
    }

    /**
     * tooltip is a message key, resolved first; a null key leaves any tooltip the action supplies.
     * The action's command and accelerator are copied onto the button, and the accelerator works
     * anywhere in the focused window. The text is cleared so only the icon shows, and borders,
     * focus paint, rollover, fill and margins are turned off for a flat look. A null action yields
     * a bare button, as used for the animation.
     */
    private JButton addToolBarButton(JToolBar toolbar, Action a, String normalImage,
            String pressedImage, String tooltip) {
        JButton button = null;
        if (a != null) {
            button = new JButton(a);
        } else {
            button = new JButton();
        }
        if (tooltip != null) {
            tooltip = getMessage(tooltip);
        }
        if (tooltip != null) {
            button.setToolTipText(tooltip);
        }
        if (a != null) {
            String actionCommand = (String) a.getValue(Action.ACTION_COMMAND_KEY);
            if (actionCommand != null) {
                button.setActionCommand(actionCommand);
            }
            KeyStroke keyStroke = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            if (keyStroke != null) {
                final JButton keyButton = button;
                button.registerKeyboardAction(a, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        }
        if (normalImage != null) {
            button.setIcon(toolbarIcon(normalImage));
        }
        if (pressedImage != null) {
            button.setPressedIcon(toolbarIcon(pressedImage));
        }
        button.setText("");
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setRolloverEnabled(false);
        button.setContentAreaFilled(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        toolbar.add(button);
        return button;
    }

    public ImageIcon toolbarIcon(String iconPath) {
        // Resolves an image in the toolbar image folder of the design resources.
        return new ImageIcon(getDesignResource(TOOLBAR_ICONS + iconPath));
    }

    private void initNorthPanel() {
        // The music panel exists before the media bar. setPlayButton comes after makeMediaBar
        // because that is where playButton is set. The bars and panels are made transparent over
        // the gradient.
        musicPanel = new MusicControlsPanel(this);
        m_toolBar = makeToolBar();
        tbPanel = new JPanel();
        tbPanel.setOpaque(false);
        tbPanel.setLayout(new PartitionLayout(false, "p, p, r", 0));
        m_mediaBar = makeMediaBar();
        m_mediaBar.setOpaque(false);
        musicPanel.setPlayButton(playButton);
        tbPanel.add(m_toolBar);
        tbPanel.add(m_mediaBar);
        tbPanel.add(musicPanel);
        tbUrlSplitPane = createUrlSearchPane();
        tbUrlSplitPane.setOpaque(false);
        northPanel = new GradientPanel(UIManager.getColor("PepperTopPanel.background1"),
                UIManager.getColor("PepperTopPanel.background2"));
        northPanel.setLayout(new BorderLayout(0, 0));
        northPanel.add(tbPanel, BorderLayout.NORTH);
        northPanel.add(tbUrlSplitPane, BorderLayout.CENTER);
        // hidden until setup is complete
        northPanel.setVisible(false);
    }

    void setupComplete() {
        // The login flag is set before fireLoggedIn so that the event can fire. The panels are
        // shown later on the event thread.
        setIsLoggedIn(true);
        SwingUtilities.invokeLater(new ShowPanelsTask(this));
        fireLoggedIn(false);
    }

    /**
     * Tells the login listeners (a package list or a program given at the start) once, when the
     * user is logged in (setup is complete) and finishInitialization has come to telling them: on
     * a first start that is when setup is finished, not at the Setup page's load.
     *
     * @param initDone true when called by finishInitialization
     */
    private void fireLoggedIn(boolean initDone) {
        // Either order ends in one event. On a normal start, setupComplete comes first and returns
        // here because nothing is due yet; finishInitialization then fires the event. On a first
        // start, finishInitialization only marks the event due, since the user isn't logged in,
        // and the setupComplete after setup fires it. The event is fired outside the lock.
        synchronized (this) {
            loginListenersDue |= initDone;
            if (!loginListenersDue || !isLoggedIn() || loginListenersTold) {
                return;
            }
            loginListenersTold = true;
        }
        fireLoginEvent("loggedIn");
    }

    public void setupRestart() {
        // Puts the frame back into its pre-setup state: tabs, flags and the top area hidden, and
        // tray popups off.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                tabsPanel.setVisible(false);
                m_flagPanel.setVisible(false);
                northPanel.setVisible(false);
                getSystemTray().enablePopups(false);
            }
        });
    }

    /**
     * Reset music controls after next song happens while playing a Song
     */
    public void resetMusicControls() {
    }

    public MediaListener getMediaListener() {
        // Needs the music panel made by initNorthPanel.
        return musicPanel.getListener();
    }

    public void toggleTabs() {
        // The choice is stored so that setCurrentProcess keeps tabsPanel hidden while tabs are
        // off.
        if (tabsPanel.isVisible()) {
            tabsPanel.setVisible(false);
            setShowTabs(false);
        } else {
            tabsPanel.setVisible(true);
            setShowTabs(true);
        }
    }

    private void setShowTabs(boolean state) {
        showTabs = state;
    }

    private boolean getShowTabs() {
        return showTabs;
    }

    protected void setShowFlags(boolean state) {
        showFlags = state;
    }

    protected boolean getShowFlags() {
        return showFlags;
    }

    public void toggleFlags() {
        if (m_flagPanel.isVisible()) {
            m_flagPanel.setVisible(false);
            setShowFlags(false);
        } else {
            m_flagPanel.setVisible(true);
            setShowFlags(true);
        }
    }

    public void toggleToolbar() {
        // These toggles flip the visibility of the toolbar area, the URL and search row, and the
        // media bar, without storing the state.
        if (tbPanel.isVisible()) {
            tbPanel.setVisible(false);
        } else {
            tbPanel.setVisible(true);
        }
    }

    public void toggleNavbar() {
        if (tbUrlSplitPane.isVisible()) {
            tbUrlSplitPane.setVisible(false);
        } else {
            tbUrlSplitPane.setVisible(true);
        }
    }

    public void toggleMedia() {
        if (m_mediaBar.isVisible()) {
            m_mediaBar.setVisible(false);
        } else {
            m_mediaBar.setVisible(true);
        }
    }

    final void finishInitialization() {
        // Runs once, on initializeFrame's minimum-priority thread rather than the event thread. It
        // removes the splash, logs the startup time and installs the shutdown hook. It then
        // processes suite installs and starts update checks, window tracking, sounds, chat, mDNS,
        // pad helpers, network, help and sharing. Finally it enables the browsing actions and
        // tells the login listeners.
        log.debug("starting initialization after first page load");

        // The splash screen is removed: a SplashScreen where Boot made one (not Linux, or the
        // pad2), else the frame's glass pane (Boot).
        if (!Env.isLinuxOS() || Env.isPad2()) {
            // remove the splash screen
            ClientManager.getInstance().getSplashScreen().remove();
            m_progFrame.setFocusableWindowState(true);
            if (Env.isPadOS()) {
                // make sure the frame is the correct size.
                Dimension dim = m_progFrame.getSize();
                log.debug("Binder finishInit: Keeper size is: " + dim.width + "," + dim.height);
                // On the pad, the frame is hidden while it is resized to 800 by 600 and then shown
                // again.
                if (dim.width != 800 || dim.height != 600) {
                    log.debug("Binder finishInit: forcing keeper size to 800, 600");
                    m_progFrame.setVisible(false);
                    m_progFrame.setSize(new Dimension(800, 600));
                    m_progFrame.setVisible(true);
                }
            }
        } else {
            m_progFrame.getGlassPane().setVisible(false);
            m_progFrame.repaint();
        }
        long endTime = System.currentTimeMillis();
        // Measured from Boot.startTime. On the pad, printStartupTime adds the time since the OS
        // booted.
        long timeToLoad = endTime - Boot.startTime;
        log.info("First page load complete after " + timeToLoad + "ms");
        if (Env.isPadOS()) {
            printStartupTime(timeToLoad);
        }
        // register a shutdown hook to save the data of all packages
        Runtime.getRuntime().addShutdownHook(new BinderShutdownHook(this, this));
        // BINDER PROGRAM SPECIFIC INITIALIZATION
        enableAction("Back", false);
        enableAction("Forward", false);
        try {
            // A failure is logged and startup goes on.
            ClientManager.getInstance().processSuiteInstalls();
        } catch (Exception e) {
            log.error("IOException while checking for suite install", e);
        }
        // On Windows a single background check runs once; on the pad, a loop further down repeats
        // the check.
        if (Env.isWindows()) {
            // check for updates in the background
            Thread t = new Thread() {
                public void run() {
                    try {
                        checkUpdates();
                    } catch (Exception e) {
                        log.error("exception while checking for updates", e);
                    }
                }
            };
            t.start();
        }
        // Window activation tracking starts here, so isBinderActive stays at its initial true
        // until the first window event.
        getCommonActionManager().registerKeyboardActions();
        Object listener = new BinderWindowListener(this);
        m_progFrame.addWindowListener((WindowListener) listener);
        initSounds();
        // chat service and message catalogs
        ClientManager.getInstance().setChatService(ChatManager.getService());
        Env.populateDirectoryNames(getMessageCatalog());
        MailUtils.setMessageCatalog(getMessageCatalog());
        ClientManager.getInstance().getMDNS();
        // set the mDNS platform suffix
        MDNSService.setPlatformSuffix(getMessageCatalog());
        if (Env.isPadOS()) {
            initPadHelpers();
            Long update_override = Long.getLong("check.updates");
            if (update_override != null) {
                update_check_interval = update_override.longValue() * 60L * 1000;
                log.info("setting update interval to " + update_check_interval);
            }
        }
        try {
            initNetwork();
        } catch (Exception e) {
            log.error("caught exception in initNetwork", e);
        }
        initHelp();
        initSharing();
        startChat();
        musicPanel.enablePlaybackActions(true);
        // The browsing actions are enabled on the event thread. Push and Sync are enabled only
        // when the binder allows them, and init turns both allowances off.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getViewPrevAction().setEnabled(true);
                getViewNextAction().setEnabled(true);
                getAction("Refresh").setEnabled(true);
                getAction("Print").setEnabled(true);
                if (getAllowSharing()) {
                    getAction("Push").setEnabled(true);
                }
                if (getAllowSync()) {
                    getAction("Sync").setEnabled(true);
                }
            }
        });
        // This is the finishInitialization side of fireLoggedIn.
        fireLoggedIn(true);
        log.debug("finished initialization after first page load");
        // In emulation mode the pad mode action is run, and the pad helpers are made as they are
        // on a real pad.
        if (isEmulationMode()) {
            getAction("PadMode").actionPerformed(null);
            initPadHelpers();
        }
        if (Env.isPadOS()) {
            // check for updates periodically
            Thread t = new Thread() {
                public void run() {
                    try {
                        // Checks, then sleeps for update_check_interval, for the life of the
                        // process. An exception or an interruption is logged and ends the loop.
                        while (true) {
                            checkUpdates();
                            Thread.sleep(update_check_interval);
                        }
                    } catch (Exception e) {
                        log.error("exception in update check thread", e);
                    }
                }
            };
            t.start();
        }
        log.debug("finished postLogin tasks");
    }

    public synchronized void showWebPage(AbstractPepperProgram prog, String urlString,
            String sectionId) {
        try {
            boolean error = false; // set when the url can't be corrected
            log.debug("in showWebPage url=" + urlString);
            // check if it's a link to a page
            if (urlString.startsWith("pepper://")) {
                animate(true, true);
                URL theURL = new URL(urlString);
                String ppldURL = URLUtils.getAttrValue(theURL, "ppld");
                if (ppldURL != null) {
                    PepperURLConnection.launchPackage(ppldURL, theURL);
                } else {
                    prog.showPageCheckHistory(HyperlinkHelper.getPage(prog, new URL(urlString)),
                            true);
                }
                return;
            } else {
                animate(true, false);
                if (!urlString.startsWith("chrome://")
                        && !urlString.startsWith("about:")
                        && !urlString.startsWith("view-source:")
                        && !urlString.startsWith("javascript:")) {
                    // try to correct any malformed urls
                    URL theURL = URLUtils.checkURL(urlString);
                    if (theURL == null) {
                        error = true;
                    } else {
                        urlString = theURL.toString();
                    }
                }
            }
            // The target section is the named one, or the program's current section.
            Section theSection = null;
            if (sectionId != null) {
                theSection = prog.getSection(sectionId);
            } else {
                theSection = prog.getCurrentSection();
            }
            // The program's own web section is used when the program supports web pages and the
            // target is a WebSection. Otherwise the page goes to the first installed browser
            // package.
            if (prog != null && prog.supportsWebPages()
                    && theSection instanceof WebSection) {
                handleShowWebPage(prog, urlString, error, theSection.getId());
            } else {
                // need to show by default in browser
                List browserList = PackageLocator.findPackages("browser");
                // With no browser package, the animation stops and nothing is shown.
                if (browserList.size() == 0) {
                    log.error("Browser package not installed so can't show webpage");
                    animate(false);
                    return;
                } else {
                    NameValue nv = (NameValue) browserList.get(0);
                    String packageID = (String) nv.getValue();
                    AbstractPepperProgram app = ProcessMgr.getInstance().getPackage(
                            packageID);
                    // A browser that isn't running yet is launched with the URL as its initial
                    // page. A running one is made visible and then loads the URL.
                    if (app == null) {
                        PackageLocator.launchPackage(packageID, null, urlString, true);
                        return;
                    } else {
                        PepperProgramProcess process = (PepperProgramProcess) ProcessMgr.getInstance().getProcess(
                                app.getPID());
                        PackageContext context = app.getPackageContext();
                        // about to set focus to the browser, make sure it's
                        // initialized so the pepper flag won't have focus too
                        if (!context.isInitialized()) {
                            // Marking it initialized and clearing its init page keeps
                            // setCurrentProcess from loading the browser's own initial page over
                            // this one.
                            context.setIsInitialized(true);
                            // clear out init page prefs for browser so next
                            // activation won't re-setup the page
                            app.setNeedsRefresh(false);
                            process.setInitPageURL(null);
                            process.setInitPageArg(null);
                        }
                        setCurrentProcess(app.getPID().intValue());
                        handleShowWebPage(app, urlString, error, sectionId);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error showing web page", e);
            animate(false);
        }
    }

    /**
     * sectionId names the preferred section. When it is null or not a web section, the current
     * section is used if it is a web section, else the default web section. An existing view is
     * reused when the container is initialized and the section has a view. Otherwise a web section
     * is created if none was found, and a new view is made. The view loads the URL, or the error
     * page when the URL couldn't be corrected; the section is then selected and its card shown on
     * the event thread.
     */
    private void handleShowWebPage(AbstractPepperProgram prog, String urlString,
            boolean error, String sectionId) throws Exception {
        WebSection theSection = null;
        if (sectionId == null) {
            theSection = getAWebSection(prog);
        } else {
            Section section = prog.getSectionMgr().getSection(sectionId);
            if (section instanceof WebSection) {
                theSection = (WebSection) section;
            } else {
                theSection = getAWebSection(prog);
            }
        }
        WebBrowserContainer browserContainer = prog.getWebBrowserContainer();
        WebBrowserView browserView = null;
        // check for an existing web section
        if (browserContainer.isInitialized() && theSection != null
                && theSection.getViewId() != null) {
            browserView = browserContainer.getView(theSection.getViewId());
            if (error) {
                showErrorPage(browserView, null, urlString);
            } else {
                browserView.loadURI(urlString);
            }
        } else {
            // create a view for the section, made first where the program has no web section
            if (theSection == null) {
                theSection = prog.createWebSection(null);
            }
            browserView = browserContainer.createView(theSection);
            if (error) {
                showErrorPage(browserView, null, urlString);
            } else {
                browserView.loadURI(urlString);
            }
        }
        final TabbedSectionMgr sectionMgr = (TabbedSectionMgr) prog.getSectionMgr();
        final Section destSection = theSection;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sectionMgr.selectSection(destSection.getId());
                sectionMgr.showCard(destSection);
            }
        });
    }

    private WebSection getAWebSection(AbstractPepperProgram prog) {
        // When the current section isn't a WebSection, this returns whatever getDefaultWebSection
        // gives. handleShowWebPage creates a section when the result is null.
        WebSection theSection = null;
        if (prog.getCurrentSection() instanceof WebSection) {
            theSection = (WebSection) prog.getCurrentSection();
        } else {
            theSection = prog.getSectionMgr().getDefaultWebSection();
        }
        return theSection;
    }

    /**
     * A blank errorText is replaced by the URL error message, with the URL HTML-escaped. The
     * ampersand is escaped first so that the entities added after it are not escaped twice: a<b&c
     * becomes a&lt;b&amp;c. The text is wrapped in a minimal HTML page and loaded into the view
     * from UTF-8 bytes, with the URL passed along. Load failures are logged.
     */
    public void showErrorPage(WebBrowserView view, String errorText, String url) {
        if (errorText == null || errorText.trim().equals("")) {
            // escape the url so it can't inject markup into the page
            String safeUrl = url == null ? null : url.replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;");
            errorText = getMessageCatalog().getMessage(URL_ERROR_TEXT_KEY, safeUrl);
        }
        log.error(errorText);
        String theHtml = "<html><head><title>Error</title></head><body>" + errorText + "</body></html>";
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(theHtml.getBytes("UTF-8"));
            view.loadPage(stream, url);
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * With show set and no thumbPath, the name and thumbnail are taken from the package's listing,
     * when there is one. The label panel is at least 275 wide. The single splash popup is reused
     * with new content, any wait popup is hidden, and the splash is centred on the frame the same
     * way as the wait popup. With show false, the splash is just hidden.
     */
    public void showPackageSplashScreen(String packageId, String packageName,
            String thumbPath, final boolean show) {
        if (show) {
            if (thumbPath == null) {
                log.info("thumbPath not passed into showPackageSplash, so looking up"
                        + " in package.xml");
                List pkgList = getContentSectionPage().findPackages(packageId, null);
                if (pkgList != null && pkgList.size() > 0) {
                    log.debug("found package!!");
                    Element pkgElement = ((SectionPage.PackageInfo) pkgList.get(0)).getElement();
                    packageName = pkgElement.getAttributeValue("name");
                    Element thumbEl = pkgElement.getChild("thumbImage");
                    if (thumbEl != null) {
                        thumbPath = thumbEl.getText();
                    }
                }
            }
            ImageIcon icon = null;
            JLabel label = null;
            GradientPanel panel = new GradientPanel(
                    UIManager.getColor("PepperFlagPanel.background"),
                    UIManager.getColor("PepperFlagPanel.background2"));
            panel.setLayout(new FlowLayout(FlowLayout.LEFT));
            String text = getMessage(SPLASHSCREEN_TEXT_KEY, packageName);
            if (thumbPath != null) {
                icon = new ImageIcon(getDataResource(thumbPath));
                label = new JLabel(text, icon, JLabel.CENTER);
                label.setFont(UIManager.getFont("ProgressBar.font"));
            } else {
                label = new JLabel(text);
            }
            panel.add(label);
            int panelWidth = panel.getPreferredSize().width;
            if (panelWidth < 275) // at least that wide so width is consistent
            {
                panelWidth = 275;
            }
            panel.setPreferredSize(new Dimension(panelWidth,
                    panel.getPreferredSize().height));
            if (splashMenu == null) {
                splashMenu = new JPopupMenu();
                splashMenu.setBorder(UIManager.getBorder("Menu.border"));
                splashMenu.setBackground(UIManager.getColor("Pepper.background"));
                splashMenu.add(panel);
            } else {
                splashMenu.removeAll();
                splashMenu.add(panel);
            }
            // get the main frame
            JFrame frame = getMainFrame();
            // get its size
            int frameWidth = frame.getWidth();
            int frameHeight = frame.getHeight();
            // get popup's preferred x,y relative to frame
            Dimension prefSize = splashMenu.getPreferredSize();
            int xOffset = (frameWidth - prefSize.width) / 2;
            int yOffset = (frameHeight - prefSize.height) / 2;
            if (waitMenu != null) {
                waitMenu.setVisible(false);
            }
            // show the popup
            splashMenu.show(frame, xOffset, yOffset);
        } else {
            if (splashMenu != null) {
                splashMenu.setVisible(false);
            }
        }
    }

    /**
     * Install program callback
     */
    public void registerProgram(PackageInstallEvent pie) throws Exception {
        // The package's images are copied into data/thumbnails first. A missing install section
        // falls back to the default package section; if that is missing too, the package is not
        // listed and the method returns. The listing entry is marked new, and the page is modified
        // only when adding succeeds. A failure while adding browser prefs is logged. When a
        // listing page is on screen, it is refreshed on the event thread.
        PepperProgramConfig config = makeConfig(pie, true);
        String sectionId = pie.getDefaultSectionId();
        Section section = null;
        section = getSection(sectionId);
        if (section == null) {
            section = getSection(DEFAULT_PACKAGE_INSTALL_SECTION_ID);
            if (section == null) {
                log.error("Request installation section not found, and default section "
                        + DEFAULT_PACKAGE_INSTALL_SECTION_ID + " was not found.  Package"
                        + " WAS NOT installed: " + config.getDisplayName());
                return;
            }
            log.debug("Installation section: " + sectionId + " not found. Package to be"
                    + " installed to Keeper's default section:  "
                    + section.getName());
        }
        SectionPage tocPage = section.getSectionPage();
        if (tocPage instanceof ProgramListingSectionPage) {
            boolean result = ((ProgramListingSectionPage) tocPage).addProgram(
                    config, "new");
            if (result) {
                getPageMgr().modify(tocPage, false);
            }
        }
        if (!pie.isQuietMode()) {
            writeStatus(getMessageCatalog().getMessage(PACKAGE_INSTALLED_KEY,
                    config.getDisplayName()), true);
        }
        try {
            ((MozillaContainer) getBrowserContainer()).addPackagePrefs(pie.getPackageId());
        } catch (Exception pe) {
            log.error(pe);
        }
        final Page currentPage = getCurrentPage();
        if (currentPage instanceof ProgramListingSectionPage
                || currentPage instanceof ContentSectionPage) {
            // refresh so the new program shows up
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    log.debug("calling refresh for page " + currentPage.getId());
                    refreshCurrentPage();
                }
            });
        }
    }

    /**
     * The icon and thumbnail paths are the ones copyThumbnail returns, which lie under
     * data/thumbnails/<id>/ when copying. MIME types and download domains are taken from the
     * package's JNLP information.
     */
    private PepperProgramConfig makeConfig(PackageInstallEvent pie, boolean copyThumbnail) {
        String theUrl = pie.getURL();
        String packageId = pie.getPackageId();
        Properties props = new Properties();
        props.setProperty(PepperProgramConfig.DISPLAY_NAME, pie.getDisplayName());
        log.info("register program called with url=" + theUrl);
        String iconPath = copyThumbnail(packageId, pie.getIconImage(),
                pie.getIconImageAsStream("design.zip"),
                copyThumbnail);
        String thumbPath = copyThumbnail(packageId, pie.getThumbImage(),
                pie.getThumbImageAsStream("design.zip"),
                copyThumbnail);
        props.setProperty(PepperProgramConfig.URL, theUrl);
        props.setProperty(PepperProgramConfig.UNIQUE_ID, packageId);
        props.setProperty(PepperProgramConfig.DESCRIPTION, pie.getDescription());
        props.setProperty(PepperProgramConfig.ICON, iconPath);
        props.setProperty(PepperProgramConfig.THUMB_IMAGE, thumbPath);
        props.setProperty(PepperProgramConfig.PROGRAM_TYPE, pie.getPackageType());
        PepperProgramConfig config = new PepperProgramConfig(props);
        log.info("mimeTypes size="
                + pie.getJNLPDescriptor().getInformationDesc().getMimeTypes().size());
        config.setObjectProperty(PepperProgramConfig.MIME_TYPES,
                pie.getJNLPDescriptor().getInformationDesc().getMimeTypes());
        config.setObjectProperty(PepperProgramConfig.DOWNLOAD_DOMAIN_TYPES,
                pie.getJNLPDescriptor().getInformationDesc().getDownloadDomainList());
        return config;
    }

    /**
     * Updates the program entry of an installed package from its JNLP descriptor.
     */
    void updateProgramEntry(String packageId, JNLPDescriptor jnlpDesc) throws Exception {
        // The section page must be a ProgramListingSectionPage. Any failure while building,
        // modifying or saving is logged, not thrown.
        log.debug("in updateProgramEntry");
        String sectionId = getContentSectionPage().findSectionForPackage(packageId);
        Section section = getSection(sectionId);
        if (section == null) {
            log.error("Couldn't find section for sectionID " + sectionId + " in package "
                    + packageId);
            return;
        }
        SectionPage sectionPage = section.getSectionPage();
        try {
            // Only the id and the descriptor's lists: no thumb image leaves the thumbnail as it is.
            Properties props = new Properties();
            props.setProperty(PepperProgramConfig.UNIQUE_ID, packageId);
            PepperProgramConfig config = new PepperProgramConfig(props);
            config.setObjectProperty(PepperProgramConfig.MIME_TYPES,
                    jnlpDesc.getInformationDesc().getMimeTypes());
            config.setObjectProperty(PepperProgramConfig.DOWNLOAD_DOMAIN_TYPES,
                    jnlpDesc.getInformationDesc().getDownloadDomainList());
            ((ProgramListingSectionPage) sectionPage).modifyProgram(config);
            savePage(sectionPage, section, false);
        } catch (Exception e) {
            log.error("error saving section page:", e);
        }
    }

    protected boolean isLoginPage(PageInfo pageInfo) {
        // True only for the personal settings page opened in a NoTabSection.
        String pageId = pageInfo.getPage().getId();
        Section section = pageInfo.getSection();
        if (section instanceof NoTabSection && pageId.equals(PERSONAL_SETTINGS_PAGE)) {
            return true;
        }
        return false;
    }

    /**
     * initialized becomes true only after finishInitialization returns. Until then animate does
     * nothing. The first page loads can come one after another before that (the Setup page and
     * the page it shows), so only the first call starts the thread: a second one would start
     * the services and pad helpers twice (two battery gauges in the tray, each polling).
     */
    public void initializeFrame() {
        // The lock is the class because both flags are static. If finishInitialization throws,
        // initialized stays false and initializing stays true, so no later call tries again.
        synchronized (BinderProgram.class) {
            if (initialized || initializing) {
                return;
            }
            initializing = true;
        }
        Thread t = new Thread() {
            public void run() {
                finishInitialization();
                initialized = true;
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public void doLogin() {
    }

    public void focusJRex() {
        // Only an active view that is a MozillaBrowserView is given the focus; any other case is
        // logged.
        WebBrowserView view = getBrowserContainer().getActiveView();
        if (view != null && view instanceof MozillaBrowserView) {
            log.debug("focusJRex - calling requestFocus on view=" + view.getViewId());
            view.requestFocus();
        } else {
            log.error("focusJRex - active view not WebBrowserView");
        }
    }

    /**
     * Gives the pointer's focus to the active Mozilla view.
     */
    public void pointerJRex() {
        focusJRex();
    }

    /**
     * Nothing to clear: the Binder keeps no state for the browser view that loses the focus.
     */
    public void clearJRexView() {
    }

    /**
     * Location 2 opens the page in a new web section of the program; 0 (existing tab) and 1 (no
     * forced tab) show it as showWebPage(prog, url, target) does, target naming the section.
     */
    public void showWebPage(AbstractPepperProgram prog, String urlString, String target,
            int location) {
        // For example, with location 2 and a program that supports web pages, the new section's id
        // becomes the target. If no section is made, the given target stands.
        if (location == 2 && prog != null && prog.supportsWebPages()) {
            WebSection webSection = prog.createWebSection(urlString);
            if (webSection != null) {
                target = webSection.getId();
            }
        }
        showWebPage(prog, urlString, target);
    }

    /**
     * Full screen hides the panels above and below the programs and maximizes the frame; the
     * next call shows them again and restores the frame.
     */
    public void toggleFullScreen() {
        // Only the top and bottom panels are hidden; the program cards and tabs stay on screen.
        fullScreen = !fullScreen;
        northPanel.setVisible(!fullScreen);
        southPanel.setVisible(!fullScreen);
        m_progFrame.setExtendedState(fullScreen ? JFrame.MAXIMIZED_BOTH : JFrame.NORMAL);
    }

    /**
     * The Binder's toolbar and URL bar serve every section, web or not, so they stay as the View
     * menu leaves them.
     */
    public void showWebToolBar(boolean show) {
    }

    /**
     * The pop-up blocker's tray icon belongs to one browser view: it shows while the given
     * section's view has blocked pop-ups, and goes for any other section.
     */
    public void showPopupBlockingIcon(AbstractPepperProgram prog, Section section) {
        SystemTray tray = getSystemTray();
        // The icon is removed first, so the tray holds at most one pop-up icon. It is added back
        // only when the section's view is a MozillaBrowserView with blocked items.
        tray.remove(POPUP_BLOCKING_TRAY_ID);
        if (section == null || section.getViewId() == null
                || prog.getBrowserContainer() == null) {
            return;
        }
        try {
            WebBrowserView view = prog.getBrowserContainer().getView(section.getViewId());
            if (view instanceof MozillaBrowserView) {
                Object trayObj = ((MozillaBrowserView) view).getPopupBlockedTrayObject();
                if (trayObj instanceof MozillaPopupListener.PopupBlockedTrayObject
                        && ((MozillaPopupListener.PopupBlockedTrayObject) trayObj).hasItems()) {
                    tray.add((MozillaPopupListener.PopupBlockedTrayObject) trayObj);
                }
            }
        } catch (Exception e) {
            log.error("couldn't find the view of section " + section.getId(), e);
        }
    }

    public void checkUpdates() {
        // No check runs while the page properties mark setup as active, or while a package update
        // is in progress. The first run of a new or upgraded install checks at once. Later calls
        // check only when more than UPDATE_CHECK_INTERVAL has passed since the last scheduled
        // check, which then records the time.
        String setupActiveProp = getPageProperties().getProperty("setup");
        boolean setupActive = setupActiveProp != null && setupActiveProp.equals("true");
        if (!setupActive
                && !CheckPackageUpdatesAction.isUpdateinProgress()) {
            if (ClientManager.getInstance().isFirstRun()) {
                log.info("First run of new or upgraded Keeper: Auto-checking for"
                        + " application updates");
                CheckUpdatesDialog updatesDialog = new CheckUpdatesDialog(getMainFrame(),
                        true, false, true, true);
                updatesDialog.dispose();
            } else if (System.currentTimeMillis() - lastUpdateCheckTime > UPDATE_CHECK_INTERVAL) {
                log.debug("Scheduled auto-check for software updates");
                lastUpdateCheckTime = System.currentTimeMillis();
                CheckUpdatesDialog updatesDialog = new CheckUpdatesDialog(getMainFrame(),
                        true, true, false);
                // dispose() to release the dialog
                updatesDialog.dispose();
            }
        }
    }

    /**
     * The search text is form-encoded with the platform default charset, so a b&c becomes a+b%26c.
     */
    protected String makeGoogleURL(String searchString) {
        String encString = URLEncoder.encode(searchString);
        return "http://www.google.com/search?q=" + encString;
    }

    /**
     * Encodes as UTF-8, falling back to the platform default if that encoding throws.
     */
    protected String makeYahooURL(String searchString) {
        String encString;
        try {
            encString = URLEncoder.encode(searchString, "UTF-8");
        } catch (IOException e) {
            encString = URLEncoder.encode(searchString);
        }
        return "http://search.yahoo.com/search?p=" + encString
                + "&ei=UTF-8&rls=vendor.example:en-US:official&fr=moz2";
    }

    /**
     * Uses the same default-charset encoding as makeGoogleURL.
     */
    protected String makeAmazonURL(String searchString) {
        String encString = URLEncoder.encode(searchString);
        return "http://www.amazon.com/exec/obidos/external-search?field-keywords="
                + encString + "&mode=blended&tag=YOUR_AFFILIATE_TAG&sourceid=Mozilla-search";
    }

    /**
     * The first field of /proc/uptime is seconds since boot, so 42.50 gives 42500 ms; with a load
     * time of 20000 ms, the OS share is logged as 22500 ms. The rest of the file is read through
     * before it is closed, and any failure is logged.
     */
    protected void printStartupTime(long timeToLoad) {
        File procFile = new File("/proc/uptime");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(procFile));
            String tmp = reader.readLine();
            int index = tmp.indexOf(" ");
            String uptimeStr = tmp.substring(0, index);
            long uptime = (long) (new Float(uptimeStr).floatValue() * 1000);
            log.info("Time booting Linux: " + (uptime - timeToLoad) + "ms");
            log.info("Total startup time: " + uptime + "ms");
            while (tmp != null) {
                tmp = reader.readLine();
            }
        } catch (Exception e) {
            log.error("Couldn't read uptime", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ee) {
                }
            }
        }
    }

    /* External interface */
    /*
     * Returns the following path values to Pepper for these types: data/Settings/User
     * data/Settings/Mail
     */
    public List getTypes() {
        // Returns a new list on each call, holding the two settings page ids.
        ArrayList ret = new ArrayList();
        ret.add(PERSONAL_SETTINGS_PAGE);
        ret.add(MAIL_SETTINGS_PAGE);
        return ret;
    }

    public List findPages(String type, String expression) {
        List ret = null;
        // only settings pages are returned
        if (type.startsWith("data/Settings")) {
            // Only types starting with data/Settings are served; any other type, or a page that
            // can't be loaded, returns null. The page is loaded inside a privileged block, and the
            // expression is matched by JDOMUtils.findNodes under the page data's lock. Every match
            // is cloned, so callers get copies; matches that are neither documents nor content are
            // dropped.
            Page page = (Page) AccessController.doPrivileged(new SecureFindPage(this,
                    type, SETTINGS_TOC_PAGE));
            if (page == null) {
                return ret;
            }
            Document pageData = page.getPageData();
            synchronized (pageData) {
                List nodes = JDOMUtils.findNodes(pageData, expression);
                ret = new ArrayList(nodes.size());
                Iterator nodeIter = nodes.iterator();
                while (nodeIter.hasNext()) {
                    Object node = nodeIter.next();
                    // clone the nodes so they can't be modified
                    if (node instanceof Document) {
                        ret.add(((Document) node).clone());
                    } else if (node instanceof Content) {
                        ret.add(((Content) node).clone());
                    }
                }
            } // end synchronized(pageData)
        }
        return ret;
    }

    /**
     * Replaces the data of a page in the settings section and saves it
     */
    public void updatePage(String pageID, Object data) {
        // Replaces and saves any page of the settings section, both inside privileged blocks. Data
        // that isn't a Document, or a page that can't be found, is logged and ignored.
        if (data instanceof Document) {
            Document theDoc = (Document) data;
            Page page = (Page) AccessController.doPrivileged(new SecureFindPage(this,
                    pageID, SETTINGS_TOC_PAGE));
            if (page == null) {
                log.warn("Mail settings page not found. What'd you do?");
                return;
            }
            page.setPageData(theDoc);
            // may as well save it
            AccessController.doPrivileged(new SecureSavePage(page));
        } else {
            log.warn("Data must be a JDOM Document");
            return;
        }
    }

    /**
     * Listens for the enter key in the search field and for search button actions
     */
    static class SearchFieldListener extends KeyAdapter implements ActionListener {
        /**
         * Enter triggers a search on key release off the pad, and on key press on the pad, and the
         * key event is consumed. Searches go to the FindBox action on the event thread, with the
         * field as source. Nothing happens while the user isn't logged in.
         */
        boolean isPad = false;
        final BinderProgram binder;

        public SearchFieldListener(BinderProgram binder) {
            this.binder = binder;
            isPad = Env.isPadOS();
        }

        public void actionPerformed(ActionEvent event) {
            if (!isLoggedIn()) {
                return;
            }
            // The search button only has its selection cleared; its popup action opens the menu.
            if (event.getSource() == binder.searchEntryButton) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        binder.searchEntryButton.setSelected(false);
                    }
                });
            } else {
                doSearch();
            }
        }

        public void keyReleased(KeyEvent e) {
            if (!isLoggedIn()) {
                return;
            }
            if (!isPad) {
                handleEnterKey(e);
            }
        }

        public void keyPressed(KeyEvent e) {
            if (!isLoggedIn()) {
                return;
            }
            if (isPad) {
                handleEnterKey(e);
            }
        }

        private void handleEnterKey(KeyEvent e) {
            if (KeyEvent.VK_ENTER == e.getKeyCode()) {
                e.consume();
                doSearch();
            }
        }

        private void doSearch() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    binder.getAction("FindBox").actionPerformed(
                            new ActionEvent(binder.searchEntryField,
                                    ActionEvent.ACTION_PERFORMED, "FindBox"));
                }
            });
        }
    }

    /**
     * Let's the Binder handle the showing and hiding of the progress dialog
     */
    class BinderThreadListener implements ThreadEventListener {
        /**
         * On start, shows the status bar progress with the label, or with the working message when
         * there is none; with a dialog, only the indeterminate mode is set. On completion, hides
         * the bar but keeps its text, or closes and disposes the dialog and clears
         * showingProgressDialog. Any final message from the event is then shown as non-transient
         * status.
         */
        private String label = null;
        private boolean indeterminate = false;
        private boolean showProgressDialog = false;

        public BinderThreadListener(String label, boolean indeterminate,
                boolean showProgressDialog) {
            this.label = label;
            this.indeterminate = indeterminate;
            this.showProgressDialog = showProgressDialog;
        }

        public void threadStarted(ThreadEvent event) {
            if (!showProgressDialog) {
                if (label == null) {
                    showProgressBar(getMessage(WORKING_KEY), indeterminate);
                } else {
                    showProgressBar(label, indeterminate);
                }
            } else {
                // the progress dialog is already showing, only set its bar mode
                if (indeterminate) {
                    progressDialog.getProgressBar().setIndeterminate(indeterminate);
                }
            }
        }

        public void threadCompleted(ThreadEvent event) {
            if (!showProgressDialog) {
                hideProgressBar(false);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressDialog.setVisible(false);
                        progressDialog.dispose();
                        showingProgressDialog = false;
                    }
                });
            }
            // put this in after progress bar hides as they will clobber the status
            String finalMsg = event.getThreadCompeletedText();
            if (finalMsg != null && !finalMsg.trim().equals("")) {
                m_statusBar.showStatusMessage(finalMsg, true, false);
            }
        }
    }

    /**
     * Saves the prefs and data of all programs when the JVM exits without a binder
     * shutdown
     */
    static class BinderShutdownHook extends Thread {
        /**
         * finishInitialization passes the same binder as both constructor arguments. At JVM exit
         * the hook stops the stdout redirect, saves every program's prefs and data unless
         * shutdownBinder started the exit, and stops WinUtils on Windows. Errors are printed to
         * standard error.
         */
        private BinderProgram binder = null;
        final private BinderProgram outer;

        public BinderShutdownHook(BinderProgram outer, BinderProgram binder) {
            this.outer = outer;
            this.binder = binder;
        }

        public void run() {
            try {
                // no more I/O
                StdoutToLog.stop();
                if (binder != null && !outer.shutdownFromBinder) {
                    System.out.println("BinderShutdownHook calling savePackageData()");
                    savePrefsAndData();
                }
                if (Env.isWindows()) {
                    WinUtils.stop();
                }
            } catch (Throwable t) {
                System.err
                        .println("Error running shutdown hook: " + t.getMessage());
                t.printStackTrace();
            }
        }

        /**
         * Each program is saved separately, so one failure is printed and the rest are still
         * saved.
         */
        private void savePrefsAndData() throws Exception {
            ProcessMgr pMgr = ProcessMgr.getInstance();
            Iterator iter = pMgr.getProcessEntries();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (!(obj instanceof PepperProgramProcess)) {
                    continue;
                }
                PepperProgramProcess process = (PepperProgramProcess) obj;
                AbstractPepperProgram theProg = process.getProgram();
                if (theProg != null) {
                    try {
                        System.out.println("saving prefs for " + theProg);
                        theProg.savePrefs(true);
                        System.out.println("saving data for " + theProg);
                        theProg.saveData(false);
                    } catch (Throwable t) {
                        System.err.println("Error saving prefs for " + theProg);
                        t.printStackTrace();
                    }
                }
            }
        }
    } // end class BinderShutdownHook

    /**
     * Listen for resize/move events so the frame size and location can be saved in
     * the prefs
     */
    static class MainFrameListener extends ComponentAdapter {
        /**
         * Off the pad, copies the frame's position and size into the binder fields that savePrefs
         * writes.
         */
        boolean isPad = false;
        final private BinderProgram outer;

        public MainFrameListener(BinderProgram outer) {
            this.outer = outer;
            isPad = Env.isPadOS();
        }

        public void componentMoved(ComponentEvent e) {
            log.debug("in componentMoved");
            if (!isPad) {
                if (outer.getMainFrame() != null) {
                    outer.frameXPos = outer.getMainFrame().getLocation().x;
                    outer.frameYPos = outer.getMainFrame().getLocation().y;
                    log.debug("X Pos: " + outer.frameXPos);
                    log.debug("Y Pos: " + outer.frameYPos);
                }
            }
        }

        public void componentResized(ComponentEvent e) {
            log.debug("in componentResized");
            if (!isPad) {
                if (outer.getMainFrame() != null) {
                    outer.frameWidth = outer.getMainFrame().getWidth();
                    outer.frameHeight = outer.getMainFrame().getHeight();
                }
            }
        }
    } // end class MainFrameListener

    /**
     * Handle window events
     */
    static class BinderWindowListener extends WindowAdapter {
        /**
         * Added in finishInitialization. Keeps binderActive in step with the frame, and stops the
         * blinking when the frame is restored or activated.
         */
        final private BinderProgram outer;

        BinderWindowListener(BinderProgram outer) {
            this.outer = outer;
        }

        public void windowDeiconified(WindowEvent event) {
            log.debug("got windowDeiconified - binderActive=true");
            outer.binderActive = true;
            if (outer.frameblinkTimer != null) {
                outer.frameblinkTimer.stopFrameBlink();
            }
        }

        public void windowActivated(WindowEvent event) {
            // if binder is running the first activate shouldn't be
            // processed and instead these messages should be sent to
            // the timer task
            if (outer.ignoreActivate) {
                // Trace: blinkFrame while inactive sets ignoreActivate. The first activation then
                // clears it and restarts the timer, and binderActive stays false, so the blinking
                // goes on. Later activations mark the binder active and stop the blink, which
                // restores the icon.
                if (outer.frameblinkTimer != null) {
                    log.debug("got windowActivated - ignoring and restarting timer");
                    outer.ignoreActivate = false;
                    outer.frameblinkTimer.stop();
                    outer.frameblinkTimer.start();
                }
            } else {
                outer.binderActive = true;
                log.debug("got windowActivated - binderActive=true");
                if (outer.frameblinkTimer != null) {
                    outer.frameblinkTimer.stopFrameBlink();
                }
            }
        }

        public void windowDeactivated(WindowEvent event) {
            log.debug("got windowDeactivated - binderActive=false");
            outer.binderActive = false;
        }

        public void windowIconified(WindowEvent event) {
            log.debug("got windowIconified - binderActive=false");
            outer.binderActive = false;
        }
    }

    /**
     * Task to update the frame icon to blink
     */
    static class FrameBlinkTimer extends PepperTimer {
        /**
         * Repeats its action through PepperTimer at the given delay; blinkFrame passes 750. stop
         * always restores the original icon, and start does nothing while the binder is active.
         */
        FrameblinkAction actionListener;
        final private BinderProgram outer;

        public FrameBlinkTimer(BinderProgram outer, int delay, final ActionListener actionListener) {
            super(delay, new Runnable() {
                public void run() {
                    actionListener.actionPerformed(null);
                }
            }, true);
            this.outer = outer;
            this.actionListener = (FrameblinkAction) actionListener;
        }

        public void stopFrameBlink() {
            stop();
        }

        public void stop() {
            log.debug("in stop");
            super.stop();
            actionListener.resetIcons();
        }

        /**
         * The icons are restored before the timer restarts.
         */
        public void restart() {
            actionListener.resetIcons();
            super.restart();
        }

        public void start() {
            if (!outer.isBinderActive()) {
                log.debug("Starting the blink timer binderActive="
                        + outer.isBinderActive());
                super.start();
                log.debug("Start called binderActive=" + outer.isBinderActive());
            }
        }
    }

    /**
     * Listen for events at each interval and update the frame icon
     */
    class FrameblinkAction implements ActionListener {
        /**
         * Captures the frame icon at construction as the normal image. The flash image is the one
         * given, or a default design image. Each tick flips normalState: from normal it shows the
         * flash image, or no icon if the binder has become active; from flashed it restores the
         * original icon unless the binder is active.
         */
        private boolean normalState = true;
        private Image frameIcon = null;
        private ImageIcon flashFrameIcon = null;

        public FrameblinkAction(ImageIcon newFlashFrameIcon) {
            frameIcon = getMainFrame().getIconImage();
            if (newFlashFrameIcon == null) {
                // set a default icon
                flashFrameIcon = new ImageIcon(
                        getDesignResource("design/images/aim128.gif"));
            } else {
                flashFrameIcon = newFlashFrameIcon;
            }
        }

        public void resetIcons() {
            normalState = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (frameIcon != null) {
                        log.debug("reseting frame icon");
                        getMainFrame().setIconImage(frameIcon);
                    }
                }
            });
        }

        public void resetFrameIcons() {
            // Restores the icon like resetIcons but leaves normalState as it is, so the next tick
            // carries on the alternation from where it was.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (frameIcon != null) {
                        getMainFrame().setIconImage(frameIcon);
                    }
                }
            });
        }

        public void actionPerformed(ActionEvent event) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (normalState) {
                        // the binder may have become active meanwhile,
                        // so handle this case too
                        if (!isBinderActive() && flashFrameIcon != null) {
                            getMainFrame().setIconImage(flashFrameIcon.getImage());
                        } else {
                            getMainFrame().setIconImage(null);
                        }
                    } else {
                        if (!isBinderActive()) {
                            getMainFrame().setIconImage(frameIcon);
                        }
                    }
                    normalState = !normalState;
                }
            });
        }
    }

    /**
     * Loads a page inside a privileged block
     */
    private static class SecureFindPage implements PrivilegedAction {
        /**
         * With a section id, the page is looked up in that section, and it is loaded if needed.
         * Any exception is logged and the action returns null.
         */
        private BinderProgram binder;
        private String pageID;
        private String sectionID;

        SecureFindPage(BinderProgram binder, String pageID, String sectionID) {
            this.binder = binder;
            this.pageID = pageID;
            this.sectionID = sectionID;
        }

        public Object run() {
            Page ret = null;
            try {
                Page page = null;
                if (sectionID != null) {
                    page = binder.getPage(pageID, sectionID);
                } else {
                    page = binder.getPage(pageID);
                }
                if (!page.isLoaded()) {
                    page.load();
                }
                ret = page;
            } catch (Exception e) {
                log.error("Couldn't load page: " + pageID, e);
            }
            return ret;
        }
    }

    /**
     * Saves the page inside the privileged block. A failure is logged, and the action returns null
     * either way.
     */
    private static class SecureSavePage implements PrivilegedAction {
        private Page page;

        SecureSavePage(Page page) {
            this.page = page;
        }

        public Object run() {
            try {
                page.save();
            } catch (Exception e) {
                log.error("Couldn't save page", e);
            }
            return null;
        }
    }

    /**
     * Replaces the inherited cancel action so that the progress dialog shows Stopping.. before the
     * threads are cancelled.
     */
    static class PepperCancellableThreadManager extends CancellableThreadManager {
        final private BinderProgram outer;

        public PepperCancellableThreadManager(BinderProgram outer) {
            this.outer = outer;
            cancelAction = new PepperCancelAction(this);
        }

        static class PepperCancelAction extends CancelAction {
            final private PepperCancellableThreadManager manager;

            public PepperCancelAction(PepperCancellableThreadManager manager) {
                super(manager);
                this.manager = manager;
            }

            public void actionPerformed(ActionEvent event) {
                // The message goes to progressDialog, which showProgressBar creates before it
                // hands out the cancel-all action.
                manager.outer.progressDialog.setStatusMessage("Stopping..");
                super.actionPerformed(event);
            }
        }
    }

    static class LaunchPackageAction extends ProgramAbstractAction {
        final private BinderProgram outer;

        public LaunchPackageAction(BinderProgram outer) {
            this.outer = outer;
        }

        public void actionPerformed(ActionEvent event) {
            // Launch parameters come in the order ppld URL, package id, thumbnail path, package
            // name; other event types are ignored. A launch already in progress for the package is
            // dropped. A running package is just made visible; otherwise the splash is shown and
            // the package is launched.
            if (event instanceof ActionEventWithParams) {
                String[] params = ((ActionEventWithParams) event).getParamArray();
                String ppldURL = params[0];
                String packageId = params[1];
                String thumbPath = params[2];
                String packageName = params[3];
                if (HyperlinkHelper.isLaunchInProgress(packageId)) {
                    return; // a launch is in progress so drop it silently
                }
                PepperProgramProcess process = ProcessMgr.getInstance().getProcess(
                        packageId);
                if (process != null) {
                    // just activate the program
                    outer.setCurrentProcess(process, true, false, true);
                } else {
                    outer.showPackageSplashScreen(packageId, packageName, thumbPath, true);
                    PackageLocator.launchPackage(packageId, ppldURL, null, null, true);
                }
            }
        }
    }

}
