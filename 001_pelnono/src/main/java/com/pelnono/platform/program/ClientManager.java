package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.launch.Installer;
import com.pelnono.platform.launch.Launcher;
import com.pelnono.platform.launch.cache.AlwaysUpdatePolicy;
import com.pelnono.platform.launch.cache.LastModifiedUpdatePolicy;
import com.pelnono.platform.launch.jnlp.InformationDesc;
import com.pelnono.platform.locker.Locker;
import com.pelnono.platform.locker.LockerFactory;
import com.pelnono.platform.mail.AddressCache;
import com.pelnono.platform.mdns.MDNSService;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.PepperSecurityMgr;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.actions.CommonActionHelper;
import com.pelnono.platform.program.actions.PepperStoreAction;
import com.pelnono.platform.server.LocalServer;
import com.pelnono.platform.sharing.SharingListener;
import com.pelnono.platform.sharing.SharingProvider;
import com.pelnono.platform.util.DocumentUpdater;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.GUIDGenerator;
import com.pelnono.platform.util.JarUtils;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.util.SplashScreen;
import com.pelnono.platform.util.SystemManager;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages all global resources for the client Pepper
 * Processes incoming protocol "links" and coordinates
 * subcomponents to handle them.
 */
public final class ClientManager {
    /** Handle to the running splash screen*/
    private SplashScreen splashScreen;

   /** the directory, under $PEPPER_HOME, where a suite is unpacked */
   public static final String SUITE_INSTALL_UNPACK_DIR = "suite";
   /** Path and filename of the old startup properties file */
   private static final String OLD_STARTUP_PROP_FILE = "resources/startup.properties";

   /** Path and filename of the startup properties file */
   private static final String STARTUP_PROP_FILE = "startup.properties";

   /** Properties key of the PPLD file URL in the startup properties files*/
   private static final String STARTUP_KEEPER_URL = "PPLDUrl";

   /** Property key of the binder name in the startup properties file*/
   private static final String STARTUP_KEEPER_NAME = "packageName";

   /** Property key of the last Keeper version that ran, in the startup properties file */
   private static final String STARTUP_KEEPER_VERSION = "keeperVersion";

   /** XPath to the name of the package-keeper in the binder.PPLD file */
   private static final String KEEPER_NAME_XPATH = "/jnlp/information/title";

   private static final String LOG_NAME = "com.pelnono.platform.program";

   private static String binderPackageName = null;

   /** The path to the binder.PPLD file */
   private static final String BINDER_PPLD = "/binder.ppld";

   /** The path to the package GUID string in the binder.PPLD file */
   private static final String packageGUIDXPath = "/jnlp/information/packageGUID";

    private static final String PKGLIST_PEPPER_HOME_PREFIX = "${PEPPER_HOME}";

    private static int BINDER_PID = 0;
    /**
    * string which indicates this list of packages.
    */
   private static final String PACKAGE_LIST_FILE_SUFFIX = ".pkglist";

   /**
    * file name of the "suite", a zip file whose contents are a bunch of Pepper packages.
    * If found in $PEPPER_HOME/, it gets unpacked and installed.
    */
   private static final String SUITE_FILE_NAME = "suite.zip";

   /** suite.zip should contain a pkglist file of this name containing all Pepper packages in the suite */
   private static final String SUITE_PKGLIST_FILE_NAME = "pepper-suite-all.pkglist";

   /** a name for where temporary file go, this name is used for $PepperHome/tmp */
   private static final String TMP_DIRECTORY_NAME = "tmp";

   private static final String INSTALLING_ORDER_ID_KEY = "Title.InstallingOrderID";
   private static final String SELECT_DEST_SECTION_NEW_KEY = "Message.SelectDestSectionNew";
   private static final String NO_SECTIONS_AVAILABLE_KEY = "Message.NoSectionsAvailable";

   private static final String ADD_PACKAGE_TITLE_KEY = "Title.AddPackage";
   private static final String SELECT_DEST_SECTION_ADD_KEY = "Message.SelectDestSectionAdd";

   private static final String INSTALLING_NEW_KEY = "Status.InstallingNewPackage";
   private static final String INSTALL_COMPLETE_KEY = "Status.InstallationComplete";

   private static final String ERROR_INSTALLING_KEY = "Title.InstallError";

    private static Log log = null;

    private static ClientManager clientMgrSingleton = null;

    private Launcher packageLauncher = null;
    private Installer packageInstaller = null;

    private String pepperHome = null;

    private ChatService chatService = null;

    private GuiServicesProvider guiServicesProvider = null;

    private LocalServer localServer = null;

    private Locker locker = null;

    private NetworkMonitor networkMonitor = null;

    private ProgramChangeSupport support;

    private MDNSService mdnsService = null;

    private AddressCache addressCache = null;

