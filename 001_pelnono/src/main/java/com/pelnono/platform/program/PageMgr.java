package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.page.CacheFilter;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.ProgramListingSectionPage;
import com.pelnono.platform.page.ProxyPage;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.page.SortFilter;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.LightweightEventSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Changes to page listings in a given program are accomplished through the use of create, remove and
 * modify methods provided by the PageMgr class.
 *
 * <p>
 * <ul>
 * <li>create - saves a new page and adds it to its parent section page</li>
 * <li>remove - removes a page from its parent and deletes it from disk</li>
 * <li>modify - saves the page data</li>
 * </ul>
 *
 * <p>
 * Note that changes made to a given page get cascaded to parent pages up to and including the root page.
 * </p>
 *
 * <p>
 * Each program object contains an instance of PageMgr allowing calling classes to listen for page change events.
 * </p>
 *
 * @see PageChangeListener
 * @see PageChangeEvent
 */
public class PageMgr
{
	static Log log=LogFactory.getLog("com.pelnono.platform.program");

	/**
	 * These strings are passed to fireEvent as the listener method names to invoke.
	 */
	private static final String PAGE_CREATED_EV="pageCreated";
	private static final String PAGE_MODIFIED_EV="pageModified";
	private static final String PAGE_REMOVED_EV="pageRemoved";		
	private static final String PAGE_MOVED_EV="pageMoved";
	private static final String PAGE_REORDER_EV="pageReordered";
	
	private final static String XML_EXT=".xml";

	private AbstractPepperProgram theProgram;
	private LightweightEventSupport eventSupport;

		//cache of page index information
	private PageIndex pageIndex=null;

/**
 * Construct a PageMgr instance using a brand new PageIndex.
 */
	public PageMgr(AbstractPepperProgram theProgram)
	{
		this.theProgram=theProgram;
		eventSupport=new LightweightEventSupport();
		pageIndex=new PageIndex();
	}


/**
 * Destroys the PageMgr: removes all listeners and drops the page index.
 */
	void destroy()
	{
		// After destroy, getPageIndex returns null and no listeners remain.
		eventSupport.removeAllListeners();
		pageIndex=null;
	}


	public PageIndex getPageIndex()
	{
		return pageIndex;
	}

/**
 *
 * Add a listener for page changes.
 *
 * @param listener The PageChangeListener that will be notified of page changes for a given program.
 * @see PageChangeListener
 * @see PageChangeEvent
 */
	public void addPageChangeListener(PageChangeListener listener)
	{
		eventSupport.addEventListener(listener);
	}

/**
 *
 * Remove a listener for page changes.
 */
	public void removePageChangeListener(PageChangeListener listener)
	{
		eventSupport.removeEventListener(listener);
	}

	static Class pageChangeListenerClass;

	protected void firePageChangeEvent(PageChangeEvent event, String methodName)
	{
		// The listener Class is resolved by name on first use and cached. If two threads race
		// here, both resolve the same class, so the only cost is a second lookup.
		eventSupport.fireEvent(pageChangeListenerClass!=null?pageChangeListenerClass:
			(pageChangeListenerClass=classForName("com.pelnono.platform.program.PageChangeListener")), methodName, event);
	}


/**
 * Create a page within the given section and show it.
 *
 * @param page The page to create
 */
	public void create(Page page, Section section) throws Exception
	{
		create(page, section, true);
	}

	public void create(Page page, Section section, boolean showPage) throws Exception
	{
		create(page, section, showPage, true);
	}

