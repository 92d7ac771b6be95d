package com.pelnono.platform.program;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * A utility class for handling the dispatching of locally stored content (packages, packagelist files, etc.) 
 * to the appropriate package.  This dispatching uses the following logic:
 * <p>
 * <ol>
 * <li>If the content type is unknown, it is determined from the file itself.
 * <li>Package list files are installed, shared package files are opened.
 * <li>Otherwise, if the download task names a destination package type, a package of that type is used.
 * <li>If none is found, packages are matched by contentType and file extension of the downloaded content,
 * retrying with the content type determined from the file if needed.
 * <li>If that fails, packages are matched by the domain of the content's origin URL.
 * <li>The first matching package is launched, or if already running, asked to create a page for the content.
 * </ol>
 * </p>
 */
public class PackageContentDispatcher {  
    
    // the contentType of the downloaded file (if known)
    String contentType = null;
    
    // the actual downloaded file to be handled
    File theFile = null; 
    
    // the associated metadata
    List metadata = null;
    
    // task info
    DownloadManager.DownloadTask downloadTask = null;
    
    // the properties key contant for the html the package should show when the the download view is completed.
    protected static final String VIEW_PAGE_KEY = "Download.complete.view";
    
    // The properties key contant for the html title to display when the the download view is completed.
    protected static final String VIEW_PAGE_TITLE_KEY = "Download.complete.view.title";
    
    // The properties key contant for the html to display as the message when the the download view is completed in an error state.
    protected static final String VIEW_PAGE_ERROR_KEY = "Download.complete.view.error";
    
    // The properties key contant for the html title to display as the message when the the download view is completed in an error state.
    protected static final String VIEW_PAGE_ERROR_TITLE_KEY = "Download.complete.view.title.error";
    
    public static final String APP_OCTET_STREAM = "application/octet-stream";
    public static final String APP_X_OCTET_STREAM = "application/x-octet-stream";
    
    private static Log log = LogFactory.getLog("com.pelnono.platform.program");
    
    /**
     * Constructor for content without a download task. contentType stays null, so run() always
     * derives the type from the file and never looks up a destination package type.
     */
    public PackageContentDispatcher(File file, List metadata) {
        theFile = file;
        this.metadata = metadata;
    }
    
    /**
     * Takes the content type and file from the task; the task is also handed to the listener that
     * creates the page.
     */
    public PackageContentDispatcher(DownloadManager.DownloadTask dtask, List metadata) {
        contentType = dtask.getContentType();        
        theFile = dtask.getFile();
        this.metadata = metadata;
        downloadTask = dtask;
    }
    
    /**
     * Locates a package for the downloaded file and has it create a page for the file.
     */
    public void run() throws PepperProgramException {
        log.info("attempting to dispatch completed download to package contentType=" + contentType);
            
        boolean fromFileExt = false;
        // The extension is lowercased before it is matched against package registrations.
        String fileExt = FileUtils.getFileType(theFile).toLowerCase();
        
        // look up the origin URL of the content in the metadata
        String originURL = null;
        if (metadata != null) {            
            // The first "origin" entry wins. originURL stays null when metadata is null or has no
            // such entry, and the domain lookup then returns an empty list.
            for (int i = 0; i < metadata.size(); i++) {
                NameValue nv = (NameValue)metadata.get(i);
                if (nv.getName().equals("origin")) {
                    originURL = (String)nv.getValue();
                    break;
                }
            }
        }
        
        List nameValueList = null;
        
        // "*" and application/octet-stream carry no usable type, so they are treated like a
        // missing type. fromFileExt records that the type now comes from the file, so the retry
        // below is skipped.
        if (contentType == null || contentType.equals("*") || contentType.equals(APP_OCTET_STREAM)) {
            //we don't know the content type, determine it from the file
            contentType = MimeMapper.lookupContentType(theFile);
            log.debug("contentType not know so using MimeMapper contentType=" + contentType);
            fromFileExt = true;
        } 
        
        if (contentType.equals("application/x-pepper-pkglist-file")) {
            // Debug mode overrides this and lets the install go ahead.
            if (Env.isPad2() && !AbstractPepperProgram.isDebugMode()) {
                log.info("Pad 2:  Ignoring pkglist install request");
                return;
            }
            
            // package install
            try {
                // An IOException is logged and rethrown wrapped. Both special content types return
                // here without launching a package.
                ClientManager.getInstance().installPackagesFromList(theFile, false, true);
                return;
            } catch (IOException e) {
                log.error("package install failed", e);
                throw new PepperProgramException(e);
            }
        } else if (contentType.equals("application/x-pepper-shared-package-file")) {
            ClientManager.getInstance().getSharingListener().openLocalPepperFile(theFile);
            return;
        } else {
            
            String destPackageType = downloadTask != null ? downloadTask.getDestPackageType() : null;
                        
            if( destPackageType != null )
            {
                //we have the exact package name
                log.info( "trying to locate" + destPackageType + "package to handle download.." );
                nameValueList = PackageLocator.findPackages( destPackageType );
            }
            
            
            // Falls through to content-type matching when the task names no destination type or no
            // package of that type is found.
            if( nameValueList == null || nameValueList.size() == 0 )
            {
                //oh well.. no exact match package avaliable now...
                
                log.debug("calling PackageLocation.findPackagesByContentType for contentType=" + contentType + " fileExt=" + fileExt);
                // get the matching packages
                nameValueList = PackageLocator.findPackagesByContentType(contentType, fileExt);
            }
            
            String msg = null;
            
            boolean found = true;
            
            // The type already came from the file, so a second lookup would give the same answer;
            // only the domain fallback is left.
            if (nameValueList.size() == 0 && fromFileExt) {
                msg = "No packages found that support contentType=" + contentType + " or fileExtension=" + fileExt;
                found = false;
            } else if (nameValueList.size() == 0 && !fromFileExt) {
                // rare - we found a matching contentType however nobody new it!
                contentType = MimeMapper.lookupContentType(theFile);
                log.debug("point 2 calling MimeMapper.lookupContentType result=" + contentType);
                fromFileExt = true;
                nameValueList = PackageLocator.findPackagesByContentType(contentType, fileExt);
                if (nameValueList.size() == 0) {
                    // no matching packages, bail
                    msg = "No packages found that support contentType=" + contentType + " or fileExtension=" + fileExt;
                    found = false;
                }
            }
            // msg is always set here, because found is false only on the two paths that assign it.
            if (! found) {
                // try to locate a package by the domain of the origin URL from the metadata
                nameValueList = PackageLocator.findPackagesByDomain(originURL);
                if (nameValueList.size() == 0) {
                    log.warn(msg);
                    throw new PepperProgramException(msg);                    
                }
            }
        }
        
        // Index 0 is a package name/id pair in every list shape, since content-type results put a
        // quietMode entry after each package. The list is never empty here: every empty case above
        // ends in a return or an exception.
        NameValue nv = (NameValue)nameValueList.get(0);
        String packageId = (String)nv.getValue();
        PackageInstance pkg = PackageLocator.findRunningPackage(packageId);
                
        LaunchProcessListener listener = new LaunchProcessListener(packageId);
        listener.setFile(theFile);
        listener.setMetadata(metadata);
        listener.setDownloadtask(downloadTask);
        // If the package is not running, it is launched with the listener passed along. If it is
        // running, the page is created in that instance directly.
        if (pkg == null) {
            PackageLocator.launchPackage(packageId, listener, null, false);
        } else {
            listener.setCreator(pkg);
            listener.createPage();
        }           
    }
}
