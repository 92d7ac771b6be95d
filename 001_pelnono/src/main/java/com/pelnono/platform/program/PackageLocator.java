package com.pelnono.platform.program;

import com.pelnono.platform.page.ContentSectionPage;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.NameValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * A class used by a client program to locate and launch packages.
 */
public class PackageLocator {

    static Log log = LogFactory.getLog("com.pelnono.platform.program");
    
    /**
     * Finds a running package with the specified package id
     * @return the found program instance or null
     */
    public static PackageInstance findRunningPackage(String packageID) {
        // Returns null both when nothing with this id is running and when the running program does
        // not implement PackageInstance.
        AbstractPepperProgram app = ProcessMgr.getInstance().getPackage(packageID);
        if (app instanceof PackageInstance) {
            return (PackageInstance)app;
        }
        return null;
    }
    
    /**
     * finds packages by type
     * @param type the type to locate
     * @return a list of the packages that match the specified type.  Each item
     * in the list will be an instance of NameValue containing the package name
     * and id
     */
    public static List findPackages(String type) {
        // All lookups go through the binder program's content section page, so ClientManager must
        // already hold a binder program.
        ClientManager mgr = ClientManager.getInstance();
        AbstractPepperProgram binder = mgr.getBinderProgram();
        List foundPackages = binder.getContentSectionPage().getPackagesByType(type);
        return makeNameValueList(foundPackages);
    }
    
    /**
     * Search for packages by content type and file extension. Files can
     * be very different from one another and still have the same invariant
     * content type i.e. application/octet-stream
     * 
     * @param contentType the MIME type to search for
     * @param fileExtension the (optional) file extension of downloaded file
     * @return a list of the packages that match the specified files's
     *  content type and file extension (if specified). Each matching package
     *  adds a NameValue containing the package name and id, followed by a
     *  NameValue holding its quietMode flag
     */
    public static List findPackagesByContentType(String contentType, String fileExtension) {
        ClientManager mgr = ClientManager.getInstance();
        AbstractPepperProgram binder = mgr.getBinderProgram();
        // The result alternates package and quietMode entries, so its size is twice the number of
        // packages. Callers that read packages must step by two.
        List foundPackages = binder.getContentSectionPage().getPackagesByContentType(contentType, fileExtension);
        return makeDownloadNameValueList(foundPackages);       
    }
    
    /**
     * Find packages for a given URL by searching the domain the URL lies on.
     *
     * @param originURL URL of an object that you wish to access, used
     * to search the domain to find the package
     * @return a list of the packages that match the specified URI.  Each item in
     * the list will be an instance of NameValue containing the package name
     * and id
     */
    public static List findPackagesByDomain(String originURL) {
        // A null origin yields an empty list rather than null, so callers can test size() without
        // a null check.
        if (originURL ==  null) 
            return new ArrayList();
        ClientManager mgr = ClientManager.getInstance();
        AbstractPepperProgram binder = mgr.getBinderProgram();
        List foundPackages = binder.getContentSectionPage().getPackagesByDomain(originURL);
        return makeNameValueList(foundPackages);
    }
    
    
    /**
     * Each element is a JDOM package element. Its name and packageId attributes become the
     * NameValue's name and value, and either is null if the attribute is absent.
     */
    private static List makeNameValueList(List packageList) {
        List ret = new ArrayList(packageList.size());
        for (Iterator iter = packageList.iterator(); iter.hasNext(); ) {
            Element pkgElt = (Element)iter.next();
            String pkgName = pkgElt.getAttributeValue("name");
            String pkgID = pkgElt.getAttributeValue("packageId");
            NameValue nv = new NameValue(pkgName, pkgID);
            ret.add(nv);
        }
        
        return ret;
    }
    
    /**
     * Example: packages A and B give [A/idA, quietMode/flagA, B/idB, quietMode/flagB]. Capacity is
     * preset to twice the package count.
     */
    private static List makeDownloadNameValueList(List packageList) {
        List ret = new ArrayList(packageList.size() * 2);
        Iterator iter = packageList.iterator();
        ContentSectionPage.PackageContentTypeInfo ctInfo = null;
        while ( iter.hasNext() ) {
            ctInfo = (ContentSectionPage.PackageContentTypeInfo)iter.next();
            Element pkgElt = ctInfo.getPackageElement();
            String pkgName = pkgElt.getAttributeValue("name");
            String pkgID = pkgElt.getAttributeValue("packageId");
            NameValue nv = new NameValue(pkgName, pkgID);
            NameValue nv2 = new NameValue("quietMode", new Boolean(ctInfo.getQuietMode()));
            ret.add(nv);
            ret.add(nv2);
        }
        return ret;
    } 
    
    /**
     * Launch a package, by package id, unless it is already running.
     * 
     * @param packageID the packageId to launch
     * @param listener a process listener to notify once the package has
     * been started (can be null)
     * @param initialPageURL the home page to use for the package (if desired)
     * @param showPackage flag whether the package process should be shown or not
     */
    public static void launchPackage(
            String packageID, 
            ProcessListener listener, 
            String initialPageURL, 
            boolean showPackage) {
        launchPackage(packageID, null, listener, initialPageURL, showPackage);
    }
    