    private SharingProvider sharingProvider = null;
    private SharingListener sharingListener = null;

    private NetPlaylist netPlaylist = null;

    private List sharedPkgQueue = null;
    private JFrame mainFrame = null;

    private AutoSaver autoSaver = null;

    /**
     * Creates the instance on the first call; init() is a separate step.
     */
    public static ClientManager getInstance() {
        if(clientMgrSingleton == null) {
            clientMgrSingleton = new ClientManager();
        }
        return clientMgrSingleton;
    }

    // Private constructor
    private ClientManager() {
    }

    public void setMainFrame(JFrame frame) {
        mainFrame = frame;
    }

    public JFrame getMainFrame() {
        return mainFrame;
    }
    
    public void setPepperHome(String pepperHomeDir) {
        // The pepper.home system property is set to the same string as the field.
        System.setProperty("pepper.home", pepperHomeDir);
        pepperHome = pepperHomeDir;
    }

    public String getPepperHome() {
        return this.pepperHome;
    }    

    public AutoSaver getAutoSaver() {
        return autoSaver;
    }

    public AbstractPepperProgram getProgram(Integer pid) {
        PepperProcess process = ProcessMgr.getInstance().getProcess(pid.intValue());
        
        if (process != null && process instanceof PepperProgramProcess) {
            return ((PepperProgramProcess)process).getProgram();
        } else {
            return null;
        }
    }

    public void setSplashScreen(SplashScreen s)
    {
        splashScreen = s;
    }
 
    public SplashScreen getSplashScreen()
    {
        return splashScreen;
    }


    /**
     * Order matters here. log is set before any step that logs, and initProcessMgr may install the
     * security manager before the locker, installer and launcher are created. log, support and the
     * installer stay null until this runs.
     */
    protected void init() throws Exception {
        support = new ProgramChangeSupport(this);
        
        sharedPkgQueue = new ArrayList();

        log = LogFactory.getLog(LOG_NAME);

        if (log.isDebugEnabled()) {
            log.debug("java.security.policy: " + System.getProperty("java.security.policy"));
            log.debug("getPepperHome: " + getPepperHome());
        }

        File tmpDir = new File(getPepperHome(), TMP_DIRECTORY_NAME);
        tmpDir.mkdirs();

        // This is built by plain concatenation, unlike tmpDir above, so pepperHome must end with a
        // file separator for the two to agree: "/opt/pepper/" gives "/opt/pepper/tmp". The suite,
        // binder.ppld and suite.zip paths below rely on the same trailing separator.
        System.setProperty("java.io.tmpdir", getPepperHome() + TMP_DIRECTORY_NAME);

        if(Env.isMacOS()) { MacUtils.initOSXHooks();};

        initSystemManager();
        initProtocolHandlers();
        initProcessMgr();
        initLocker();
        initInstaller();
        initLaunch();

        autoSaver = AutoSaver.getInstance();
    }


    private void initSystemManager() {
      // The system manager is only started on PadOS
      if (Env.isPadOS()) {
        // A failed start is logged and init() carries on.
        try { 
            SystemManager.getInstance().start();
        } catch(Exception e) {
            log.error(e);
        }
      }
    }

    private void initProtocolHandlers() {
        log.trace("called.");

        // Register the Pepper URL stream handlers
        URLStreamHandlerFactory f = new URLStreamHandlerFactory();
        // The JVM accepts a URL stream handler factory only once, and a second call throws an
        // Error. So init() must run at most once per JVM.
        URL.setURLStreamHandlerFactory(f);
    }

    public void setChatService(ChatService chatService) {
        this.chatService = chatService;
    }

    public ChatService getChatService() {
        return chatService;
    }

    public LocalServer getLocalServer() {
        if(localServer == null) {
            localServer = LocalServer.getInstance();
        }
        return localServer;
    }

    public NetworkMonitor getNetworkMonitor() {
        return this.networkMonitor;
    }

    public void setNetworkMonitor(NetworkMonitor networkMonitor) {
        this.networkMonitor = networkMonitor;
    }

    public MDNSService getMDNS() {
        if(mdnsService == null) {
            try {
                // A failed creation leaves mdnsService null, so the next call tries again.
                mdnsService = MDNSService.getInstance();
            } catch(Exception e) {
                log.error("MDNSService init failure - ", e);
            }
        }
        return mdnsService;
    }

    public AddressCache getAddressCache() {
        if(addressCache == null) {
            addressCache = AddressCache.getInstance();
        }
        return addressCache;
    }

    public void setSharingProvider(SharingProvider sharingProvider) {
        this.sharingProvider = sharingProvider;
    }

    public SharingProvider getSharingProvider() {
        return sharingProvider;
    }

