package com.pelnono.platform.launch.cache;

import com.pelnono.platform.launch.Installer;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.launch.jnlp.JNLPParseException;
import com.pelnono.platform.locker.Locker;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.JarUtils;
import com.pelnono.platform.util.LightweightEventSupport;
import com.pelnono.platform.util.ServerProperties;
import com.pelnono.platform.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Core class for managing downloaded and installed Pepper packages.
 * CacheManager encapsulates package management tasks such a downloading and
 * storing of resources and the maintaining of application-wide caches.
 */
public class CacheManager
{
    /**
     * Update ID representing a success condition.
     */
    public static final int SUCCEEDED = 0;
    
    /**
     * Update ID representing a failure condition.
     */
    public static final int FAILED = 1;
    
    /**
     * Path segment of the update server URL under which package updates are stored.
     */
    public static final String PACKAGES_UPDATER_DIR = "packages/";
    
    public static final String STANDARD_PPLD_NO_SLASH = "package.ppld";
    public static final String STANDARD_PPLD = "/package.ppld";
    public static final String KEEPER_PPLD = "/binder.ppld";

    protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
    
    
    private LightweightEventSupport eventSupportInstall;
    private LightweightEventSupport eventSupportDownload;
    private LightweightEventSupport eventSupportPackageUpdate;
    /**
     * Reference to the PepperLocker instance into which resources will be cached.
     */
    private Locker locker = null;

    /**
     * Constant representing the float value one.
     */ 
    private static final float FLOAT_1 = Float.parseFloat("1.0");

    /**
     * Constant representing the float value one hundred.
     */
    private static final float FLOAT_100 = Float.parseFloat("100.0");
    
    /**
     * Cached copy of the base directory relative to which all application
     * resources are stored.  This value is taken from the Pepper home directory
     * whenever a CacheManager is constructed.
     */
    private static String cacheBaseDir;
    
    private UpdatePolicy updatePolicy;
    
    /**
     * Construct a CacheManager instance and set the Pepper Locker instance 
     * to which resources will be downloaded.
     * 
     * @param locker Reverence to the PepperLocker instance into which resources
     * will be cached.
     */
    public CacheManager(Locker locker)
    {
        this.locker = locker;
        cacheBaseDir = new StringBuffer()
                            .append(ClientManager.getInstance().getPepperHome()).append("/").toString();
        updatePolicy = new LastModifiedUpdatePolicy();
        eventSupportInstall = new LightweightEventSupport();
        eventSupportDownload = new LightweightEventSupport();
        eventSupportPackageUpdate = new LightweightEventSupport();
    }

    
    /*
     * Fetch a JNLPDescriptor from either the cache or a given URL.  If the file is
     * not in the cache, it is downloaded to the cache; when the cache is not yet
     * initialized, it is downloaded to a temporary cache directory first and then
     * moved to the permanent cache under its package ID.
     */
    public JNLPDescriptor fetchJNLPDescriptor(URL jnlpFileURL, String packageId)
        throws JNLPParseException, ResourceException
    {
        JNLPFileResource jnlpFileResource = new JNLPFileResource(jnlpFileURL, packageId, locker);
        JNLPDescriptor jnlpDesc = null;

        if (jnlpFileResource.isResourceInCache())
        {
            // PPLD already in cache, so updates are handled by updateCache
            log.debug("Resource is in the cache");
            jnlpDesc = jnlpFileResource.getJNLPDescriptor();
        }
        else if (jnlpFileResource.isCacheInitialized())
        {
            log.debug("Resource not in cache, but cache initialized");
            jnlpFileResource.downloadResourceToCache();
            jnlpDesc = jnlpFileResource.getJNLPDescriptor();
        }
        else
        {
            log.debug("Resource not in cache, using temp cache dir");
            jnlpFileResource.downloadResourceToTempCache();
            jnlpDesc = jnlpFileResource.getJNLPDescriptorFromTempCache();
	        jnlpFileResource.moveToPermCache(jnlpDesc.getInformationDesc().getPackageId());
        }
        
        return jnlpDesc;
    }
    
    
    /**
     * @return True if all of the jars of the package are in the cache.
     */
    public boolean isPackageInstalled(URL codebase, JNLPDescriptor jnlpDesc) throws ResourceException
    {
    	boolean allJarsInstalled = true;
    	
		List jarList = jnlpDesc.getResourcesDesc().getJarList();
		String packageId = jnlpDesc.getInformationDesc().getPackageId();
		        
        log.debug("Checking jars installed: " + jarList);
        
	    Iterator i = jarList.iterator();
	    while (i.hasNext())
	    {
	    	Resource jarResource = new Resource(codebase, packageId, (String)i.next(), locker);
	    	if (!jarResource.isResourceInCache())
	        {
	    		log.debug("Resource is not installed: " + jarResource.getResourceName());
		    	allJarsInstalled = false;
	        }
	    }
	    
		return allJarsInstalled;
    }
    
    
    /**
     * Install packageToInstall to the permanent application cache
     * and do any required system confiiguration.
     */
    public void installPackage(
            URL codebase,
            JNLPDescriptor jnlpDesc,
            URL jnlpFileURL)
        throws ResourceException
    {
        installPackage(codebase, jnlpDesc, jnlpFileURL, false);
    }
    
