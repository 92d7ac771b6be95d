package com.pelnono.platform.page;

import com.pelnono.platform.media.MediaPageInit;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/*
 *  This is the service class that callers can use to access the page data.
 */

public class PageService { 

	private static final String PACKAGE_ID = "data/package";
    private static final String DEFAULT_COVER_ID = "data/cover";
    private static final String DEFAULT_COVER_NAME = "Cover";
    private static final String DEFAULT_COVER_TITLE = "Cover";
    private static final String DEFAULT_MAIN_NAME = "Table of Contents";
	private static final String LOG_NAME = "com.pelnono.platform.page";
	private static final String PAGE_PREFIX = "page";
    private static final String SECTION_PREFIX = "section";
    private static final String TITLE_XPATH = "/page/title"; 
	private static final String DATA_DIR = "data";
	private static final String CVS_DIR = "CVS";
	private static final String DELETABLE_ATTR = "deletable";
	private static final String READONLY_ATTR = "readOnly";
    private static final String BAD_FACTORY_FILE = "Bad FactoryBuild.xml file - ";
    private static final String BAD_PAGE_TEMPLATES_FILE = "Bad PageTemplates.xml file - ";
    private static final String INVALID_ID_MSG = "Section id length <= 0";
    private static final String INVALID_PREBUILT_DIR = 
    		"<prebuiltPagesDir> isn't a directory - ";       
    private static final String NO_FACTORY_FILE = 
    		"Bad FactoryBuild.xml file, file doesn't exist - ";
    private static final String NO_SECTION_EL_MSG =
    		"Section corrupted by init plugin, must have <section> root element.";
    private static final String NO_PAGE_EL_MSG = 
    		"Page corrupted by init plugin, must have <page> root element.";
    private static final String NO_PREBUILT_DIR =
    		"<prebuiltPagesDir> doesn't exist - ";
    private static final String PAGE_DELETE_ERR = 
    		"Couldn't delete non-page found in prebuiltPagesDir - ";
    private static final String PREBUILT_NOT_SUPPORTED_MSG = 
        "prebuiltPagesDir element not yet supported in FactoryBuild.xml";
    private static final String NO_DATA_DIR_MSG =  
    		"target directory is invalid, not building under data - ";
    private static final String BAD_PAGE_MSG =
    		"handlePrebuiltPages(): couldn't load page - ";
    private static final String TEMPLATE_NOT_FOUND_MSG = 
        "Page template not found - ";
    
    private static Log log = LogFactory.getLog( LOG_NAME );

    private ClassLoader cl;
	private String baseDir;
    private String factoryBuildDir = null;
	private String pageTemplatesFile;
	private PageTemplates master;
    private boolean buildPackage = false;
    private int sectionNum;
    private int pageNum;
    private String packageId=null;

    /*
     *  Section type that is backed by a ProgramListingSectionPage.
     */
    public static final String PROGRAM_SECTION_TYPE = "programSection";
    
	private PageService() {};
    
	public PageService(ClassLoader cl, String baseDir, String pageTemplatesPath, String packageId) 
		throws Exception 
	{
		this.cl = cl;
        this.baseDir = baseDir;
		pageTemplatesFile = pageTemplatesPath;
		this.packageId=packageId;
		// The templates are loaded before anything else, because every create method looks up
		// types, templates and initializer classes through master.
		master = new PageTemplates(packageId, pageTemplatesFile);
        master.load();
		// The data directory is created up front so page saves and prebuilt copies always have a
		// target.
		File dataDir = new File(baseDir + "/" + DATA_DIR + "/");
        if (!dataDir.exists()) { 
            if (!dataDir.mkdirs()) { 
                throw new Exception("Couldn't create data directories.");
            }
        }
	}
    
    public String getPackageName() { 
        return master.getPackageName();
    }

    public String getPackageVersion() { 
        return master.getPackageVersion();
    }

    public String getPackageId(){
    	return this.packageId;
    }
    