    public void setSharingListener(SharingListener sharingListener) {
        this.sharingListener = sharingListener;
        
        // If there are shared packages waiting, send them to the sharingListener
        Iterator iter = sharedPkgQueue.iterator();
        while(iter.hasNext()) {
            File file = (File)iter.next();
            sharingListener.openLocalPepperFile(file);
        }

    }

    public SharingListener getSharingListener() {
        return sharingListener;
    }

    public void setGuiServicesProvider(GuiServicesProvider provider) {
        guiServicesProvider = provider;
    }

    public GuiServicesProvider getGuiServicesProvider() {
        return guiServicesProvider;
    }

    /*
     * Prefer explicit Pepper Program process over pid reference.
     */
    synchronized void setCurrentProcess(PepperProgramProcess process) {
        getGuiServicesProvider().setCurrentProcess(process);
    }

    /*
     * Expect that the pid reference to be of type PepperProgramProcess
     */
    synchronized void setCurrentProcess(Integer pid) {
        getGuiServicesProvider().setCurrentProcess(pid.intValue());
    }

    public synchronized PepperProgramProcess getCurrentProcess() {
        return getGuiServicesProvider().getVisibleProcess();
    }

    public AbstractPepperProgram getCurrentProgram() {
        return getGuiServicesProvider().getVisibleProgram();
    }

    private void initProcessMgr() {
        ProcessMgr.getInstance().setProcessFactory(new PepperProgramProcessFactory());

        if(System.getProperty("pepper.security") != null) {
            log.debug("Pepper security policy is in effect");

            // Installed here, so every later init step and all code after init runs under
            // PepperSecurityMgr. Only the presence of pepper.security matters, not its value.
            System.setSecurityManager(new PepperSecurityMgr());
        } else if(Env.isPadOS()) {
            log.debug("Pepper security policy is disabled!!");
        } else {
            log.info("Pepper security policy is disabled!!");
        }
    }

    private void initLaunch() {
        packageLauncher = new Launcher(getLocker());
    }

    private void initInstaller() {
        packageInstaller = new Installer(getLocker());
    }

    public Launcher getPackageLauncher() {
       return packageLauncher;
    }

    public Installer getPackageInstaller() {
       return packageInstaller;
    }

    public void initLocker() {
        // Always creates a new locker, replacing any made earlier by getLocker. init() calls this
        // before the installer and launcher take the locker.
        locker = LockerFactory.getLocker("com.pelnono.platform.locker.WebDAVLockerImpl");
    }

    public Locker getLocker() {
        if(locker == null) {
            initLocker();
        }
        return locker;
    }

    /**
     * @see installPackagesFromList(File pkglistFile, boolean isSuite) -- similar with whileShopping = false
     */
    public void installPackagesFromList(File pkglistFile, boolean isSuite) throws IOException {
        // Default whileShopping to false
        installPackagesFromList(pkglistFile, isSuite, false);
    }

    /**
     * This is the entry point for installing the packages contained in the pkglist.  In the case
     * of a suite install, isSuite will be true and this does not need be done under the auspices
     * of a running program.  In other cases, we will retrieve the binder, ask the user for a position
     * in "which section" and then install.
     *
     * @param pkglistFile @see pkglist file
     * @param isSuite set to true if this being called from a suite deploy, false otherwise
     * @param whileShopping if presumed originating call location is w/in eshopping
     */
    public void installPackagesFromList(File pkglistFile, boolean isSuite, boolean whileShopping) throws IOException {

        // The binder is fetched first even for a suite install, and this blocks until the binder
        // program exists.
        AbstractPepperProgram binderProgram = getBinderProgram();

        //creates a new PackageListInstaller, which is a loginListener
        // and will pop up the section chooser
        PackageListInstaller packageListInstaller = new PackageListInstaller(binderProgram, pkglistFile, whileShopping);

        //If the user isn't logged in, the install is started by the listener once the login succeeds
        if (!isSuite) {
            // Suite installs skip the login check and the section prompt. They use an empty
            // section id and run quietly on the calling thread.
            if(!AbstractPepperProgram.isLoggedIn()) {
                binderProgram.addLoginListener(packageListInstaller);
            } else {
                packageListInstaller.promptAndInstall();
            }
        } else {
            // Do the suite install in the foreground
            packageListInstaller.install(pkglistFile, "", true, true);
        }
    }

