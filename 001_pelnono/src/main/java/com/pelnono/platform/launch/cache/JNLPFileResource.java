package com.pelnono.platform.launch.cache;

import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.launch.jnlp.JNLPParseException;
import com.pelnono.platform.locker.Locker;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Resource type for the JNLP descriptor file.
 */

public class JNLPFileResource extends Resource {

  /** Logger object used throughout this package  */
  protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
  
  /**
   * Construct a JNLPFileResource instance given the JNLP file URL.
   *
   * @param jnlpFileURL  the URL to the remote JNLP descriptor to cache.
   * @param packageId    the package that this resource is associated with.
   * @param locker       the associated Locker object.
   *
   * @exception ResourceException if the Resource initialization fails.
   */
  public JNLPFileResource(URL jnlpFileURL, String packageId, Locker locker)
      throws ResourceException {
    
    // Passes everything to Resource unchanged.
    super(jnlpFileURL, packageId, locker);
  }

  
  /**
   *  Construct a JNLPFileResource instance given the codebase and resourceName.
   *
   *  @param codebase  this is typically the directory that holds the remote
   *                   archive resource.
   *  @param resourceName  the name of the archive.
   *  @param packageId     the id of the local package this resource is associated with.
   *  @param locker        the associated Locker object.
   *  @exception ResourceException if the Resource initialization fails.
   */
  public JNLPFileResource(URL codebase, String packageId, String resourceName, Locker locker)
    throws ResourceException {
    
    // Passes everything to Resource unchanged, with the resource name resolved against the
    // codebase.
    super(codebase, packageId, resourceName, locker);
  }

  
  /**
   * Returns the JNLP descriptor object read from the cache file.
   *
   * @return JNLPDescriptor read from the cache file, or null if the file
   *         could not be found.
   *
   * @exception JNLPParseException return exception if the Parser object
   *                               encounters a problem parsing the JNLP file.
   */
  public JNLPDescriptor getJNLPDescriptor() throws JNLPParseException {
    
    // A missing cache file gives null rather than an exception, so callers must check for null.
    return getJNLPDescFromFile(getCacheFile());
  }

  
  /**
   * Returns the JNLP descriptor object from the temporary cache.
   *
   * @return JNLPDescriptor read from the temporary cache file, or null if
   *         the file could not be found.
   *
   * @exception JNLPParseException return exception if the Parser object
   *                               encounters a problem parsing the JNLP file.
   */
  public JNLPDescriptor getJNLPDescriptorFromTempCache() throws JNLPParseException {

    return getJNLPDescFromFile(getTempCacheFile());
  }

  
  /**
   * Returns the JNLP descriptor object from the updater cache.
   * The updater cache file holds changes to an already-installed
   * package that are merged into the main cache file by updateResource().
   *
   * @return JNLPDescriptor read from the updater cache file, or null if
   *         the file could not be found.
   *
   * @exception JNLPParseException return exception if the Parser object
   *                               encounters a problem parsing the JNLP file.
   */
  public JNLPDescriptor getJNLPDescriptorFromUpdater() throws JNLPParseException {

    return getJNLPDescFromFile(getUpdaterCacheFile());
  }

  
  // Overrides the default implementation in the parent class.
  public void updateResource() {
    
    log.debug("in JNLPFileResource.updateResource()");
    
    // here we assume that the main cache file is correct and the updater one
    // contains changes that needs to be merged in.
    File cacheFile = getUpdaterCacheFile();
    // With no updater file there is nothing to merge, and the main cache file is left as is.
    if (cacheFile != null && cacheFile.exists()) {
      // Errors here are only logged, so the updater file below is deleted whether or not the merge
      // succeeded.
      mergePPLDUpdates(cacheFile, getCacheFile());
          
      // now delete the updates file
      if (!cacheFile.delete()) {
        // If the file is locked, it is removed at JVM exit; until then a later call would merge it
        // again.
        cacheFile.deleteOnExit();
      }
    }    
  }
  
  
  /**
   * Merge the contents of the updater-cached PPLD file into the main
   * cached PPLD file.
   *  
   * The mimeType, downloadDomain, icon, thumbnail, deletable and singleton
   * information elements, the resources element and the application-desc
   * element of the cached file are replaced by those of the updater file,
   * and the result is saved back to the cached file.
   * 
   * @param updaterPPLDFile  this File is presumed to contain the most current
   *                         information.
   * @param cachePPLDFile    the File to be updated.
   */
  private void mergePPLDUpdates(File updaterPPLDFile, File cachePPLDFile) {

    try {
      // Both files are parsed before any change, so a parse error leaves the cached file
      // untouched.
      Document updaterPPLDDoc = JDOMUtils.parse(updaterPPLDFile);
      Document cachePPLDDoc = JDOMUtils.parse(cachePPLDFile);

      // pull out all of the incoming data that will be considered the most current
      Element updaterRootElt = updaterPPLDDoc.getRootElement();
      Element cacheRootElt = cachePPLDDoc.getRootElement();

      // Both documents need an information element; otherwise getChild returns null and a
      // NullPointerException escapes, since only JDOM and IO errors are caught.
      Element infoEl = cacheRootElt.getChild("information");
      // All existing entries go first, so the updater's set replaces them instead of being
      // appended to them.
      infoEl.removeChildren("mimeType");
      infoEl.removeChildren("downloadDomain");

      Element newInfoEl = updaterRootElt.getChild("information");
      List mimeTypeList = newInfoEl.getChildren("mimeType");
      if (mimeTypeList != null) {
        Element mimeTypeEl = null;
        for (int i=0; i < mimeTypeList.size(); i++) {
          mimeTypeEl = (Element) mimeTypeList.get(i);
          // A JDOM element can have only one parent, so a clone is added; adding the original
          // would throw.
          infoEl.addContent((Element) mimeTypeEl.clone());
        }
      }
      
      List ddomainTypeList = newInfoEl.getChildren("downloadDomain");
      if (ddomainTypeList != null) {
        Element ddomainTypeEl = null;
        for (int i=0; i < ddomainTypeList.size(); i++) {
          ddomainTypeEl = (Element) ddomainTypeList.get(i);
          infoEl.addContent((Element) ddomainTypeEl.clone());
        }
      }
      
      // now push the rest of the new information details into the old file,
      // wih the newer values overwriting whatever was there already.
      String[] elNames = {"icon", "thumbnail", "deletable", "singleton"};
      Element newEl = null;
      for (int i=0; i < elNames.length; i++) {
        newEl = newInfoEl.getChild(elNames[i]);
        infoEl.removeChildren(elNames[i]);
        if (newEl != null) {
          infoEl.addContent((Element)newEl.clone());
        }
      }
      
      // whack the previous, and replace entirely with the new
      Element updaterResourcesElt = updaterRootElt.getChild("resources");
      // The updater must have resources and application-desc elements, or clone below throws
      // NullPointerException.
      cacheRootElt.removeChild("resources");
      // addContent appends, so both replaced elements move to the end of the root's children.
      cacheRootElt.addContent((Element)updaterResourcesElt.clone());
      
      // same with the <application-desc>
      cacheRootElt.removeChild("application-desc");
      Element updaterApplicationDescElt = updaterRootElt.getChild("application-desc");
      cacheRootElt.addContent((Element)updaterApplicationDescElt.clone());
      
      // finally, save the document back out to file
      JDOMUtils.saveDocument(cachePPLDDoc, cachePPLDFile);

    } catch (JDOMException jde) {
      log.error("JDOMException when parsing PPLD file during update: " +
                jde.toString(),
                jde);      
    } catch (IOException ioe) {
      log.error("IOException when parsing PPLD file during update: " +
                ioe.toString(),
                ioe);
    }
  }
  
  
  /**
   * Returns the JNLP descriptor object from the given file.
   * This is used internally for handling the different types
   * of cache files.
   *
   * @param theFile  the file to read the descriptor from.
   * @return JNLPDescriptor read from the file, or null if the file
   *         could not be found.
   *
   * @exception JNLPParseException return exception if the Parser object
   *                               encounters a problem parsing the JNLP file.
   */
  private JNLPDescriptor getJNLPDescFromFile(File theFile) throws JNLPParseException {
    
    JNLPDescriptor desc = null;
    try {
      // A missing file is logged and yields null; parse errors still reach the caller.
      desc = new JNLPDescriptor(theFile);
    } catch (FileNotFoundException fnfe) {
      log.error("Encountered a FileNotFoundException while fetching the JNLP file from the" +
                " cache file: " + theFile.toString(), fnfe);
    }
    
    return desc;
  }
  
}
