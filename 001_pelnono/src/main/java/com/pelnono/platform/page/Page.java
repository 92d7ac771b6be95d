package com.pelnono.platform.page;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jdom.Document;

/**
 * A page whose content is a JDOM document held in memory. It is loaded, saved and unloaded through
 * this interface.
 */
public interface Page {

	public boolean exists();

    /**
     * backup this page on modification/save?
     */
	public boolean getBackup();
	
	/**
	 * The getter returns a File, but setBaseDir takes a String path.
	 */
	public File getBaseDir();
	
	public Date getCreateDate();
	
	/**
	 * DefaultSectionBuilder builds numbered page ids from the section id, so a section id also
	 * prefixes its generated pages.
	 */
	public String getId();
	
    public long getLastSaveTime();

    public void setLastSaveTime(long lastSaveTime);
    
    public String getName();
    
    /**
     * After creating a page from package data
     * set the package name
     * @return page package name
     */
    public String getPackageName();
    
    /**
     * After creating a page from package data
     * set the package version
     * @return package version
     */
    public String getPackageVersion();
    
    /*
     * Gets JDOM document in memory
     * @return JDOM Document in memory
     */
    public Document getPageData();

    /**
     * @param attrName name of an attribute of the root element
     * @return value of that attribute
     */
    public String getRootAttrValue(String attrName);
    
    /**
     * @return page template reference
     */
	public String getTemplate();
    
    /**
     * page type
     */
    public String getType();
    
    /**
     * get the default type for this new page
     */
    public String getDefaultType();
    
    /**
     * Get a list of supported page types for this page
     * @return List of strings that contrain page types
     */
    public List getSupportedPageTypes();
    
    /**
     * The setter is setAutoSaveEnabled. getForceAutoSave is a separate flag.
     */
    public boolean isAutoSaveEnabled();

	/**
	 * can this page be deleted from the page manager?
	 */
	public boolean isDeletable(); 
    
    public boolean isLoaded();
    
    /**
     * Can you change the page type of this page to desired type?
     * @param  desiredType  the type you desire
     * @return true if you can, false if you can't
     */
    public boolean isPageTypeSupported(String desiredType);
    
    /**
     * Is this page read-only?
     * @return true is read-only, false if not
     */
    public boolean isReadOnly();

    /**
     * Is this page hidden from the navigation tree?
     */
    public boolean isHidden();    
    
    /**
     * Is this page secure?
     */
    public boolean isSecure();
    
    /**
     * Returns the page's document. It may throw on read or parse errors.
     */
    public Document load() throws Exception;

	/**
	 * This is the plain save. DefaultSectionBuilder calls a PepperPage-specific save(boolean) for
	 * explicit pages, which is not part of this interface.
	 */
	public void save() throws Exception;
	
    public void setAutoSaveEnabled(boolean autoSaveEnabled);

    public void setBackup(boolean backup);

	/**
	 * Takes a path string, not a File, unlike getBaseDir.
	 */
	public void setBaseDir(String outputDir);
	
	public void setClassLoader(ClassLoader classLoader);
	
	public void setDeletable(boolean deletable); 

    public void setId(String id);
    
    public void setName(String name);
    
    /**
     * After creating a page from package data
     * set the package name
     * @param the package name (e.g. addrbook)
     */
    public void setPackageName(String packageName);
    
    /**
     * After creating a page from package data
     * set the package version
     * @param the package version (e.g. 1.0b)
     */
    public void setPackageVersion(String packageVersion);
    
    /*
     * Sets JDOM document in memory
     * @param pageData JDOM Document in memory
     */
    public void setPageData(Document pageData);
    
    /**
     * Make this page read-only?
     * @param  readOnly true for read-only, false if not read-only
     */
    public void setReadOnly(boolean readOnly);

    public void setSecure(boolean secure);

    public void setHidden(boolean hidden);
    
    /**
     * After getting a list of supported page types,
     * set the list so that tools can support changing
     * the page type of this page.
     * @param supPageTypes List of strings representing page types.
     */
    public void setSupportedPageTypes(List supPageTypes);
    
    /**
     * @param template page template reference
     */
    public void setTemplate(String template);
        
    /**
     * @param template template to use instead of
     *        the one defined by the page type
     */
    public void setTemplateOverride(String template);
        
    /**
     * Page Type
     * @param type one of those in supportedPageTypes
     */
    public void setType(String type);
    
	/**
	 * Counterpart of load; see isLoaded.
	 */
	public void unload ();
	
	public boolean getForceAutoSave();

    public void setForceAutoSave(boolean forceAutoSave);
    
    /**
     * An int flag, not a boolean; the setter takes an int too.
     */
    public int getNoCache ();

    public void setNoCache (int cache);

}