   /**
    * This method installs the package suite.  It unpacks suite.zip into $PEPPER_HOME/suite, runs through
    * the ppld files listed in $PEPPER_HOME/suite/pepper-suite-all.pkglist, expanding the ${PEPPER_HOME}
    * prefix of their urls, and gives every ppld file that isn't a singleton a newly generated guid.
    * The updated pkglist is written to the pending installs dir and the packages from it are installed.
    *
    * @throws IOException if we get 'an error'.
    */
    public void installPackageSuite(File suiteZipFile) throws IOException {

        // Unpack the suite file into $PEPPER_HOME/suite dir
        log.info("Installing package suite");
        File unpackedSuiteDir = new File(getPepperHome() + SUITE_INSTALL_UNPACK_DIR);
        // Removing an earlier suite directory keeps leftover files from a previous suite out of
        // the new one.
        if(unpackedSuiteDir.exists()) {
            log.info("Found old unpackaged suite directory, deleting it before installing new suite");
            FileUtils.wipedir(unpackedSuiteDir);
        }

        JarUtils.unpack(suiteZipFile);
        File suitePkglistFile = new File(getPepperHome() + SUITE_INSTALL_UNPACK_DIR + "/" + SUITE_PKGLIST_FILE_NAME);

        if(suitePkglistFile.exists()) {
            String inputLine = "";
            StringBuffer pkglistStringBuffer = new StringBuffer();
            BufferedReader suitePkglistReader = null;
            BufferedWriter pkglistOut = null;
            try
            {
                //Open a Buffered Reader to read the Suite package list
                suitePkglistReader = new BufferedReader(new FileReader(suitePkglistFile));

                //Read through the package list file, adjust the urls and re-write the file
                while ((inputLine = suitePkglistReader.readLine()) != null)
                {
                   //double check to see whether the file is replacing the correct directory, so it'll end up with a legit file path
                    if(inputLine.startsWith(PKGLIST_PEPPER_HOME_PREFIX)) {
                        inputLine = "file://" + getPepperHome() + inputLine.substring(PKGLIST_PEPPER_HOME_PREFIX.length(), inputLine.length());
                    }
                    pkglistStringBuffer.append(inputLine);

                    pkglistStringBuffer.append(System.getProperty("line.separator"));

                    //Retrieve the actual files from the urls in the supplied pkglistFile
                    URL ppldURL      = new URL(inputLine);
                    // Each line is parsed as a URL just above. A blank or malformed line throws
                    // MalformedURLException, an IOException, which ends the loop in the catch
                    // below after earlier entries have already received new GUIDs. Only the URL
                    // path is used, so entries must name local files.
                    File ppldFile          = new File(ppldURL.getPath());
                    //Generate unique name if not singleton
                    if (!isSingleton(ppldFile)) {
                        // Non-singleton ppld files get a fresh packageGUID written into the
                        // unpacked file itself, so each suite install gives them new identities.
                        // Singletons keep the GUID they shipped with. isSingleton answers false
                        // when a file can't be read, so the update is still attempted for that
                        // file.
                        DocumentUpdater.updateNode(ppldFile, packageGUIDXPath, GUIDGenerator.generateGUID());
                    }
                }

                //Create the new pkglistFile
                File updatedPkglistFile = new File(getPackageInstaller().getPendingInstallsDir(), suitePkglistFile.getName());

                //Initialize the readers / writers for writing to the new pkgList
                //create the buffered reader variable
                BufferedReader pkglistBufferReader = new BufferedReader(new StringReader(pkglistStringBuffer.toString()));

                //union the buffered read with the FileWriter to write to file
                pkglistOut = new BufferedWriter(new FileWriter(updatedPkglistFile));

                //read and write to the new pkglist file with correct urls
                int c;
                // Copies the rewritten list character by character into the pending installs dir.
                // Each line already ends with the platform line.separator appended above.
                while( (c = pkglistBufferReader.read()) != -1)
                {
                    pkglistOut.write(c);
                }

                //close the streams
                suitePkglistReader.close();
                // The new list must be fully written and closed before installPackagesFromList
                // reads it below.
                pkglistOut.close();

                //Set CacheManager update Policy to AlwaysUpdate as the suite package could conceivably contain
                //packages with the same name, but with different content
                getPackageInstaller().getCacheManager().setUpdatePolicy(new AlwaysUpdatePolicy());

                //run the install process on the updated pkglist
                installPackagesFromList(updatedPkglistFile, true);
            }
           catch(IOException ioe)
            {
                // The IOException is logged and rethrown, so processSuiteInstalls keeps suite.zip
                // after a failed list, as it does when wiping or unpacking fails before this try.
                String msg = "IOException encountered while processing the suite package list file: " +
                    suitePkglistFile.getName();
                log.error( msg, ioe );
                throw ioe;
            }
            finally
            {
               if (suitePkglistReader != null) {
                   try { suitePkglistReader.close(); } catch (IOException e) { }
               }
               if (pkglistOut != null) {
                   try { pkglistOut.close(); } catch (IOException e) { }
               }
               //Change the update policy back for future installs
               getPackageInstaller().getCacheManager().setUpdatePolicy(new LastModifiedUpdatePolicy());
            }
        }
    }


