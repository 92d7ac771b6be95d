package com.pelnono.platform.launch;

import com.pelnono.platform.launch.cache.CacheManager;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.launch.util.VersionStringComparator;
import com.pelnono.platform.locker.Locker;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.LightweightEventSupport;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Launches Programs. Launching a program involves first "installing" the 
 * package and then starting it as a process from the cached package files.
 */ 
public class Launcher extends Installer {
	
    /**
     * Static and reset by every doRun(), so overlapping launches all measure from the most recent
     * start.
     */
    public static long startTime;
    
    protected LightweightEventSupport eventSupport = new LightweightEventSupport();
    protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");    
    private VersionStringComparator versionStringComparator = new VersionStringComparator();
    
	private static final String VERSION_MAJOR_PROP = "version.major";
	private static final String VERSION_MINOR_PROP = "version.minor";
	private static final String VERSION_PATCH_PROP = "version.patch";	

    /**
     * Constructor taking a Locker instance
     */
    public Launcher (Locker locker) {
        super (locker);
    }

    public void setJnlpURL (URL jnlpURL) {
        this.jnlpURL = jnlpURL;
    }
    
    public void run () {
        doRun ();
    }
    
    /**
     * Returns null on failure or abort. Those outcomes reach listeners as events, never as
     * exceptions to the caller.
     */
    public PepperProcess doRun () {
        try {
        	startTime = System.currentTimeMillis();
  
        	setQuietMode (false);   // confirmation dialogs needed
            
        	PepperProcess process = launchPackage (jnlpURL, packageId, destSectionId);
        	return process;
        }
        catch (LaunchException le) {
            log.error ("LaunchException during package launch", le);
            fireLaunchFailed (new LaunchEvent (this, le.getPackageID (), le.getPackageName ()));
        }
        catch (VersionMismatchException vme) {
            // Reported as an abort, not a failure, carrying the package's type and both versions.
            fireLaunchAborted(new LaunchEvent(this, LaunchEvent.KEEPER_UPGRADE_NEEDED, vme.getPackageID(), vme.getPackageName(), vme.getPackageType(), vme.getPackageVersion(), vme.getRequiredKeeperVersion()));  
        }
        return null;
    }
    
    /**
     * Installs and runs the program specified by jnlpFileURL.
     */

    protected PepperProcess launchPackage(URL jnlpFileURL, String packageId, 
                                       String destSectionId) 
        throws LaunchException, VersionMismatchException 
    {
		JNLPDescriptor jnlpDesc = installPackage(jnlpFileURL, packageId, 
                                                       destSectionId);
        
        String title = jnlpDesc.getInformationDesc().getTitle();
        String packageType = jnlpDesc.getInformationDesc().getPackageType();
        String packageID = jnlpDesc.getInformationDesc().getPackageId();
        String packageVersion = jnlpDesc.getApplicationDesc().getPackageVersion();
        String requiredKeeperVersion = jnlpDesc.getApplicationDesc().getRequiredKeeperVersion();
        
        // Check if an update of the keeper is needed before launching;
        // binder packages are not checked.
       if (!packageType.equalsIgnoreCase("binder")) {
       	boolean keeperUpgradeNeeded = false;
       	try {
       		keeperUpgradeNeeded = checkKeeperVersionMismatch (requiredKeeperVersion);
       	}
       	catch (NumberFormatException nfe) {
       		String msg = "Rethrowing NumberFormatException as a LaunchException";
           	rethrowAsLaunchException(msg, nfe, title, packageID);
       	} 
       	if (keeperUpgradeNeeded) {
       		String msg = "Keeper upgrade is needed to launch package: " + title;
       		throw new VersionMismatchException (msg, packageID, title, packageType, packageVersion, requiredKeeperVersion);
       	} 
       }		

       // Notify listeners that the launch has been initiated
       fireLaunchInitiated(new LaunchEvent(this, packageID, title));

       // Build the list of URLs for the program     
	   String packageCacheDir = CacheManager.getCachePackageDirectory (packageID);
       File workingDir = new File(packageCacheDir);
       // The base directory goes first, then the jars in descriptor order.
       ArrayList urlList = new ArrayList();
       try {
           // Add the base package directory to the URL list
           URL baseURL = null;
           
           if (Env.isPadOS()) {
               // 3 forward slashes required
        	   baseURL = new URL("file://" + workingDir.getAbsolutePath() + "/");
           } else {
        	   baseURL = new URL("file", "localhost", "/" + workingDir.getAbsolutePath() + "/");  
           }        
           urlList.add(baseURL);
       }
       catch (Exception e) {
           String msg = "Exception encountered when launching package at URL: " +
                 jnlpFileURL.toString() + ", rethrowing as a LaunchException";
           rethrowAsLaunchException(msg, e, title, packageID);                
       }
   
       // Add all the jars to the URL list
       List jarList = jnlpDesc.getResourcesDesc().getJarList();        	
       Iterator iterator = jarList.iterator();          
       while (iterator.hasNext()) {
           String jarFileName = (String)iterator.next();
           try {
               URL jarURL;
               // 3 forward slashes required      
               String prefix = "jar:file://";
               if (Env.isWindows()) {
            	   // need extra forward slash
            	   prefix += "/";
               }   
               jarURL = new URL(prefix + workingDir.getAbsolutePath() + "/" +
                                jarFileName +"!/");              
               urlList.add(jarURL);
           }
           catch (Exception e) {
               String msg = "Exception encountered when launching package at URL: " +
                     jnlpFileURL.toString() + ", rethrowing as a LaunchException";
               rethrowAsLaunchException(msg, e, title, packageID);                
           }
       }
       
       // Launch the package
       String mainClass = jnlpDesc.getApplicationDesc().getMainClass();
       // The program receives its cache directory and the descriptor URL it was launched from.
       String[] args = {"-baseDir", workingDir.getAbsolutePath(), 
                        "-url", jnlpFileURL.toString()};
       PepperProcess process = ProcessMgr.getInstance().startProcess(
               this, packageID, title, mainClass, args, urlList);
       
       return process;
    }
    