	public void create(Page page, Section section, boolean showPage, boolean updateParent) 
		throws Exception
	{
		log.debug("PageMgr: saving a new page "+page.getId());

			//have to save the page first, since the addPage will traverse it and grab the refs
		page.save();

			//notify listeners of page change
		firePageChangeEvent(new PageChangeEvent(this, page, section, showPage), PAGE_CREATED_EV);

			//find parent page of created page and add it
		Page parentPage=null;
		if (section!=null)
		{
				//if we're a topic
			if (page instanceof SectionPage)
			{
				// A section page belongs in its parent section's page, not in its own section's
				// page. For a top-level section this is null, and no parent is updated.
				parentPage=section.getParentSection()!=null?section.getParentSection().getSectionPage():null;
			}
			else
			{
				parentPage=section.getSectionPage();
			}
		}
		else
		{
			parentPage=pageIndex.getParentPage(page);
		}

			//update parent page if we're not a proxy and the parent page supports child pages
		boolean parentUpdated=false;
		// ProxyPages and parents that are not SectionPages are never given the child. In that case
		// no parent modify cascade happens.
		if (parentPage instanceof SectionPage && !(page instanceof ProxyPage))
		{
			((SectionPage) parentPage).addPage(page, theProgram.getPageService());
			parentUpdated=true;
		}

		if (log.isDebugEnabled())
		{		
			log.debug("parentUpdated="+parentUpdated+" for pageId="+page.getId()+" parentId="+(parentPage!=null?parentPage.getId(): ""));
		}

		// updateParent=false adds the child to the parent in memory but leaves the parent unsaved
		// for the caller to save.
		if (parentUpdated && parentPage!=null && updateParent)
		{
			modify(parentPage, true);
		}
	}

/**
 * Create a page, finding its parent through the page index.
 *
 * @param page The page to create
 */
	public void create(Page page) throws Exception
	{
		create(page, null);
	}

/**
 * Save changes to a given page.  Notifies listeners
 * of a PageChangeEvent of the page change, then recursively walk up the page index
 * tree and modify parent pages.
 *
 * @param page the page to modify
 */
	public void modify(Page page, boolean sortFlag) throws Exception
	{
		modify(page, null, sortFlag);
	}

	public void modify(Page page, Section section, boolean sortFlag) throws Exception
	{
		modify(page, section, sortFlag, true);
	}

/**
 * Save changes to a given page.  Notifies listeners
 * of a PageChangeEvent of the page change, then recursively walk up the page index
 * tree and modify parent pages.
 *
 * @param page The page to modify
 */
	public void modify(Page page, Section section, boolean sortFlag, boolean showPage) throws Exception
	{
			//	If the page should be sorted, sort it before we save. Save after, to avoid
			// 	multiple saves
		if (sortFlag && sortPage(page))
		{
			reorderPageList(page);
		}

		page.save();

			//notify listeners of page change
		firePageChangeEvent(new PageChangeEvent(this, page, null, showPage), PAGE_MODIFIED_EV);

		Page parentPage=null;
		if (section!=null)
		{
				//if we're a section
			if (page instanceof SectionPage)
			{
				parentPage=section.getParentSection()!=null?section.getParentSection().getSectionPage():null;
			}
			else
			{
				parentPage=section.getSectionPage();
			}
		}
		else
		{
			parentPage=pageIndex.getParentPage(page);
		}


			//update parent page with new child and recursively call modify on those.  Eventually
			//we should hit root and parentPage will be null.
		boolean parentUpdated=updateParentPage(page, parentPage);
		log.debug("parentUpdated="+parentUpdated+" for pageId="+page.getId()+" parentId="+(parentPage!=null?parentPage.getId(): ""));		

		if (parentUpdated && parentPage!=null)
		{
			// Walks up toward the root, one save per level. It stops when updateParentPage reports
			// no change, when there is no parent, or when the page is a ProxyPage.
			modify(parentPage, null, sortFlag, showPage);
		}

	}