    /*
     *  This will load the contents of the package page based on the information
     *  contained in the FactoryBuild.xml file and initialize the pages
     *  accordingly.
     */
    public void createPackagePages(String factoryBuildPath) throws Exception{ 
        buildPackage = true;
        sectionNum = 1;
        pageNum = 1;
        // Create the package page.
    	ContentSectionPage pkgPage = new ContentSectionPage(PACKAGE_ID,packageId);
    	pkgPage.setBaseDir(baseDir);
    	pkgPage.setDeletable(false);
        pkgPage.setPackageName(master.getPackageName()); 
        pkgPage.setPackageVersion(master.getPackageVersion());
        pkgPage.setPageData(new Document(new Element("packageList")));
        pkgPage.setBackup(true);
        // The package page is written once with an empty packageList before any cover, main or
        // child page is built. It is written again at the end after SortFilter has ordered its
        // children.
        pkgPage.save(true);
        
        Element packageList=null;
        packageList = loadPackageList(factoryBuildPath);
        // Build the cover page.
        Page cover = buildCoverPage(packageList);
        if (cover != null) { 
            pkgPage.addCoverPage(cover);
            cover.save();
        }
        
        // Build the main section page.
    	Element mainEl = findMainSection(packageList);
        if(mainEl!=null)
        {
        	List sectionTypes = master.getSectionTypes();
        	if (!sectionTypes.contains("main"))
        	{ 
        		throw new InvalidPageException(
            		"PageTemplates.xml missing the definition of type=main");
        	}
        	// The main section takes the package page's id, so the package page itself serves as
        	// the main section rather than a separate file being created.
        	mainEl.setAttribute("id", PACKAGE_ID);
        	String mainName = mainEl.getAttributeValue("name");
        	if(mainName==null||mainName.length()==0)
        	{
        		mainName=DEFAULT_MAIN_NAME;
        	}
        	pkgPage.setTemplate(master.getSectionTemplate("main"));
        	String tabIndex=null;
        	Element tabIndexEl = mainEl.getChild("tabIndex");
        	if(tabIndexEl!=null)
        	{
        		tabIndex = tabIndexEl.getText();
        	}
            // When the element gives no tab index, "1" is used only if the main template's page
            // data has no tabIndex child. Otherwise the null or empty value is passed on as is.
            if(tabIndex==null||tabIndex.length()==0)
            {
            	Document mainSection = master.getSectionPageData("main");
            	Element mainRoot = mainSection.getRootElement();
            	tabIndexEl = mainRoot.getChild("tabIndex");
            	if(tabIndexEl==null)
            	{
            		tabIndex="1";
            	}
            }
            pkgPage.addMainPage
        		(PACKAGE_ID, mainName, tabIndex);
        }
        else
        {
            // No main section: reset the main section's cache rules to the defaults.
        	master.setSectionCacheRules("main",master.getDefaultRules());
        }

    	// Process the section and page elements.
    	String type = null;
        List pkgList = packageList.getChildren();
        Iterator pkgListIt = pkgList.iterator();
        Page nextPage = null;
        Element nextEl = null;
        String elName = null;
        boolean coverFound = false;
        while (pkgListIt.hasNext()) { 
            nextEl = (Element) pkgListIt.next();
            type = nextEl.getAttributeValue("type");
            // Cover and main pages are handled previously
            if (type != null && (type.equals("main")||type.equals("cover"))) { 
                continue;
            }
            elName = nextEl.getName();
            if (elName.equals(SECTION_PREFIX)) { 
                // A section with a source directory has its files copied into data and is added
                // without the per-page save below, because its page data comes from the copied
                // files.
                if (nextEl.getAttributeValue(PageXML.SRCDIR_ATTR) != null){
                	nextPage = createPrebuiltSection(nextEl, pkgPage);
                	pkgPage.addPage(nextPage,this);
                	continue;
                }
                nextPage = createSection(nextEl);
            }
            else if (elName.equals(PAGE_PREFIX)) { 
                nextPage = createPage(nextEl);
            }
            else if (elName.equals("prebuiltPagesDir")) {
            	handlePrebuiltPages(nextEl.getText(), pkgPage);
            	continue;
            }
            pkgPage.addPage(nextPage,this);
            ((PepperPage)nextPage).save(true);
        }
        
        SortFilter.sortPage(pkgPage);
        // This final save records the child list in its sorted order.
        pkgPage.save(true);
        
    }