    /**
     * Launch a package, by package id, unless it is already running.
     * 
     * @param packageID the packageId to launch
     * @param ppldURL the package URL
     * @param listener a process listener to notify once the package has
     * been started (can be null)
     * @param initialPageURL the home page to use for the package (if desired)
     * @param showPackage flag whether the package process should be shown or not
     */
    public static void launchPackage(
            String packageID, 
            String ppldURL,
            ProcessListener listener, 
            String initialPageURL, 
            boolean showPackage) {
        
        // When the package is already running, this returns before the listener is registered, so
        // that listener gets nothing from this call.
        PackageInstance instance = findRunningPackage(packageID);
        
        if (instance != null) return;

        // The listener is registered before launching, so it is already in place when the launch
        // raises process events.
        if (listener != null) {
            ProcessMgr.getInstance().addProcessListener(listener);
        }
        
        // get the pkg content descriptor page from the content list        
        if (ppldURL == null) {
            // not given, look it up
            ppldURL = findURLForPackage(packageID);
            if (ppldURL == null) {
                log.error("No package URL found for package " + packageID);
                return;
            }
        }
        
        final URL url = getURL(ppldURL, initialPageURL, packageID, showPackage);
                
        ClientManager mgr = ClientManager.getInstance();
        AbstractPepperProgram binder = mgr.getBinderProgram();
        // Runs inside doPrivileged, so the launch uses this class's permissions rather than the
        // caller's. No section id is passed, and sync is false.
        AccessController.doPrivileged(new SecurePackageLauncher(binder, url, packageID, null, false));
    }
    
    private static String findURLForPackage(String packageID) {
        ClientManager mgr = ClientManager.getInstance();
        AbstractPepperProgram binder = mgr.getBinderProgram();
        List allPackages = binder.getContentSectionPage().getPackagesByType(null);
        Iterator iter = allPackages.iterator();
        String ppldURL = null;
        while ( iter.hasNext() ) {
            Element pkgElt = (Element)iter.next();
            String targetPackageId = pkgElt.getAttributeValue("packageId");
            String url = pkgElt.getAttributeValue("id");
            if (targetPackageId != null && 
                    targetPackageId.equals(packageID)) {
                ppldURL = url;
                break;
            }
        }
        return ppldURL;
    }
    
    /**
     * Example: "pkg.ppld" with showPackage true becomes "pkg.ppld?showProcess=true".
     * "pkg.ppld?v=1" with false becomes "pkg.ppld?v=1&showProcess=false". A non-blank initial page
     * is then appended, URL-encoded, as "&showPage=...". Logs and returns null when the result is
     * not a valid URL.
     */
    private static URL getURL(
            String ppldURL, 
            String initialPageURL, 
            String packageID, 
            boolean showPackage) {
        URL ret = null;
        String sepChar = "";
        if (ppldURL.indexOf("?") == -1) {
            ppldURL += "?";
        } else {
            sepChar = "&";
        }
        if (showPackage) {
            ppldURL += sepChar + "showProcess" + "=" + true;
        } else {
            ppldURL += sepChar + "showProcess" + "=" + false;
        }
        
        if (initialPageURL != null && initialPageURL.trim().length() > 0) {
            String theInitURL = null;
            try {
                URL url = new URL(initialPageURL);
                if (url.getProtocol().toLowerCase().equals("pepper") &&
                        (url.getHost() == null || url.getHost().trim().equals(""))) { 
                    
                    theInitURL = Env.makePepperURL(url.getFile(), null, packageID, false);
                } else {
                    theInitURL = initialPageURL;
                }
            } catch (MalformedURLException e) {
                theInitURL = initialPageURL;
            }
            // Encoding keeps the page URL's own ? and & from being read as parameters of the
            // package URL.
            ppldURL += "&" + "showPage" + "=" + URLEncoder.encode(theInitURL);
        }
        try {
            ret = new URL(ppldURL);
        } catch (MalformedURLException e) {
            log.error("Malformed URL " + ppldURL, e);
        }
        return ret;
    }
        
    private static class SecurePackageLauncher implements PrivilegedAction {

        private AbstractPepperProgram binder;
        private URL ppldURL;
        private String packageId;
        private String sectionId;
        private boolean sync = false;

        SecurePackageLauncher(AbstractPepperProgram binder, URL ppldURL, String packageId, String sectionId, boolean sync) {
            this.binder = binder;
            this.ppldURL = ppldURL;
            this.packageId = packageId;
            this.sectionId = sectionId;
            this.sync = sync;
        }

        /**
         * Returns the launched program, or null when no process was created or the URL is
         * malformed.
         */
        public Object run() {
            try {
                binder.getHyperlinkHelper();
                
                PepperProcess process = HyperlinkHelper.handlePPLDLink(ppldURL, packageId, sectionId, !sync);
                if (process == null) return null;
                // The cast requires handlePPLDLink to return a PepperProgramProcess; any other
                // process type throws ClassCastException.
                return ((PepperProgramProcess)process).getProgram();
            } catch (MalformedURLException mfe) {
                String msg = "MalformedURLException while launching package via SecurePackageLauncher: " + mfe.getMessage();
                log.error(msg, mfe);
                return null;
            }
            
        }
    }
}
