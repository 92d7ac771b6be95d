package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.browser.JavaView;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.xml.GeneratedPage;
import com.pelnono.platform.xml.PageGenerator;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;

/**
* This class provides page management functionality for a section.
*<p>Responsibilities
*<ul>
*<li>returning the current page information (PageInfo)
*<li>displays a section's current page in the browser view
*</ul>
* 
*/
public class BrowserPageMgr extends SectionPageMgr
{
	/**
	 * All classes in this package log under the same category name.
	 */
	static Log log = LogFactory.getLog("com.pelnono.platform.program");

	// Types of URL's accepted.
	private static final int NETWORK_PAGE=0;
	private static final int DYNAMIC_PAGE=1;
	private static final int STATIC_PAGE=2;
	private static final String HTTP_PREFIX="http://";
	private static final String HTTPS_PREFIX="https://";
	private static final String CHROME_PREFIX="chrome://";

	/**
	 * Null until a page is shown or the current page is first asked for. After that, the getters
	 * fall back to the first page.
	 */
	private PageInfo m_currentPageInfo = null;
	private boolean showingWebPage;

	/**
	* Creates an instance of BrowserPageMgr.
	*@param section the section that this PageMgr manages
	*@param program the prgram that this section belongs to.
	*/
	public BrowserPageMgr(Section section, AbstractPepperProgram program)
	{
		super(section, program);
	}
	void destroy()
	{
		m_currentPageInfo = null;
		super.destroy();
	}
	public boolean isShowingWebPage() {
		return showingWebPage;
	}
	public void setIsShowingWebPage(boolean state) {
		showingWebPage = state;
	}
	/**
	* Returns the current page.
	*<p>- checks to see if a current page is set, and returns it.<br>
	*     if not, it selects the first page in the list of pages and returns it.
	*@return reference to the current page
	*/
	public Page getCurrentPage()
	{
		// Asking for the current page has a side effect: it selects the first page. It returns
		// null only when the section has no pages.
		if (m_currentPageInfo != null)
			 return m_currentPageInfo.getPage();
	
		if (getPageCount() > 0)
		{
			m_currentPageInfo = getFirstPageInfo();
			return m_currentPageInfo.getPage();
		}
		else
		{
			return null;
		}
	}
	
	/**
	* Returns the current PageInfo.
	*<p>- checks to see if a current PageInfo is set, and returns it.<br>
	*     if not, it selects the first page in the list of pages and returns it's PageInfo.
	*@return reference to the current PageInfo
	*/
	public PageInfo getCurrentPageInfo()
	{
		if (m_currentPageInfo != null)
			 return m_currentPageInfo;
			
		// With no pages this stays null, so callers must handle a null result.
		if (getPageCount() > 0)
			{
				m_currentPageInfo = getFirstPageInfo();
			}

		return m_currentPageInfo;
	}
	/**
	* Sets the current PageInfo.
	*<p>set the current PageInfo to pageInfo.<br>
	*@param pageInfo.
	*/
	public void setCurrentPageInfo(PageInfo pageInfo)
	{
		m_currentPageInfo = pageInfo;
	}
	/**
	* Shows a page
	* 
	*/
	public boolean showPage(Page page)
	{
		return showPage(page, false);
	}
	/**
	* Shows a page
	* 
	*/
	public boolean showPage(Page page, boolean deepRefresh)
	{
		log.debug("in showPage(Page).. shouldn't be!!!!");
		
		PageInfo pageInfo = null;
		
		// The page must not be null, because its id is read straight away.
		pageInfo = findPage(page.getId());
		
		return showPage(pageInfo, deepRefresh);
	}
	public boolean showPage(PageInfo pageInfo)
	{
		return showPage(pageInfo, false);
	}
	public boolean showPage(PageInfo pageInfo, boolean deepRefresh)
	{
		return showPage(pageInfo,deepRefresh,true);
	}
	public boolean showPage(PageInfo pageInfo, boolean deepRefresh, boolean displayPageinBrowser)
	{
		// Targets the container's active view and never uses print mode.
		return showPage(getProgram().getBrowserContainer().getActiveView(),
						pageInfo, 
						deepRefresh,
						false,
						displayPageinBrowser);
	}
	public boolean showPage(WebBrowserView browserView, PageInfo pageInfo, boolean deepRefresh)
	{
		return showPage(browserView, pageInfo, deepRefresh, false);	
	}
	public boolean showPage(WebBrowserView browserView, PageInfo pageInfo, boolean deepRefresh, boolean printMode)
	{
		return showPage(browserView,pageInfo,deepRefresh,printMode,true);
	}
	
