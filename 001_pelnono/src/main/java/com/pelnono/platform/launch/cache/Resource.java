package com.pelnono.platform.launch.cache;

import com.pelnono.platform.locker.Locker;
import com.pelnono.platform.locker.LockerFactory;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads/writes a temporary cache file for a single resource as specified in the jnlp
 * file. This cache file will be renamed when <code>moveToPermCache()</code> is called and given a package name.
 * This allows the <code>Resource</code> object to be specified to a <code>JNLPDescriptor</code>
 *  without it knowing the package identifier of this <code>Resource</code>
 *
 * <em>Updates</em><br>
 * This object also provides an update methodology:
 * this <code>Resource</code> can read a file ending with
 * the extension <code>.update</code> and put it in this
 * same cache file (without the extension). That only
 * works if a <code>.update</code> file is already in the cache.
 */
public class Resource
{
   // for updates
   public final static String UPDATE_FILE_EXT = ".update";

   /**
    * Set only by the package-id constructors or by moveToPermCache; stays null for a resource
    * built for the temporary cache until it is moved.
    */
   private URL resourceURL;
   private File cacheFile;
   /**
    * Set only when the URL constructor gets a null package id; moveToPermCache relies on it.
    */
   private File tempCacheFile;
   /**
    * Stays null until downloadResourceAsUpdater runs on this same instance, so updateResource does
    * nothing before that.
    */
   private File updaterCacheFile;
   private String resourceName;
   private Locker locker;

   protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
   private static String TEMP_CACHE_FILE = "cache.tmp";

   /**
    * Becomes true only after initCacheFile has placed the file inside the cache and created its
    * directory.
    */
   private boolean cacheInited = false;

   /**
    * codebase should be the entire URL of the resource except for just the name
    *
    * @param codebase
    * @param packageId
    * @param resourceName
    * @param locker
    * @throws ResourceException
    */
   public Resource(URL codebase, String packageId, String resourceName, Locker locker)
      throws ResourceException
   {
      // Must come first: initResourceURL and initCacheFile both build on resourceName.
      this.resourceName = resourceName;
      this.resourceURL = initResourceURL(codebase);
      this.cacheFile = initCacheFile(packageId);
      this.locker = locker;
      if (log.isDebugEnabled()) {
    	  log.debug("resourceURL:  " + this.resourceURL.toString());
    	  log.debug("cacheFile:  " + this.cacheFile.getPath());
    	  log.debug("codebase: " + codebase);
    	  log.debug("packageID: " + packageId);
    	  log.debug("resourceName: " + resourceName);
      }
   }

   /**
    * Creates a resource from its fully qualified URL. The resource name is
    * the last path segment of the URL. Without a package id the resource
    * is cached in a temporary cache file.
    *
    * @param theResourceURL the fully qualified path to this resource
    * @param packageId the package id, or null for the temporary cache
    * @param locker the locker to lock the resource with
    */
   public Resource(URL theResourceURL, String packageId, Locker locker)
      throws ResourceException
   {
      this.locker = locker;

      // lets clean up the url

      this.resourceURL = URLUtils.stripQueryString(theResourceURL);

      String urlPath = this.resourceURL.toString();
      int lastSlash = urlPath.lastIndexOf('/');
      resourceName = urlPath.substring(lastSlash + 1);

      log.debug("resourceURL: " + this.resourceURL);
      log.debug("resourceName: " + this.resourceName);

      log.debug("packageId=" + packageId);
      // Exactly one of cacheFile and tempCacheFile is set here; the other stays null.
      if (packageId != null) {
         this.cacheFile = initCacheFile(packageId);
      }
      else {
         this.tempCacheFile = initTempCacheFile();
      }
   }

   public void downloadResourceToCache() throws ResourceException
   {
      log.debug("downloadResourceToCache()");
      downloadResource(getCacheFile());
   }

   public void downloadResourceToTempCache() throws ResourceException
   {
      log.debug("downloadResourceToTempCache()");
      downloadResource(getTempCacheFile());
   }

   public void downloadResourceAsUpdater() throws ResourceException
   {
      // The update file sits next to the cache file, for example app.jar gives app.jar.update.
      // Needs a permanent cache file, so this fails on a resource still in the temporary cache.
      updaterCacheFile = new File(getCacheFile().getParent(), getResourceName() + UPDATE_FILE_EXT);
      downloadResource(updaterCacheFile);
   }