	/**
	 * Reorder a page within its section page.
	 */
	public void reorder(Page page, Section section, int newPosition) throws Exception 
	{
		ArrayList list = new ArrayList();
		Checked.Info selInfo = new Checked.Info(0, page.getId(), section.getId());
		list.add(selInfo);
		
		reorder(list, section, newPosition);
	}

	
	/** 
	* Handle the case for when the user selects multiple pages (or packages) and drops them in
	* a new position. Only items from the same section as the first item are reordered; processing
	* stops at the first item from a different section.
 	*/
	public void reorder(List selectionInfoList, Section section,  int newPosition)  throws Exception 
	{
		String sectionId = null;
		Page origParentPage = null;/*section page the items are reordered in*/
		String origSectionId = null;/*section id of the first item in selectionInfoList*/
		boolean refreshPage = false; /*should be set to true only on the last item in the selectionInfoList*/

		boolean inited = false;
		boolean movedUp =  true; /* get movedUp from first item then set the others to same value as first*/
		for (int i = 0; i< selectionInfoList.size(); i++) 
		{
			Checked.Info selectionInfo = (Checked.Info)selectionInfoList.get(i);
			sectionId = selectionInfo.getSectionId();

			// The section page comes from the section argument, not from the item's own section
			// id. Only the first item's section id is recorded, for comparison with later items.
			if (origParentPage == null) 
			{
				origSectionId =  sectionId; //get the parent page for this source section page
				origParentPage = section.getSectionPage();
			}
			else if (!sectionId.equals(origSectionId))
			{
				break;  //after loop check for null origParentPage, then modify etc.
			}
								
			if (origParentPage != null && origParentPage instanceof SectionPage) 
			{
				log.debug("reorder page from source parent page=" + origParentPage.getId());
	
				if (!inited) 
				{
					inited =  true;
		        	// The first item's doReorder result decides the direction for every later
		        	// item. When moving up, item i goes to newPosition+i, so three items dropped
		        	// at 3 target 3, 4 and 5 in selection order. When moving down, every item
		        	// targets newPosition.
		        	movedUp = doReorder((SectionPage)origParentPage, selectionInfo, newPosition);
		        	log.debug("movedUp is: "+movedUp);
				}
				else 
				{
					if (movedUp)
		            	doReorder((SectionPage)origParentPage, selectionInfo, newPosition +i);
					else 
		            	doReorder((SectionPage)origParentPage, selectionInfo, newPosition);
				}
        	} 
        	else 
        	{
				log.debug("Source Parent Page is null for page:" + selectionInfo.getId());
        	}
			// Only the last event asks listeners to refresh, so a multi-item drop refreshes once.
			refreshPage = ( i == (selectionInfoList.size()-1)); 
			//for the very last pageChangeEvent set refresh tree to true else set it to false
			//for all others
			String thePageId = null;
			if( selectionInfo.getType() == 0) //is a page
			{				
				thePageId = selectionInfo.getId();			
			}
			else //packageType
			{
				 thePageId = origParentPage.getId();				
			}
			// The position reported matches the one passed to doReorder for this item, except for
			// the first item when it moved down, which is reported at newPosition+0.
			firePageChangeEvent(new PageChangeEvent(this, thePageId, section, movedUp?(newPosition+i):newPosition, refreshPage), PAGE_REORDER_EV);
						
		} //end for it has more elements i.e. more items in the list
		if (origParentPage != null ) {
			// The section now has a manual order, so its sort settings are cleared and it is saved
			// with sortFlag false. Otherwise a later sort would undo the reorder.
			SortFilter.clearSortParams(origParentPage); //we are handling the reorder manually
			//so clear the box
			modify(origParentPage, false);		
		}
		else 
		{
			log.debug("null source parent page could not modify:");			
		}
		
		
	}
		
	private boolean doReorder(SectionPage sp,
							  				Checked.Info info, int pos) throws Exception
	{			
		if (info.getType() == 0) {			
				return sp.reorderPage(info.getId(), pos);  

		} else if (info.getType() == 1) {
				return sp.reorderPackage(info.getId(), pos);			
		}
	
	     return false;
	}
	
/**
 * Move a page to an entirely new section in the program.
 *
 * @param page The page to move to a new section.
 * @param newSection The parent section to move the page under.
 */
	public void move(Page page, Section newSection, boolean showNewSection) throws Exception
	{
		ArrayList pageList=new ArrayList();
		pageList.add(page);
		move(pageList, newSection, showNewSection, false);
	}

