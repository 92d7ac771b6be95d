package com.pelnono.platform.program;

import com.pelnono.guiutils.browser.WebBrowserContainer;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class that maintains the information to uniquely identify a package context
 * for purposes of switching between running packages.
 */
public class PackageContext {

    static Log log = LogFactory.getLog("com.pelnono.platform.program");
    
    // constants indicating the type of the package 
    
    public static final int PACKAGE = 1; // a package
    /**
     * Values for type. NOT_DEFINED (-1) marks an unset numeric field.
     */
    public static final int JOURNEY = 2; // a journey
    public static final int KEEPER = 3; // the peppers keeper application
    public static final int NOT_DEFINED = -1; // constant indicating field not defined
    
    /**
     * Used only as the prefix of the constructor's debug line; PKG_ID_LENGTH (10) is not read in
     * this class.
     */
    private static final String PKG_ID = "packageId=";
    private static final int PKG_ID_LENGTH = PKG_ID.length();

    private String pageId;
    private String sectionId;
    private String displayName;
    private String description;
    private String packagePath;
    private int type;
    private int pid;
    private String packageId;
    private URL icon;
    private WebBrowserContainer browser;
    /**
     * A context counts as initialized from construction; only setIsInitialized(false) marks it
     * otherwise.
     */
    private boolean isInited = true;
    /**
     * thumbPath, icon and browser are not set by the constructor and stay null until their setters
     * are called.
     */
    private String thumbPath = null;
    
    /**
     * Construct a new PackageContext object.
     * @param packageId the id of the package
     * @param pageId the id of the page
     * @param sectionId the id of the section
     * @param displayName the name of the package displayed in the package switcher
     * @param description the package description
     * @param packagePath the package to load
     * @param type the type of package: PACKAGE, JOURNEY or KEEPER
     * @param pid the process id of the package process instance
     */
    public PackageContext(String packageId, 
                          String pageId, 
                          String sectionId, 
                          String displayName, 
                          String description, 
                          String packagePath, 
                          int type,
                          int pid) {
        this.pageId = pageId;
        this.sectionId = sectionId;
        this.displayName = displayName;
        this.description = description;
        this.packagePath = packagePath;
        this.pid = pid;
        this.type = type;
        this.packageId = packageId;
        
        // Logged after all fields are assigned, so getPackageId() returns the constructor
        // argument.
        log.debug(PKG_ID + getPackageId());
    }
    
    public void setIsInitialized(boolean state) {
        this.isInited = state;
    }
    
    public boolean isInitialized() {
        return this.isInited;
    }
    
    /**
     * getId() and getPackageId() read the same field, so setPackageId also changes the identity
     * used by equals.
     */
    public String getId() {
        return this.packageId;
    }
    
    /**
     * Get the package id for the context. This also serves as the id for the context.
     * @return the package id
     */
    public String getPackageId() {
        return this.packageId;
    }
    
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
    
    /**
     * Get the id of the page for this context.
     * @return the id of the page
     */
    public String getPageId() {
        return pageId;
    }
    
    /**
     * Set the id of the page for this context.
     * @param id the page id
     */
    public void setPageId(String id) {
        pageId = id;
    }
    
    /**
     * Get the id of the section for this context.
     * @return the section id
     */
    public String getSectionId() {
        return sectionId;
    }
    
    /**
     * Set the section id for this contect.
     * @param id the section id
     */
    public void setSectionId(String id) {
        sectionId = id;
    }
    
    /**
     * Get the display name for this context. This
     * is displayed in the package switcher for journeys.
     * @return the context's display name
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Set the display name for this context. This is
     * displayed in the package switcher for journeys.
     * @param name the display name
     */
    public void setDisplayName(String name) {
        displayName = name;
    }

    /**
     * Get the description for this context.
     * @return the context's description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Set the description for this context.
     * @param desc the description
     */
    public void setDescription(String desc) {
        this.description = desc;
    }
    
    /**
     * Get the path to the package for this context.
     * @return the context's package path
     */
    public String getPackagePath() {
        return packagePath;
    }
    
    /**
     * Set the package path for this context.
     * @param path the package path
     */
    public void setPackagePath(String path) {
        packagePath = path;
    }
    
    /**
     * Get the process id assigned to this context.
     * @return the process id
     */
    public int getPid() {
        return pid;
    }
    
    /**
     * Set the process id for this context.
     * @param pid the process id
     */
    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * Get the type of context. This may be the
     * constant PACKAGE, JOURNEY or KEEPER.
     * @return the context type
     */
    public int getType() {
        return type;       
    }
    
    public void setType(int type) {
        this.type = type;
    }

    public void setBrowser(WebBrowserContainer browser) {
        this.browser = browser;
    }

    public WebBrowserContainer getBrowser() {
        return browser;
    }
    
    /**
     * Check to see if this context is a package.
     * @return true if this is a package context, false otherwise
     */
    public boolean isPackage() {
        // KEEPER, NOT_DEFINED and any other value make both isPackage and isJourney false.
        if (type == PACKAGE) return true;
        return false;
    }

    /**
     * Check to see if this context is a journey.
     * @return true if this is a journey context, false otherwise
     */
    public boolean isJourney() {
        if (type == JOURNEY) return true;
        return false;
    }
    
    /**
     * Check if two contexts have the same id or not.
     * @param context the context to compare
     * @return true if both contexts have the
     * same id, false otherwise
     */
    public boolean equals(PackageContext context) {
        // Compares only the package id; page, section, pid and type are ignored. Two contexts of
        // the same package on different pages are therefore equal. The argument and both ids must
        // be non-null.
        if (context.getId().equals(getId())) return true;
        
        return false;
    }
    
    public void setIcon(URL icon) {
        this.icon = icon;
    }

    public URL getIcon() {
        return this.icon;
    }    

    /**
     * Set the thumbnail path for the package.
     */
    public void setThumbPath(String thumbnail) {
        thumbPath = thumbnail;
    }
    
    /**
     * Get the thumbnail path for the package.
     */
    public String getThumbPath() {
        return thumbPath;
    }
    
    /**
     * Releases nothing; all fields, including the browser, are left as they are.
     */
    public void destroy() {
    }

    /**
     * Every line is logged at debug level, so nothing is printed unless debug logging is enabled
     * for this logger name.
     */
    public void dump() {
        log.debug("Context id: " + getId());
        if (isPackage()) log.debug("Package");
        if (isJourney()) log.debug("Journey");
        
        log.debug("Id: " + getId());
        log.debug("Name: " + getDisplayName());
        log.debug("PID: " + getPid());
        log.debug("Page Id: " + getPageId());
        log.debug("Section Id: " + getSectionId());
        log.debug("Description: " + getDescription());
        log.debug("Package: " + getPackagePath());
        log.debug("PackageId: " + getPackageId());
    }
}
