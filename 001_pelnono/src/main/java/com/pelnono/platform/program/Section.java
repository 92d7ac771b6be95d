package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A section of a program.  A section holds an ordered list of pages, one of
 * which may be the section page describing the others.
 */
public class Section implements Serializable
{
    /**
     * All classes in this package log under the one category "com.pelnono.platform.program".
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.program");

    private static final String SECTION_DELIM = "================================================\n";
    private static final String PAGE_DELIM = "\n------------------------------------------------\n";

    private static final String SECTION_HEADING = "Section - id: ";
    private static final String SECTION_NAME = " - name: ";
    private static final String PAGES_LOADED_FALSE = "\n  pagesLoaded: false";
    private static final String PAGES_LOADED_TRUE = "\n  pagesLoaded: true";
    private static final String SECTION_DESC = "\n  desc: ";
    private static final String SECTION_ICON = "\n  icon name: ";
    private static final String SECTION_TEMPLATE = "\n  template file: ";
    private static final String SECTION_PARENT = "\n  parent section: ";
    private static final String IS_CONTENT_SECTION = "\n  isContentSection: ";
    private static final String VISIBLE = "\n  visible: ";


    /**
     * Replaced by setPages, so the page methods below lock whichever list object is current at the
     * time of the call.
     */
    private PageList m_pageList = null;            // pages of this section
    /** True if the pages for this section have been initialized, false otherwise. */
    private boolean pagesLoaded = false;

    /** descriptive name of the section */
    private String m_name;
    /** unique identifier */
    private String m_id;
    /** description of the section */
    private String m_desc;
    /**  icon for this section */
    private String m_iconName;
    /** template file for this section */
    private String m_templateFile;
    
    /** The parent to this section. */
    private Section m_parentSection = null;
    /** true if this section is a content section */
    private boolean m_isContentSection = false;
    /**
     * Tab positions start at 1 unless setTabIndex changes them.
     */
    private int tabIndex = 1;
    private boolean visible = true;

    private String viewId = null;

    /** Constructor. */
    public Section(Section parentSection, PageMgr pageMgr) 
    {
        // A manager is required because the page list is built on the manager's page index.
        if (pageMgr == null) 
        {
            throw new IllegalArgumentException("PageMgr must not be null");
        }
        // A null parent makes this a top-level section; getRootSection relies on that.
        m_parentSection = parentSection;
        m_pageList = new PageList(pageMgr.getPageIndex());
    } // CONSTRUCTOR

    /**
     * Only empties the page list; the list object and all other fields stay as they are.
     */
    void destroy() 
    {
        m_pageList.clear();
    } // destroy

    public boolean arePagesLoaded() 
    {
        return pagesLoaded;
    }

    public void setPagesLoaded(boolean pagesLoaded) 
    {
        this.pagesLoaded = pagesLoaded;
    }

    public boolean isVisible() 
    {
        return visible;
    }

    public void setVisible(boolean visible) 
    {
        this.visible = visible;
    }

    /**
     * Rebinds the existing page list to the new manager's page index; pages already in the list
     * are kept. A null manager throws NullPointerException.
     */
    public void setPageMgr(PageMgr pageMgr) 
    {
        m_pageList.setPageIndex(pageMgr.getPageIndex());
    } // setPageMgr

    public void setIsContentSection(boolean state) 
    {
        m_isContentSection = state;
    } // setIsContentSection

    public boolean getIsContentSection() 
    {
        return m_isContentSection;
    }

    /**
     * Get the parent to this section (if any).
     *
     * @return the parent to this section or null if none
     */
    public Section getParentSection() 
    {
        return m_parentSection;
    }
  
    /**
     * Get the contained page list.
     */
    public synchronized PageList getPages() {
        return m_pageList;
    }

    /**
     * Swaps the list under the section's own monitor, but getPage, addPage, insertPage and
     * getSectionPage lock the list itself, so they do not wait on this.
     */
    synchronized void setPages(PageList pageList) 
    {
        m_pageList = pageList;
    }

    /**
     * Convenience function to access a page quickly.
     */
    public Page getPage(int index) 
    {
        synchronized(m_pageList) 
        {
            // An empty list gives null for any index; otherwise the index goes to the list
            // unchecked.
            if (m_pageList.size() > 0) 
            {
                return (Page) m_pageList.get(index);
            }
            return null;
        }
    }

