package com.pelnono.platform.program;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.JarUtils;
import com.pelnono.platform.util.SplashScreen;
import com.pelnono.platform.util.SplashScreenPanel;
import com.pelnono.platform.util.StdoutToLog;
import com.pelnono.platform.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.logging.LogManager;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.text.Style;
import javax.swing.text.html.CSS;
import javax.swing.text.html.StyleSheet;

/**
 * Boots Pepper
 */
public class Boot {

    /** forward slash character */
    private static final char FORWARD_SLASH = '/';

    /** key for "keeper already running" message */
    private static final String KEEPER_RUNNING_MSG_KEY =
            "Message.KeeperAlreadyRunning";

    /** key for "keeper already running" dialog title */
    private static final String KEEPER_RUNNING_TITLE_KEY =
            "Title.KeeperAlreadyRunning";

    /** lock class */
    private static final String LOCK_CLASS =
            "com.pelnono.platform.program.Lock";

    /** pepper home system property */
    private static final String PEPPER_HOME = "pepper.home";

    /** lock file relative location */
    private static final String PEPPER_LOCK = "pepper.lock";

    /** splash screen image - Mac,Windows */
    private static final String SPLASH_SCREEN_IMAGE =
            "resources/splash.jpg";

    /** splash screen image - Pad2 and Linux */
    private static final String SPLASH_SCREEN_PAD =
            "resources/splashpepper.jpg";

    /** splash screen image - Pad3 */
    private static final String SPLASH_SCREEN_PAD3 =
            "resources/splashpad3.jpg";

    /** Pepper style sheet location */
    private static final String KEEPER_STYLE_SHEET =
            "resources/styles/keeper.css";

    /** JDK logging config option */
    private static final String JDK14_LOG_CONFIG =
            "com.pelnono.platform.util.JDK14LogConfig";

    /** JDK logging system property */
    private static final String LOG_CONFIG_CLASS_PROP =
            "java.util.logging.config.class";

    /** start time of launch */
    public static final long startTime =
            System.currentTimeMillis();

    /** true if the program is in design mode */
    private static boolean designMode = false;

    /** true if the theme components are to be overwritten */
    private static boolean designModeOverwrite = false;

    /** theme used */
    private static String theme = "common";

    /** pepper.home directory saved for reuse */
    private static String pepperHome;

    /**
     * Color styles to retrieve from the stylesheet.
     */
    private static final String[] COLOR_STYLES = {
        "PepperTopPanel.background1",
        "PepperTopPanel.background2",
        "ProgressBar.selectionBackground",
        "ProgressBar.selectionForeground",
        "Pepper.background",

        "PepperFlagPanel.background",
        "PepperFlagPanel.background2",

        "PepperMusicPanel.background1",
        "PepperMusicPanel.background2",

        "PepperStatusBar.background1",
        "PepperStatusBar.background2",
        "PepperStatusBar.borderColor",
        "PepperTime.foreground",

        "Panel.background",
        "OptionPane.background",
        "Button.focus",

        "CheckBoxMenuItem.background",
        "CheckBoxMenuItem.selectionBackground",
        "CheckBoxMenuItem.selectionForeground",
        "CheckBox.background",

        "ComboBox.background",
        "ComboBox.selectionBackground",
        "ComboBox.selectionForeground",

        "CheckBox.background",

        "Menu.foreground",
        "Menu.background",
        "Menu.selectionBackground",
        "Menu.selectionForeground",

        "MenuItem.background",
        "MenuItem.selectionBackground",
        "MenuItem.selectionForeground",
        "MenuItem.acceleratorForeground",
        "MenuItem.acceleratorSelectionForeground",

        "ToolBar.selectionForeground",
        "ToolBar.selectionBackground",

        "ProgressBar.background",
        "ProgressBar.foreground",

        "RadioButtonMenuItem.background",
        "RadioButton.background",

        "Separator.shadow",
        "Separator.foreground",
        "Separator.background",
        "Separator.highlight",

        "ScrollBar.thumb",
        "SplitPane.background",

        "ToolBar.background1",
        "ToolBar.background2",
        "ToolBar.borderColor",
        "ToolBar.foreground",

        "Tree.background",
        "Tree.textBackground",
        "Tree.selectionForeground",
        "Tree.selectionBackground",
    };