   protected void downloadResource(File theCacheFile) throws ResourceException
   {
      Locker locker = getLockerImpl();

      // The locker only gets the URL path; which host serves it is decided by getLockerImpl. A
      // false result becomes a ResourceException with code 1.
      if (!locker.getFile(resourceURL.getPath(), theCacheFile, null)) {
         String msg = "Error while downloading resource at: " + resourceURL.getPath() + ", throwing a ResourceException";
         log.debug(msg);
         throw new ResourceException(msg, 1);
      }
   }

   // replaces the cache file with a downloaded update file, if there is one
   public void updateResource()
   {
      File updaterCacheFile = getUpdaterCacheFile();
      if (updaterCacheFile != null && updaterCacheFile.exists()) {
         // Copies over the cache file, then removes the update file; if it cannot be deleted now,
         // deletion is deferred to JVM exit.
         FileUtils.copyFile(updaterCacheFile, getCacheFile(), false);
         if (!updaterCacheFile.delete()) {
            updaterCacheFile.deleteOnExit();
         }
      }
   }

   public boolean isResourceInCache()
   {
      if (cacheFile == null) {
         return false;
      }
      // A zero-length file, such as an interrupted download, counts as not cached.
      return (cacheFile.exists() && cacheFile.length() != 0);
   }

   /**
    * Check the remote source file last modified time
    */
   public Long getRemoteLastModified() throws IOException
   {
      Locker locker = getLockerImpl();

      return new Long(locker.getLastModifiedTime(resourceURL.getPath()));
   }

   public Long getCacheLastModified()
   {
      if (getCacheFile() != null && getCacheFile().exists()) {
         return new Long(getCacheFile().lastModified());
      }
      else {
         log.warn("in getCacheLastModified() but cache does not exist for " + resourceName);
         // Returning 0 when nothing is cached makes any positive remote time look newer.
         return new Long(0);
      }
   }

   /**
    * Check the remote source file content length
    */

   public Long getRemoteContentLength() throws IOException
   {
      Locker locker = getLockerImpl();
      return new Long(locker.getLength(resourceURL.getPath()));
   }

   public String getResourceName()
   {
      return resourceName;
   }

   public URL getResourceURL()
   {
      return resourceURL;
   }

   public File getCacheFile()
   {
      return cacheFile;
   }

   public File getTempCacheFile()
   {
      return tempCacheFile;
   }

   public File getUpdaterCacheFile()
   {
      return updaterCacheFile;
   }

   protected URL initResourceURL(URL codebase) throws ResourceException
   {
      URL url = null;

      try {
         url = new URL(codebase.toString() + resourceName);
      }
      catch (MalformedURLException mue) {
         String msg = "MalformedURLException for resource URL: " + url;
         log.error(msg, mue);
         throw new ResourceException(msg);
      }
      
      return url;
   }

   protected File initCacheFile(String packageID) throws ResourceException
   {
      String packageDirectory = CacheManager.getCachePackageDirectory(packageID);
      String cacheFileName = packageDirectory + resourceName;
      File theFile = new File(cacheFileName);

      boolean inCache;
      try {
         // Canonical paths resolve ".." and links, so a package id or resource name such as
         // "../x.jar" that lands outside the cache base directory is refused before any directory
         // is created.
         inCache = isWithin(new File(CacheManager.getCacheBaseDirectory()), new File(packageDirectory))
            && isWithin(new File(packageDirectory), theFile);
      }
      catch (IOException ioe) {
         String msg = "Failed to resolve cache location for resource at: " + theFile.toString();
         log.warn(msg, ioe);
         throw new ResourceException(msg);
      }
      if (!inCache) {
         String msg = "Cache location for resource " + resourceName + " of package " + packageID
            + " is outside the cache directory";
         log.warn(msg);
         throw new ResourceException(msg);
      }

      // The package directory must exist before a download writes into it.
      if (!theFile.getParentFile().exists()) {
         if (!theFile.getParentFile().mkdirs()) {
            String msg = "Failed to create directory for resource at: " + theFile.toString();
            log.warn(msg);
            throw new ResourceException(msg);
         }
      }
      cacheInited = true;
      return theFile;
   }

   private static boolean isWithin(File baseDir, File file) throws IOException
   {
      String base = baseDir.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The trailing separator keeps /cache2 from passing as inside /cache; the base path itself
      // counts as inside.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return path.equals(base) || path.startsWith(prefix);
   }

   /**
    * Initialize the temporary cache file in the cache base directory,
    * deleting any earlier one.
    * @return File
    * @throws ResourceException
    */