    /**
     * Launches the binder from the PPLD url in the startup.properties file, or from
     * $PEPPER_HOME/binder.ppld if none is set there.
     */
    protected void launchBinder() throws Exception {

        if (log.isTraceEnabled())
            log.trace("pepperHome is:" + getPepperHome());

        String ppldUrlString = null;

        File oldStartup = new File(getPepperHome(), OLD_STARTUP_PROP_FILE);
        File startup = new File(getPepperHome(), STARTUP_PROP_FILE);

        if (oldStartup.exists()) {
            //old startup.properties file exists in old path ... move it
            try {
                // renameTo reports most failures by returning false, which is only logged and
                // leaves startup pointing at the new path. The old file is read instead only when
                // an exception is thrown.
                boolean result = oldStartup.renameTo(startup);

                log.info(oldStartup.getPath() + " moved to " + startup.getPath() + " = " + result);
            }
            catch (Exception e) {
                log.error("error moving " + oldStartup.getPath() + " to " + startup.getPath() + " so using old startup.properties");
                startup = oldStartup;
            }
        }

        Properties startupProps = new Properties();
        if (startup.exists()) {
            FileInputStream in = new FileInputStream(startup);
            try {
                startupProps.load(in);
            } finally {
                in.close();
            }
        }
        else {
            // Create the directory
            File dir = startup.getParentFile();
            dir.mkdirs();

            startup.createNewFile();

            // Both keys start empty, which the checks below treat like absent keys: a name gets
            // generated and the local binder.ppld is launched.
            startupProps.put(STARTUP_KEEPER_URL, "");
            startupProps.put(STARTUP_KEEPER_NAME, "");
            FileOutputStream out = new FileOutputStream(startup);
            try {
                startupProps.store(out, "Keeper Startup Settings");
            } finally {
                out.close();
            }
        }

        ppldUrlString = startupProps.getProperty(STARTUP_KEEPER_URL);

        // binderPackageName is static and stays null until launchBinder runs.
        binderPackageName = startupProps.getProperty(STARTUP_KEEPER_NAME);
        // A missing or blank name is built once from the binder.ppld title plus "-" and a new
        // GUID, as the descriptor builds the package id; title "Binder" and GUID "abc" give
        // "Binder-abc". It is saved to startup.properties so later launches reuse it. The same
        // GUID is written into binder.ppld so the name and the file agree.
        if(binderPackageName == null || binderPackageName.trim().equals("")) {

            //Assign a GUID to the default package
            String binderGUID = GUIDGenerator.generateGUID();

            File ppldFile = new File(getPepperHome() + BINDER_PPLD);
            String title = JDOMUtils.readNode(ppldFile, KEEPER_NAME_XPATH);
            if (title == null) {
                throw new IOException("no binder title in " + ppldFile);
            }
            binderPackageName = InformationDesc.replaceSpaces(title.trim()) + "-" + binderGUID;

            startupProps.setProperty(STARTUP_KEEPER_NAME, binderPackageName);
            FileOutputStream out = new FileOutputStream(startup);
            try {
                startupProps.store(out, "Keeper Startup Settings");
            } finally {
                out.close();
            }

            DocumentUpdater.updateNode(ppldFile, packageGUIDXPath, binderGUID);
        }

        URL ppldUrl = null;

        // A blank or absent URL falls back to $PEPPER_HOME/binder.ppld.
        if (ppldUrlString == null || ppldUrlString.trim().equals("")) {
            File ppldFile = new File(getPepperHome() + BINDER_PPLD);
            ppldUrl = ppldFile.toURL();
        } else {
            ppldUrl = new URL(ppldUrlString);
        }

        if(Env.isPadOS()) {
            // On PadOS the whole URL is URL-decoded, so "%20" becomes a space and any "+" also
            // becomes a space.
            ppldUrl = new URL(URLDecoder.decode(ppldUrl.toString()));
        }

        HyperlinkHelper.handlePPLDLink(ppldUrl, binderPackageName, "NoTabsSection", false);
        autoSaver.start();
    }

    /**
     * Tells whether this is the first run of a new or upgraded Keeper: the Keeper version (the
     * version.* system properties the binder sets from its version.properties) differs from the
     * one recorded in startup.properties, which is then updated.
     *
     * @return true on the first call in the first run of this Keeper version
     */
    public synchronized boolean isFirstRun() {
        String version = System.getProperty("version.major") + "." + System.getProperty("version.minor")
                + "." + System.getProperty("version.patch") + "." + System.getProperty("version.build");
        File startup = new File(getPepperHome(), STARTUP_PROP_FILE);
        Properties startupProps = new Properties();
        try {
            if (startup.exists()) {
                FileInputStream in = new FileInputStream(startup);
                startupProps.load(in);
                in.close();
            }
            if (version.equals(startupProps.getProperty(STARTUP_KEEPER_VERSION)))
                return false;
            startupProps.setProperty(STARTUP_KEEPER_VERSION, version);
            FileOutputStream out = new FileOutputStream(startup);
            startupProps.store(out, "Keeper Startup Settings");
            out.close();
        }
        catch (IOException e) {
            log.error("Couldn't record the Keeper version in " + startup, e);
        }
        return true;
    }

