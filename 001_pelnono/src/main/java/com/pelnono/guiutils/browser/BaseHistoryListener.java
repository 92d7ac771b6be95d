package com.pelnono.guiutils.browser;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.HyperlinkHelper;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.WebSection;
import com.pelnono.platform.util.URLUtils;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps each browser view's selected history index in step with the global history events, and
 * mirrors the URL into the address field. The program is looked up by packageId on every call, and
 * a program that is stopping ignores the events.
 */
public class BaseHistoryListener implements PepperHistoryListener
{
	static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
	protected GuiServicesProvider gsp = null;
	private String packageId=null;
	
	/**
	 * Creates a new <code>BaseHistoryListener</code> object and sets its instance
	 * variable gsp with <code>GuiServicesProvider</code> obtained
	 * from the <code>ClientManager</code> object.
	 *
	 */
	public BaseHistoryListener(String packageId)
	{
		this.gsp = (GuiServicesProvider) ClientManager.getInstance().getGuiServicesProvider();
		this.packageId = packageId; 
	}

	/**
	 * Adds <code>PepperHistoryEvent</code>s corresponding to browser events
	 * to the global history.
	 *
	 * @param event  object that identifies one of three browser
	 * operations that can generate a history event: Load URL, Back
	 * button pressed, Forward button pressed.
	 */
	public void addEntry(final PepperHistoryEvent event)
	{
		log.debug("addEntry event=" + event.toString());

		final AbstractPepperProgram prog = (AbstractPepperProgram)ProcessMgr.getInstance().getPackage(packageId);				
		if(prog.isStopping()) return;
		final String url = event.getURL().trim();
		final String viewID = event.getViewID();

		// Set the contents of the url field
		boolean isPepperPage = url.startsWith("pepper://");
		if (!isPepperPage) {
			gsp.updateURL(url);
		} else {
			gsp.updateURL("");
		}		
		WebBrowserView browser = prog.getWebBrowserContainer().getView(viewID);
		try {
			WebHistory history = browser.getHistory();
			// use getSelectedHistoryIndex()
			int selIndex = browser.getSelectedHistoryIndex();
			
			log.debug("history count="+history.getCount());
			// A single entry is always selected at 0. Otherwise the new entry sits one past the
			// current selection, e.g. selected 2 becomes 3. This assumes the new entry was added
			// right after the selected one.
			if( history.getCount()==1 ){
				log.debug("addEntry setting selected index to: "+0);
				browser.setSelectedHistoryIndex(0);
			}
			else
			{
				log.debug("addEntry setting selected index to:"+(selIndex+1));
				browser.setSelectedHistoryIndex(selIndex+1);
			}             
		} catch (Exception e) {
			log.error("Couldn't set history index", e);
		}
		
		// Return if this is an internal (pepper://*) request...
		if ( isPepperPage )
			return;		

		// Mark in-memory sectionPage as 'dirty' recording this
		// event (if one's selected)...    
		Thread t = new Thread() {
			public void run() {
				// Runs off the calling thread, so addEntry returns before the entry is recorded.
				// The current section is used only when its view matches this event and it is a
				// web section; otherwise the section manager is searched by view id. If no section
				// is found, nothing is recorded.
				Section currentSection = prog.getCurrentSection();
				String currentViewId = currentSection.getViewId();
				WebSection webSection = null;
				if ((currentViewId != null) && currentViewId.equals(viewID)
						&& (currentSection instanceof WebSection)) {
					webSection = (WebSection) currentSection;
				} else {
					webSection = prog.getSectionMgr().findWebSection(
							viewID);
				}
				if (webSection != null) {
					try {
						SectionPage page = webSection.getSectionPage();
						page.addSessionEntry(url, null, null);
						// The entry is added first, then the current URL, then forced auto-save so
						// the recorded state gets saved. A failure at any step skips the steps
						// after it.
						webSection.setCurrentURL(url );
						page.setForceAutoSave(true);
					} catch (Exception e) {
						log.error("Couldn't add session entry to page",e);
					}
				}
			}
		};//end thread.run
		t.start();
	}

	/**
	 * Called when the global user history sends notice that user
	 * has pressed Back button on browser.
	 *
	 * @param event  object that identifies the URL at the current index.
	 * @return  true or false depending on whether the event was handled
	 * or not.
	 */
	public boolean goBack(PepperHistoryEvent event)
	{
		log.debug("goBack event=" + event);
		
		AbstractPepperProgram prog = (AbstractPepperProgram)ProcessMgr.getInstance().getPackage(packageId);		
		if(prog.isStopping()) return false;
		String url = event.getURL().trim();

		setCurrentPage(prog, url);

		// Set the "type-in" URL text field
		gsp.updateURL(url);

		// Get right browser to process back event...
		String viewID  = event.getViewID();

		WebBrowserView browser = prog.getWebBrowserContainer().getView(viewID);
		
		WebSection section = prog.getSectionMgr().findWebSection(viewID);
		if (section != null) {
			section.setCurrentURL(url);
		}

		// Do the back...
		try {
			int selectedIndex = browser.getSelectedHistoryIndex();
			// Index 0 is the oldest entry, so Back there leaves the selection unchanged. True is
			// still returned, as it is when setting the index fails.
			if (selectedIndex > 0) {
				log.debug("goBack setting selected index to:"+(selectedIndex-1));
				browser.setSelectedHistoryIndex(selectedIndex - 1);
			}
		} catch (Exception ex) {
			log.error("Couldn't set selected history index", ex);
		}
		return true;
	}