    /** 
    * Compares the version of the running keeper to the one required by
    * the package. Returns true if the required version is newer, i.e. the
    * keeper needs to be updated.
    */
    public boolean checkKeeperVersionMismatch(String requiredKeeperVersion) 
    	throws NumberFormatException {	
        // Version field missing from descriptor, skip the check
        if (requiredKeeperVersion == null) {
        	log.info("No requiredKeeperVersion element found in this package PPLD, skipping version check");
           return false;
        }
         
        // An unset property appears as "null" in the string, e.g. "2.null.1".
        String currentKeeperVersion = System.getProperty(VERSION_MAJOR_PROP) + "." + 
        System.getProperty(VERSION_MINOR_PROP) + "." + System.getProperty(VERSION_PATCH_PROP);
           
        // True only when the required version sorts higher. For example, "2.1.0" against a running
        // "2.0.5" is true, and equal versions give false.
        return (versionStringComparator.compare(requiredKeeperVersion, currentKeeperVersion) > 0); 
    }    
    
    /**
     * Adds a LaunchListener to fire events on when a launch is initiated, 
     * completed, failed or aborted. 
     */
    public void addLaunchListener(LaunchListener listener) {
        eventSupport.addEventListener(listener);
    }
    
    /**
     * Removes a LaunchListener so it will no longer receive launch events.
     */
    public void removeLaunchListener(LaunchListener listener) {
        eventSupport.removeEventListener(listener);
    }

    /**
     * Fires a LaunchEvent, Launch Initiated. 
     */
    protected void fireLaunchInitiated(LaunchEvent le) {
        String msg = "Firing LaunchEvent, launch initiated for package: " +
                 le.getPackageName();
        log.debug(msg);
          
        // The method name is passed as a string and must match the LaunchListener method exactly.
        this.eventSupport.fireEvent (LaunchListener.class, 
                                      "launchInitiated", le);
    }
     
    /**
    * Fires a LaunchEvent, launch completed.
    */
    public void fireLaunchCompleted(LaunchEvent le) {
	   // Elapsed time since the most recent doRun() started.
	   long endTime = System.currentTimeMillis();  		
	   log.info ("Time to launch " + le.getPackageName() + ": " + (endTime - startTime) + "ms");    		
       String msg = "Firing LaunchEvent, launch completed for package: " + 
           le.getPackageName();
       log.debug(msg);
        
       this.eventSupport.fireEvent (LaunchListener.class, "launchCompleted", le);
    }
    
    /**
     * Fires a LaunchEvent, launch failed.
     */
    public void fireLaunchFailed(LaunchEvent le) {
        String msg = "Firing LaunchEvent, launch failed for package: " + 
             le.getPackageName();
        log.debug(msg);
        
        this.eventSupport.fireEvent (LaunchListener.class, "launchFailed", le);
    }
    
    /**
     * Fires a LaunchEvent, launch aborted.
     */
    protected void fireLaunchAborted(LaunchEvent le) {
        String msg = "Firing LaunchEvent, launch aborted for package: " + 
            le.getPackageName();
        log.debug(msg);
           
        this.eventSupport.fireEvent (LaunchListener.class, 
                                      "launchAborted", le);
    }
}