	/*
	 * This is for the cases other than 'section' and 'package' Pages.
	 * If the caller wants to pass an Object as the initialization value - 
	 *	- such as an InputStream or DataInputStream for files or a Document
	 *   they can pass a HashMap as the initData.
	 */
	public Page createPage(
    	String id, String name, String type, Object initData) 
    	throws Exception                              
    {
        // Only an empty id is rejected here; a null id fails with NullPointerException.
        if (id.length() <= 0) {
        	
            throw new InvalidPageException(INVALID_ID_MSG);
        }
        
        // A blankPage skips the template lookup, the initializer, the root check and the template
        // attributes. It is just a bare page element with noTemplate.
        if ("blankPage".equals(type)) {
            // This if for cases where no page content should be created. 
        	Element pageEl = new Element("page");
        	pageEl.setAttribute("id", id);
        	pageEl.setAttribute("name", name);
        	pageEl.setAttribute("type", type);
            
        	PepperPage page = new PepperPage(id, name, this,
                "noTemplate", new Document(pageEl));
            page.setBaseDir(baseDir);
            page.setClassLoader(cl);
            return page;
        }

    	Document pageData = master.getPageData(type);
    	if (pageData == null || !pageData.hasRootElement()) {
    	    throw new InvalidPageException(TEMPLATE_NOT_FOUND_MSG + type);
    	}

    	// Create the new page.
    	PepperPage page =
        	new PepperPage(id, name, this, master.getPageTemplate(type), pageData);
        page.setBaseDir(baseDir);
        page.setClassLoader(cl);

		// Initialize the page. 
		if (initData != null) { 
			// Get the name of the initializer class for this type. 
			String initClass = master.getPageInitClass(type);    
    		PageInitializer pageInit = null;
	        if (initClass.equals("DefaultPageInit") || 
                initClass.equals("DefaultPageInit")) {
	            pageInit = new DefaultPageInit();
	        } else if (initClass.endsWith("MediaPageInit")) {
	            pageInit = new MediaPageInit();
	        } else { 
    			// Get the Class object and instantiate the PageInitializer. 
    			Class klass = cl.loadClass(initClass);
    			try { 
                    pageInit = (PageInitializer) klass.newInstance();
    			} catch (ClassCastException e) { 
	            	throw new Exception(
                        "Couldn't create PageInitializer for " +
                        "page type=" + type + " because " + initClass +
                        " isn't a PageInitializer (ClassCastException)");
				}
	 		}
			// Call the initializing function of the class. 
            pageInit.initializeData(page, type, initData);
		}
  
		// See if init plugin created as valid page, if so, finish it.
        Document thePage = page.getPageData();
		// The root check and the standard settings are done while holding the document's monitor,
		// so code synchronizing on the same document never sees a half-finished page.
		synchronized(thePage) {
			Element root = thePage.getRootElement();
			if (root == null || !root.getName().equals("page")) { 
				throw new InvalidPageException(NO_PAGE_EL_MSG);
			}
			// OK, at this point have a valid page so set data from the
			// argument list, this way the plugin can't improperly override 
			// the standard settings, wether on purpose or not.
			page.setId(id);
			// A null name leaves whatever name the initializer set, whereas id and type are always
			// reset.
			if (name != null) { 
            	page.setName(name); 
			}
			page.setType(type);
			// But template override is not under user control, it is to allow
			// developers or advanced users to tweak the look.
            String templateOverride = root.getAttributeValue(
                "template");
			if (templateOverride != null) {
                page.setTemplateOverride(templateOverride);
			}
            
    		// These are applied after the initializer and after any readOnly/deletable the caller
    		// set, so the PageTemplates.xml values for this type are final.
    		List pageFileAttrs = master.getPagePageFileAttrs(type);
    		Iterator iter = pageFileAttrs.iterator(); 
    		while (iter.hasNext()) { 
            	Attribute attr = (Attribute) iter.next();
            	String attrName = attr.getName();
            	if (attrName.equals(READONLY_ATTR)) {
                	page.setReadOnly(attr.getBooleanValue());
            	} else if (attrName.equals(DELETABLE_ATTR)) { 
                	page.setDeletable(attr.getBooleanValue());
				}
            }
		}
        
        return page;
    }