	/**
	 * Called when the global user history sends notice that user
	 * has pressed Forward button on browser.
	 *
	 * @param event  object that identifies the URL at the current index.
	 * @return  true or false depending on whether the event was handled
	 * or not.
	 */
	public boolean goForward(PepperHistoryEvent event)
	{
		log.debug("goForward event=" + event);
		AbstractPepperProgram prog = (AbstractPepperProgram)ProcessMgr.getInstance().getPackage(packageId);
		if(prog.isStopping()) return false;
		String url = event.getURL().trim();

		setCurrentPage(prog, url);

		// Set the "type-in" URL text field
		gsp.updateURL(url);

		// Get right browser to process forward event...
		String viewID  = event.getViewID();
		WebBrowserView browser  = prog.getWebBrowserContainer().getView(viewID);

		// Do the forward...
		try {
			WebHistory history = browser.getHistory();
			// use getSelectedHistoryIndex()			
			int selectedIndex = browser.getSelectedHistoryIndex();
			
			// Stops at the last entry: with 5 entries the indices are 0..4, and Forward at 4
			// changes nothing.
			if (selectedIndex < (history.getCount() - 1)) {
				log.debug("goForward setting selected index to:"+(selectedIndex+1));
				browser.setSelectedHistoryIndex(selectedIndex + 1);
			}
		} catch (Exception ex) {
			log.error("Couldn't set selected history index", ex);
		}
		return true;
	}

	/**
	 * Called when the global user history sends notice that content
	 * has been reloaded.
	 *
	 * @param event  object that identifies the URL at the current index.
	 * @return  true or false depending on whether the event was handled
	 * or not.
	 */
	public boolean reload(PepperHistoryEvent event)
	{
		log.debug("reload event=" + event);
		AbstractPepperProgram prog = (AbstractPepperProgram)ProcessMgr.getInstance().getPackage(packageId);				
		if(prog.isStopping()) return false;

		// Set the contents of the url field
		gsp.updateURL(event.getURL());
		return true;
	}

	/**
	 * Called when the global user history sends notice that a new
	 * content page has been selected through back/forward or using
	 * the goToRecent popup menu.
	 *
	 * @param event  object that identifies the URL at the current index.
	 * @return  true or false depending on whether the event was handled
	 * or not.
	 */
	public boolean goToIndex(PepperHistoryEvent event)
	{
		log.debug("goToIndex event=" + event);
		
		AbstractPepperProgram prog = (AbstractPepperProgram) ProcessMgr.getInstance().getPackage(packageId);
		if(prog.isStopping()) return false;
		
		String url = event.getURL().trim();

		setCurrentPage(prog,url);
		
		// Set the index....
		int newIndex = event.getIndex();
		// This throws after setCurrentPage has already run, but before the address field, section
		// or browser are touched.
		if( newIndex == PepperHistoryEvent.INVALID_INDEX ){
			throw new IllegalArgumentException("history index must be >0");
		}

		// Set address field
		gsp.updateURL(url);

		// Get right browser to process the event...
		String viewID = event.getViewID();

		WebBrowserView browser = prog.getWebBrowserContainer().getView(viewID);
		

		WebSection section = prog.getSectionMgr().findWebSection(viewID);
		if (section != null) {
			section.setCurrentURL(event.getURL());
		}

		try {
			browser.getHistory();
			log.debug("goToIndex setting selected index to:"+newIndex);
			browser.setSelectedHistoryIndex(newIndex);
		} catch (Exception e) {
			log.error("Couldn't set selected history index", e);
		}
		return true;
	}
	
	/**
	 * Called when the global user history sends notice that the X existing 
	 * history items have been discarded.
	 */
	public boolean purge(PepperHistoryEvent event)	
	{
		log.debug("in purge() event=" + event);
		int numPurge = event.getIndex();
		
		// Get the package
		AbstractPepperProgram prog = (AbstractPepperProgram)ProcessMgr.getInstance().getPackage(packageId);
		
		// clean up the mozilla history
		WebBrowserView browser = prog.getWebBrowserContainer().getView(event.getViewID());
		// use getSelectedHistoryIndex()			
		int currentIndex = browser.getSelectedHistoryIndex();
		
		// The event's index holds the number of discarded entries. The selection moves down by
		// that many and is clamped at 0: at 7, purging 3 gives 4; at 2, purging 5 gives 0.
		int newIndex = currentIndex - numPurge;
		
		if (newIndex < 0)
			browser.setSelectedHistoryIndex( 0 );
		else
			browser.setSelectedHistoryIndex( newIndex );
		return true;
	}

	// Set indication that this is the current page being displayed...
	private void setCurrentPage(AbstractPepperProgram prog, String url)
	{
		try {
			// Only do this on pepper pages...
			if (!url.startsWith("pepper://"))
				return;
			String isPage = URLUtils.getAttrValue(url, "isPage");
			String inFrame = URLUtils.getAttrValue(url, "inFrame");
			if ((isPage != null) && isPage.equalsIgnoreCase("true")) {
				if ((inFrame != null) && inFrame.equalsIgnoreCase("true")) {
					// For frames we should figure out how get the right view ...
					// For now, we do nothing (ie. retain the previously current page/section)...
					log.warn("history event for frame so not setting current page info..");
					return;
				} 
				PageInfo pageInfo = HyperlinkHelper.getPage(prog,
						new URL(url));
				if (pageInfo != null) {
					pageInfo.getSectionPageMgr().setCurrentPageInfo( pageInfo );
				}
				else
					log.error("couldn't find PageInfo for url="+url);
			}
		}
		catch( Exception e )
		{
			log.error( e );
		}
	}
	
	
}
