/*
 * Keeps the ordered pages of one Section and moves a browser view among them, passing the chosen
 * page to the subclass's abstract showPage for display. Each list operation locks the PageList
 * that the section returns, so that size checks and index reads see one consistent list.
 * Navigation builds a PageInfo (manager, page, index) from the current page that the subclass
 * reports, wraps around at either end and skips hidden pages. showPageCheckHistory then either
 * jumps to a matching history entry in the view or reloads the page. destroy clears listeners,
 * destroys the section and leaves the section and program references null.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.LightweightEventSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SectionPageMgr
{
    /**
     * One logger shared by every instance, under the program package category.
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.program");

    private Section m_section;
    /**
     * Created per manager in the constructor; destroy removes all of its listeners.
     */
    private LightweightEventSupport m_eventSupport;
    private AbstractPepperProgram m_program;

    public AbstractPepperProgram getProgram()
    {
        return m_program;
    }

    public SectionPageMgr(Section section, AbstractPepperProgram program)
    {
        m_section = section;
        m_program = program;
        m_eventSupport = new LightweightEventSupport();
        // Called after both fields are set, so an override can use the section and program, but it
        // runs before any subclass constructor body or subclass field initializers.
        initPages();
    }

    void destroy()
    {
        // The section is destroyed only once: its reference is cleared right after, so a second
        // destroy call skips this block.
        m_eventSupport.removeAllListeners();
        m_program = null;

        if (m_section != null)
        {
            m_section.destroy();
            m_section = null;
        }
    }

    /**
     * Hook for subclasses to populate the section; does nothing by default.
     */
    protected void initPages()
    {
    }


    public void addPage(Page page)
    {
        this.addPage(page, true);
    }

    public void addPage(Page page, boolean show)
    {

        PageList list = getPages();
        synchronized (list)
        {
            // Duplicates are found with contains and are skipped with only a debug log, so adding
            // the same page twice neither shows it nor changes the tree selection.
            if (!list.contains(page)){
                log.debug( "SectionPageMgr: adding page:" + page.getId() + " to section:" + m_section.getId() );
                m_section.addPage(page);
                if (show)
                    showPage(m_program.getBrowserContainer().getActiveView(), new PageInfo(this, page, list.size() - 1), false, false, true);
                String sectionId = m_section.getId();
                // The tree selection moves to the new page even when show is false.
                m_program.setSelectedTreeId(sectionId,page.getId());
            }
            else
                log.debug("skipped add page:"+page.getId()+" because it's already in the Section "+m_section.getId());
        }
    }

    public int insertPage(int index, Page page, boolean show)
    {
        int theIndex;
        PageList list = getPages();
        synchronized (list)
        {
            // The section decides the final position and that index is both shown and returned, so
            // callers should use the return value rather than the index they passed.
            theIndex = m_section.insertPage(index, page);
            if (show)
            {
                showPage(m_program
                        .getBrowserContainer()
                        .getActiveView(), new PageInfo(this, page, theIndex), false, false, true);
            }
        }
        return theIndex;
    }

    public void removePage(Page page)
    {
        removePage(page, true);
    }

    public void removePage(Page page, boolean showPrevious)
    {
        // The previous page is worked out before removal, while the current page and its index
        // still match the list.
        PageInfo prevPageInfo = getPrevPageInfo();

        PageList list = getPages();
        synchronized (list)
        {
            int oldSize = list.size();
            int removeIndex = list.remove(page.getId());
            int newSize = list.size();
            log.debug("page:" + page.getId() + " really removed from PageList oldSize=" + oldSize + " newSize=" + newSize);

            // A page that was not in the list changes nothing and shows nothing.
            if (removeIndex == -1)
                return;


            // If the removed page was itself the previous page, nothing is shown.
            if (showPrevious && prevPageInfo != null && !page.equals(prevPageInfo.getPage()))
            {
                // Removing an earlier page shifts later ones down: previous at index 4, removed at
                // 2, so previous becomes 3.
                if (removeIndex < prevPageInfo.getIndex())
                    prevPageInfo.setIndex(prevPageInfo.getIndex() - 1);

                showPage(m_program
                        .getBrowserContainer()
                        .getActiveView(), prevPageInfo, false, false, true);
            }
        }
    }

    public int getPageCount()
    {
        PageList pages = getPages();
        synchronized (pages)
        {
            return pages.size();
        }
    }

    public Section getSection()
    {
        return m_section;
    }

    private PageList getPages()
    {
        return m_section.getPages();
    }

    public Page getFirstPage()
    {
        return getFirstPageInfo().getPage();
    }

    public PageInfo getFirstPageInfo()
    {
        PageList list = getPages();
        synchronized (list)
        {
            if (list.size() > 0)
                return new PageInfo(this, (Page) list.get(0), 0);
            else
                return null;
        }
    }

    public Page getLastPage()
    {
        return getLastPageInfo().getPage();
    }

    public PageInfo getLastPageInfo()
    {
        PageList list = getPages();
        synchronized (list)
        {
            if (list.size() > 0)
            {
                int index = list.size() - 1;
                return new PageInfo(this, (Page) list.get(index), index);
            }
            else
                return null;
        }
    }

    public boolean isLastPageShowing()
    {
        PageList list = getPages();
        synchronized (list)
        {
            String id = list.getPage(list.size() - 1).getId();
            // Pages are compared by id, not by object identity.
            if (getCurrentPage().getId().equals(id))
                return true;
            else
                return false;
        }
    }

    public boolean isFirstPageShowing()
    {
        PageList list = getPages();
        synchronized (list)
        {
            String id = list.getPage(0).getId();
            if (getCurrentPage().getId().equals(id))
                return true;
            else
                return false;
        }
    }

    public Page getPage(String pageid)
    {
        PageList list = getPages();
        synchronized (list)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Page page = list.getPage(i);
                if (page != null && page.getId().equals(pageid))
                    return page;
            }

            return null;
        }
    }

    public PageInfo findPage(String pageid)
    {
        PageList list = getPages();
        synchronized (list)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Page page = list.getPage(i);
                if (page != null && page.getId().equals(pageid))
                    return new PageInfo(this, page, i);
            }

            return null;
        }
    }

    public Page getNextPage()
    {
        return getNextPageInfo().getPage();
    }

    private PageInfo getNextPageInfo()
    {
        PageInfo currentPageInfo = getCurrentPageInfo();

        PageList list = getPages();
        synchronized (list)
        {
            if (currentPageInfo != null)
            {

                int index = currentPageInfo.getIndex();

                Page thePage = null;
                // When the current page is last, the result wraps to page 0 without checking
                // whether page 0 is hidden: size 5, index 4 gives page 0.
                if (index + 1 == list.size())
                {
                    thePage = list.getPage(0);
                    return new PageInfo(this, thePage, 0);
                }
                thePage = list.getPage(index+1);
                // The index + 2 < size bound keeps index + 1 in range. Example: size 5, current 1,
                // pages 2 and 3 hidden, so index climbs to 3 and page 4 is returned with index 4.
                while( thePage.isHidden() && index + 2 < list.size() )
                {
                    index++;
                    thePage = list.getPage(index+1);
                }
                
                // Hidden pages up to the end of the list give null, with no wrap around to the
                // start.
                if (thePage.isHidden())
                {
                    log.error("did not find a valid page");
                    return null;
                }
                return new PageInfo(this, thePage, index + 1);
            }
            else
            {
                log.warn("SHOULDN'T BE HERE - GetNextPage returning Page(0)");
                // With no current page the first page is returned, hidden or not.
                return new PageInfo(this, list.getPage(0), 0);
            }
        }
    }

    public Page getPrevPage()
    {
        return getPrevPageInfo().getPage();
    }

    private PageInfo getPrevPageInfo()
    {
        PageInfo currentPageInfo = getCurrentPageInfo();
        log.debug("Current page in getPrevPage = " + (currentPageInfo != null ? currentPageInfo.getPage().getId() : null));

        PageList list = getPages();
        synchronized (list)
        {
            if (currentPageInfo != null)
            {

                int index = currentPageInfo.getIndex();

                if (index == 0)
                    index = list.size();
                Page thePage = list.getPage(index-1);
                // Hidden pages are skipped backwards. Reaching page 0 while it is still hidden means
                // no visible page was found, and null is returned.
                while( thePage.isHidden() && index > 1 )
                {
                    index--;
                    thePage = list.getPage(index-1);
                }
                
                if (thePage.isHidden())
                {
                    log.error("did not find a valid page");
                    return null;
                }
                // Converts back from the one-past position to the real index of the page.
                return new PageInfo(this, thePage, index - 1);
            }
            else
            {
                log.warn("SHOULDN'T BE HERE - GetPrevPage returning Page(0)");
                return new PageInfo(this, list.getPage(0), 0);
            }
        }
    }

    public Page getPage(int index)
    {
        PageList list = getPages();
        synchronized (list)
        {
            // An empty list returns null; on a non-empty list the index is passed to the list
            // unchecked.
            if (list.size() > 0)
                return list.getPage(index);
            else
                return null;
        }

    }

    /**
     * want to see if we have processed the page before. If so, do a goToIndex
     * in the history and save reloading this page from the network.  Otherwise,
     * do an ordinary showPage.
     *
     */
    public boolean showNextPage()
    {
        return showPageCheckHistory(getNextPageInfo());
    }

    public boolean showPrevPage()
    {
        return showPageCheckHistory(getPrevPageInfo());
    }

    public boolean showPageCheckHistory(PageInfo pageInfo)
    {
        return showPageCheckHistory(pageInfo,-1);
    }

    public boolean showPageCheckHistory(PageInfo pageInfo, int histIndex)
    {

        log.debug("in showPageCheckHistory histIndex="+histIndex);
        // histIndex -1 means the history entry is looked up here; a non-negative value comes from
        // a caller that already knows its target entry.
        Page thePage = pageInfo.getPage();
        WebBrowserView view = null;
        boolean forceReload = false;
        String viewId = pageInfo.getSection().getViewId();
        // A section with no view id uses the active view and always reloads; otherwise the
        // program's page manager decides whether that view needs a reload.
        if (viewId == null)
        {
            view = m_program.getBrowserContainer().getActiveView();
            forceReload = true;
        }
        else
        {
            view = m_program.getBrowserContainer().getView(viewId);
            forceReload = m_program.getPageMgr().isReloadNeeded( m_program, view.getViewId(), thePage );
        }

        if( !forceReload && histIndex < 0 )
        {
            // not going back in history explicitly, ie when a fwd/back button NOT
            // pressed (we already know where we are going if so because we have the
            // historyIndex already)
            String url = Env.makePepperURL(thePage.getId(),pageInfo.getSection().getId(),m_program.getPackageId(),true);
            // The URL is built from the page, section and package ids. A negative result means no
            // matching entry, which falls through to a full reload below.
            histIndex = view.getHistory().findEntry( url );
            log.debug("new historyIndex="+histIndex);
        }
        if (forceReload || histIndex < 0 )  {
              log.debug("force reloading page..");
              showPage(view, pageInfo, false, false, true);
         }
        else {
            //we are going back in history!!!
            log.debug("loading from history index="+histIndex);
            // Moves the view to its saved history entry instead of loading the page again from the
            // network.
            view.goToIndex( histIndex );
        }

        // Returns true on both the reload path and the history path.
        return true;
    }




    public boolean showFirstPage()
    {
        return showPageCheckHistory(getFirstPageInfo());
    }

    public boolean showLastPage()
    {
        return this.showPageCheckHistory(getLastPageInfo());
    }

    public boolean showPage(int index)
    {
        // getPage returns null for an empty list, so the PageInfo may hold a null page.
        return showPage(m_program.getBrowserContainer().getActiveView(), new PageInfo(this, getPage(index), index), false, false, true);
    }

    public boolean showPage(String id)
    {
        // findPage gives null for an unknown id, and that null is passed on to showPage unchanged.
        return showPage(m_program.getBrowserContainer().getActiveView(), findPage(id), false, false, true);
    }

    public boolean refreshCurrentPage()
    {
        // Shows the current page again in the active view without recursion or resizing, saving
        // history.
        return showPage(m_program.getBrowserContainer().getActiveView(), getCurrentPageInfo(), false, false, true);
    }

    public boolean refreshCurrentPage(boolean recurse)
    {
        return showPage(m_program.getBrowserContainer().getActiveView(), getCurrentPageInfo(), recurse,false,true);
    }

    public boolean refreshCurrentPage(WebBrowserView browser,boolean recurse,boolean sizeToContent)
    {
        // Same as the other refreshes, but with the caller choosing the view, recursion and
        // size-to-content.
        return showPage(browser, getCurrentPageInfo(), recurse,sizeToContent,true);
    }
    public Page getCurrentPage()
    {
        return getCurrentPageInfo().getPage();
    }

    /**
     * The index of this PageInfo drives next, previous, remove and refresh, so subclasses must
     * keep it in step with the PageList.
     */
    public abstract PageInfo getCurrentPageInfo();

    public abstract void setCurrentPageInfo(PageInfo pageInfo);

    public abstract boolean showPage(Page page);

    public abstract boolean showPage(Page page, boolean recurse);

    public abstract boolean showPage(PageInfo pageInfo);

    public abstract boolean showPage(PageInfo pageInfo, boolean recurse);

    /**
     * Every concrete show and refresh method in this class calls this variant with saveHistory
     * true.
     */
    public abstract boolean showPage(WebBrowserView browser, PageInfo pageInfo, boolean recurse, boolean sizeToContent, boolean saveHistory);
}
