package com.pelnono.platform.program;

import com.pelnono.guiutils.PepperCardPanel;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.util.Env;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Abstract class for managing sections.  Subclasses decide how sections
 * are shown and selected.
 */
public abstract class SectionMgr extends PepperCardPanel
{
    static Log log = LogFactory.getLog("com.pelnono.platform.program");

    /** The sections to manage. */
    private SectionList m_sectionList;

    private AbstractPepperProgram m_program;

    private boolean m_sectionsInitialized = false;

    private SectionChangeListener sectionChangeListener = null;

    public SectionMgr(AbstractPepperProgram program)
    {
        m_program = program;
        // The program receives section change events, so AbstractPepperProgram must be a
        // SectionChangeListener.
        this.sectionChangeListener = program;
        
        setBackground(Color.white);
    } // CONSTRUCTOR


    public AbstractPepperProgram getProgram() 
    {
        return m_program;
    }


    /** Destroys this section manager (i.e. clean up resources). */
    void destroy()
    {
	// Only page managers that already exist are destroyed; passing false keeps new ones from being
	// created just to be torn down.
	for (int i=0; i < m_sectionList.size(); i++)
	{
	    Section section = (Section)m_sectionList.getSection(i);
	    SectionPageMgr sectPageMgr = getSectionPageMgr(section, false);
	    if (sectPageMgr != null)
	    {
            sectPageMgr.destroy();
            sectPageMgr = null;
            section = null;
	    } // if
	} // for
	// This is the same list object that was passed to initSections, so the caller's list is
	// emptied too. After this the manager has no list or program and cannot be used.
	m_sectionList.clear();
	m_sectionList = null;
	m_program = null;
	removeAll();
    } // destroy
    
    /**
     * Get the sections change listener for the manager.
     *
     * @return The SectionChangeListener for this manager.
     */
    protected SectionChangeListener getSectionChangeListener() {
        return(sectionChangeListener);
    }


    /**
     * Initializes the sections list and adds each of its sections using
     * the loaded tab configuration.
     */
    public void initSections(SectionList sectionList) 
    {
        // Stored before the null check, so a null argument drops any earlier list and leaves
        // m_sectionsInitialized unchanged.
        m_sectionList = sectionList;

        if (m_sectionList == null) {
            return;
        }

        TabConfigHelper tabConfig = null;
        try 
        {
            // A failure here is logged and sections are still added, with a null tab config.
            tabConfig = loadTabConfigHelper();
        } 
        catch (Exception e) 
        {
            log.error("Couldn't load tab config", e);
        }
        // Each section is already in the list, so the base addSection adds nothing; only an
        // overriding addSection does real work here.
        for (int i=0; i < m_sectionList.size(); i++)
        {
            Section section = (Section)m_sectionList.getSection(i);
            addSection(section, tabConfig, true);
        } // for

        m_sectionsInitialized = true;
    } // initSections
    
    /**
     * The binder package loads its own tab config from a resource file. Every other package reuses
     * the binder program's config, so the binder program must already exist. The result is stored
     * on the program even when it is null.
     */
    public TabConfigHelper loadTabConfigHelper() throws Exception 
    {
        TabConfigHelper config = null;
        String packageId = getProgram().getPackageId();
        ClientManager.getInstance();
        if (packageId.equals(ClientManager.getBinderPackageName())) 
        {
            try 
            {
                config = new TabConfigHelper();
                // A load failure is only logged, and a null config is returned.
                config.loadConfig(m_program, "resources/PackageTabs.xml");
            }
            catch (Exception e) 
            {
                log.error("Couldn't load tab config", e);
                config = null;
            }
        } 
        else 
        {
            config = ClientManager.getInstance().getBinderProgram().getTabConfigHelper();
        }
        m_program.setTabConfigHelper(config);
        return config;
    }

    protected boolean getSectionsInitialized() {
        return m_sectionsInitialized;
    }

    /**
     * Get the sections associated with this manager (Section objects).
     *
     * @return The SectionList with all the sections (Section objects)
     * being managed.
     */
    public SectionList getSectionList() 
    {
        return(m_sectionList);
    } // getSectionList

    
    /**
     * Returns the number of sections that are managed by this manager.
     */
    public int getSectionCount()
    {
        return m_sectionList.size();
    }


    /**
     * Find the referenced page in the list of sections.  Returns the
     * PageInfo object that contains meta-information about the page
     * or null if not found.
     */
    public PageInfo findPage(String pageId)
    {
        for (int i=0; i < m_sectionList.size(); i++)
        {
            Section section = (Section)m_sectionList.getSection(i);
            SectionPageMgr pageMgr = getSectionPageMgr(section);
            // The first section in list order whose page manager knows the id wins.
            PageInfo pageInfo = pageMgr.findPage(pageId);
            if (pageInfo != null)
            {
                return(pageInfo);
            }
        } // for
        return(null);
    } // findPage