	public void move(List pageList, Section newSection, boolean showNewSection, boolean reportStatus) throws Exception
	{
		Page page=null;
		Page origParentPage=null;
		SectionPage newParentPage=newSection.getSectionPage();
		
		String newSectionName = newSection.getName();
		
		// Checked before any page is touched, so a bad destination leaves every page in place.
		if (newParentPage==null)
		{
			throw new IllegalStateException("Destination Parent Page is null");
		}

		int size=pageList.size();
		boolean pageExists=true;
		
		
        GuiServicesProvider gsp = theProgram.getGSP();

		if( reportStatus )
		{
			gsp.setProgressBarIndeterminate(false);
			gsp.setProgressBarMin(0);
			gsp.setProgressBarMax(size);
		}
		
		for (int i=0; i<size; i++)
		{
			//Pass the Section.title !
			if( reportStatus )
			{
				gsp.setProgressBarValue(i+1);			
				gsp.writeStatus(theProgram.getMessage("Move.Moving.Count",
				((i+1)+","+size+","+newSectionName))); 
			}
				
			page=(Page)pageList.get(i);
			pageExists=true;
			
			// Looked up before the page is detached from its parent, so events carry the section
			// the page came from.
			Section section=getPageIndex().getParentSection(page);
			
			try
			{
				if (!page.isLoaded())
				{
					page.load();
				}
			}
			catch (FileNotFoundException fnf)
			{
				log.error("Page "+page.getId()+" does not exist on disk, recovering");
				pageExists=false;
			}

				//remove page from parent
			origParentPage=removePageFromParent(page, true);
	
				//put page in the new section
				//add the page to the new parent and enqueue recursive modifications on all parent pages.
				//only add it to the new page if it actually exists on disk (otherwise we could trash a
				//real page if the user moves its index around)
			if (pageExists)
			{
				newParentPage.addPage(page, theProgram.getPageService());

				// Only the last page moved may ask listeners to show the new section.
				boolean reallyShowNewSection=(i==size-1?showNewSection:false);
				firePageChangeEvent(new PageChangeEvent(this, page, section, newSection, reallyShowNewSection), PAGE_MOVED_EV);
			}
			else
			{
				firePageChangeEvent(new PageChangeEvent(this, page, section, false), PAGE_REMOVED_EV);
			}
		}

		// origParentPage holds the parent found for the last page in the list, and only that page
		// is modified here.
		if (origParentPage!=null)
		{
			log.debug("modifying source parent page:" + origParentPage.getId());
			modify(origParentPage, false);
		}
		else
		{
			log.debug("null source parent page could not modify:");			
		}
		
		log.debug("modifying dest parent page:" + newParentPage.getId());
		// The destination is saved with sorting on, so moved pages take their place in its sort
		// order.
		modify(newParentPage, true);
	}

	public void movePackages(List packageList, Section section, Section newSection) throws Exception
	{
		if (section!=null && newSection!=null)
		{
            Element packageElement=null;
            SectionPage origParentPage=null;
            SectionPage newParentPage=null;

            for (int i = 0; i < packageList.size(); i++ ) {

                packageElement = (Element)packageList.get(i);
                origParentPage = section.getSectionPage();
			    // Only ProgramListingSectionPages hold packages. Other page types are left
			    // untouched, but they are still saved after the loop.
			    if (origParentPage!=null && origParentPage instanceof ProgramListingSectionPage)
			    {
				    ((ProgramListingSectionPage)origParentPage).removeProgram(packageElement);
			    }
			    newParentPage=newSection.getSectionPage();
			    if (newParentPage!=null && newParentPage instanceof ProgramListingSectionPage)
			    {
				    ((ProgramListingSectionPage)newParentPage).addProgram(packageElement);
			    }
            }

			// Each section page is saved once after all packages are moved, not once per package.
			if (origParentPage!=null)
			{
				modify(origParentPage, false);
			}
			if (newParentPage!=null)
			{
				modify(newParentPage, true);
			}
		}
	}

/**
 * Remove a page from its section and delete it from disk.
 *
 * @param page The page to remove.
 * @param showPrevious Set to true if the previous page in the list should be shown.
 */
	public void remove(Page page, boolean showPrevious) throws Exception
	{
		List pageList=new ArrayList();
		pageList.add(page);
		remove(pageList, showPrevious, false);
	}