    /**
     * Font styles to get from the stylesheet.
     */
    private static final String[] FONT_STYLES = {
        "Button.font",
        "CheckBox.font",
        "CheckBoxMenuItem.font",
        "ComboBox.font",
        "Label.font",
        "List.font",
        "Menu.font",
        "MenuItem.font",
        "ProgressBar.font",
        "RadioButtonMenuItem.font",
        "RadioButton.font",
        "ToggleButton.font",
        "ToolBar.font",
        "Tree.font",
        "PepperStatusBar.font",
        "PepperTime.font",
    };

    /** cached String class, used to look up the lock constructor */
    static Class stringClass;

    /** is the program in design mode? */
    public static boolean isDesignMode() {
        return designMode;
    }

    /** should the theme components be overwritten in design mode? */
    public static boolean isDesignModeOverwrite() {
        return designModeOverwrite;
    }


    /**
     * Calculate the top left corner for the KeeperFrame.
     * The KeeperFrame is to be centered in the screen.
     * @param frameSize page size of the keeper
     * @return centered frame top-left corner coordinates.
     */
    public static Dimension calculateFrameXY(Dimension frameSize) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        // Uses integer division and can go negative when the frame is larger than the screen.
        // Example: on a 1280x1024 screen an 800x600 frame gives (640-400, 512-300) = (240, 212).
        int xPos = (screenSize.width / 2) - (frameSize.width / 2);
        int yPos = (screenSize.height / 2) - (frameSize.height / 2);
        return (new Dimension ( xPos, yPos));
    }


    /**
     * get theme name
     */
    public static String getTheme() {
        return theme;
    }

    /**
     * Boot Pepper
     */
    public static void main(String[] args) {

        // set our environment
        if (!Env.isPad2() && !Env.isMacOS()) {
            // Pad2 and Mac are excluded and keep the JDK's default logging configuration.
            System.setProperty(LOG_CONFIG_CLASS_PROP, JDK14_LOG_CONFIG);
        }
        // The first call to getLogManager reads java.util.logging.config.class, so the property
        // set above only takes effect if it is set before this line. Setting it any later leaves
        // the default logging setup in place.
        LogManager.getLogManager();  // initialize logging with the settings above
        System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration",
            "org.apache.xerces.parsers.XIncludeParserConfiguration");
        Object lck = null;

        // determine if this is design mode
        String designModeProp = System.getProperty("design.mode");
        if (designModeProp != null) {
            // Only "true", in any case, turns design mode on. Any other value, or no property at
            // all, leaves it off.
            if (designModeProp.equalsIgnoreCase("true")) {
                designMode = true;
            } else {
                designMode = false;
            }
        } else {
            designMode = false;
        }

        // determine if design mode overwrite is true
        String designModeOverwriteProp =
            System.getProperty("design.mode.overwrite");
        if (designModeOverwriteProp != null) {
            if (designModeOverwriteProp.equalsIgnoreCase("true")) {
                designModeOverwrite = true;
            } else {
                designModeOverwrite = false;
            }
        } else {
            designModeOverwrite = false;
        }

        // determine the theme to use
        String themeProp =
            System.getProperty("theme");
        if (themeProp != null) {
            // Without the property the theme stays "common". Any given value, even an empty one,
            // is used as it is.
            theme = themeProp;
        }

        Env.initialize();

        try {
            // set system properties for Mac
            if (Env.isMacOS()) {
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Pepper");
                // Every OS version except those starting with "10.2" gets the brushed-metal look.
                if (!System.getProperty("os.version").startsWith("10.2")) {
                    System.setProperty("apple.awt.brushMetalLook", "true");
                }
            }

            // find initial directory for Keeper-related resources
            String pepperHomeDir = getPepperHome();
            new File(pepperHomeDir).mkdirs();

            /* unpack theme resources to home directory if in design mode */
            if (designMode) {
                // The archive name is built by plain concatenation, so it relies on the home
                // directory ending with a separator. Example: home "/opt/pepper/" and theme
                // "common" give "/opt/pepper/common-resources.zip".
                JarUtils.unpack(pepperHomeDir +
                    theme + "-resources.zip",
                    designModeOverwrite);
            }

            // Windows and Linux-based platforms need a file-lock to ensure single run
            if (Env.isWindows() || (Env.isLinuxOS() && !Env.isPadOS())) {
                try {
                    // Only Windows and non-pad Linux take the lock, so Mac and pads can run
                    // several instances. An InvocationTargetException shows the dialog and exits
                    // with status 0. Any other failure, such as a missing class or constructor,
                    // exits with -1.
                    lck = getLock(pepperHomeDir + PEPPER_LOCK);
                } catch (InvocationTargetException e) {
                    // couldn't get the lock, so assume Keeper already running
                    MessageCatalog catalog =
                        new MessageCatalog("resources.catalog.CommonStrings",
                            Thread.currentThread().getContextClassLoader());
                    JOptionPane.showMessageDialog(null,
                        catalog.getString(KEEPER_RUNNING_MSG_KEY),
                        catalog.getString(KEEPER_RUNNING_TITLE_KEY),
                        JOptionPane.PLAIN_MESSAGE);
                    System.exit(0);
                } catch (Exception e) {
                    System.out.println("main() - couldn't acquire pepper.lock - " + e);
                    System.exit(-1);
                }
            }

            // switch to custom Look and Feel
            final ClientManager clientMgr = ClientManager.getInstance();
            clientMgr.setPepperHome(pepperHomeDir);
            // Look-and-feel settings go into UIManager before KeeperFrame is built, so the frame's
            // components pick them up when they are created.
            initLAF(pepperHomeDir);

            // get instance of the frame, but hide it from view
            // until the splash screen is done.
            final KeeperFrame frame = new KeeperFrame("Pepper");

            // the main frame must not take focus before it is shown
            frame.setFocusableWindowState(false);

            // ensure window is not closable
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            clientMgr.setMainFrame(frame);

            // set up logging immediately after frame creation!
            StdoutToLog.start();
            System.out.println("Logging Stdout");
            System.err.println("Logging Stderr");

            // show splash screen of appropriate size until binder is initialized.
            SwingUtilities.invokeLater(new Runnable() {
                    // This runs later on the event thread, while main goes on to init and
                    // launchBinder. The order between showing the splash and the binder work is
                    // not fixed.
                    public void run() {
                        // Linux, including pad3, but not pad2
                        if (Env.isLinuxOS() && !Env.isPad2()) {
                            // pad3 uses the small image, other Linux systems the regular one
                            SplashScreenPanel ssPanel = null;
                            if (Env.isPad3()) {
                                // set the size of the frame
                                Dimension screenSize = new Dimension(800, 480);
                                frame.setSize(screenSize);
                                ssPanel = new SplashScreenPanel(
                                    AbstractPepperProgram.getCommonResource(
                                        this.getClass().getClassLoader(),
                                        Boot.SPLASH_SCREEN_PAD3),
                                    true);
                            } else {
                                frame.setSize(new Dimension(800, 600));
                                ssPanel = new SplashScreenPanel(
                                    AbstractPepperProgram.getCommonResource(
                                        this.getClass().getClassLoader(),
                                        Boot.SPLASH_SCREEN_PAD),
                                    true);

                                // Centering is done only for non-pad3 Linux. Pad3 keeps the
                                // default location at its fixed 800x480 size.
                                Dimension dim = Boot.calculateFrameXY(new Dimension(800, 600));
                                frame.setLocation(dim.width, dim.height);
                            }

                            frame.setGlassPane(ssPanel);
                            ssPanel.setVisible(true);
                            ssPanel.startTimer();

                            if (Env.isPad3()) {
                                // setUndecorated is only allowed while the frame is not
                                // displayable, so it must stay before the setVisible call below.
                                frame.setUndecorated(true);
                            }
                            frame.setVisible(true);

                        } else if (Env.isPad2()) {
                            // splash screen on pad2
                            frame.setSize(new Dimension(0, 0));
                            frame.setVisible(true);

                            SplashScreen splashScreen =
                                SplashScreen.createSplash(frame,
                                    AbstractPepperProgram.getCommonResource(
                                        this.getClass().getClassLoader(),
                                        Boot.SPLASH_SCREEN_PAD),
                                    true);
                            clientMgr.setSplashScreen(splashScreen);

                            frame.setSize(new Dimension(800, 600));

                        }  else {
                            // regular splash screen
                            SplashScreen splashScreen =
                                SplashScreen.createSplash(frame,
                                    AbstractPepperProgram.getCommonResource(
                                        this.getClass().getClassLoader(),
                                        Boot.SPLASH_SCREEN_IMAGE),
                                    false);
                            clientMgr.setSplashScreen(splashScreen);
                        }
                    }
                });

            // Both calls run on the main thread, at the same time as the splash runnable on the
            // event thread.
            clientMgr.init();

            clientMgr.launchBinder();


            /*
             * Import the startup file if one was specified,
             * otherwise just process pending installs if any.
             */
            if (args.length > 0 && args[0] != null) {
                System.out.println("Processing startup file: " + args[0]);
                File startupFile = new File(args[0]);
                clientMgr.processInputFile(startupFile);
            } else {
                // process any pending installations
                clientMgr.processPendingInstalls();
            }

        } catch (Exception e) {
            // Any failure after the environment setup is printed here and main returns without
            // calling System.exit.
            e.printStackTrace();
        }
    }


    /**
     * Initialize the UI settings.
     * @param pepperHomeDir pepper home directory (to retrieve style sheet)
     */
    private static void initLAF(String pepperHomeDir) {
        // An exception anywhere below stops the rest of the setup. Entries already put stay in
        // place, but the stylesheet colors and fonts after the failing point are not applied.
        try {
            // use the native look and feel on Windows
            if (Env.isWindows()) {
                String nativeLF = UIManager.getSystemLookAndFeelClassName();
                UIManager.setLookAndFeel(nativeLF);
            }

            /* a Pepper top-level panel border */
            UIManager.put("Pepper.border",
                new javax.swing.border.BevelBorder(
                    BevelBorder.LOWERED,
                    new Color(13684944),
                    new Color(16777215),
                    new Color(6645093),
                    new Color(12369084)));

            // Both keys share the same border instance.
            UIManager.put("PepperMusicPanel.border",
                UIManager.getBorder("Pepper.border"));

            /* minimal margin around menus */
            UIManager.put("Menu.margin",
                new InsetsUIResource(1, 1, 1, 1));

            /* put a border around the pop-up menu edges */
            UIManager.put("PopupMenu.border",
                BorderFactory.createLineBorder(Color.gray, 1));

            /* remove menubar border */
            UIManager.put("MenuBar.border",
                BorderFactory.createEmptyBorder());

            /* thin gray border around scroll panes */
            UIManager.put("ScrollPane.border",
                BorderFactory.createLineBorder(Color.gray, 1));


            /* remove JSplitPane border */
            UIManager.put("SplitPane.border",
                BorderFactory.createEmptyBorder());

            /* remove JToolBar border */
            UIManager.put("ToolBar.border",
                BorderFactory.createEmptyBorder());

            UIManager.put("Tree.rightChildIndent", new Integer(8));

            // UI delegate class names are stored as strings and only resolved when a component of
            // that type is created. The classes must be on the classpath by then.
            UIManager.put("CheckBoxMenuItemUI",
                "com.pelnono.guiutils.AntialiasedCheckBoxMenuItemUI");

            UIManager.put("MenuItemUI",
                "com.pelnono.guiutils.AntialiasedMenuItemUI");

            UIManager.put("MenuUI",
                "com.pelnono.guiutils.AntialiasedMenuUI");

            UIManager.put("ToolBarUI",
                "com.pelnono.guiutils.GradientToolBarUI");

            // The icons and the stylesheet are loaded through the system class loader, while the
            // splash images use the runnable's own class loader.
            UIManager.put("Tree.collapsedIcon",
                new javax.swing.ImageIcon(
                    AbstractPepperProgram.getCommonResource(
                        ClassLoader.getSystemClassLoader(),
                        "resources/images/arrow-right.gif")));
            UIManager.put("Tree.expandedIcon",
                new javax.swing.ImageIcon(
                    AbstractPepperProgram.getCommonResource(
                        ClassLoader.getSystemClassLoader(),
                        "resources/images/arrow-down.gif")));

            UIManager.put("Tree.paintLines", new Boolean(false));

            /* tree indentation and row height */
            UIManager.put("Tree.leftChildIndent", new Integer(6));
            UIManager.put("Tree.rightChildIndent", new Integer(10));
            UIManager.put("Tree.rowHeight", new Integer(20));

            /* Get a StyleSheet */
            StyleSheet styleSheet = new StyleSheet();
            URL styleURL = null;

            /* in design mode, load from file;
                in normal mode, load the style sheet from the classpath */
            if (isDesignMode()) {
                String filePath = pepperHomeDir + KEEPER_STYLE_SHEET;
                // In design mode the stylesheet is read from the unpacked copy under pepper home,
                // so edits there take effect on the next start.
                styleURL = new URL(Env.getFileURLPrefix(filePath) + filePath);
            } else {
                styleURL = AbstractPepperProgram.getCommonResource(
                    ClassLoader.getSystemClassLoader(),
                    KEEPER_STYLE_SHEET);
            }
            InputStreamReader styleReader = new InputStreamReader(styleURL.openStream());
            try {
                styleSheet.loadRules(styleReader, null);
            } finally {
                styleReader.close();
            }

            /* process the color styles */
            int colorSize = COLOR_STYLES.length;
            Style style = null;
            Color color = null;
            for (int i = 0; i < colorSize; i++) {
                // style names are looked up in lowercase
                style = styleSheet.getStyle(COLOR_STYLES[i].toLowerCase());
                if (style != null) {
                    // getForeground reads the rule's CSS "color" property, so every key here,
                    // including the background ones, takes its value from "color".
                    color = styleSheet.getForeground(style);
                    if (color != null) {
                        UIManager.put(COLOR_STYLES[i], color);
                    } else {
                        System.out.println("skipping incomplete style " + COLOR_STYLES[i]);
                    }
                } else {
                    System.out.println("missing Keeper style " + COLOR_STYLES[i]);
                }
            }

            /* process the font styles */
            int numStyles = FONT_STYLES.length;
            style = null;
            FontUIResource font = null;
            String fontFamily = null;
            String fontSize = null;
            String fontStyle = null;
            Object familyAttr = null;
            Object sizeAttr = null;
            Object styleAttr = null;
            for (int i = 0; i < numStyles; i++) {
                style = styleSheet.getStyle(FONT_STYLES[i].toLowerCase());
                if (style != null) {
                    fontFamily = fontSize = fontStyle = null;
                    familyAttr = style.getAttribute(CSS.Attribute.FONT_FAMILY);
                    if (familyAttr != null) {
                        fontFamily = familyAttr.toString();
                    }

                    styleAttr = style.getAttribute(CSS.Attribute.FONT_STYLE);
                    if (styleAttr != null) {
                        fontStyle = styleAttr.toString();
                    }

                    sizeAttr = style.getAttribute(CSS.Attribute.FONT_SIZE);
                    if (sizeAttr != null) {
                        fontSize = sizeAttr.toString();
                    }

                    // A font is built only when family, size and style are all non-blank.
                    // Otherwise the key keeps the look and feel's default.
                    if (!StringUtils.isBlank(fontFamily) &&
                        !StringUtils.isBlank(fontSize) &&
                        !StringUtils.isBlank(fontStyle)) {
                        font = new FontUIResource(
                            fontFamily,
                            Boot.parseStyle(fontStyle),
                            Boot.parseSize(fontSize));
                        UIManager.put(FONT_STYLES[i], font);
                    } else {
                        System.out.println("skipping incomplete style " + FONT_STYLES[i]);
                    }
                } else {
                    System.out.println("missing Keeper style " + FONT_STYLES[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parse a value to produce a usable font style
     * @param style font style string
     * @return font style constant
     */
    private static int parseStyle(String style) {
        // The match is exact and case-sensitive. "Bold", "oblique" or anything unknown falls back
        // to PLAIN, and bold-italic cannot be expressed.
        if (style.equals("plain")) {
            return Font.PLAIN;
        } else if (style.equals("bold")) {
            return Font.BOLD;
        } else if (style.equals("italic")) {
            return Font.ITALIC;
        } else {
            return Font.PLAIN;
        }
    }


    /**
     * Parse a font size string to produce an integer
     * @param size font size value, in pixels
     * @return int size of font, or 12 if something goes wrong
     */
    private static int parseSize(String size) {
        // remove trailing "px" from the value
        int pxIndex = size.indexOf("px");
        // Only the text before "px" is kept. Example: "14px" gives 14, while "12pt", "1.5em" or "
        // 14" fail to parse and give 12.
        if (pxIndex != -1) {
            size = size.substring(0, pxIndex);
        }

        // parse into a number
        try {
            return Integer.parseInt(size);
        } catch (Exception e) {
            System.out.println("error converting string " + size + " to int, defaulting to 12");
            return 12;
        }
    }


    /**
     * Gets an instance of the "file-lock" class, that prevents
     * the app from running more than once concurrently.
     * The class is instantiated via reflection.
     */
    private static Object getLock(String lockPath)
        throws Exception {

        Class  klass = null;
        Object lck   = null;

        // The lock class is loaded by name at run time and must have a public constructor taking
        // one String. Anything its constructor throws comes back wrapped in an
        // InvocationTargetException, which main reads as "another instance holds the lock".
        klass = Class.forName(LOCK_CLASS);
        // The String class is loaded on first use and reused from stringClass after that.
        Constructor ctor = klass.getConstructor(stringClass == null ? (stringClass=classForName("java.lang.String")) : stringClass);
        lck = ctor.newInstance(lockPath);
        return lck;
    }

    /**
     * Get Pepper home directory.  This method returns
     * the value stored in the pepper.home system property,
     * or the current working directory if that isn't set.
     *
     * The returned value always ends with the file separator.
     * @return pepper home directory
     */
    public static String getPepperHome() {
        // The value is cached after the first call, so later changes to pepper.home are ignored.
        if (pepperHome != null) {
            return pepperHome;
        }
        // grab the system variable
        String pepperHomeDir =
            System.getProperty(PEPPER_HOME);

        // may not be set! if not, use the current working directory.
        if ((pepperHomeDir == null) ||
            (pepperHomeDir.trim().equals(""))) {

            // An empty abstract path resolves to the current working directory.
            File temp = new File("");
            pepperHomeDir = temp.getAbsolutePath();
        }

        // normalize the string.  the convention,
        // to make string concatenation easy, is to end
        // with the file separator on all environments.

        // first replace all forward slashes with the file separator
        pepperHomeDir =
            pepperHomeDir.replace('/', File.separatorChar);

        // then, add File.Separator if it's not at the end
        if (pepperHomeDir.charAt(pepperHomeDir.length()-1) !=
            File.separatorChar) {

            // Example: "/opt/pepper" becomes "/opt/pepper/", so callers can append file names
            // directly.
            pepperHomeDir = pepperHomeDir + File.separatorChar;
        }
        pepperHome = pepperHomeDir;
        return pepperHome;
    }

    /** Loads a class by name, turning a missing class into a NoClassDefFoundError. */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cause) {
            // The missing class is rethrown as an Error so callers need not declare
            // ClassNotFoundException. The original exception is kept as the cause.
            NoClassDefFoundError error = new NoClassDefFoundError();
            throw (NoClassDefFoundError)error.initCause(cause);
        }
    }


}