    /**
     * Searches the sections for a web section that has the specified view
     * identifier.  Returns null if no web section has the specified view
     * identifier.
     */
    public WebSection findWebSection(String viewId)
    {
        Section section = null;
        WebSection webSection = null;
        int size = m_sectionList.size();
        String sectionViewId = null;
        for (int i=0; i < size; i++)
        {
            section = m_sectionList.getSection(i);
            // isWebSection is the type test here; the cast below relies on it.
            if (section != null && section.isWebSection())
            {
                webSection = (WebSection)section;
                sectionViewId = webSection.getViewId();
                if (sectionViewId != null && sectionViewId.equals(viewId))
                {
                    return(webSection);
                }
            }
        }
        return(null);
    } // findWebSection


    /**
     * Returns a list of all the web sections found in the collections.
     * This list will be empty is there are no web sections.
     */
    public List findWebSections()
    {
        List results = new ArrayList();
        Section section = null;
        int size = m_sectionList.size();
        for (int i=0; i < size; i++)
        {
            section = m_sectionList.getSection(i);
            if (section != null && section.isWebSection())
            {
                results.add((WebSection)section);
            }
        }
        return(results);
    }


    /** Returns true if the specified section is currently visible. */
    public abstract boolean isSectionShowing(Section section);

    /** Adds the section to the section list if it is not already in it. */
    public void addSection(Section section, TabConfigHelper tabConfigHelper)
    {
        // The check is by id, so a different object with an id that is already in the list is not
        // added.
        if ( !m_sectionList.contains(section) )
        {   // ONLY if the section is NOT in the list
	  m_sectionList.add(section);
	} // if
    } // addSection




    /** Add a Section to the secton list. */
    public void addSection(Section section, TabConfigHelper tabConfigHelper, boolean duringInit)
    {
        // duringInit is ignored here.
        addSection(section, tabConfigHelper);
    } // addSection

    
    /** Removes the specified section from the section list. */
    public void removeSection(Section section)
    {
        // Removal matches by equals, which Section does not override, so the same instance must be
        // passed. An unknown id, or a null section, leaves the list and the id map unchanged.
        m_sectionList.remove(section);
    } // removeSection


    /** Removes the section with the specified ID from the section list. */
    public void removeSection(String sectionId)
    {
        removeSection(m_sectionList.getSection(sectionId));
    } // removeSection


    /** Returns the section with the specified ID. */
    public Section getSection(String sectionId)
    {
        return(m_sectionList.getSection(sectionId));
    } // getSection
    
    
    /** Returns the section with the specified name. */
    public Section getSectionByName(String sectionName)
    {
        return(m_sectionList.getSectionByName(sectionName));
    } // getSectionByName


    /** Returns the default web section.  If there is no web section, null is returned. */
    public WebSection getDefaultWebSection()
    {
        SectionList list = getSectionList();
        int size = list.size();
        Section section = null;
        for (int i=0; i < size; i++)
        {
            section = list.getSection(i);
            if (section != null && section.isWebSection())
            {
                return((WebSection)section);
            }
        }
        return(null);
    }


    /** Returns the root section: the first section without a parent that is not a NoTabSection. */
    public Section getRootSection() 
    {
        Section section = null;
        for (int i=0; i < m_sectionList.size(); i++)
        {
            section = m_sectionList.getSection(i);
            // NoTabSections are skipped even when they have no parent.
            if (!(section instanceof NoTabSection) && section.getParentSection() == null)
            {
                return(section);
            }
        } // for 

        return null;	  
    } // getRootSection
    

    /** Returns the current section. */
    public abstract Section getCurrentSection();


    /**
     * Retrieves the section page manager associated with this section
     * manager.
     */
    public abstract SectionPageMgr getSectionPageMgr();


    /**
     * Retrieves the section page manager associated with the given
     * Section object.  Returns null if the Section is not under this
     * manager.
     */
    public abstract SectionPageMgr getSectionPageMgr(Section section);


    /**
     * Retrieves the section page manager associated with this section
     * manager and optionally creates the page manager if create is
     * specified as true.
     */
    public abstract SectionPageMgr getSectionPageMgr(boolean create);


    /**
     * Retrieves the page manager associated with the given section
     * object and optionally creates the page manager if create is
     * specified as true.  Returns null if the specified section is not
     * defined (or registered) in this section manager.
     */
    public abstract SectionPageMgr getSectionPageMgr(Section section, boolean create);