    /*
     *  This method is used to create a 'section' page based on the information 
     *  in the section element. 
     */
    private SectionPage createSection (Element sectionEl) throws Exception { 
        String id  = sectionEl.getAttributeValue("id");
        // A missing or empty id becomes data/section plus the section counter, for example
        // data/section1 and then data/section2. The counter restarts at 1 in each
        // createPackagePages call.
        if (id == null || id.length() == 0) {
        	id=DATA_DIR + "/" + SECTION_PREFIX + sectionNum++;
        }
        String templateOverride = 
        	sectionEl.getAttributeValue("template");
        String name = sectionEl.getAttributeValue("name");
        // Set the type. 
        String type = sectionEl.getAttributeValue("type");
        if (type == null || type.length() <= 0) { 
            type = "default";
            sectionEl.setAttribute("type", type);
        }
        
        // The deletable attribute is stripped before the element goes to the builder as initData.
        // Only the exact strings "true" or "false" then override the template's setting; any other
        // value keeps it.
        String deletable = sectionEl.getAttributeValue(DELETABLE_ATTR);
        if (deletable != null) { 
            sectionEl.removeAttribute(DELETABLE_ATTR);
        }
        
        SectionPage sectionPage = createSection(id, name, type, sectionEl);
        if (templateOverride != null) { 
            sectionPage.setTemplateOverride(templateOverride);
        }
        if (deletable != null && deletable.equals("true")) { 
            sectionPage.setDeletable(true);
        } else if (deletable != null && deletable.equals("false")) { 
            sectionPage.setDeletable(false);
        }
        
        return sectionPage;
	}

    /*
     *  This method will create a page of type equal to the 'type' attribute
     *  and initialize it according to the information in the page element. 
     */
    Page createPage (Element pageEl) throws Exception { 
        String id  = pageEl.getAttributeValue("id");
        // Only a missing id is generated, as data/page plus the page counter, for example
        // data/page1. An empty id is passed on and rejected by createPage.
        if (id == null) { 
        	id=DATA_DIR + "/" + PAGE_PREFIX + pageNum++;
        }
        String templateOverride = 
        	pageEl.getAttributeValue("template");
        String name = pageEl.getAttributeValue("name");
        // Set the type. 
        String type = pageEl.getAttributeValue("type");
        if (type == null || type.length() <= 0) { 
            type = "default";
            pageEl.setAttribute("type", type);
        }
        
        Page page = createPage(id, name, type, pageEl);
        if (templateOverride != null) { 
            page.setTemplateOverride(templateOverride);
        }
        // If this is a proxy, then put in the proxied info.
        if(type.equals("proxy") ) {
            String targetPackageType = pageEl.getAttributeValue("targetPackage");
            String targetPageID = pageEl.getAttributeValue("targetPage");
            String targetArch = pageEl.getAttributeValue("arch");
            Element root = page.getPageData().getRootElement();
            root.setAttribute("targetPackage", targetPackageType);
            root.setAttribute("targetPage", targetPageID);
            if (targetArch != null) {
                root.setAttribute("arch", targetArch);
            }
        }
        return page;
	}