    /**
     * @return String which is the package name of the default package.
     *
     */
    public static String getBinderPackageName() {
        return binderPackageName;
    }

    /**
     * Expects the binder to be registered as process BINDER_PID (0). If no such process exists,
     * getTheObject is called on null and throws NullPointerException. The caller blocks until the
     * binder program object is set.
     */
    protected AbstractPepperProgram getBinderProgram() {

        //retrieve binderProcess by its PID
        PepperProcess binderProcess = ProcessMgr.getInstance().getProcess(BINDER_PID);

        //retrieve binderProgram from binderProcess
        AbstractPepperProgram binderProgram = (AbstractPepperProgram)binderProcess.getTheObject();

        // Polls every 100 ms. An interrupt ends the wait and can return null; Thread.sleep clears
        // the interrupt flag when it throws, and the catch does not set it again.
        try {
              while(binderProgram == null) {
                  binderProgram = (AbstractPepperProgram)binderProcess.getTheObject();
                  Thread.sleep(100);
              }
        }
        catch(InterruptedException ie) {

        }

        return binderProgram;
    }

    public void addProgramChangeListener(ProgramChangeListener listener) {
        support.addEventListener(listener);
    }

    public void removeProgramChangeListener(ProgramChangeListener listener) {
        support.removeEventListener(listener);
    }

    public void fireProgramChangeEvent(AbstractPepperProgram program, int eventType) {
        ProgramChangeEvent event = new ProgramChangeEvent(this, program, eventType);
        support.fireEvent(event);
    }

    /**makes the binder page visible, regardless of any other SHOWING page
     */
    public void showBinderPage(String pageID) {

        AbstractPepperProgram binderProg = getBinderProgram();

        //Make the binder active in case it is not already.
        binderProg.setPackageActive();

        //set the current Process to the one that matches idPID (Process PID) of binder
        Integer binderPID = binderProg.getPID();
        // getCurrentProgram() must not return null here.
        if(!getCurrentProgram().getPID().equals(binderPID)) {
            GuiServicesProvider binder = getGuiServicesProvider();
            binder.setCurrentProcess(binderPID.intValue());
        }
        binderProg.showPage(pageID);
    }

    public void processInputFile(File inputFile) throws IOException, MalformedURLException {
        String inputFileName = inputFile.getName();

        if (inputFileName.endsWith(PACKAGE_LIST_FILE_SUFFIX)) {
            File pkglistForInstall = new File(getPackageInstaller().getPendingInstallsDir(), inputFile.getName());
            // File.equals compares path names, not canonical files. The copy is skipped only when
            // the input already sits in the pending installs dir under the same path form, which
            // avoids copying a file onto itself.
            if(!pkglistForInstall.equals(inputFile)) {
                FileUtils.copyFile(inputFile, pkglistForInstall, false);
            }
            // The copy in the pending installs dir is what gets installed, and
            // processPendingInstalls scans that same dir.
            installPackagesFromList(pkglistForInstall, false);

        } else if (inputFileName.endsWith(".pepper")) {
            log.info("shared package file: " + inputFile);

            // Shared files arriving before a SharingListener is set are queued, and
            // setSharingListener opens them later.
            if(getSharingListener() == null) {
                // SharingListener not avail yet, so save for later when it is ready
                sharedPkgQueue.add(inputFile);
            } else {
                getSharingListener().openLocalPepperFile(inputFile);
            }
        } else if (inputFileName.endsWith(".ppld")) {

            //Retrieve the binderProgram
            AbstractPepperProgram binderProgram = getBinderProgram();

            //Creates a new PPLDRunner, which is a loginListener
                //This will ask the user for the section to put the ppld in, then installAndRun
           PPLDRunner ppldRunner = new PPLDRunner(binderProgram, inputFile);

            //If the user isn't logged in, the install is started by the listener once the login succeeds
            if(AbstractPepperProgram.isLoggedIn()) {
                ppldRunner.installAndRun();
            } else {
                binderProgram.addLoginListener(ppldRunner);
            }
        } else {
            log.error("Could not recognize file type for input file: " + inputFileName);
        }
    }

    class PPLDRunner implements LoginListener {
        private File ppldFile = null;
        private AbstractPepperProgram binderProgram = null;

        public PPLDRunner(AbstractPepperProgram binderProgram, File ppldFile) {
            this.binderProgram = binderProgram;
            this.ppldFile = ppldFile;
        }

        public void loggedIn(LoginEvent event) {
            installAndRun();
        }

        public void loggedOut(LoginEvent event) {
            // blank, not used
        }