	public void remove(List pageList, boolean showPrevious, boolean reportStatus) throws Exception
	{
		Page parentPage=null;
		Page page=null;
		boolean pageExists=true;

		int size=pageList.size();
        GuiServicesProvider gsp = theProgram.getGSP();

        if( reportStatus )
		{
			gsp.setProgressBarIndeterminate(false);
			gsp.setProgressBarMin(0);
			gsp.setProgressBarMax(size);
		}

		for (int i=0; i<size; i++)
		{
			if( reportStatus )
			{
				gsp.setProgressBarValue(i+1);
				gsp.writeStatus(theProgram.getMessage("Delete.Deleting.Count",""+(i+1)+","+size));
			}
			
			page=(Page)pageList.get(i);
			pageExists=true;

			// A FileNotFoundException marks the page as already gone. Any other load failure is
			// logged, and the page is still treated as existing and deleted.
			if (!page.isLoaded())
			{
				try
				{
					page.load();
				}
				catch (FileNotFoundException fnf)
				{
					log.error("Page "+page.getId()+" does not exist on disk, recovering");
					pageExists=false;
				}
				catch (Exception e)
				{
					log.error("Couldn't load page "+page, e);
					// keep going
				}
			}

				// prohibit delete if page is read-only
			if (pageExists && !page.isDeletable())
			{
				throw new Exception("Page '"+page.getId()+"' is read-only and cannot be deleted");
			}

				// remove the page from the section
			parentPage=removePageFromParent(page, false);

			if (pageExists)
			{
				deletePage(page);
			}

			Section section=pageIndex.getParentSection(page);
			try
			{
				boolean reallyShow=(i==size-1?showPrevious:false);
				firePageChangeEvent(new PageChangeEvent(this, page, section, reallyShow), PAGE_REMOVED_EV);
			}
			catch (Exception fe)
			{
				log.error("caught error firing PageRemoved() event", fe);
			}
		}

		// Only the parent of the last page processed is saved, with sorting on.
		if (parentPage!=null)
		{
			modify(parentPage, true);
		}
	}

/**
 * Truly deletes the page from disk.
 *
 * @param page The page to delete.
 */
	private void deletePage(Page page) throws Exception
	{
			//first, we get the base directory of the page
		File baseDir=page.getBaseDir();

			//the page xml file (page.id + .xml)
		File theFile=new File(baseDir.getAbsolutePath()+System.getProperty("file.separator")+page.getId()+XML_EXT);
		if (theFile.exists())
		{
				//wipe the page xml file
			theFile.delete();
		}

			//wipe the page directory (resides in page.id)
		String pageID=page.getId();
		File pageDataDir=new File(page.getBaseDir(), pageID+File.separator);

		if (pageDataDir.exists())
		{
			FileUtils.wipedir(pageDataDir, false);
		}
	}

/**
 * Disconnect the provided page from its parent page.
 *
 * @param page The page to remove from its parent.
 */
	private Page removePageFromParent(Page page, boolean createMoveTombstone) throws Exception
	{
			//if the parent page is a SectionPage, remove the page from it

		Page parentPage=null;
		parentPage=pageIndex.getParentPage(page);

		if (parentPage!=null && parentPage instanceof SectionPage)
		{
			log.debug("PageMgr.remove() - removing page from parent:" + parentPage.getId());
				//remove page from parent
			((SectionPage)parentPage).removePage(page, createMoveTombstone);
		}
		return parentPage;
	}


	private void reorderPageList(Page page)
	{
		log.debug("PageMgr.reorderPageList() called for - " + page);

		if (page instanceof SectionPage)
		{
					// build a new pageList in the sorted order
			PageList newPageList =new PageList(getPageIndex());

			Section section=null;
			Element pageEl;
			Page copyPage;
			String pageId;

			Document theDoc=page.getPageData();
			// Both the page document and the section's PageList are locked while the new order is
			// built from them.
			synchronized (theDoc)
			{
				Element rootEl=theDoc.getRootElement();
				rootEl.getName().equals("packageList");

				copyPage=null;
				pageId=null;

				List sortedPageList=rootEl.getChildren("page");
				Iterator sortedIt=sortedPageList.iterator();

				SectionMgr sectionMgr=theProgram.getSectionMgr();
				section=sectionMgr.getSection(page.getId());
				PageList oldPageList=section.getPages();

				synchronized (oldPageList)
				{
						// the first entry stays first
					copyPage=oldPageList.getPage(0);
					newPageList.add(copyPage, section);

					while (sortedIt.hasNext())
					{
						pageEl=(Element)sortedIt.next();
						pageId=pageEl.getAttributeValue("id");

						copyPage=oldPageList.getPage(pageId);

						if (copyPage!=null)
						{
							newPageList.add(copyPage, section);
						}
					}
				}
			}

			if (newPageList.size() > 0)
			{
				// newPageList now sorted with root item first.
				section.setPages(newPageList);
			}
		}
		else
		{
			log.debug("PageMgr.reorderPageList() - only supports SectionPage - " + page);
		}
	}