    /**
     * Install packageToInstall to the permanent application cache
     * and do any required system confiiguration.
     */
    public void installPackage(
            URL codebase,
            JNLPDescriptor jnlpDesc,
            URL jnlpFileURL,
            boolean quietMode)
        throws ResourceException
    {
        String packageName = jnlpDesc.getInformationDesc().getTitle();
        
        // inform listeners that download is beginning
        PackageDownloadEvent startEvent = new PackageDownloadEvent(this, packageName, "", 0, quietMode);
        fireDownloadInitiated(startEvent);
        fireDownloadProgress(startEvent);
        
		List jarList = jnlpDesc.getResourcesDesc().getJarList();
        
        log.debug("Installing jars to cache: " + jarList);
        
        // approximate progress for download: start at 10,
        // then each completed resource adds its share of 80
        PackageDownloadEvent progressEvent = new PackageDownloadEvent(this, packageName, "", 10, quietMode);
        fireDownloadProgress(progressEvent);
        
        int totalResources = jarList.size();
        
	    Iterator i = jarList.iterator();
        int index = 0;
	    while (i.hasNext())
	    {
            try
            {
    	    	Resource installLockerResource = new Resource(codebase, jnlpDesc.getInformationDesc().getPackageId(), (String)i.next(), locker);
    	        installLockerResource.downloadResourceToCache();
    	        
                // fire download progress 
                index++;
                progressEvent = new PackageDownloadEvent(this, 
                                        packageName, 
                                        installLockerResource.getResourceName(), 
                                        (int)(((index * 80) / totalResources) + 10), 
                                        quietMode);
                fireDownloadProgress(progressEvent);
            }
            catch (ResourceException re)
            {
                // the download has failed, and we should delete the partially downloaded package
                PackageDownloadEvent failEvent = new PackageDownloadEvent(this, packageName, "", 0, quietMode);
                fireDownloadFailed(failEvent);
                
                File packageDir = new File(getCachePackageDirectory(jnlpDesc.getInformationDesc().getPackageId()));
                log.info("Package download failed, deleting partially installed package directory: " + packageDir.getAbsolutePath());
                FileUtils.wipedir(packageDir);
                
                // rethrow the exception so that the upper layers understand something went wrong
                throw re;
            }
	    }

        
        // do post-download processing if necessary
	    if (Env.isLinuxOS())
        {
	        List nativeResourceList = jnlpDesc.getResourcesDesc().getNativeResourceList();
	        Iterator nativeIterator = nativeResourceList.iterator();
	        String nativeFileName = null;
	        File nativeFile = null;
	        
	        while (nativeIterator.hasNext())
	        {
	            nativeFileName = (String)nativeIterator.next();
	            nativeFile = new File(getCachePackageDirectory(jnlpDesc.getInformationDesc().getPackageId()), nativeFileName);
                
	            log.info("Processing native file: " + nativeFile.getAbsolutePath());
	            Integer result = (Integer)AccessController.doPrivileged(
                                            new ProcessNativeResourcePrivilegedAction(nativeFile.getAbsolutePath()));
                if (result.intValue() != CacheManager.SUCCEEDED)
                {
                    log.error("Error while processing native resource: " + nativeFile.getAbsolutePath());
                }
            }
        }
        
        // fire the DownloadCompleted event
        PackageDownloadEvent completedEvent = new PackageDownloadEvent(this, packageName, "", 100, quietMode);
        fireDownloadProgress(completedEvent);
        fireDownloadCompleted(completedEvent);
        
        // fire the package installed event
        PackageInstallEvent installEvent = new PackageInstallEvent(this, jnlpDesc, URLUtils.stripQueryString(jnlpFileURL), quietMode);
        firePackageInstalled(installEvent);
    }

    
    /*
     * We assume that at this point the package is already in the cache.
     */
    public void updateCache(URL codebase,
            JNLPDescriptor jnlpDescriptorOnBoot,
            URL jnlpFileURL)
        throws ResourceException
    {        
        List jarList = jnlpDescriptorOnBoot.getResourcesDesc().getJarList();
                
        log.debug("Checking for jar updates: " + jarList);
        
        int filesUpdated = 0;
	    String packageID = jnlpDescriptorOnBoot.getInformationDesc().getPackageId();
        String packageType = jnlpDescriptorOnBoot.getInformationDesc().getPackageType();
        
        // BINDER PPLD UPDATE:
        // updated JNLPDescriptor corresponding to "codebase"/package.ppld, which may or may not 
        // be the same thing as the "jnlpDescriptorOnBoot", depending on whether it is updated or not
        JNLPDescriptor updatedJnlpDesc = jnlpDescriptorOnBoot;
        
        if (!packageType.equals("binder"))
        {
	        JNLPFileResource updaterPPLDResource = null;
	        try
	        {
	            updaterPPLDResource = new JNLPFileResource(codebase, packageID, STANDARD_PPLD_NO_SLASH, locker);            
	            
	            updaterPPLDResource.downloadResourceAsUpdater();
	            
	            updaterPPLDResource.updateResource();
                
                // save the updated jnlp descriptor so that we can return it if everything went ok
                updatedJnlpDesc = updaterPPLDResource.getJNLPDescriptor();
            }
	        catch (ResourceException re)
	        {
	            // BINDER PPLD UPDATE:
	            // a ResourceException at this point may be caused if:
	            // 1) there is no update PPLD and we are installing straight from disk
	            if (codebase.getProtocol().equals("file") &&
                           codebase.getPath().indexOf("/suite/") != -1)
	            {
	                // reason 1: the PPLD could not be found
	                if (re.getReason() == 1)
	                {
	                    String msg = "Could not file PPLD file during autoupdate for package: "
	                            + packageID
	                            + " url="
	                            + jnlpFileURL.toString();
	                    log.debug(msg);
	                }
	                else
	                {
	                    String msg = "ResourceException while auto-updating PPLD for package: "
	                            + packageID
	                            + " url="
	                            + jnlpFileURL.toString();
	                    log.error(msg, re);
	                }
	                return;
	            }
	            
	            // 2) there is a networking issue or some other problem with obtaining the PPLD
	            // in this case, we should abort the update process and return to the cache
	            String msg = "ResourceException while auto-updating PPLD for package: "
	                        + packageID
	                        + " url="
	                        + jnlpFileURL.toString();
	            log.error(msg, re);
	            return;
	        }
	        catch (Exception e)
	        {
	            String msg = "Exception while auto-updating PPLD for package: "
	                        + packageID
	                        + " url="
	                        + jnlpFileURL.toString();
	            log.error(msg, e);
	            return;
	        }
        }
	    
	    Iterator i = jarList.iterator();
	    while (i.hasNext())
	    {
			String resourceName = (String)i.next();
	    	Resource lockerResource = new Resource(codebase, packageID, resourceName, locker);
	    	if (lockerResource.isResourceInCache())
	        {
	    		if (updatePolicy.isUpdateDue(lockerResource))
		        {
	                log.info("Updating " + packageID + " application resource: " + resourceName);
	    	        try
	    	        {
		    	        lockerResource.downloadResourceToCache();
                        filesUpdated++;
                        
                        // if we're dealing with data, it should be unpacked into the cache for load-/runtime
                        if (lockerResource.getResourceName().equals("data.zip"))
                        {
                            String cacheDir = getCachePackageDirectory(packageID);
                            File cacheDirFile = new File(cacheDir);
                            updatePages(lockerResource.getCacheFile(), cacheDirFile);
                        }
	    	        }
	    	        catch (ResourceException re)
	    	        {
	    	        	// the update failed; go ahead with the copy that is already in the cache
	    	        	log.debug("Network problem encountered when updating cached resource.  Update will not be performed at this time.");
	    	        }
		        }
	        }
	        else
            {
                lockerResource.downloadResourceToCache();
                filesUpdated++;
	        }
	    }

        // BINDER PPLD UPDATE:
        // caches are only flushed for packages other than the binder
        if (!packageType.equals("binder"))
        {
            if (filesUpdated > 0)
            {
                AbstractPepperProgram binderProgram = 
                    ClientManager.getInstance().getProgram(new Integer(Installer.BINDER_PID));
                    
                // flush runtime caches after updates hit they hit the disk
                (binderProgram.getBrowserContainer()).clearInternalCaches();
                JarUtils.clearJarURLCache();
            }
        }
        
        // fire the CacheUpdated event
        PackageInstallEvent updateEvent = new PackageInstallEvent(this, updatedJnlpDesc, URLUtils.stripQueryString(jnlpFileURL));
        updateEvent.setCacheFilesUpdated(filesUpdated);
        fireCacheUpdateEvent(updateEvent);
    }
    
    
    /**
     * Update the code for a package in the permanent application cache from the
     * update server.  All resources are first downloaded to the updater area; only
     * when all downloads succeed are they moved into the cache.  Progress, failure
     * and completion are reported to the PackageUpdateListeners.
     * @param packageId The ID of the package to update.
     */
    public void updatePackageCode(String packageId, String packageName,
                        String packageType, int packageIndex, int totalPackages)
    {
        URL updateURL = null;
        try
        {
            updateURL = new URL(generateUpdaterBaseURL(packageType));
        }
        catch (MalformedURLException mue)
        {
            String msg = "MalformedURLException encountered for update URL: " + mue.getMessage();
            log.warn(msg);
            firePackageUpdateFailed(new PackageUpdateEvent(this, packageId, packageName,
                                       calculateProgress(100, packageIndex, totalPackages)));
            return;
        }

        JNLPFileResource updaterPPLDResource = null;
        JNLPDescriptor updaterJnlpDesc = null;
        
        try
        {
            updaterPPLDResource = new JNLPFileResource(updateURL, packageId, STANDARD_PPLD_NO_SLASH, locker);
            updaterPPLDResource.downloadResourceAsUpdater();
        }
        catch (ResourceException re)
        {
            String msg = "ResourceException while downloading updater PPLD for package: " + packageName;
            log.warn(msg);
            firePackageUpdateFailed(new PackageUpdateEvent(this, packageId, packageName,
                                       calculateProgress(100, packageIndex, totalPackages)));
            return;
        }
        try
        {
            updaterJnlpDesc = updaterPPLDResource.getJNLPDescriptorFromUpdater();
        }
        catch (JNLPParseException jpe)
        {
            String msg = "Error parsing PPLD file for package, cannot update: " + packageName;
            log.warn(msg);
            firePackageUpdateFailed(new PackageUpdateEvent(this, packageId, packageName,
                                       calculateProgress(100, packageIndex, totalPackages)));
            return;
        }

        // fire an update event to let listeners know things are getting rolling now
        firePackageUpdateProgress(new PackageUpdateEvent(this, packageId, packageName,
                               calculateProgress(10, packageIndex, totalPackages)));
        
        
        // we create a list which contains all Resources that need to be updated so that
        // in case of a network exception we can cancel the process in a relatively clean
        // state
        List jarList = updaterJnlpDesc.getResourcesDesc().getJarList();
        ArrayList updaterResourceList = new ArrayList();
        updaterResourceList.add(updaterPPLDResource);
        
        int totalResources = jarList.size();
        
        Iterator i = jarList.iterator();
        int index = 0;
        while (i.hasNext())
        {
            try
            {
                Resource resourceToUpdate = new Resource(updateURL, packageId, (String)i.next(), locker);
                resourceToUpdate.downloadResourceAsUpdater();
                updaterResourceList.add(resourceToUpdate);
                
                index++;
                firePackageUpdateProgress(new PackageUpdateEvent(this, packageId, packageName,
                                               calculateProgress(
                                                  (int)((index * (80/totalResources)) + 10),
                                                  packageIndex, totalPackages)));
            }
            catch (ResourceException re)
            {
                log.warn("ResourceException encountered during package update: " + packageId);
                log.warn("...aborting package update and reverting to previous version");
                
                // if any exceptions are thrown, we cancel the update and delete the updater
                // files downloaded so far, as they will be unusable in this form and/or
                // corrupted
                firePackageUpdateFailed(new PackageUpdateEvent(this, packageId, packageName,
                                               calculateProgress(100, packageIndex, totalPackages)));
                
                Iterator revertIterator = updaterResourceList.iterator();
                while (revertIterator.hasNext())
                {
                    try
                    {
                        Resource updaterResource = (Resource)revertIterator.next();
                        File updaterFile = updaterResource.getUpdaterCacheFile();
                        if ((updaterFile != null) && (updaterFile.exists()))
                        {
                            if (!(updaterFile.delete()))
                            {
                                 updaterFile.deleteOnExit();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        log.warn("Exception encountered while deleting updater files");
                    }
                }
                
                // cancelled during resource downloads
                return;
            }
        }
        
        // all resources involved in the update have been downloaded, so
        // we can now do the actual update
        Iterator updaterIterator = updaterResourceList.iterator();
        while (updaterIterator.hasNext())
        {
            try
            {
                Resource updaterResource = (Resource)updaterIterator.next();
                updaterResource.updateResource();
                
                // if we're dealing with data, it should be unpacked into the cache for load-/runtime
                if (updaterResource.getResourceName().equals("data.zip"))
                {
                    String cacheDir = getCachePackageDirectory(packageId);
                    File cacheDirFile = new File(cacheDir);
                    updatePages(updaterResource.getCacheFile(), cacheDirFile);
                }
            }
            catch (Exception e)
            {
                // here we can do nothing other than log the exception
                // this case could potentially be catastrophic, where something is damaged
                // or overwritten, its just impossible to know
                log.warn("Exception encountered while updating package files");
                firePackageUpdateFailed(new PackageUpdateEvent(this, packageId, packageName,
                                               calculateProgress(100, packageIndex, totalPackages)));
            }
        }
        
        // tell listeners we're done
        firePackageUpdateProgress(new PackageUpdateEvent(this, packageId, packageName,
                                         calculateProgress(100, packageIndex, totalPackages)));
        
        // create an event with info about the new package
        // and send it to listeners
        PackageUpdateEvent updateEvent = new PackageUpdateEvent(updaterJnlpDesc, this, packageId,
                                                                packageName, 100);
        firePackageUpdated(updateEvent);
    }
    
    
    /** 
     * Calculates the percentage-wise progress for an overall set of AbstractPepperPackages using
     * their index and percent complete.
     */
    private int calculateProgress(int packageProgress, int packageIndex, int totalPackages)
    {
        // (packageProgress + packageIndex * 100) / totalPackages, capped at 100
        float ratio = (FLOAT_1/(new Integer(totalPackages)).floatValue());
        float overallProgressF =  ((new Integer(packageProgress)).floatValue() * ratio + 
                                 ((new Integer(packageIndex)).floatValue() * ratio) * FLOAT_100);
        int overallProgress = (new Float(overallProgressF)).intValue();
        overallProgress = (overallProgress > 100) ? 100 : overallProgress;
        
        return overallProgress;
    }
    
    
    /**
     * Read section XML files from the {@code zip} file and update the copies
     * of them that already exist in <code>cacheDirFile</code>.
     *
     * @param zip a jar or zip file which may contain section XML files
     * @param cacheDirFile a directory, referenced as a {@code File} object, of the
     * cache directory in which the currently installed XML files are stored and
     * into which any updates should be saved
     */
    public void updatePages(File zip, File cacheDirFile)
    {
        if (zip == null) {
            throw new IllegalArgumentException("zip must not be null");
        } else if (!zip.exists()) {
            throw new IllegalArgumentException("zip file must exist on disk");
        } else if (cacheDirFile == null) {
            throw new IllegalArgumentException("cacheDirFile must not be null");
        } else if (!cacheDirFile.exists()) {
            throw new IllegalArgumentException("cacheDirFile must exist on disk");
        }

        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(zip);
        }
        catch (ZipException e)
        {
            log.warn("Caught ZipException while trying to load zip file " + zip);
            return;
        }
        catch (IOException e)
        {
            log.warn("Caught IOException while trying to load zip file " + zip);
            return;
        }

        SectionFileUpdater updater = new SectionFileUpdater();
        for (Enumeration entries  = zipFile.entries(); entries.hasMoreElements(); )
        {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            String zipName = entry.getName();
            if (zipName.endsWith(".xml"))
            {
                File diskFile = new File(cacheDirFile, zipName);
                if (!isWithinDirectory(cacheDirFile, diskFile))
                {
                    log.warn("Skipping entry " + zipName + " from " + zip
                        + " that lies outside " + cacheDirFile);
                    continue;
                }
                if (diskFile.exists())
                {
                    InputStream in = null;
                    try
                    {
                        in = zipFile.getInputStream(entry);
                        updater.updateSectionPages(in, diskFile);
                    }
                    catch (IOException e)
                    {
                        log.warn(
                            "IOException reading " + entry.getName() + " from " + zip);
                    }
                    finally
                    {
                        if (in != null) try
                        {
                            in.close();
                        }
                        catch (IOException e) {}
                    }
                }
            }
        }

        try
        {
            zipFile.close();
        }
        catch (IOException e) {}
    }
    
    
    /**
     * Determine whether {@code file} resolves to a location inside {@code dir}.
     */
    private static boolean isWithinDirectory(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
            {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    
    /**
     * Uninstall a package by deleting its package directory and, if different,
     * the directory of its PPLD file.  If the PPLD file is not in the cache,
     * nothing is deleted and this method returns without error.
     */
    public void uninstallPackage(URL jnlpFileURL, String packageId)
        throws ResourceException
    {
        log.debug("Uninstalling package at: " + jnlpFileURL.toString());
        
        JNLPFileResource jnlpFileResource = new JNLPFileResource(jnlpFileURL, packageId, locker);
        
        // don't bother uninstalling if there's nothing in the cache
        if (jnlpFileResource.isResourceInCache())
        {
            File packageDir = new File(getCachePackageDirectory(packageId));
            File ppldDir = jnlpFileResource.getCacheFile().getParentFile();
            log.debug("Uninstall deleting package directory: " + packageDir.getAbsolutePath());
            FileUtils.wipedir(packageDir);
            if (!ppldDir.equals(packageDir))
            {
                log.debug("Uninstall deleting ppld directory: " + ppldDir.getAbsolutePath());
	            FileUtils.wipedir(ppldDir);
	        }
        }
        else
        {
            log.debug("Specified PPLD file is not installed, cannot uninstall package: " + jnlpFileURL.toString());
        }
    }
    
    
    public void setUpdatePolicy(UpdatePolicy policy)
    {
        updatePolicy = policy;
    }
    
    
    /*
     * Assemble and return the fully qualified path of the directory in the application
     * cache in which resources for the package with the given package ID are stored.
     */
    public static String getCachePackageDirectory(String packageId)
    {
        StringBuffer finalPackageDir = new StringBuffer().append(getCacheBaseDirectory()).append("/");
        finalPackageDir.append(packageId).append("/");
        
        return finalPackageDir.toString();
    }
    
    
    /*
     * Return the fully qualified path of the base directory in which all application
     * resources are stored.
     */
    public static String getCacheBaseDirectory()
    {
        return cacheBaseDir;
    }
    
    
    /*
     * Generate the base of a URL from which a package can be updated.
     * Update URLs are formatted as follows:
     *   http://{server}/{appUpdatePrefixDir}/{versionMajor}.{versionMinor}.{versionPatch}/packages/{packageType}/
     */
    public static String generateUpdaterBaseURL(String packageType)
        throws MalformedURLException
    {
        // no update server in pup.conf: there is nothing to ask
        if (ServerProperties.getAppUpdateServer() == null)
        {
            throw new MalformedURLException("no APPSERVER");
        }
        StringBuffer updateURLString = new StringBuffer();
        
        updateURLString.append("http://").append(ServerProperties.getAppUpdateServer())
                                         .append("/");
        updateURLString.append(ServerProperties.getAppUpdatePrefixDir()).append("/");
        updateURLString.append(System.getProperty("version.major")).append(".");
        updateURLString.append(System.getProperty("version.minor")).append(".");
        updateURLString.append(System.getProperty("version.patch")).append("/");
        updateURLString.append(PACKAGES_UPDATER_DIR).append(packageType).append("/");
        
        return updateURLString.toString();
    }
    
    
    //
    // Event handling
    //

    
    /**
     * Add a listener for PackageInstallEvents to the chain.
     */
    public void addPackageInstallListener(PackageInstallListener listener)
    {
        eventSupportInstall.addEventListener(listener);
    }
    
    
    /**
     * Remove listener from the chain of PackageInstallListeners, if it exists.
     */
    public void removePackageInstallListener(PackageInstallListener listener)
    {
        eventSupportInstall.removeEventListener(listener);
    }
    
    
    protected void firePackageInstalled(PackageInstallEvent pie)
    {
        log.debug("Firing PackageInstallEvent, package installed:  " + pie.getDisplayName());
        eventSupportInstall.fireEvent(packageInstallListenerClass == null ?
                                              (packageInstallListenerClass = loadClass(
                                               "com.pelnono.platform.launch.cache.PackageInstallListener")) :
                                              packageInstallListenerClass,
                                              "packageInstalled", pie);
    }
    
    
    protected void fireCacheUpdateEvent(PackageInstallEvent pie)
    {
        log.debug("Firing CacheUpdateEvent, for package:  " + pie.getDisplayName());
        eventSupportInstall.fireEvent(packageInstallListenerClass == null ?
                                              (packageInstallListenerClass = loadClass(
                                               "com.pelnono.platform.launch.cache.PackageInstallListener")) :
                                              packageInstallListenerClass,
                                              "packageCacheUpdated", pie);
    }
    
    
    /**
     * Add a listener for PackageDownloadEvents to the chain.
     */
    public void addPackageDownloadListener(PackageDownloadListener listener)
    {
        eventSupportDownload.addEventListener(listener);
    }
    
    
    /**
     * Remove listener from the chain of PackageDownloadListeners, if it exists.
     */
    public void removePackageDownloadListener(PackageDownloadListener listener)
    {
        eventSupportDownload.removeEventListener(listener);
    }

    
    protected void fireDownloadInitiated(PackageDownloadEvent pde)
    {
        if (log.isDebugEnabled()) log.debug("Firing PackageDownloadEvent, download initiated for: " + pde.getPackageName() + ", resource: " + pde.getResourceName() + ", overall percent: " + pde.getOverallPercentComplete());
        eventSupportDownload.fireEvent(packageDownloadListenerClass == null ?
                                               (packageDownloadListenerClass = loadClass(
                                                "com.pelnono.platform.launch.cache.PackageDownloadListener")) :
                                               packageDownloadListenerClass,
                                               "downloadInitiated", pde);
    }
    
    
    protected void fireDownloadProgress(PackageDownloadEvent pde)
    {
        if (log.isDebugEnabled()) log.debug("Firing PackageDownloadEvent, progress for: " + pde.getPackageName() + ", resource: " + pde.getResourceName() + ", overall percent: " + pde.getOverallPercentComplete());
	    eventSupportDownload.fireEvent(packageDownloadListenerClass == null ?
                                               (packageDownloadListenerClass = loadClass(
                                                "com.pelnono.platform.launch.cache.PackageDownloadListener")) :
                                               packageDownloadListenerClass,
                                               "downloadProgress", pde);
    }
    
    
    protected void fireDownloadCompleted(PackageDownloadEvent pde)
    {
        if (log.isDebugEnabled()) log.debug("Firing PackageDownloadEvent, download completed for: " + pde.getPackageName() + ", resource: " + pde.getResourceName() + ", overall percent: " + pde.getOverallPercentComplete());
        eventSupportDownload.fireEvent(packageDownloadListenerClass == null ?
                                               (packageDownloadListenerClass = loadClass(
                                                "com.pelnono.platform.launch.cache.PackageDownloadListener")) :
                                               packageDownloadListenerClass,
                                               "downloadCompleted", pde);
    }
    
    
    protected void fireValidationInitiated(PackageDownloadEvent pde)
    {
        if (log.isDebugEnabled()) log.debug("Firing PackageDownloadEvent, validation initiated for: " + pde.getPackageName() + ", resource: " + pde.getResourceName() + ", overall percent: " + pde.getOverallPercentComplete());
        eventSupportDownload.fireEvent(packageDownloadListenerClass == null ?
                                               (packageDownloadListenerClass = loadClass(
                                                "com.pelnono.platform.launch.cache.PackageDownloadListener")) :
                                               packageDownloadListenerClass,
                                               "validationInitiated", pde);
    }
    
    
    protected void fireValidationCompleted(PackageDownloadEvent pde)
    {
        if (log.isDebugEnabled()) log.debug("Firing PackageDownloadEvent, validation completedfor: " + pde.getPackageName() + ", resource: " + pde.getResourceName() + ", overall percent: " + pde.getOverallPercentComplete());
        eventSupportDownload.fireEvent(packageDownloadListenerClass == null ?
                                               (packageDownloadListenerClass = loadClass(
                                                "com.pelnono.platform.launch.cache.PackageDownloadListener")) :
                                               packageDownloadListenerClass,
                                               "validationCompleted", pde);
    }
    
    
    protected void fireDownloadFailed(PackageDownloadEvent pde)
    {
        if (log.isDebugEnabled()) log.debug("Firing PackageDownloadEvent, download FAILED for: " + pde.getPackageName() + ", resource: " + pde.getResourceName() + ", overall percent: " + pde.getOverallPercentComplete());
        eventSupportDownload.fireEvent(packageDownloadListenerClass == null ?
                                               (packageDownloadListenerClass = loadClass(
                                                "com.pelnono.platform.launch.cache.PackageDownloadListener")) :
                                               packageDownloadListenerClass,
                                               "downloadFailed", pde);
    }

    
    /**
     * Add a listener for PackageUpdateEvents.
     */
    public void addPackageUpdateListener(PackageUpdateListener listener)
    {
        eventSupportPackageUpdate.addEventListener(listener);
    }
    
    
    /**
     * Remove listener from the list of PackageUpdateListeners, if it exists.
     */
    public void removePackageUpdateListener(PackageUpdateListener listener)
    {
        eventSupportPackageUpdate.removeEventListener(listener);
    }
    
    
    /**
     * Pass an update progress event to all PackageUpdateListeners.  Note that the
     * package in the event is not yet fully updated when this method is called.
     */
    protected void firePackageUpdateProgress(PackageUpdateEvent pue)
    {
        eventSupportPackageUpdate.fireEvent(packageUpdateListenerClass == null ?
                                                    (packageUpdateListenerClass = loadClass(
                                                     "com.pelnono.platform.launch.cache.PackageUpdateListener")) :
                                                    packageUpdateListenerClass,
                                                    "packageUpdateProgress", pue);
    }

    
    protected void firePackageUpdated(PackageUpdateEvent pue)
    {
        eventSupportPackageUpdate.fireEvent(packageUpdateListenerClass == null ?
                                                    (packageUpdateListenerClass = loadClass(
                                                     "com.pelnono.platform.launch.cache.PackageUpdateListener")) :
                                                    packageUpdateListenerClass,
                                                    "packageUpdated", pue);
    }

    
    public void firePackageUpdatesComplete(List installedPackages)
    {
        eventSupportPackageUpdate.fireEvent(packageUpdateListenerClass == null ?
                                                    (packageUpdateListenerClass = loadClass(
                                                     "com.pelnono.platform.launch.cache.PackageUpdateListener")) :
                                                    packageUpdateListenerClass,
                                                    "packageUpdatesComplete", new PackageUpdateEvent(this, installedPackages));
    }
    
    
    protected void firePackageUpdateFailed(PackageUpdateEvent pue)
    {
        eventSupportPackageUpdate.fireEvent(packageUpdateListenerClass == null ?
                                                    (packageUpdateListenerClass = loadClass(
                                                     "com.pelnono.platform.launch.cache.PackageUpdateListener")) :
                                                    packageUpdateListenerClass,
                                                    "packageUpdateFailed", pue);
    }
    
    // needed for LightweightEventListener support
    static Class packageInstallListenerClass;
    static Class packageDownloadListenerClass;
    static Class packageUpdateListenerClass;
    
    
    /**
     * Load the specified class.
     */
    static Class loadClass(String className) {

        try {
            return Class.forName(className);

        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
    
    /**
     * Runs chmod on a native file so that it can be executed.
     */
    static final class ProcessNativeResourcePrivilegedAction
        implements PrivilegedAction
    {
        private String filePath;
        
        public ProcessNativeResourcePrivilegedAction(String path)
        {
            filePath = path;
        }

        public Object run()
        {
            try
            {
                if (!(Env.isLinuxOS()))
                {
                    log.error("ProcessNativeResourcePrivilegedAction is to be used on Linux only");
                    return new Integer(CacheManager.SUCCEEDED);
                }
                
                Process process = null;
                
                String[] execCall = new String[] {"chmod", "774", this.filePath};
                process = Runtime.getRuntime().exec(execCall);
                
                if (process != null)
                {
                    // final copy for use in the reaper thread
    	    	    final Process finalProcess = process;
    	    	    
    	    	    // spawn a reaper thread to clean up against the child process
    			    Thread reaper = new Thread(new Runnable() {
                        public void run() {try {finalProcess.waitFor();} catch (InterruptedException e) {} finalProcess.destroy();}
    			    }, "FD Reaper");
    			    
    			    reaper.start();
                }
            }
            catch (Exception e)
            {
                log.error("Exception while processing native file: " + e.getMessage(), e);
                return new Integer(CacheManager.FAILED);
            }
            
            return new Integer(CacheManager.SUCCEEDED);
        }
    }
}