        protected void installAndRun() {

                AbstractPepperProgram binderProgram = getBinderProgram();

                // Ask the user where to put this section
                Section destSection = CommonActionHelper.promptForDestination(binderProgram, binderProgram.getMessage(ADD_PACKAGE_TITLE_KEY), binderProgram.getMessage(SELECT_DEST_SECTION_ADD_KEY),
                    binderProgram.getMessage(NO_SECTIONS_AVAILABLE_KEY), 2, null, false);

                // Check if the user canceled the destination dialog
                if(destSection == null) {
                    log.info("User cancelled the destination section dialog");
                    return;
                }
                String destSectionId = destSection.getId();

                try {

                    binderProgram.writeStatus(binderProgram.getMessage(INSTALLING_NEW_KEY));
                    // Runs on the calling thread. Failures are logged and shown in a dialog rather
                    // than thrown.
                    getPackageInstaller().installPackage(ppldFile.toURL(), null, destSectionId);
                    binderProgram.writeStatus(binderProgram.getMessage(INSTALL_COMPLETE_KEY));

                } catch (Exception e) {
                    log.error("Couldn't install package", e);
                    JOptionPane.showMessageDialog(binderProgram.getMainFrame(), e.getMessage(), binderProgram.getMessage(ERROR_INSTALLING_KEY), JOptionPane.ERROR_MESSAGE);
                }
        }
    }



    /**
     * implements a loginlistener that:
     * - asks the user for the section to install the packages in
     * - installs the packages contained in a package list.
     *
     * This is instantiated by ClientManager for each package list to install.  If the user
     * isn't logged in yet, the LoginListener methods start the install upon successful login.
     */
    class PackageListInstaller implements LoginListener {

        private File pkglistFile = null;
        private AbstractPepperProgram binderProgram = null;
        private boolean whileShopping;

        public PackageListInstaller(AbstractPepperProgram binderProgram, File pkglistFile, boolean whileShopping) {

            this.binderProgram = binderProgram;
            this.pkglistFile = pkglistFile;
            this.whileShopping = whileShopping;
        }

        /**
         * implemented from LoginListener
         * processes the package list when user logs in
         */
        public void loggedIn(LoginEvent event) {
            promptAndInstall();
        }

        /*
         * implemented from LoginListener
         */
        public void loggedOut(LoginEvent event) {
            // blank, not used
        }