	/*
	 * This is for the cases other than 'page' Pages.
	 * If the caller wants to pass an Object as the initialization value - 
	 *	- such as an InputStream or DataInputStream for files or a Document
	 *   they can pass a HashMap as the initData.
	 */
	public SectionPage createSection(
    	String id, String name, String type, 
        Object initData) 
    throws Exception
    {
		if (id.length() <= 0) {
            throw new InvalidPageException(INVALID_ID_MSG);
        }
        List  sectionTypes = master.getSectionTypes();
        // The type must be declared as a section type in PageTemplates.xml; an undeclared type
        // fails before any page object is made.
        if (!sectionTypes.contains(type)) { 
            throw new InvalidPageException(
            	"PageTemplates.xml missing the definition of type=" + type);
        }
        SectionPage section = null;

        if ( type.equals(PROGRAM_SECTION_TYPE) ) {
            section = new ProgramListingSectionPage(id, packageId);
        } else {
           section = new SectionPage(id, packageId);
        }
        
        section.setId(id);
        section.setName(name);
        section.setType(type);
        section.setPackageName(master.getPackageName());
        section.setPackageVersion(master.getPackageVersion());
        section.setTemplate(master.getSectionTemplate(type));
        section.setDefaultType(master.getSectionPageType(type));
        
    	// For sections, the template's readOnly and deletable settings are applied before the
    	// builder or initializer runs, so that code can still change them. For pages, they are
    	// applied after the initializer and always win.
    	List pageFileAttrs = master.getSectionPageFileAttrs(type);
    	Iterator iter = pageFileAttrs.iterator();
        while (iter.hasNext()) { 
            Attribute attr = (Attribute) iter.next();
            String attrName = attr.getName();
            if (attrName.equals(READONLY_ATTR)) {
                section.setReadOnly(attr.getBooleanValue());
            } else if (attrName.equals(DELETABLE_ATTR)) {
                section.setDeletable(attr.getBooleanValue());
            }
        }
    
        section.setPageData(master.getSectionPageData(type));
        section.setBaseDir(baseDir);	
        section.setClassLoader(cl);

		List pageTypes = master.getSectionPageTypes(type);
		if (pageTypes != null) { 
			section.setSupportedPageTypes(pageTypes); 
		}
        
        // Initialize the section.
		if (initData != null) { 
            // Once createPackagePages has run, buildPackage stays true for the life of this
            // service. From then on, Element initData goes to the section builder and any other
            // initData goes to the section initializer.
            if (buildPackage && initData instanceof Element) {
				SectionBuilder builder = null;
                String sectionBuildClass =  
                    master.getSectionBuildClass(type);
                if (sectionBuildClass.equals("DefaultSectionBuilder")) {
                    builder = new DefaultSectionBuilder();
                }
                else {
        			Class klass = cl.loadClass(sectionBuildClass);
		    	  	builder = (SectionBuilder) klass.newInstance();
                }
				// Now call the initializing function of the class. 
                builder.buildSection(this, section, type, (Element) initData, true);
            } else {
            	    PageInitializer sectionInit = null;
                String sectionInitClass = 
                    master.getSectionInitClass(type);
                if (sectionInitClass.equals("DefaultPageInit")) {
                    sectionInit = new DefaultPageInit();
                }
                else {
        			Class klass = cl.loadClass(sectionInitClass);
		    	  	sectionInit = (PageInitializer) klass.newInstance();
        		}
            	// Now call the initializing function of the class. 
                sectionInit.initializeData(section, type, initData);
            }
		}
  
		// See if init plugin created as valid section, if so, finish it.
        Document theSection = section.getPageData();
		synchronized(theSection) {
			Element root = theSection.getRootElement();
			if (root == null || 
                !root.getName().equals("section")) {
				throw new InvalidPageException(NO_SECTION_EL_MSG);
			}
			
			// OK, at this point have a valid section so set data from the
			// argument list, this way the plugin can't improperly override 
			// the standard settings, wether on purpose or not.
            section.setId(id);
            // Unlike createPage, name is set even when null.
            section.setName(name);
            section.setType(type);
            // But template override is not under user control, it is to allow
			// developers or advanced users to tweak the look.
            String templateOverride = root.getAttributeValue(
                "template");
			if (templateOverride != null) {
                section.setTemplateOverride(templateOverride);
			}
		}
        // Reorganize the pages in the section.
        SortFilter.sortPage(section);
        return section;
	}

	public PageTemplates getPageTemplates() {
		return master;	
	}

	public Page loadPage(String pageId) throws Exception { 
    	PepperPage page = new PepperPage(pageId,packageId);
        page.setBaseDir(baseDir);
		page.setClassLoader(cl);
    	page.load();
		return page;
	}
    
    /*
     *  This is used to load a page from a 'File' or a 'InputStream'.
     */
    static public Page loadPage(File file) throws Exception { 
    	PepperPage page = new PepperPage(file);       
        page.load();
		return page;
    }

    /*
     *  This is used to load a page from a 'File' or a 'InputStream'.
     */
    static public Page loadPage(InputStream in) throws Exception { 
       	PepperPage page = new PepperPage(in);
        page.load();
		return page;
    }
    
	// ------------------- Methods Related to PackageXML Support Below Here ------------------- 

    public SectionPage loadSectionPage(String pageId) throws Exception { 
		SectionPage page = new SectionPage(pageId, packageId);
		page.setBaseDir(baseDir);
		page.setClassLoader(cl);
		page.load();
		return page;
	}

    public ContentSectionPage loadPackagePage(String pageId) throws Exception { 
		ContentSectionPage page = new ContentSectionPage(pageId, packageId);
		page.setBaseDir(baseDir);
		page.setClassLoader(cl);
		page.load();
		return page;
	}
	
    /*
     *  Creates an unloaded page object whose class depends on the page
     *  element's type attribute.
     */
    public Page makePage(Element pageElem) {
		Page newPage = null;
		// First check for cover or Proxy pages since they have to be created differently.
		
		String type = pageElem.getAttributeValue("type");
		String pageId = pageElem.getAttributeValue("id");
		String templateOverride = pageElem.getAttributeValue("template");
		if (type != null && type.equals("cover")) {
			if(log.isDebugEnabled()){
				log.debug("CoverPage, id - " + pageId);
			}
			newPage = new CoverPage(pageId,packageId);
		} else if(type != null && type.equals("proxy")) {
			String targetPackageType = pageElem.getAttributeValue("targetPackage");
			String targetPageID = pageElem.getAttributeValue("targetPage");
			newPage = new ProxyPage(packageId, pageId, targetPackageType, targetPageID);
		} else {
			newPage = new PepperPage(pageId,packageId);
		}
        newPage.setBaseDir(baseDir);
		newPage.setClassLoader(cl);
		if (templateOverride != null) {
			newPage.setTemplateOverride(templateOverride);
		}
		return newPage;
	}
	