	/**
	 * Swing components must be touched on the event dispatch thread. Off that thread the work is
	 * queued, so the view may not exist yet when this returns, and errors from the queued work
	 * never reach the caller.
	 */
	private void createBrowserView(final AbstractPepperProgram prog, final Section section) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			prog.getSectionMgr().selectSection(section);
			prog.getBrowserContainer().createView(section);
		}
		else
		{
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
						prog.getSectionMgr().selectSection(section);
						prog.getBrowserContainer().createView(section);
					}
					});
		}
	}
	
	private void selectSection(final SectionMgr sectionMgr, final Section section)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			sectionMgr.selectSection(section);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						sectionMgr.selectSection(section);
					}
				});
		}
	}
	//look into handling more than 1 section in a program
	public boolean showPage(final WebBrowserView browserView, final PageInfo pageInfo, final boolean deepRefresh, boolean printMode, final boolean displayPageInBrowser)
	{
		// The name of this method could be a tad misleading since there is the ability
		// to have the page's information generated but not transition to that page
		// (bring it to the foreground).  The showPage(WebBrowserView, PageInfo, boolean, boolean, boolean)
		// allows this by looking at the last Boolean.
		// If the last Boolean = false then the page's information is just generated and stored in the PageInfo. 
		// If the last Boolean = true then the page is displayed in the browser, thus making it come to the foreground.

		final AbstractPepperProgram theProg = getProgram();
		if (theProg == null)
		{
			log.error("BrowserPageMgr.showPage() - program is null");
			return false;
		}

		// From here on, every failing return turns the busy animation off again.
		final GuiServicesProvider gsp = getProgram().getGSP();
		if (pageInfo == null)
		{
			log.error("BrowserPageMgr.showPage(): pageInfo is null - " + pageInfo);
			gsp.animate(false);
			return false;
		}

		gsp.animate(true,displayPageInBrowser);

		final Section section = getSection();
		final SectionMgr sectionMgr = theProg.getSectionMgr();

		// Both flags are read before any queued Swing work runs, so they describe the state at the
		// time of the call.
		final boolean viewCreated = section.getViewId() != null;
		final boolean sectionSelected = sectionMgr.isSectionShowing(section);


		String inFrame = pageInfo.getProperty("inFrame");
		// Only "true" in any letter case counts. Framed pages never create the view or select the
		// section.
		final boolean isInFrame = inFrame != null && inFrame.equalsIgnoreCase("true");        

		//  Only want to initiate the browser view and section display if this 
		//  call is really requesting us to show a page.
		if (!isInFrame)
		{
			// If the browser view has not been created yet then create it.
			if (!viewCreated)
			{
				try
				{
					createBrowserView(theProg, section);
				}
				catch (Exception e)
				{
					log.error(e);
					gsp.animate(false);
					return false;
				}
			}
			// If the section wasn't already selected then we have to select it
			// to bring it into focus.
			else if (!sectionSelected)
			{
				selectSection(sectionMgr, section);
			}
		}

		// Force the Tab label to clear
		if (section != null && section.isWebSection())
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				((TabbedSectionMgr)theProg.getSectionMgr()).changeTabLabel((WebSection)section,null);
			}   
			else
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run(){
						((TabbedSectionMgr)theProg.getSectionMgr()).changeTabLabel((WebSection)section,null);
					}
				});
			}    
		}

		theProg.getPageProperties().setProperty("pageNumber", Integer.toString(pageInfo.getIndex()));
		// This is the last index, not the count. For example, 5 pages give "4".
		theProg.getPageProperties().setProperty("pagesInSection", Integer.toString(getPageCount() - 1));
		theProg.getPageProperties().setProperty("packageTitle", theProg.getPackageTitle());
		theProg.getPageProperties().setProperty("printMode", (printMode == false) ? "false" : "true");
		theProg.getPageProperties().setProperty("inFrame", (isInFrame) ? "true" : "false");
		
		// Generate-only path. The query map entries are layered over the shared page properties as
		// defaults. For example, if the shared properties say printMode=false and the query says
		// printMode=true, the generated page sees "true" while the shared properties keep "false".
		if (displayPageInBrowser == false)
		{
			Properties transientProps;

			HashMap queryMap = pageInfo.getQueryMap();

			if ((queryMap != null) && (queryMap.size() > 0))
			{
				transientProps = new Properties(theProg.getPageProperties());
				Iterator iter = queryMap.keySet().iterator();
				
				String propName = null;
				String propValue = null;
				
				while (iter.hasNext())
				{
					propName = (String)iter.next();
					propValue = (String)queryMap.get(propName);
					log.debug("setting transientProp " + propName + "=" + propValue);
					transientProps.setProperty(propName, propValue);
				}
			}
			else
				transientProps = theProg.getPageProperties();

			// makeCurrent is true, but framed pages still do not become current, because "inFrame"
			// is read through the defaults.
			createGeneratedPage(pageInfo, deepRefresh, true, transientProps);
		}
		else
		{
			// A page shown inside a frame does not become the section's current page.
			if (!isInFrame)
				m_currentPageInfo = pageInfo;
		
			// The page's information needs to be properly translated so that it can be displayed into the browser
			// we are dealing with.
			Page page = pageInfo.getPage();
			log.debug("Show page called with Page: " + page);
	
			// The current page is already updated before this null check.
			if (page == null)
			{
				log.warn("PageMgr.showPage(): page is null - " + pageInfo);
				gsp.animate(false);
				return false;
			}
	
			// A page is loaded on first use or on every deep refresh.
			try
			{
				//  If we do a deepRefresh, create the page (instead of just passing a reload
				//  into the browser).  The browser reload would just reload the XML style file if the page was
				//  originally composed of an XSL/XML page.  It would never re-query to obtain the xml data.
				if (!page.isLoaded() || deepRefresh)
					page.load();
			}
			catch (Exception e)
			{
				log.error("PageMgr.showPage() page.load() failed - " + e, e);
				gsp.animate(false);
				return false;
			}
	
			final String template = page.getTemplate();
			// With no template, only a JavaView gets focus, and only there is the animation
			// stopped. This path reports success even when nothing is shown.
			if (template == null || template.equals(""))
			{
		
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						final WebBrowserView theView =
							theProg.getBrowserContainer().getView(section.getViewId());
						
						if(theView != null && theView instanceof JavaView)
						{
							log.debug("BrowserPageMgr calling theView.requestFocus");
							gsp.animate(false, false);
							theView.requestFocus();
						}
						else
						{
							log.warn("PageMgr.showPage() template not specified for page: " + page.getId());
						}
					}
				});
				return true;
			}
						
			final int pageType = getPageType(template);
			log.debug("showing page " + pageInfo.getIndex() + " of " + (getPageCount() - 1));

			// Display is queued on the event dispatch thread. A true result means queued, not
			// displayed, and display errors are only logged.
			SwingUtilities.invokeLater( new Runnable()
				 {
					  public void run()
	  					{
						    WebBrowserView theView =
						     theProg.getBrowserContainer().getView(section.getViewId());
				        	if(deepRefresh)
							{
								log.debug("Deep Refresh...");
							}
							try
							{
								switch(pageType)
								{
									case NETWORK_PAGE:

										log.debug("calling loadPage(URL)");

										// Network pages go to the view passed in. The other types
										// use the section's own view.
										browserView.loadURI(template);
										break;
									case DYNAMIC_PAGE:

										showDynamicPage(theView, pageInfo, deepRefresh);
										break;
									case STATIC_PAGE:

										showStaticPage(theView, page);
										break;
							   }
							}
						  	catch(Exception e)
						  	{
						     	log.error("PageMgr.showPage() error displaying page:" + page.getId() + " " + e, e);
						    	gsp.animate(false);
						  	}
					  }
				 });
		}
		return true;
	}
	
	/**
	 * Stores the result in pageInfo. Early returns leave any earlier generated page untouched, but
	 * a missing static resource stores null.
	 */
	public void createGeneratedPage(PageInfo pageInfo, boolean deepRefresh, boolean makeCurrent, Properties requestProperties)
	{
		String inFrame = requestProperties.getProperty("inFrame");
		if (makeCurrent && (inFrame == null || !inFrame.equalsIgnoreCase("true")))
			m_currentPageInfo = pageInfo;
			
		Page page = pageInfo.getPage();
		if (page == null)
		{
			log.warn("createGeneratedPage: page is null - " + pageInfo);
			return;
		}
	
		try
		{
			//  If we do a deepRefresh, create the page (instead of just passing a reload
			//  into the browser).  The browser reload would just reload the XML style file if the page was
			//  originally composed of an XSL/XML page.  It would never re-query to obtain the xml data.
			if (!page.isLoaded() || deepRefresh)
				page.load();
		}
		catch (Exception e)
		{
			log.error("createGeneratedPage page.load() failed - " + e, e);
			return;
		}
	
		final String template = page.getTemplate();
		if (template == null)
		{
			log.warn("createGeneratedPage() template is null for page: " + page.getId());
			return;
		}
		if (template.equals(""))
		{
			log.warn("createdGeneratedPage() template is blank for page: " + page.getId());
			return;
		}
		
		final int pageType = getPageType(template);
	
		InputStream stream = null;
		GeneratedPage thePage = null;
	
		try
		{
			switch(pageType)
			{
				case NETWORK_PAGE:
					stream = new URL(template).openStream();
					thePage = new GeneratedPage(stream, "text/html");
					break;
				case DYNAMIC_PAGE:
					thePage = makeDynamicPage(page, deepRefresh, requestProperties);
					break;
				case STATIC_PAGE:
					log.debug("staticPage: template=" + page.getTemplate());
					// Static templates are found through getDataResource here, while
					// showStaticPage uses the program's class loader.
					URL theURL =
					getProgram().getDataResource(page.getTemplate());
					if(theURL != null)
					{
						thePage = new GeneratedPage(theURL.openStream(), "text/html");
					}
					else
					{
						log.error("STATIC_PAGE=" + page.getTemplate() + " could not be found using getDataResource()");
					}
					break;
			}
	
	
		}
		catch(Exception e)
		{
			log.error("PageMgr.showPage() error making page - " + page.getId() + " " + e, e);
			return;
		}
	
		pageInfo.setGeneratedPage(thePage);
	}
	
	private int getPageType(String template)
	{
		int pageType = NETWORK_PAGE;
	
		if(template.startsWith(HTTP_PREFIX) || template.startsWith(HTTPS_PREFIX)
			|| template.startsWith(CHROME_PREFIX))
			pageType = NETWORK_PAGE;
		else if (template.lastIndexOf(".xsl") > 0) 
			pageType = DYNAMIC_PAGE;
		else
			pageType = STATIC_PAGE;
			
		return pageType;
	}
	
	private void showDynamicPage(final WebBrowserView browserView,
	                             final PageInfo pageInfo,
	                             final boolean deepRefresh)
	                             throws Exception
	{
		URL url = pageInfo.getURL();
		String pepperURL = null;

		// With no URL, one is built from the page, section and package ids.
		if(url == null )
		{

			pepperURL =
			Env.makePepperURL(pageInfo.getPage().getId(),
			                  getSection().getId(),
			                  getProgram().getPackageId(),
			                  true);

		}
		else
		{
			pepperURL = url.toString();
			// Appends isPage=true unless the page already sets it. It uses "&" when the query map
			// has entries, so "p?x=1" becomes "p?x=1&isPage=true".
			if(pageInfo.getProperty("isPage") == null)
			{
				if(pageInfo.getQueryMap().size() > 0)
				{
					log.debug("adding &isPage=true for url=" + pepperURL);

					pepperURL = pepperURL + "&isPage=true";
				}
				else
				{
					log.debug("adding ?isPage=true for url=" + pepperURL);

					pepperURL = pepperURL + "?isPage=true";
				}
			}
		}

		browserView.loadURI(pepperURL, pageInfo.getLoadFlags());
		// Load flags apply to a single load only.
		pageInfo.setLoadFlags(0);
	}

	private void showStaticPage(final WebBrowserView browserView,
	                            final Page page)
	                            throws Exception
	{
		log.debug("In showStaticPage!!");

		browserView.loadPage(getProgram().getClass().getClassLoader().getResource(page.getTemplate()));
	}
	
	/**
	 * The template path is prefixed with the package id: package "pkg" and template "a.xsl" give
	 * "pkg/a.xsl". This returns null when the page has no data.
	 */
	private GeneratedPage makeDynamicPage(Page page, boolean deepRefresh, Properties requestProperties)
	  throws Exception
	{
		AbstractPepperProgram prog = getProgram();
		PageGenerator pageGen = prog.getPageGenerator();
		GeneratedPage thePage = null;
	    
		Document pageDoc = null;
	    String packageID = prog.getPackageId();
	    
	    if (page.getPageData() != null)
	    {
		    pageDoc = page.getPageData();

			//This synchronized block is here to make sure another thread
		    //doesn't try to apply the same jdom.Doument object.  If another
		    //thread is allowed to do that it can cause errors.
			synchronized(pageDoc)
			{
		    	thePage = pageGen.generatePage(packageID +
		                                    "/" + page.getTemplate(),
	                                    	prog.getClass().getClassLoader(), 
					                                    pageDoc, deepRefresh, requestProperties);
			}
	    }
	    else
	    {
		    log.error("WHAT TO DO HERE????? - PageData is null");
		    return null;
	    }
	    
	    return thePage;
	}
}