	private boolean sortPage(Page page)
	{
		log.debug("PageMgr.sortPage() called for - " + page);

		boolean result=false;
		if (page instanceof ProxyPage)
		{
			return result;
		}

		result=SortFilter.sortPage(page);

		return result;
	}

	private boolean updateParentPage(Page child, Page parent)
	{
		if (child instanceof ProxyPage)
		{
			return false;
		}

		if (parent!=null)
		{
			PageList pageList=null;

				// For traversing SectionPage, need section's PageList object
			if (!(child instanceof SectionPage))
			{
				SectionMgr sectionMgr=theProgram.getSectionMgr();

				Section section=sectionMgr.getSection(parent.getId());
				pageList=section.getPages();
			}

			return CacheFilter.updateCache(parent, child, pageList, theProgram.getPageService());
		}
		return false;
	}

	public long getLastGenTime(String pageId)
	{
		PageIndex.PageInfo pageInfo=pageIndex.getPageInfo(pageId);
		if (pageInfo!=null)
		{
			return pageInfo.getLastGenTime();
		}
		else
		{
			log.error("couldn't find PageIndex.PageInfo for page="+pageId);
			// 0 means no generation time is known. In isReloadNeeded, any page with a nonzero save
			// time then counts as newer and is reloaded.
			return 0;
		}
	}

	public void setLastGenTime(String pageId, long time)
	{
		PageIndex.PageInfo info=pageIndex.getPageInfo(pageId);
		if (info!=null)
		{
			log.debug("in setLastGenTime for pageId="+pageId+" time="+time);			
			info.setLastGenTime(time);
		}
		else
		{
			log.error("couldn't find PageIndex entry for page="+pageId+" so couldn't update last loaded time");
		}
	}

/**
 * Returns true if the currently display page needs to be reloaded into the OSD.  A page
 * needs to be reloaded under the following conditions:
 * <ul>
 * <li>If nocache==1 </li>
 * <li>If the page hasn't been loaded already</li>
 * <li>If the page has been modified more recently that the last page generation event </li>
 * </ul>
 *
 * @param theProg the program the page is part of
 * @param viewId If the page is currently displayed in the OSD, viewId contains the associated logical view
 * @param thePage The thePage in question
 *
 * @return true if the page should be reloaded
 */
	public boolean isReloadNeeded(AbstractPepperProgram theProg, String viewId, Page thePage)
	{
		if (!thePage.isLoaded())
		{
			return true;
		}
		else
		{
			boolean forceReload=false;

			int cacheOptions=thePage.getNoCache();
			// noCache 1 always reloads.
			if (cacheOptions==1)
			{
				forceReload=true;
			}
			else if (cacheOptions==2)
			{
					//try to call the javascript object
				try
				{
					JSObject jsObj=theProg.getBrowserContainer().getView(viewId).getJSObject();
					log.debug("pageLoadComplete jsObj="+jsObj.hashCode()+" "+jsObj);
					jsObj.call("initBridge");
				}
				catch (Exception e)
				{
					log.error(e);
						//this bascially says don't reload the page
					return false;
				}
			}
			else
			{
				long lastSaved= thePage.getLastSaveTime();
				// A page that has never been saved has nothing newer than what is displayed.
				if (lastSaved==0)
				{
					return false;
				}

				long lastDisplayed=getLastGenTime(thePage.getId());
				// Reload only when the last save is strictly later than the last generation
				// recorded in the page index.
				if (lastSaved>lastDisplayed)
				{
					forceReload=true;
				}
			}
			return forceReload;
		}
	}
/**
 * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, with the original kept as
 * its cause, so callers of firePageChangeEvent need not handle a checked exception.
 */
static Class classForName(String name) {
  try {
    return Class.forName(name);
  }
  catch (ClassNotFoundException e) {
    throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
  }
}
}