	/*
     *  Creates an unloaded section page object whose class depends on the
     *  section element's sub-sections and type attribute.
     */
    public Page makeSectionPage(String pagePath, Element sectionElement) {
		boolean containsSubsections = false;
		boolean programSection = false;
		boolean proxySection = false;
		String templateOverride = null;
		
		Page page = null;
		
		try {
			//First check whether the section contains sub-sections or has a program
			//listing type.
			if (sectionElement != null ) {
				templateOverride = sectionElement.getAttributeValue("template");
				//Check whether the section contains sub-sections
				List theChildren = sectionElement.getChildren("section");
				// Precedence is sub-sections first, then the program listing type, then proxy,
				// then a plain SectionPage. A null element gives a plain SectionPage.
				if (theChildren != null && theChildren.size() > 0) {
					containsSubsections = true;
				} 
				// ...or, check whether the section has a type ProgramSectionPage
				else {
					String sectionType = sectionElement.getAttributeValue("type");
					if (sectionType != null && sectionType.equals(PROGRAM_SECTION_TYPE)) {
						programSection = true;
					} else if(sectionType != null  && 
						sectionType.equals("proxy")) {
						proxySection = true;
					}
				}   
			}
			if (containsSubsections) { 
				page = new ContentSectionPage(pagePath,packageId);
				if(log.isDebugEnabled()){
					log.debug("making new ContentSectionPage - " + pagePath);
				}
			} else if ( programSection ) {
			    page = new ProgramListingSectionPage(pagePath,packageId);
				if(log.isDebugEnabled()){
					log.debug("making new ProgramListingSectionPage - " + pagePath);
				}
			} else if(proxySection) {
				String targetPackageType = sectionElement.getAttributeValue("targetPackage");
				String targetPageID = sectionElement.getAttributeValue("targetPage");
				page = new ProxyPage(packageId, pagePath, targetPackageType, targetPageID);
			} else {
				page = new SectionPage(pagePath,packageId);
				if(log.isDebugEnabled()){
					log.debug("making new SectionPage - " + pagePath);
				}
			}
			page.setBaseDir(baseDir);
			page.setClassLoader(cl);
			if (templateOverride != null) {
				page.setTemplateOverride(templateOverride);
			}
			return page;
		} catch (Exception e) {
			// Any failure is logged and null is returned, so callers must check for null instead
			// of catching an exception.
			log.error("Error making section page", e);
		}
		return null;
	}

	Page buildCoverPage(Element packageList) throws Exception { 
        List pageEls = packageList.getChildren("page");
    	String type = null;
        Element pageEl = null;
        boolean coverFound = false;
        // Only page children are scanned, and the first cover wins. A page without a type before
        // the cover throws, while pages after it are not checked here.
        for (int i = 0; i < pageEls.size(); i++) { 
            pageEl = (Element) pageEls.get(i);
            type = pageEl.getAttributeValue("type");
            if (type == null || type.length() == 0) { 
                throw new Exception(BAD_FACTORY_FILE + 
                        " section element with no type attribute.");
            }
            if (type.equals("cover")) { 
            	coverFound = true;
                break;    
            }
        }
        if (!coverFound) { 
            return null;
        }
    	
        // Defaults for id and name are written back into the element so later readers of
        // packageList see the same values.
        String id  = pageEl.getAttributeValue("id");
        if (id == null || id.length() == 0) { 
            id = DEFAULT_COVER_ID;
            pageEl.setAttribute("id", id);
        }
        String name = pageEl.getAttributeValue("name");
        if (name == null || name.length() == 0) { 
            name = DEFAULT_COVER_NAME;
            pageEl.setAttribute("name", name);
        }
    	String template = pageEl.getAttributeValue("template");
        if (template != null && template.length() != 0) { 
            pageEl.setAttribute("template", template);
        }
        
        // Handle the title (if there is one) processing
        // may eventually move into the generic create page.
        String title = null;
        Element coverTitleEl = pageEl.getChild("title");
        if (coverTitleEl != null) {
            title = coverTitleEl.getText();
        }
        if (title == null || title.length() == 0) {
            title = DEFAULT_COVER_TITLE;
        }
        HashMap initData = new HashMap();
        // The title goes to the cover initializer keyed by the /page/title XPath. It falls back to
        // "Cover" when the title element is missing or empty.
        initData.put(TITLE_XPATH, title);
        
        return createPage(id, name, "cover", initData);
    }