    public void addPage(Page page) 
    {
        synchronized(m_pageList) {
            // The owning section is passed along with the page.
            m_pageList.add(page, this);
        }
    }

    public int insertPage(int index, Page page) 
    {
        synchronized(m_pageList) {
            // Returns whatever the page list returns for the insert.
            return m_pageList.add(index, page, this);
        }
    }

    /*
     * assuming that a section has a page that is a section page (if not, return null)
     */
    public SectionPage getSectionPage() 
    {
        // Returns the first SectionPage in list order and loads it on demand. A load failure is
        // logged and gives null instead of an exception, so callers must handle null even when a
        // section page exists.
        synchronized(m_pageList) 
        {
            int size = m_pageList.size();
            Page page = null;
            for (int i=0; i < size; i++) 
            {
                page = (Page) m_pageList.get(i);
                if (page instanceof SectionPage) 
                {
                    if (!page.isLoaded()) 
                    {
                        try 
                        {
                            page.load();	// load the Page
                        } 
                        catch (Exception e) 
                        {
                            log.error("Couldn't load page " + page, e);
                            return null;
                        }
                    }
                    return (SectionPage) page;
                }
            }
            return null;
        }
    }

    /** Returns the ID for this section. */
    public String getId() {
        return(m_id);
    }

    /** Sets the ID for this section. */
    public void setId(String a_id) {
        m_id = a_id;
    } // setId

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    /** Returns the name of this section. */
    public String getName() {
        return m_name;
    } // getName

    /**
     * Plain sections are never web sections. SectionMgr casts to WebSection whenever this returns
     * true, so any override returning true must be a WebSection.
     */
    public boolean isWebSection() 
    {
        return(false);
    } // isWebSection

    /** Sets the name of this section. */
    public void setName(String a_name) {
        m_name = a_name;
    } // setName

    public int getTabIndex() 
    {
        return tabIndex;
    }

    public void setTabIndex(int index) {
        tabIndex = index;
    } // setTabIndex

    /** Sets the description of this section. */
    public void setDescription(String a_desc) {
        m_desc = a_desc;
    } // setDescription

    /** Gets the description of this section. */
    public String getDescription() {
        return m_desc;
    } // getDescription

    /** Sets the icon name that should be used for this section. */
    public void setIconName(String a_name) 
    {
        m_iconName = a_name;
    } // setIconName

    /** Returns the name of the icon that should be used for this section. */
    public String getIconName() {
        return m_iconName;
    } // getIconName

    /**
     * Returns a String describing this section and its pages.
     */
    public String toString() 
    {
        StringBuffer outString = new StringBuffer();
        outString.append(SECTION_DELIM);
        outString.append(SECTION_HEADING);
        outString.append(m_id);
        outString.append(SECTION_NAME);
        outString.append(m_name);
        if (!pagesLoaded) 
        {
            outString.append(PAGES_LOADED_FALSE);
        } 
        else 
        {
            outString.append(PAGES_LOADED_TRUE);
        }
        // Null or empty description, icon and template entries are left out of the text.
        if (m_desc != null && m_desc.length() >0)
        {
            outString.append(SECTION_DESC);
            outString.append(m_desc);
        }
        if (m_iconName != null && m_iconName.length() >0) 
        {
            outString.append(SECTION_ICON);
            outString.append(m_iconName);
        }
        if (m_templateFile != null && m_templateFile.length() >0)
        {
            outString.append(SECTION_TEMPLATE);
            outString.append(m_templateFile);
        }
        if (m_parentSection != null) 
        {
            // The parent is shown by id only, so printing does not walk up the parent chain.
            outString.append(SECTION_PARENT);
            outString.append(m_parentSection.getId());
        }
        outString.append(IS_CONTENT_SECTION);
        outString.append(m_isContentSection);
        outString.append(VISIBLE);
        outString.append(visible);

        // The page list is printed in full after the section fields.
        if (m_pageList != null) 
        {
            outString.append(PAGE_DELIM);
            outString.append(m_pageList);
        }
        
        return outString.toString();
    } // toString

} // Section