    /** Makes the specified section the active section. */
    public abstract void selectSection(Section section);


    /** Makes the section with the specified ID the active section. */
    public abstract void selectSection(String sectionId);


    /** Returns the selected section. */
    public abstract Section getSelectedSection();

    
    /** Shows the specified section. */
    public abstract void showSection(Section section);


    /** Shows the specified section. */
    public abstract void showSection(Section section, boolean hideChildren, boolean showPrevChildrenOpen);

    /** Shows the section with the specified id. */
    public abstract void showSection(String sectionId);
    public abstract void showSection(String sectionId, boolean hideChildren, boolean showPrevChildrenOpen);

  /** Insert the section into the given index. */
    public abstract void insertSection(Section section, int index);

    /** Moves current section up one spot in the tab index. */
    public abstract int moveSectionUp();

    /** Moves current section down one spot in the tab index. */
    public abstract int moveSectionDown();


    /** Renames the current section to the specified name. */
    public abstract void renameSection(String name);


    /** Renames the specified section to the specified name. */
    public abstract void renameSection(Section section, String name);


    /** Shows the default section for this section manager. */
    public abstract void showDefaultSection();
    
    /**
     * Builds the pages of the manager's section from the page elements of
     * its section page, skipping pages meant for another platform.
     */
    public void initSectionPages(SectionPageMgr sectPageMgr) 
    {
        // The section must have a section page that loads; getSectionPage returns null otherwise.
        final Section section = sectPageMgr.getSection();
        PageList sectionPageList = section.getPages();
        Document sectionDoc = section.getSectionPage().getPageData();
        // Locks the section document first and then the page list. Other code that takes both
        // locks should use the same order to avoid deadlock.
        synchronized(sectionDoc) 
        {
            PageService pageService = m_program.getPageService();
            Page thePage = null;
            // get the actual page data for this page
            log.debug("in initSectionPages() for section:" + section.getId()); 
            // Only direct children of the root named "page" become pages, in document order.
            List pageList = sectionDoc.getRootElement(). getChildren("page");
            synchronized (sectionPageList) 
            {
                if (pageList != null) 
                {
                    // let's see if we need to ensure capacity
                    int capacity = pageList.size();
                    // The list is pre-sized only when there are more than 50 pages.
                    if (capacity > 50) 
                    {
                        sectionPageList.ensureCapacity(capacity);
                    }                     
                    // make the Pages and add them to the section
                    Element pageElement = null;
                    Iterator iter = pageList.iterator();
                    while (iter.hasNext())
                    {
                        pageElement = (Element)iter.next();
                        String arch = pageElement.getAttributeValue("arch");
                        String hidden = pageElement.getAttributeValue("hidden");
                        // A missing or blank arch attribute puts the page on every platform.
                        if (arch == null || arch.trim().equals("")) 
                        {
                            thePage =
                              pageService.makePage((Element)pageElement);
                            log.debug("initSectionPages addingPage: " + thePage.getId());
                            // Only the exact, case-sensitive value "true" hides the page.
                            if (hidden != null && hidden.equals("true")) 
                            {
                                thePage.setHidden(true);    
                            }
                            // addPage locks the same page list again; Java monitors are reentrant,
                            // so this does not block.
                            section.addPage(thePage);
                        } 
                        else 
                        {
                            // Arch names are matched case-insensitively, and each page takes a
                            // single arch value. PC means any platform that is not a pad OS. An
                            // unknown arch skips the page.
                            if ((arch.equalsIgnoreCase("PAD") && Env.isPadOS())
                                || (arch.equalsIgnoreCase("PAD2") && Env.isPad2())
                                || (arch.equalsIgnoreCase("PAD3") && Env.isPad3()) 
                                || (arch.equalsIgnoreCase("PC") && !Env.isPadOS())
                                || (arch.equalsIgnoreCase("MACOS") && Env.isMacOS())
                                || (arch.equalsIgnoreCase("WINDOWS") && Env.isWindows())
                                )
                            {
                                thePage = pageService.makePage((Element)pageElement);
                                log.debug("initSectionPages addingPage: " + thePage.getId());
                                if (hidden != null && hidden.equals("true")) 
                                {
                                    thePage.setHidden(true);
                                }
                                section.addPage(thePage);
                            }
                        }
                    }
                }
                // Set even when there are no page elements. Existing pages are not cleared first,
                // so a second call appends the pages again.
                section.setPagesLoaded(true);
            }
        }
    }

} // SectionMgr