    String getBaseDir() {
        return baseDir;
    }
    
    /*
     *  This gets the directory from which the FactoryBuild.xml file was 
     *   loaded.
     */     
    String getFactoryBuildDir() {
        return factoryBuildDir;
    }
    
    private Element findMainSection(Element packageList) throws Exception { 
        List sectionEls = packageList.getChildren("section");
    	String type = null;
        Element sectionEl = null;
        // The first section typed main is returned. Any untyped section before it fails the whole
        // build.
        for (int i = 0; i < sectionEls.size(); i++) { 
            sectionEl = (Element) sectionEls.get(i);
            type = sectionEl.getAttributeValue("type");
            if (type == null || type.length() == 0) { 
                throw new Exception(BAD_FACTORY_FILE + 
                        " section element with no type attribute.");
            }
            if (type.equals("main")) { 
                return sectionEl;    
            }
        }
        return null;
    }


    private Element loadPackageList(String path) throws Exception { 
        Document doc = null;
        
        File factoryBuildFile = new File(path);
    	if (factoryBuildFile.exists()) { 
            doc = JDOMUtils.parse(factoryBuildFile);
            String parent = factoryBuildFile.getParent();
            // Get the parent directory as an absolute path
            File parentDir = new File(parent);
            // This records the FactoryBuild.xml directory before the document is validated.
            // handlePrebuiltPages and createPrebuiltSection resolve their relative directory names
            // against it.
            factoryBuildDir = parentDir.getAbsolutePath();
        	Element rootElement = doc.getRootElement(); 
            if (rootElement == null) { 
                throw new Exception(BAD_FACTORY_FILE + "no root element.");
            }
            // The file must have a factoryBuild root with a packageList child; anything else
            // aborts the build.
            if (!"factoryBuild".equals(rootElement.getName())) { 
                throw new Exception(BAD_FACTORY_FILE + "invalid root element.");
            }
        	Element pkgListEl = rootElement.getChild("packageList"); 
            if (pkgListEl == null) { 
                throw new Exception(BAD_FACTORY_FILE + "no PackageList element.");
            }
        	return pkgListEl;
		} else {
    		throw new Exception(NO_FACTORY_FILE + path); 
		}
    }
    
    /*
     *  Copies a directory of pre-built pages, relative to the directory of the
     *  FactoryBuild.xml file, into the data directory and adds its pages to
     *  the given section.
     */
    public void handlePrebuiltPages(String dirName, SectionPage newSection) 
    throws Exception { 
        // If no FactoryBuild.xml has been loaded, factoryBuildDir is null, and the File
        // constructor then treats dirName as a path of its own.
        File prebuiltDir = new File(getFactoryBuildDir(), dirName);
        File targetDir = new File(getBaseDir(), DATA_DIR + "/");
        processPrebuiltPages(prebuiltDir, targetDir, newSection);
    }
    
    private SectionPage createPrebuiltSection(
    		Element sectionEl, SectionPage mainSection) 
        throws Exception 
    { 
        String id  = sectionEl.getAttributeValue("id");
        String name = sectionEl.getAttributeValue("name");
        String type = sectionEl.getAttributeValue("type");
        if (type == null || type.length() <= 0) { 
            type = "default";
            sectionEl.setAttribute("type", type);
        }
        String dirName = sectionEl.getAttributeValue(PageXML.SRCDIR_ATTR);
        File pbsDir = new File(getFactoryBuildDir(), dirName);
        if (!pbsDir.exists()) { 
            throw new Exception(NO_PREBUILT_DIR + 
            		pbsDir.getAbsolutePath());
        } else if (!pbsDir.isDirectory()) { 
            throw new Exception(INVALID_PREBUILT_DIR + 
            		pbsDir.getAbsolutePath());
        }
        File targetDir = new File(getBaseDir(), DATA_DIR + "/" );
        // The directory's contents are copied into data before the section is created, so the
        // builder can read the copied files.
        copyFiles(pbsDir, targetDir);
        SectionPage sectionPage = createSection(id, name, type, sectionEl);
        return sectionPage;
	}
	