   protected File initTempCacheFile() throws ResourceException
   {
      // Every temporary-cache resource uses this same cache.tmp file, so only one such download
      // can be in progress at a time.
      String tempCacheFileName = CacheManager.getCacheBaseDirectory() + TEMP_CACHE_FILE;
      File theFile = new File(tempCacheFileName);

      if (!theFile.getParentFile().exists()) {
         if (!theFile.getParentFile().mkdirs()) {
            String msg = "Failed to create directory for resource at: " + theFile.toString();
            log.warn(msg);
            throw new ResourceException(msg);
         }
      }

      // Creating a new temporary resource removes whatever an earlier one left in cache.tmp.
      if (theFile.exists()) {
         theFile.delete();
      }

      return theFile;
   }

   /**
    * This moves the resource from a temporary cache location
    * into a permanent one.
    * Initializes the cache file to a package level id cache directory.
    * @param packageID
    * @throws ResourceException
    */

   public void moveToPermCache(String packageID) throws ResourceException
   {
      // Only valid for a resource downloaded to the temporary cache, since tempCacheFile is used
      // below.
      if (getCacheFile() == null || !getCacheFile().exists()) {
         this.cacheFile = initCacheFile(packageID);
      }
      // An existing permanent file is kept and the temporary download is discarded.
      if (cacheFile.exists()) {
         log.debug("permanent cache file exists already..deleting temp cache file");
         tempCacheFile.delete();
      }
      else {
         // renameTo can fail, for example across file systems, so copying and deleting is the
         // fallback.
         boolean results = tempCacheFile.renameTo(cacheFile);
         if (!results) {
            FileUtils.copyFile(tempCacheFile, cacheFile, false);
            tempCacheFile.delete();
         }
      }
   }

   /**
    * Creates a new <code>URL</code> containing
    * the codebase for this resource.
    *
    * @param theURL id for a resource url of the form
    * <code>http://host.example/res/123/jnlp</code>
    * or
    * <code>file://D:/launch/res</code>
    * @return the codebase for the resource url of the
    * form <code>http://host.example/res/123/</code>
    */

   public static URL getCodebase(URL theURL) throws MalformedURLException
   {
      String resourceDir = "";

      String protocol = theURL.getProtocol();
      String host = protocol + "://" + theURL.getHost();

      // if file don't add on the port...it won't work

      if (!theURL.getProtocol().equalsIgnoreCase("file")) {
         if (theURL.getPort() > -1) {
            host += ":" + theURL.getPort();
         }
      }

      String urlPath = host + theURL.getPath();

      // grab just the resource directory

      int lastSlash = urlPath.lastIndexOf('/');
      // The trailing slash is kept so initResourceURL can append a resource name directly.
      resourceDir = urlPath.substring(0, lastSlash + 1);

      return new URL(resourceDir);
   }

   /**
    * Does this cache entry have the cache directory hooked up.
    * @return boolean
    */
   public boolean isCacheInitialized()
   {
      return cacheInited;
   }

   /**
    * Returns the shared Locker object if its locker host matches the host
    * of the resource URL, else a new Locker instance for that host.
    *
    * @return Locker the shared Locker object or a new Locker object
    */
   protected Locker getLockerImpl()
   {
	   if (log.isDebugEnabled()) {
		   log.debug("--------------------------------------");
		   log.debug("cacheFile: " + this.getCacheFile());
		   log.debug("resourceName: " + this.getResourceName());
		   log.debug("resourceURL: " + this.getResourceURL());
		   log.debug("tempCacheFile: " + this.getTempCacheFile());
		   log.debug("--------------------------------------");
	   }

      String protocol = resourceURL.getProtocol();
      String host = protocol + "://" + resourceURL.getHost();
      if (resourceURL.getPort() > -1) {
         host += ":" + resourceURL.getPort();
      }
      String lockerHost = this.locker.getLockerHost();
      if (lockerHost != null && lockerHost.equals(host)) {
    	  log.debug("Host strings match. Using common locker");
    	  return this.locker;
      } else {
    	  log.debug("Host strings don't match. Creating temporary locker instance");
    	  Locker newLocker = null;
    	  // Matched by substring, so https also gets the WebDAV locker.
    	  if (protocol.indexOf("http") > -1) {
    		  newLocker = LockerFactory.getLocker("com.pelnono.platform.locker.WebDAVLockerImpl");
    	  } else if (protocol.indexOf("file") > -1) {
    		  newLocker = LockerFactory.getLocker("com.pelnono.platform.locker.FileLockerImpl");
    	  } else {
    		  log.error("WARNING: locker protocol " + protocol + " not supported!");
    	  }
    	  log.debug("locker host: " + host);
    	  // A new locker is created on every call when the hosts differ; nothing is reused.
    	  newLocker.setLockerHost(host);
    	  return newLocker;
      }
   }
}
