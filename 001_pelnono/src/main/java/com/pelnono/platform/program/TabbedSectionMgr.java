/*
 * Presents a program's sections as tabs in a PepperTabPanel, with a BrowserPageMgr stored as each
 * tab's data, and resolves which page manager is current. A NoTabSection gets a single dedicated
 * manager, a section flagged not visible gets a manager in a map keyed by the Section object, and
 * every other section gets a tab keyed by its id. The current section is tracked by
 * currentSectionId together with m_currentInvisibleSection, and getSectionPageMgr resolves them in
 * a fixed order. Tab clicks reach TabListener, which calls handleSectionChange to save data,
 * switch the current id, notify section listeners and show or create the web view. Moves and
 * inserts keep the tab order and the SectionList in step, and the manager must not be used after
 * destroy.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.PepperTabPanel;
import com.pelnono.guiutils.TabButton;
import com.pelnono.guiutils.TabConfig;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.actions.CommonActionMgr;

import java.awt.Component;
import java.awt.Image;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TabbedSectionMgr extends SectionMgr
{
    /**
     * One logger is shared by every instance, under the package's category.
     */
    static Log log =
        LogFactory.getLog("com.pelnono.platform.program");

    /**
     * Sentinel compared with the results of indexOfTabById and getSelectedIndex to mean that no
     * tab matched or none is selected.
     */
    private static final int NONE = -1;

    static final String TAB_ID = "Tabs";
    public static final String NO_TAB_ID = "NoTabs";
    /**
     * Each tab's data object is the BrowserPageMgr for that tab's section, and the tab id is the
     * section id. Several methods cast the data back without checking its type.
     */
    private PepperTabPanel m_tabbedPane;
    private TabListener m_tabListener;
    /**
     * Null means no tab section is current. getSectionPageMgr then falls back to the no-tab
     * manager, or to the first tab if there is none.
     */
    private String currentSectionId = null;
    /**
     * Set only when addSection receives a NoTabSection. A second NoTabSection replaces it. While
     * it is non-null, showDefaultSection shows it instead of tab 0.
     */
    private BrowserPageMgr m_noTabPageMgr = null;
	private static final int DISPLAY_MAX_CHARS = 25;


    private CardInfo defaultCard = null;

    /**
     * Maps a Section, not its id, to the BrowserPageMgr of a section that has no tab. Lookups by
     * id therefore go through getSection(sectionId) first. The map is set to null by destroy.
     */
    private HashMap invisiblePageMgrs;
    /**
     * When non-null, this takes precedence over currentSectionId in getSectionPageMgr(boolean).
     * Selecting a tab or the no-tab section clears it.
     */
    private Section m_currentInvisibleSection;  //keep track of this guy in limbo

    /**
     * @param program
     */
    public TabbedSectionMgr(AbstractPepperProgram program)
    {
        super(program);
        initUI();
        // The map is created here, after the panel and its listener exist, and before any
        // addSection call can route an invisible section into it.
        invisiblePageMgrs = new HashMap();
    }

    public void addCard(String viewId, JComponent comp)
    {
        // Cards are handled by the inherited panel methods. viewId is the card's name.
        addPanel(comp, viewId);
    }

    public void removeCard(String viewId)
    {
        // This overload always passes flip as true through to removePanel.
        removePanel(viewId, true);
    }

    public void removeCard(String viewId, boolean flip)
    {
        removePanel(viewId, flip);
    }

    public void showCard(Section section)
    {
        String viewId = section.getViewId();

        showCard(viewId);
    }

    public void showCard(String viewId)
    {
        // getCurrentCardName() must not return null here. Asking for the card that is already
        // current does nothing unless its component is not on screen.
        if(!getCurrentCardName().equals(viewId))
        {
            showPanel(viewId);
        }
        else
        {
            Component comp = getCardComponent(viewId);

            if((comp != null) && (!comp.isShowing()))
            {
                log.debug("forcing show of card=" + viewId + " as it's not visible");
                // Showing the same card again and re-laying out is what brings a current card back
                // when it exists but is not showing.
                showPanel(viewId);
                invalidate();
                validate();
            }
        }

    }

    private void initUI()
    {

        // The panel starts hidden. It becomes visible through selectSection, handleSectionChange
        // or insertSection.
        m_tabbedPane = new PepperTabPanel(0);
		m_tabbedPane.setVisible(false);
        m_tabListener = new TabListener();
        // From here on, every selection change in the panel runs TabListener.stateChanged, and
        // through it handleSectionChange.
        m_tabbedPane.addChangeListener(m_tabListener);
    }

    void destroy()
    {
        // Teardown runs the superclass first. The listener is then detached, so tab changes no
        // longer reach handleSectionChange, before the panel is destroyed.
        super.destroy();

        m_tabbedPane.removeChangeListener(m_tabListener);
        m_tabbedPane.destroy();
        m_tabListener = null;

        if (m_noTabPageMgr !=null)
        {
            m_noTabPageMgr.destroy();
            m_noTabPageMgr = null;
        }

        Collection mgrs = invisiblePageMgrs.values();
        Iterator mgrIter = mgrs.iterator();

        while(mgrIter.hasNext())
        {
            SectionPageMgr mgr = (SectionPageMgr)mgrIter.next();
            mgr.destroy();

            // Entries are removed through the iterator as each manager is destroyed, so the map is
            // empty before it is dropped.
            mgrIter.remove();
        }

        invisiblePageMgrs = null;
    }

    /**
     * Returns the tabPanel.
     * @return PepperTabPanel
     */
    public PepperTabPanel getTabPanel()
    {
        return m_tabbedPane;
    }

    String getCurrentId()
    {

        return currentSectionId;
    }

    void setCurrentId(String sectionId)
    {
        currentSectionId = sectionId;
    }

    /**
     * Method loadTabConfigHelper.
     * @throws Exception
     */
    public TabConfigHelper loadTabConfigHelper() throws Exception
    {
        TabConfigHelper helper = super.loadTabConfigHelper(); //init the helper

		//cause the desired background and images to show
		if (helper != null && getTabPanel()!=null)
		{
		    PepperTabPanel tabPanel = getTabPanel();

			if (helper.getBackgroundColor()!=null)
			{
			    tabPanel.setBackground(helper.getBackgroundColor());
			}

			Image backgroundImage = helper.getBackgroundImage();

			if (backgroundImage != null)
			{
				tabPanel.setBackgroundImage(backgroundImage);
			}

			//now give the tab buttons their configuration (which is not the same as the section)
		    int count = tabPanel.getTabCount();
			TabButton button = null;

			for (int i = 0; i < count; i++)
			{
                // Buttons are configured by each section's tab index from the helper, not by their
                // position in the panel. A moved tab therefore keeps its own configuration.
                button = tabPanel.getTabButton(i); //for the tab
                // The cast holds because addSection, insertSection and move only put
                // BrowserPageMgr data into the panel.
                BrowserPageMgr bPm = (BrowserPageMgr)tabPanel.getDataAt(i); //for the section
                Section section = bPm.getSection();
                button.setTabConfig(helper.getTabConfigAt(section.getTabIndex()));
			}

            tabPanel.revalidate();
		}

		return helper;
    }

    /**
     * @see com.pelnono.platform.program.SectionMgr#initSections(SectionList)
     */
    public void initSections(SectionList sectionList)
    {
        // Clearing the current id first keeps getSectionPageMgr from resolving to a tab that is
        // about to be removed.
        setCurrentId(null);
        int numTabs = m_tabbedPane.getTabCount();

        for (int i = 0; i < numTabs; i++)
        {
            // Index 0 is removed count times because indexes shift down after each removal.
            // Removing index i instead would skip every other tab.
            m_tabbedPane.remove(0);
        }

        super.initSections(sectionList);

		m_tabbedPane.display();
    }

    /**
     * @see com.pelnono.platform.program.SectionMgr#addSection(Section, TabConfigHelper)
     */
	public void addSection(Section section, TabConfigHelper tabConfigHelper)
	{
		// This form always passes duringInit as false.
		addSection(section, tabConfigHelper, false);
	}

	public void addSection(Section section, TabConfigHelper tabConfigHelper, boolean duringInit)
    {
        // the NoTabSection gets its own page manager
        if (section instanceof NoTabSection)
        {
            // The no-tab manager is stored whether or not the section is visible.
            // getSectionPageMgr(Section) also checks for NoTabSection before it checks visibility.
            m_noTabPageMgr = new BrowserPageMgr(section, getProgram());
        }
        else if(!section.isVisible())
        {
            // the section has been flagged as not-visible ( and has no tab)
            invisiblePageMgrs.put(section, new BrowserPageMgr(section, getProgram()));
        }
        else
        {
            String title = makeTabTitle(section);

            // The tab title may be a web section's current title rather than its name (see
            // makeTabTitle). duringInit is passed through to the panel unchanged.
            m_tabbedPane.addTab(section.getId(), title, new BrowserPageMgr(section, getProgram()), getTabConfig(section), false, duringInit);
        }

        // Each of the three kinds is added to the inherited section list, so the list can hold
        // sections that have no tab.
        super.addSection(section, tabConfigHelper); //call the super to add it to the section list
    }

    /**
     * @see com.pelnono.platform.program.SectionMgr#getCurrentSection()
     */
    public Section getCurrentSection()
    {
        // This loads the current section's pages as a side effect, and it depends on a current
        // page manager being found.
        return getSectionPageMgr().getSection();
    }


    /**
     * @see com.pelnono.platform.program.SectionMgr#getSectionPageMgr()
     */
    public SectionPageMgr getSectionPageMgr()
    {
        return getSectionPageMgr(true);
    }


    /**
     * @see com.pelnono.platform.program.SectionMgr#getSectionPageMgr(boolean)
     */
    public SectionPageMgr getSectionPageMgr(boolean initPages)
    {
        SectionPageMgr pageMgr = null;
        String sectionId = getCurrentId();

        // Resolution order is the invisible current section, then the current tab id, then the
        // no-tab manager, then the first tab. For example, after showNoTabSection both current
        // markers are null, so m_noTabPageMgr is returned.
        if (m_currentInvisibleSection != null)
        {
            pageMgr = (SectionPageMgr)invisiblePageMgrs.get(m_currentInvisibleSection);
        }
        else if (sectionId != null)
        {
            pageMgr = (SectionPageMgr)m_tabbedPane.getData(sectionId);
        }
        else if (m_noTabPageMgr != null)
        {
            pageMgr = m_noTabPageMgr;
        }
        else
        {
            pageMgr = (SectionPageMgr)m_tabbedPane.getDataAt(0);
        }

        if (pageMgr == null)
        {
            log.error("PageMgr not found");
        }
        else if (initPages)
        {
            // The check and the load happen under the manager's lock, so two threads asking at
            // once load a section's pages a single time.
            synchronized(pageMgr)
            {
                if (!pageMgr.getSection().arePagesLoaded())
                {
                    super.initSectionPages(pageMgr);
                }
            }
        }

        return pageMgr;
    }

    /**
     * @see com.pelnono.platform.program.SectionMgr#getSectionPageMgr(Section)
     */
    public SectionPageMgr getSectionPageMgr(Section section)
    {
        return getSectionPageMgr(section, true);
    }

    /**
     * @see com.pelnono.platform.program.SectionMgr#getSectionPageMgr(Section, boolean)
     */
    public SectionPageMgr getSectionPageMgr(Section section, boolean initPages)
    {
        SectionPageMgr pageMgr = null;

        if (section == null)
        {
            // A null section means the current one, so this resolves exactly like
            // getSectionPageMgr(initPages).
            return getSectionPageMgr(initPages);
        }

        if (section instanceof NoTabSection)
        {
            // The no-tab manager is returned before the initPages step, so its pages are not
            // loaded by this call.
            return m_noTabPageMgr;
        }

        if(!section.isVisible())
        {
            // Invisible sections are found by the Section object. Visible ones are found by tab id
            // in the panel.
            pageMgr = (SectionPageMgr)invisiblePageMgrs.get(section);
        }
        else
        {
            pageMgr = (SectionPageMgr)m_tabbedPane.getData(section.getId());
        }

        if (pageMgr == null)
        {
            log.error("PageMgr not found for section " + section);
        }
        else if (initPages)
        {
            synchronized(pageMgr)
            {
                if (!pageMgr.getSection().arePagesLoaded())
                {
                    super.initSectionPages(pageMgr);
                }
            }
        }

        return pageMgr;
    }


    /**
     * @see com.pelnono.platform.program.SectionMgr#removeSection(Section)
     */
    public void removeSection(final Section section)
    {
        // A NoTabSection only leaves the section list. m_noTabPageMgr is kept.
        if (!(section instanceof NoTabSection))
        {
            final String sectionId = section.getId();
            // On the event thread the index read here is used directly; a deferred removal reads
            // the index again when it runs.
            final int index = m_tabbedPane.indexOfTabById(sectionId);

            // make sure we're on the AWT queue
            if (SwingUtilities.isEventDispatchThread())
            {
                // Already on the event thread, so the tab is removed at once with the index read
                // above.
                doRemoveSection(section, sectionId, index);
            }
            else
            {
                SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        public void run()
                        {
                            doRemoveSection(section, sectionId, m_tabbedPane.indexOfTabById(sectionId));
                        }
                    }
                );
            }
        }
        else
        {
            super.removeSection(section);
        }
    }

    /**
     * The tab is removed before the web view, and the section leaves the inherited list last.
     * index must be a valid tab index for this section.
     */
    private void doRemoveSection(Section section, String sectionId, int index)
    {
        // remove the tab
        m_tabbedPane.removeTabAt(index);

        // checking for null for cases when the section has been removed for some reason
        if(section != null)
        {
            // if it's a webSection, we need to nuke the webBrowserView if it exists
            if(section.isWebSection())
            {
                WebSection webSection = (WebSection)section;
                String viewId = webSection.getViewId();

                if(viewId != null)
                {
                    // The section's WebBrowserView is removed from the program's container so the
                    // view does not outlive its tab.
                    getProgram().getWebBrowserContainer().removeView(viewId);
                }
            }
        }

        super.removeSection(section);
    }
    /*
     * (non-Javadoc)
     * @see com.pelnono.platform.program.SectionMgr#isSectionShowing(Section)
     */
    public boolean isSectionShowing(Section section)
    {
        // A tabbed section cannot be showing while the tab panel is hidden. A NoTabSection skips
        // this test.
        if ((!(section instanceof NoTabSection)) && (!m_tabbedPane.isVisible()))
        {
            return false;
        }

        // Sections are compared by id. getCurrentSection() loads pages if they are not loaded yet.
        return getCurrentSection().getId().equals(section.getId());
    }

    public void scrollToSelected()
    {
        m_tabbedPane.scrollToSelected();
    }


    public void selectSection(String sectionId)
    {
        selectSection(getSection(sectionId));
    }


    /**
     * Unlike handleSectionChange, this neither saves data nor fires section-change events. It only
     * moves the selection, the visibility and the current card.
     */
    public void selectSection(Section section)
    {
        String sectionId = section.getId();
        String viewId = section.getViewId();
        boolean error = false;

        int index = m_tabbedPane.indexOfTabById(sectionId);

        // if it found it
        if(index != NONE)
        {
            log.debug("settings tab index to: " + index);

            //set the tab of the section
            m_tabbedPane.setSelectedIndex(index);

            //remember the section
            setCurrentId(sectionId);
            // Selecting a tab ends any invisible-section state, so getSectionPageMgr resolves by
            // the tab id.
            m_currentInvisibleSection = null;

        	if(!m_tabbedPane.isVisible())
            {
				m_tabbedPane.setVisible(true);
            }

            m_tabbedPane.scrollToSelected();

            AbstractPepperProgram theProg = getProgram();
            // The web toolbar is shown for web sections and hidden otherwise.
            theProg.getGSP().showWebToolBar(section.isWebSection());

            theProg.getGSP().showPopupBlockingIcon(theProg, section);
        }
        else if(invisiblePageMgrs.get(getSection(sectionId)) != null) // if it's an invisible section
        {
            setCurrentId(sectionId);
            m_currentInvisibleSection = getSection(sectionId);

            log.debug("setting invisible section current: " + sectionId);
            // An invisible section has no tab, so the panel is hidden while it is current.
            m_tabbedPane.setVisible(false);
        }
        else
        {
            log.error("selectSection couldn't find section:" + sectionId);
            error = true;
        }

        // The card is shown only when the section was found and has a viewId. A section without
        // one is only logged.
        if (!error)
        {
            if(viewId != null)
            {
                showCard(viewId);
            }
            else
            {
                log.debug("Select section called for sectionId=" + sectionId +
                    " but viewId is not set..");
            }
        }
    }

    public int getSelectedIndex()
    {
        return m_tabbedPane.getSelectedIndex();
    }

    public Section getSelectedSection()
    {
        int index = m_tabbedPane.getSelectedIndex();

        // When nothing is selected this returns null, instead of reading data at index -1.
        if(index == NONE) return null;

        SectionPageMgr pageMgr = (SectionPageMgr)m_tabbedPane.getDataAt(index);
        return pageMgr.getSection();
    }

    /*
     * (non-Javadoc)
     * @see com.pelnono.platform.program.SectionMgr#showSection(Section, boolean, boolean)
     */
    public void showSection(Section section, boolean saveCurrentPage, boolean showFirstPage)
    {
        if (section instanceof NoTabSection)
        {
            // The no-tab path ignores showFirstPage and only honours saveCurrentPage.
            showNoTabSection(saveCurrentPage);
        }
        else
        {
            // verify the visibility
            if(!section.isVisible())
            {
                // Invisible sections have no tab to show. selectSection is the route for them.
                throw new IllegalArgumentException("Can't show a section with visible=false");
            }

            showSection(section.getId(), saveCurrentPage, showFirstPage);
        }
    }

    public void showSection(Section section, boolean saveCurrentPage)
    {
    	// Defaults to not forcing the first page.
    	showSection(section, saveCurrentPage, false);
    }


    /**
     * Method showSection.
     * @param section
     */
    public void showSection(Section section)
    {
        // Defaults to saving the current page first and not forcing the first page.
        showSection(section, true, false);
    }

    /**
     * Method showSection.
     * @param sectionId
     * @param saveCurrentPage
     * @param showFirstPage
     */
    public void showSection(String sectionId, boolean saveCurrentPage, boolean showFirstPage)
    {
        log.debug("TabbedSectionMgr::showSection sectionName is - " + sectionId);

        // An id with no tab yields NONE, which the index form logs and then ignores.
        int index = m_tabbedPane.indexOfTabById(sectionId);

        showSection(index, saveCurrentPage, showFirstPage);
    }

    public void showSection(int index, boolean saveCurrentPage, boolean showFirstPage)
    {
        if (index != NONE)
        {
            log.debug("showSection calling handleSectionChange") ;

        	// Any index other than NONE goes to handleSectionChange. It must be a valid tab index
        	// there, because getTabInfo is read with it.
        	handleSectionChange(index, saveCurrentPage, showFirstPage);
        }
        else
        {
        	log.error("can't find Section at index=" + index + " to show!!!!");
        }
    }


    /**
     * Method showSection.
     * @param sectionName
     */
    public void showSection(String sectionName)
    {
        showSection(sectionName, true, false);
    }

    public void showDefaultSection()
    {
        if (m_noTabPageMgr != null)
        {
            log.debug("showDefaultSection calling showNoTabSection") ;

            showNoTabSection(false);
        }
        else
        {
            // Without a no-tab manager the first tab is shown, and no data is saved first.
            this.handleSectionChange(0, false);
        }
    }

    void showNoTabSection()
    {
        showNoTabSection(false);
    }

    void showNoTabSection(boolean saveCurrentPage)
    {
        if (saveCurrentPage)
        {
            // A failed save cancels the switch and leaves the current section as it is.
            if (!getProgram().saveDataHandleErrors())
            {
                return;
            }
        }

        if (m_noTabPageMgr !=null)
        {
            // Both current markers are cleared, so getSectionPageMgr resolves to m_noTabPageMgr.
            // The tab panel is hidden because that section has no tab.
            setCurrentId(null);
            m_currentInvisibleSection = null;
            m_tabbedPane.setVisible(false);
            m_noTabPageMgr.showPage(0);
        }
    }

    /**
     * @see com.pelnono.platform.program.SectionMgr#insertSection(Section, int)
     */
    public void insertSection(Section section, int index)
    {
        //hide the tabs while inserting
        m_tabbedPane.setVisible(false);

        String title = makeTabTitle(section);

        m_tabbedPane.insertTab(section.getId(),
            title,
            new BrowserPageMgr(section,getProgram()),
            index,
            getTabConfig(section),
            false); //insert this tab and don't select it


        getSectionList().add(index, section); //insert the section into the list

        //show the tabs again
        m_tabbedPane.setVisible(true);
    }

    private String makeTabTitle(Section section)
    {
        // A web section's current title wins over its name when it is set. For example, a web
        // section named "News" whose current title is "Headlines" gets the tab "Headlines".
        String title = section.getName();
        if(section instanceof WebSection)
        {
            WebSection webSection = (WebSection)section;
            String webTitle = webSection.getCurrentTitle();
            if(webTitle != null){
                title = webTitle;
            }
        }
        return title;
    }

    /**
     * Method moveSectionUp.
     * @see #move
     */
    public int moveSectionUp()
    {
        //don't move if the tab is already at the top
        if (m_tabbedPane.getSelectedIndex()==0)
        {
            // A return of 0 is also the result when the tab at index 1 moves up to 0. The value
            // alone does not show whether a move happened.
            return 0;
        }

        return move(true);
    }

    /**
     * Method moveSectionDown.
     * @see #move
     */
    public int moveSectionDown()
    {
        //don't move if the tab is already at the end
        if (m_tabbedPane.getSelectedIndex() == m_tabbedPane.getTabCount() -1)
        {
            // Already last, so nothing moves and 0 is returned.
            return 0;
        }

        return move(false);
    }

    /**
     * Method move.
     * @param moveUp
     * @return int
     */
    private int move(boolean moveUp)
    {
        int currentIndex = m_tabbedPane.getSelectedIndex();
        int newIndex = 0;

        if (moveUp)
        {
            newIndex = currentIndex - 1;
        }
        else
        {
            newIndex = currentIndex + 1;
        }

        // The tab's info is taken before removal so its id, title and page manager can be
        // reinserted unchanged.
        PepperTabPanel.TabInfo tabInfo = m_tabbedPane.getTabInfo(currentIndex);
        String sectionId = tabInfo.getId();

        int tabIndexId = currentIndex;

        //hide the tab panel while we move the tabs around
        m_tabbedPane.setVisible(false);

        //remove the tab from the panel
        m_tabbedPane.remove(currentIndex);

        //remove the tab from the section list associated to this section_pane
        SectionList sections = getSectionList();

        // Taking out the section and putting it back both happen under the list's lock, so other
        // code synchronising on it never sees the list without the section.
        synchronized(sections)
        {
            int sectionListIndex = sections.getIndex(sectionId);
            Section removedSection = (Section)sections.remove(sectionListIndex);

            log.debug("successfuly removed " + removedSection.getName() + " from SectionList");
            m_tabbedPane.insertTab(tabInfo.getId(), tabInfo.getTitle(), tabInfo.getData(), newIndex, getTabConfig(removedSection), true);

            //calculate the right index needed to insert the section in the section list to reflect the change
            int insertIndex = findInsertionIndex(sections, sectionListIndex, moveUp);

            // The list keeps invisible sections, so its index can differ from the tab index (see
            // findInsertionIndex).
            sections.add(insertIndex, removedSection);
        }

        m_tabbedPane.setSelectedIndex(newIndex); //set the new tab as being the one selected
        m_tabbedPane.setVisible(true);

        // The order is also written to the content section page. A failure here is only logged, so
        // the tabs and the list stay moved even when the saved page does not.
        try
        {
            SectionPage sectionPage = getProgram().getContentSectionPage();
            sectionPage.moveElement("section",
                "id", sectionId, moveUp);

            sectionPage.save();
        }
        catch (Exception e)
        {
            log.error("Couldn't move element", e);
        }

        return newIndex;
    }

    public void renameSection(String newName)
    {
        renameSection(getCurrentSection(), newName);
    }

    public void renameSection(Section section, String newName)
    {
        // A null name is ignored without any change.
        if(newName==null) return;

        SectionPage sectionPage = section.getSectionPage();

        try
        {
            section.setName(newName);
            sectionPage.setName(newName);
            // A failed save is logged but does not stop the tab rename below, so the screen shows
            // the new name even if it was not saved.
            getProgram().savePage(sectionPage, false);
        }
        catch (Exception e)
        {
            log.error("couldn't save page", e);
        }

        m_tabbedPane.renameTab(section.getId(), newName, getTabConfig(section));

        // reset text in page header
        getSectionPageMgr().refreshCurrentPage(true);
    }

    public void changeTabLabel(WebSection section, String newName)
    {
        boolean updateTitle = true;

        // A null name restores the section's own name on the tab and leaves the stored current
        // title as it is.
        if(newName == null)
        {
            newName = section.getName();
            updateTitle = false;
        }

        boolean renamed =
            m_tabbedPane.renameTab(section.getId(), newName,
                getTabConfig(section));

        if(renamed && updateTitle)
        {
        	// The title is recorded only when renameTab reports that the tab was renamed, so an
        	// unknown tab id changes nothing.
        	section.setCurrentTitle(newName);
        }
    }

    /**
     * Do whatever needs be done when tabs are selected.  This can be called directly or as the listener.
     */
    public void handleSectionChange(int selectedIndex, boolean saveCurrentPage)
    {
    	this.handleSectionChange(selectedIndex, saveCurrentPage, false);
    }

    /**
     * The old index and section are read before anything changes, so the event and the same-tab
     * test compare against the previous selection.
     */
    public void handleSectionChange(int selectedIndex, boolean saveCurrentPage, boolean alwaysShowFirstPage)
    {
        boolean newContext = false;

        int oldIndex = m_tabbedPane.indexOfTabById(getCurrentId());
        Section oldSection = getSection(getCurrentId());

        AbstractPepperProgram currentProg = ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
        AbstractPepperProgram theProg = getProgram();

        // When another program is the visible one, this program becomes the current process before
        // any work is done.
        if((currentProg != null) && (currentProg.getPID() != theProg.getPID()))
        {
            newContext = true;
            ClientManager.getInstance().setCurrentProcess(theProg.getPID());
        }

        WebBrowserContainer webContainer = theProg.getBrowserContainer();

    	if (saveCurrentPage)
    	{
            log.debug("handleSectionChange calling saveData()");

    		if (!theProg.saveDataHandleErrors())
    		{
    			// A failed save stops the busy animation and abandons the change. The selection
    			// and the current id stay untouched.
    			theProg.getGSP().animate(false);
    			return;
    		}
    	}

        // selectedIndex must be a valid tab. getTabInfo is read with it directly.
        String sectionId = m_tabbedPane.getTabInfo(selectedIndex).getId();
		Section theSection = getSection(sectionId);
		String viewId = theSection.getViewId();

        //if we're selecting the tab we're currently on, take special care
        if((viewId != null) && (oldIndex == selectedIndex))
        {
            handleResetTab(theProg, webContainer, viewId);
            return;
        }

        boolean visible = m_tabbedPane.isVisible();

        // The current id is updated before any lookups below, so getSectionPageMgr() resolves to
        // the new section.
        setCurrentId(sectionId);
        m_currentInvisibleSection = null;
        m_tabbedPane.setSelectedIndex(selectedIndex, false);

        if(!m_tabbedPane.isVisible())
        {
            m_tabbedPane.setVisible(true);
        }

        theProg.getGSP().showWebToolBar(theSection.isWebSection());

        theProg.getGSP().showPopupBlockingIcon(theProg, theSection);

		boolean results = true;
		SectionEvent sectionEvent = makeEvent(oldSection, theSection);

		// Exceptions from the sectionChanging listeners are logged and do not stop the switch.
		try
		{
			getSectionChangeListener().sectionChanging(sectionEvent); //tell the listeners about the change
		}
		catch(Exception e)
		{
			log.error(e);
		}

		WebBrowserView theView = null;

		// An existing view is shown as its card, checked for a stale page, and its history buttons
		// and URL are brought up to date.
		if(viewId != null)	// if we already have a viewId, show the right card
		{
            showCard(viewId);
            handlePageReload(theProg, theSection, viewId);

            webContainer.viewChange(viewId);
            //update the History buttons
            CommonActionMgr.getInstance().updateHistoryButtons(theProg, viewId);

            /*
             * update URL for new viewId
             */
            theProg.getGSP().updateURL(webContainer.getView(viewId).getCurrentURL());

            theView = webContainer.getView(viewId);
        }
		else				// otherwise, we have to create the viewId first
		{
			// A section with no view yet gets one created and its first page loaded. The URL bar
			// is cleared until that request starts.
			theProg.getGSP().animate(true, true);

            /*
             * set URL to empty string
             */
            theProg.getGSP().updateURL("");

			// The view is created on the event thread. Off it, invokeAndWait blocks until creation
			// finishes and then reads the view back by the section's viewId.
			if(SwingUtilities.isEventDispatchThread())
			{
                theView = webContainer.createView(theSection);
			}
            else
			{
		        try
				{
		        	SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								webContainer.createView(theSection);
							}
						}
					);
				}
	        	catch(Exception e)
				{
					// If creation fails, the animation is stopped and the method returns before
					// sectionChanged is fired.
					log.error(e);
                    theProg.getGSP().animate(false);
                    return;
				}

                theView = webContainer.getView(theSection.getViewId());
			}

            // The current id was already set above, so this is the new section's manager, with its
            // pages loaded if needed.
            SectionPageMgr pageMgr = getSectionPageMgr();

            /*
             * showPage will cause the initial http request
             * HTTP progress and status will be in view now
             */
			results =  ((BrowserPageMgr)pageMgr).showPage(theView, pageMgr.getFirstPageInfo(), false, false, true);
        }

        // sectionChanged fires only when the page was shown. The path with an existing view leaves
        // results as true.
        if (results)
        {
        	getSectionChangeListener().sectionChanged(sectionEvent); //tell the listeners about the change
        }
    }

    private void handlePageReload(AbstractPepperProgram theProg, Section theSection, String viewId)
    {
        boolean checkTimestamp = false;
        boolean runInitBridge = false;

        if (theSection!= null && theSection.isWebSection())
        {
            // section is a web section
            WebBrowserView theView = theProg.getBrowserContainer().getView(viewId);
            String currentURL = theView.getCurrentURL();

            if (currentURL != null && currentURL.startsWith("pepper://"))
            {
                checkTimestamp = true;
            }
        }
        else
        {
            checkTimestamp = true;
        }


        if (checkTimestamp)
        {
            SectionPageMgr pageMgr = getSectionPageMgr(theSection);
            PageInfo currentPage = pageMgr.getCurrentPageInfo();

            // The current page is looked up in the program's page index. A missing entry, or one
            // that now belongs to a different section, means the page was deleted or moved.
            PageIndex pageIndex = theProg.getPageMgr().getPageIndex();
            PageIndex.PageInfo pageInfo = pageIndex.getPageInfo(currentPage.getPage().getId());

            if (pageInfo==null ||
				    !pageInfo.getSection().getId().equals(theSection.getId()))
            {
                log.debug("page has moved or been deleted, show the section page..");
                // The section's own page, found by section id, replaces the current one.
                pageMgr.showPage(theSection.getId());
            }
            else
            {
                // The page manager decides from the view and the page whether the shown copy is
                // out of date.
                boolean forceReload = theProg.getPageMgr().isReloadNeeded(theProg, viewId,
                        currentPage.getPage());

                if(forceReload)
                {
                    log.debug("page has changed, need to refresh it..");

                    // show the current page FORCING a reload
                    ((BrowserPageMgr)pageMgr).showPage(
                            theProg.getBrowserContainer().getView(viewId),
                            currentPage, false, false, true);
                }
            }
        }
    }

    /**
     * Runs when the already current tab is chosen again. The section is read from the program
     * rather than passed in, and nothing happens for a pepper section that is already on its first
     * page.
     */
    private void handleResetTab(AbstractPepperProgram theProg, WebBrowserContainer webContainer, String viewId)
    {
        SectionPageMgr pageMgr = getSectionPageMgr();
        boolean loadFirstPage = false;
        boolean updateTabLabel = false;

        Section section = theProg.getCurrentSection();

        if (section!= null && section.isWebSection())
        {
            // section is a web section

            if (!theProg.isPepperPageShowing())
            {
                // go to the webs first page
                loadFirstPage = true;
                // Leaving the web for the first page also puts the section's name back on the tab
                // and clears the URL.
                updateTabLabel = true;
            }
            else
            {
                // go to the section's first pepper page
                theProg.getAction("Back").actionPerformed(null);
            }
        }
        else
        {
            // section is a pepper Section

            // not the current (first) page, so show it
            if (!pageMgr.isFirstPageShowing())
            {
                loadFirstPage = true;
            }
        }

        if (updateTabLabel)
        {
            changeTabLabel((WebSection)section, null);
            theProg.getGSP().updateURL("");
        }

        if (loadFirstPage)
        {
            // The first page is shown through the history-aware path.
            pageMgr.showPageCheckHistory(pageMgr.getFirstPageInfo());
        }
    }


    /**
     * Finds where the moved section goes back into the list once it has been taken out. Invisible
     * sections have no tab, so they are stepped over. Moving up walks back to the nearest visible
     * section and inserts before it, or at 0 if there is none. Example: [A, X(invisible), B] with
     * B at 2 removed gives [A, X] and startIndex 2; X is skipped, A at 0 stops it, and the result
     * is [B, A, X]. Moving down walks forward from startIndex to the next visible section and
     * inserts after it, or stops at size(), which appends.
     */
    private int findInsertionIndex(SectionList sections, int startIndex, boolean moveUp)
    {
        int insertIndex = startIndex;

        if (moveUp)
        {
            // The pre-decrement starts the walk at the element just before startIndex, and it
            // stops on the first visible section.
            while(--insertIndex >= 0){
                Section section = sections.getSection(insertIndex);

                if(section.isVisible())
                {
                    break;
                }
            }

            // The walk ran off the front without finding a visible section, so the section goes
            // first.
            if (insertIndex < 0) insertIndex= 0;
        }
        else
        {
            // Example: [A, B, X(invisible), C] with B moved down. B's removal leaves [A, X, C] and
            // startIndex 1. X is skipped, C at 2 stops the walk with insertIndex 3, and the result
            // is [A, X, C, B].
            int listSize = sections.size();

            while(insertIndex <= listSize){

                if(insertIndex == listSize)
                {
                    break;
                }

                // The post-increment happens before the visibility test, so breaking on a visible
                // section leaves the index just past it.
                Section section = (Section)sections.getSection(insertIndex++);

                if(section.isVisible())
                {
                    break;
                }
            }
        }

        return insertIndex;
    }

    /**
     * Method makeEvent.
     * @param oldSection
     * @param newSection
     * @return SectionEvent
     */
    private SectionEvent makeEvent(Section oldSection, Section newSection)
    {
        // The event's source is the tab panel. It carries the old section, which may be null when
        // no tab was current, and the new one.
        SectionEvent event = new SectionEvent(m_tabbedPane, oldSection, newSection);
        return event;
    }

    private TabConfig getTabConfig(Section section)
    {
        TabConfigHelper tabConfigHelper = getProgram().getTabConfigHelper();

        // The base configuration comes from the program's helper by the section's tab index.
        TabConfig tabConfig = tabConfigHelper.getTabConfigAt(section.getTabIndex());
        if(section != null && section.isWebSection()){
            // web sections get a web tab config, deletable or not depending on their page
            SectionPage sp_page = section.getSectionPage();
            boolean isDeletable = true;
            if(sp_page != null){
                // A web section whose section page is missing counts as deletable.
                isDeletable = sp_page.isDeletable();
            }
            tabConfig = tabConfigHelper.getWebTabConfig(tabConfig, isDeletable);
        }
        return tabConfig;
    }


    /**
     * Turns tab panel change events into section switches. Reselecting the current web section's
     * tab is handled as a close or a popup request instead.
     */
    class TabListener implements ChangeListener
    {
        public TabListener()
        {
        }

        public void stateChanged(ChangeEvent e)
        {

            // Both indexes come from the panel, so index equals oldIndex when the tab that is
            // already current is chosen again.
            int oldIndex = m_tabbedPane.indexOfTabById(getCurrentId());
            int index = m_tabbedPane.getSelectedIndex();

            Section section = getSection(getCurrentId());

            //this could be a close or bring up a context menu
            if(section != null && section.isWebSection() && index == oldIndex){
                Object source = e.getSource();
                //this is (should be) a tabButton
                if(source instanceof TabButton){
                    // A close event from the current web tab runs the program's "DeleteSection"
                    // action.
                    if(((TabButton)source).isCloseEvent()){
                        //need to get the delete action and call associated stuff

                        getProgram().getAction("DeleteSection").actionPerformed(null);
                    }
                    else{
                        // Any other event from the current web tab opens a WebPopup for that
                        // section, anchored at the button.
                        WebPopup webPopup = new WebPopup(getProgram(), section);
                        webPopup.showPopup((TabButton)source);
                    }
                }

            }
            else{
                // Every other change is a real section switch and saves the current page first.
                // Reselecting a non-web tab also arrives here and ends in handleResetTab.
                handleSectionChange(index, true);
            }
        }


    }

    /**
     * Pairs a card name with its component. Only the name has accessors.
     */
    class CardInfo
    {
        private String cardName = null;
        private JComponent comp = null;

        public CardInfo(String cardName, JComponent comp)
        {
            this.cardName = cardName;
            this.comp = comp;
        }

        public String getCardName()
        {
            return cardName;
        }

        public void setCardName(String cardName)
        {
            this.cardName = cardName;
        }
    }

}