	/*
	 * Copy the files and directories under srcDir to the destDir (so that srcDir
	 * is not retained). But filter out any directory called 'CVS' to make source 
	 * control easier.
	 */
	private void copyFiles (File srcDir, File destDir) throws Exception {  
		File [] files = srcDir.listFiles();
		File destFile = null;
		String fileName = null;
		for (int i = 0; i < files.length; i++) { 
            fileName = files[i].getName();
    		destFile = new File(destDir, fileName);
    		if (files[i].isDirectory()) {
    			// Don't create 'CVS' dirs.
    			if (!fileName.equals(CVS_DIR)) { 
                	if (!destFile.exists()) {
                    	destFile.mkdir();
                	}
                	copyFiles(files[i], destFile);
    			}
    		} else {  
        		destFile.createNewFile();
            	FileUtils.copyFile(files[i], destFile, 65536);
    		}
        }		
    }
	
    private void processPrebuiltPages(File prebuiltPages, File targetDir,
    		SectionPage newSection) 				
        throws Exception {
        if (!prebuiltPages.exists()) { 
            throw new Exception(NO_PREBUILT_DIR + 
            		prebuiltPages.getAbsolutePath());
        } else if (!prebuiltPages.isDirectory()) { 
            throw new Exception(INVALID_PREBUILT_DIR + 
            		prebuiltPages.getAbsolutePath());
        }
        Document pageData = null;
    	Element pageRoot = null;
        File [] files = prebuiltPages.listFiles();
        Page page = null;
        String pageId = null;
        String absPath = null;
        String fileName = null;
        File destFile = null;
        int dataDirIndex = 0;
        int extIndex = 0;
        boolean pageFound;
        for (int i = 0; i < files.length; i++) { 
            fileName = files[i].getName();
    		destFile = new File(targetDir, fileName);
    		if (files[i].isDirectory()) {
    			// Skip 'CVS' directories.
    			if (!fileName.equals(CVS_DIR)) { 
                	if (!destFile.exists()) {
                    	destFile.mkdir();
                	}
                	// Nested directories are processed with the same section, so every page found
                	// at any depth is added to newSection.
                	processPrebuiltPages(files[i], destFile, newSection);
    			}
    		} else {
        		destFile.createNewFile();
            	FileUtils.copyFile(files[i], destFile, 65536);
            	// Load xml files as pages; documents without a <page> root are skipped.
            	if (fileName.endsWith(".xml")) {
            		absPath = destFile.getAbsolutePath();
                	if (log.isDebugEnabled()) { 
            			log.debug("Absolute path of target is - " + absPath);
                	}
            		// The page id is the copied file's absolute path from the first "data" after
            		// the base directory onward,
            		// minus ".xml", with '/' separators. For example,
            		// /srv/base/data/guide/intro.xml gives data/guide/intro, the same id that
            		// loadPage resolves under baseDir.
            		extIndex = absPath.indexOf(".xml");
            		dataDirIndex = absPath.indexOf(DATA_DIR, new File(getBaseDir(), DATA_DIR)
            				.getAbsoluteFile().getParent().length());
            		if (dataDirIndex == -1) { 
            			log.error(NO_DATA_DIR_MSG + absPath);
            			// This abandons the rest of this directory's files, not just this one.
            			// Files already copied stay on disk.
            			return;
            		}
            		pageId = absPath.substring(dataDirIndex, extIndex).
            			replace(File.separatorChar, '/');
                	if (log.isDebugEnabled()) { 
            			log.debug("pageId of target is - " + pageId);
                	}
                    page = loadPage(pageId);
                	pageData = page.getPageData();
                	pageFound = true;
                	synchronized(pageData) { 
            			pageRoot = pageData.getRootElement();
            			// Copied XML files whose root is not page stay in data but are not added
            			// to the section.
            			if (!pageRoot.getName().equals("page")) { 
            				pageFound = false;
            			}
                	}
            		if (pageFound) { 
                		// The id is reset to the path-derived value before saving so the saved
                		// page matches where it was found.
                		page.setId(pageId);
                        // this will throw exception if it fails.
            			((PepperPage)page).save(true);
                        newSection.addPage(page,this);
            		}
            	}
    		}
        }
    }
}