        private void promptAndInstall() {
            // Ask the user where to put this section
            String pkglistFileName = pkglistFile.getName();
            // The order id is the file name before the last ".pkglist": "order42.pkglist" gives
            // "order42". A name without that suffix throws StringIndexOutOfBoundsException, so
            // only pkglist files may reach here.
            String orderID = pkglistFileName.substring(0, pkglistFileName.lastIndexOf(PACKAGE_LIST_FILE_SUFFIX));

            final Section destSection = CommonActionHelper.promptForDestination(binderProgram, binderProgram.getMessageCatalog().getMessage(INSTALLING_ORDER_ID_KEY, orderID), binderProgram.getMessage(SELECT_DEST_SECTION_NEW_KEY),
                    binderProgram.getMessage(NO_SECTIONS_AVAILABLE_KEY), 2, null, false);
            //If the destination section is null then the user hit the 'cancel' button in the destinationPrompter
            if(destSection == null) {
                log.info("User cancelled the destination section dialog");

                // bring up the PepperStore page after cancel while shopping
                if(whileShopping) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            getGuiServicesProvider().showWebPage(getGuiServicesProvider().getVisibleProgram(),
                                                                 PepperStoreAction.getPepperStoreBaseURL(), null);
                        }
                    });
                }
                return;
            }

            // Switch to the binder if it isn't the current program
            if(getCurrentProgram() != binderProgram) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        GuiServicesProvider binder = getGuiServicesProvider();
                        binder.setCurrentProcess(BINDER_PID);         
                    }
                });
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    binderProgram.showSection(destSection);
                }
            });

            //Install new packages from package list into the chosen section
            install(pkglistFile, destSection.getId(), false, false);
        }

        /**
         * Configures the installer for a package list and runs it.  Suite installs run in the
         * foreground, other installs on a separate thread.
         *
         * @param pkglistFile the package list file to install
         * @param destSectionId the id of the section to install the packages in
         * @param quietMode indicates if this install should be quiet
         * @param suiteInstallMode to indicate whether the install is a package list or a suite
         */
        protected void install(File pkglistFile, String destSectionId, boolean quietMode, boolean suiteInstallMode) {

            // Getter/Setters for Installer params
            getPackageInstaller().setPkglistFile(pkglistFile);
            // Like the pkglist file above, these settings live on the one shared Installer, so
            // each call replaces those of the previous call.
            getPackageInstaller().setDestSectionId(destSectionId);
            getPackageInstaller().setQuietMode(quietMode);
            getPackageInstaller().setSuiteInstallMode(suiteInstallMode);

            //Run the installer in the foreground during a suite install
            if(suiteInstallMode) {
                // Suite installs run on the calling thread, so the install has finished before
                // installPackageSuite's finally block restores LastModifiedUpdatePolicy. On a
                // separate thread the policy could be reset while packages are still being
                // fetched.
                getPackageInstaller().run();
            } else {
                // Run the installer on its own thread so the event thread isn't blocked
                Thread installerThread = new Thread(getPackageInstaller());
                installerThread.start();
            }
        }
    }



    private static Class programChangeListenerClass;



    private class ProgramChangeSupport extends LightweightEventSupport {
        public ProgramChangeSupport(Object source) {
            super(source);
        }

        public void fireEvent(ProgramChangeEvent event) {
            if (anyListeners()) {
                // The listener class is looked up on the first fire that has listeners and is
                // cached in a static field. If it can't be found, loadClass throws
                // NoClassDefFoundError.
                fireEvent(programChangeListenerClass == null ? (programChangeListenerClass = loadClass("com.pelnono.platform.program.ProgramChangeListener")) : programChangeListenerClass, "programChanged", event);
            }
        }
    }




    public AudioPlayer getAudioPlayer() {
        return AudioPlayer.getInstance();
    }

    public NetPlaylist getNetPlaylist() {
        if(netPlaylist == null) {
            AudioPlayer ap = getAudioPlayer();
            netPlaylist = new NetPlaylist(ap);
        }

        return netPlaylist;
    }

    /**
     * Scans the pending installs dir for pkglist files and installs the packages listed in each file found.
     */
    public void processPendingInstalls() throws IOException {

        // The directory must exist. listFiles below returns null for a missing or unreadable
        // directory, and the loop then throws NullPointerException.
        File pendingInstallsDir = getPackageInstaller().getPendingInstallsDir();

        // Get the list of package list files to install
        File[] pendingPkglistFiles = pendingInstallsDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(PACKAGE_LIST_FILE_SUFFIX);
                }
            });

        // Iterate through all the package list files and attempt to install pending packages contained in each of them
        for(int i = 0; i < pendingPkglistFiles.length; i++) {
            // Each list gets its own destination prompt, or waits for login on its own listener.
            // listFiles returns the files in no set order.
            installPackagesFromList(pendingPkglistFiles[i], false);
        }
    }

   /**
    * During normal keeper operation, this will look for a suite.zip file in $PEPPER_HOME and if it finds one, invoke the
    * suite install mechanism.  Once the suite packages are queued up, then the zip file will be deleted.
    *
    * @throws IOException
    */
    public void processSuiteInstalls() throws IOException {

        File suiteZipFile = new File(getPepperHome() + SUITE_FILE_NAME);

        //Let's find the suite zip file by the name and try to install it
        if(suiteZipFile.exists()) {
            // This returns normally when the suite pkglist is missing, and the zip is deleted then
            // too. A failed list throws, and the zip stays for the next start.
            installPackageSuite(suiteZipFile);
            //delete the zip file, since its contents have been unpacked and installed
            if(!suiteZipFile.delete()) {
                // deleteOnExit removes the file only when the JVM exits, so a later call in this
                // session still finds it and installs the suite again.
                suiteZipFile.deleteOnExit();
            }
        }
    }

    public static boolean isDebugMode() {
        String debugProp = System.getProperty("pepper.debug");
        if(debugProp != null) {
            // Only the exact lowercase "true" enables the mode; "TRUE" or "yes" give false.
            // isStagingMode follows the same rule.
            return debugProp.equals("true") ? true : false;
        }
        else return false;
    }
    
    public static boolean isStagingMode() {
        String stagingProp = System.getProperty("pepper.staging");
        if(stagingProp != null) {
            return stagingProp.equals("true") ? true : false;
        }
        else return false;
    }

    private boolean isSingleton(File ppldFile) {
        boolean isSingleton = false;
        try {
            String singleton = JDOMUtils.readNode(ppldFile, "/jnlp/information/singleton");
            // Case-insensitive, unlike the debug and staging flags. A missing node or an
            // unreadable file counts as not singleton.
            if (singleton != null && singleton.equalsIgnoreCase("true")) {
                isSingleton = true;
            }
        } catch (Exception e) {
            log.error("Couldn't load ppldFile " + ppldFile, e );
        }
        return isSingleton;
    }


    /*
     * Loads the named class, turning a ClassNotFoundException into a NoClassDefFoundError.
     */
   static Class loadClass(String className) {
      try {
            return Class.forName(className);   
        } catch (ClassNotFoundException e) {
            // initCause returns Throwable, hence the cast. The error keeps the original
            // ClassNotFoundException as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
