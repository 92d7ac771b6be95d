package com.pelnono.platform.page;

import com.pelnono.platform.util.Env;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class makes it possible to maintain a number of 
 * default pages and can be used to make sure that all
 * pages of a certain type have exactly the same structure
 * With this class, the data is read from a PageTemplate
 * file.
 */
public class PageTemplates {
	
	// structural XML
	private static final String PAGE_TEMPLATES_EL = "pageTemplates";
	private static final String PACKAGE_NAME_EL = "packageName";
	private static final String PACKAGE_VERSION_EL = "packageVersion";
	private static final String BASE_PAGE_EL = "basePage";
	private static final String SECTION_PAGE_EL = "sectionPage";
	private static final String PAGE_FILE_ATTRS_EL = "pageFileAttrs";
	private static final String DEFAULT_SECTION_TYPE_EL = "defaultNewSectionType";	
	
	private static final String BUILD_INIT_CLASS_EL = "buildClass";
	private static final String PAGE_INIT_CLASS_EL = "initClass";
	
	// default values
	private static final String DEFAULT_COVER_TEMPLATE = "design/cover.xsl";
	private static final String DEFAULT_MAIN_TEMPLATE = "design/main.xsl";
	private static final String DEFAULT_SECTION_TEMPLATE = "design/section.xsl";
	private static final String DEFAULT_PAGE_TEMPLATE = "design/page.xsl";
	public static final String DEFAULT_PAGE_INIT_PLUGIN = "DefaultPageInit";
	public static final String DEFAULT_SECTION_BUILD_PLUGIN = "DefaultSectionBuilder";
	/**
	 * Sections run with the same plugin name as page initialization.
	 */
	public static final String DEFAULT_SECTION_RUN_PLUGIN = DEFAULT_PAGE_INIT_PLUGIN;
	public static final String MEDIA_PAGE_INIT_PLUGIN = "MediaPageInit";
	
	// general Strings
	private static final String DEFAULT_STRING = "default";
	private static final String COMMA = ",";
	private static final String BAD_MASTER_FILE = "MasterPackageFile corrupted - ";

	// Definitions ======================================================
	public static final String NO_NEW_SECTIONS_TYPE = "NO_NEW_SECTIONS";
	
	// Membervariables ======================================================
	private String path = null;
	private String packageName = null;
	private String packageID; 
	/**
	 * This field is static, so every instance shares one version: load() or setPackageVersion() on
	 * any instance changes what getPackageVersion() returns for all of them.
	 */
	private static String packageVersion = null;
	private String defaultNewSectionType = null;
	private ArrayList sectionTypes;
	private HashMap sectionCacheRules = null;
	private HashMap sectionPageFileAttrs = null;
	private HashMap sectionTemplate = null;
	private HashMap sectionBuildClass = null;
	private HashMap sectionInitClass = null;
	private HashMap sectionDefaultPageType = null;
	private HashMap sectionData = null;
	private HashMap sectionPageTypes = null;
	private ArrayList pageTypes;
	private HashMap pageInitClass = null;
	private HashMap pageTemplate = null;
	private HashMap pageData = null;
	private HashMap pagePageFileAttrs = null;
	
	
	// Constructors =========================================================
	private PageTemplates() {
		path = null;
		packageName = null;
		// This clears the shared static version, so constructing any new instance resets the
		// version seen through every other instance until a load() runs.
		packageVersion = null;		
		defaultNewSectionType = null;		
		sectionCacheRules = null;
		sectionPageFileAttrs = null;
		sectionTemplate = null;
		sectionBuildClass = null;
		sectionInitClass = null;
		sectionDefaultPageType = null;
		sectionPageTypes = null;
		sectionData = null;
		pageInitClass = null;
		pageTemplate = null;
		pageData = null;
		packageID = null;
		pagePageFileAttrs = null;
	}
/**
 * Constructor of this class
 * 
 * @param path - Fully qualified path to pageTemplates file
 */
	public PageTemplates(String packageID, String path) throws IOException {
		this();
		//verify that the path is not empty
		if (path == null || path.length() < 1) {
			throw new IOException("path length must be greater than 0.");
		}
		this.path = path;
		this.packageID = packageID;
	}

	/**
	 * At the moment it is not possible to alter an
	 * existing PageTemplates file; this method does nothing.
	 *
	 */
	public void save() {
	}

	/**
	 * Returns the path of the PageTemplates file.
	 * 
	 * @return String - The path to the file.
	 */
	public String getPath() {
		return path;
	}
/**
 * The name of the package of page templates.
 */
	public String getPackageName() {
		return packageName;
	}
/**
 * The name of the package of page templates.
 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
/**
 * Version of the package of page templates.
 */
	public static String getPackageVersion() {
		return packageVersion;
	}
/**
 * Version of the package of page templates.
 */
	public void setPackageVersion(String packageVersion) {
		PageTemplates.packageVersion = packageVersion;
	}
/**
 * The default type for new sections.
 */
	public String getDefaultNewSectionType() {
		return defaultNewSectionType;
	}
/**
 * A list of all the sections types.
 */
	public List getSectionTypes() {
		// This returns the internal list itself, or null before load() or when the file has no
		// sectionPage elements.
		return sectionTypes;
	}
/**
 * All sections of a certain type share the same structure.
 * This method gets the default template (used to build the
 * section) for this type
 *
 * @param sectionType - The type of the section
 */
	public String getSectionTemplate(String sectionType) {
		String template = null;
		
		if (sectionTemplate != null) { 
			template = (String) sectionTemplate.get(sectionType);
		}
		
		if (template == null) {
			return PageTemplates.DEFAULT_SECTION_TEMPLATE;
		}
		
		return template;
	}
/**
 * Set the default template (used to build a section of)
 * for a certain type
 *
 * @param sectionType - The type of the section
 * @param template - Path of the template file (usually .xsl)
 */
	public void setSectionTemplate(String sectionType, String template) {
		if (sectionTemplate == null) {
			sectionTemplate = new HashMap();
		}
		
		// Entries set here are cleared only by replacing them. load() overwrites them for each
		// type it reads.
		sectionTemplate.put(sectionType, template);
	}
/**
 * If a page is part of a section, the section type determines
 * which page types for a Pepper document are supported.
 * This method retrieves all the page types allowed for
 * a certain section type 
 *
 * @param sectionType - The type of the section
 */
	public List getSectionPageTypes(String sectionType) {
		// The result is null when the type has no supportedPageTypes entry, so callers must treat
		// null differently from an empty list.
		List pageTypes = null;
		
		if (sectionPageTypes != null) {
			String typesString = 
				(String) sectionPageTypes.get(sectionType);

			if (typesString != null) {
				pageTypes = new ArrayList();

				//split the comma-separated types into the list
				StringTokenizer tk = new StringTokenizer(typesString, PageTemplates.COMMA);

				while (tk.hasMoreTokens() == true) {
					pageTypes.add(tk.nextToken());
				}
			}
		}
		
		return pageTypes;
	}
/**
 * If a page is part of a section, the section type determines
 * which page types for a Pepper document are supported.
 * This method sets all the page types allowed for
 * a certain section type 
 *
 * @param sectionType - The type of the section
 * @param pageTypes - A list of page type Strings
 */
	public void setSectionPageTypes(String sectionType, List pageTypes) {
		if (sectionPageTypes == null) {
			sectionPageTypes = new HashMap();
		}

		// The types are joined with commas so that the getter can split them back. For example,
		// [cover, text] becomes "cover,text", and an empty list becomes "", which the getter reads
		// as an empty list. A type containing a comma would come back as two types.
		StringBuffer tmpBuffer = new StringBuffer();
		for (int i = 0, numPageTypes = pageTypes.size(); i < numPageTypes; i++) {
			tmpBuffer.append((String) pageTypes.get(i));

			if (i < (numPageTypes - 1)) {
				tmpBuffer.append(COMMA);
			}
		}
		
		sectionPageTypes.put(sectionType, tmpBuffer.toString());
	}
/**
 * This methods gets the cacheRules for a certain section type
 * The cacheRule determines which and whether data must be 
 * added to an xml 'sectionpage' in the defaultDb
 *
 * @param sectionType - The type of the section
 */
	public List getSectionCacheRules(String sectionType) {
		List cacheRules = null;
		List result = new ArrayList();
		
		if (sectionCacheRules != null) { 
			cacheRules = (List) sectionCacheRules.get(sectionType);
		}
		
		if (cacheRules != null) {
			Iterator it = cacheRules.iterator();
			Element cacheRulesEl = null;
			
			while (it.hasNext()) {
				cacheRulesEl = (Element) it.next();
				// Clones are returned so that callers can attach or modify the elements without
				// changing the stored rules or their original parent.
				result.add(cacheRulesEl.clone());
			}
			
			return result;
		}
		
		// An unknown type yields null, while an empty list means the type exists with no
		// cacheRules. Callers can fall back to getDefaultRules() on null.
		return null;	}

	// default cacherules for sectionPages - if no rules defined
	// default cacherules are : <cacheRules match="section"><apply>@*</apply></cacheRules>
	public List getDefaultRules(){
		List cacheRule = new ArrayList();
		// The rules are built fresh on each call, so callers may modify the result freely.
		Element rulesEl = new Element("cacheRules");
		rulesEl.setAttribute("match", "section");
		Element applyEl = new Element("apply");
		applyEl.setText("@*");
		rulesEl.addContent(applyEl);
		cacheRule.add(rulesEl.clone());

		return cacheRule;
	}

/**
 * Sets the cacheRules for a certain section type
 * The cacheRule determines which and whether data must be 
 * added to an xml 'sectionpage' in the defaultDb
 *
 * @param sectionType - The type of the section
 * @param cacheRules - A jdom 'cacheRules' element
 */
	public void setSectionCacheRules(String sectionType, List cacheRules) {
		if (sectionCacheRules == null) {
			sectionCacheRules = new HashMap();
		}
		
		sectionCacheRules.put(sectionType, cacheRules);
	}
	
/**
 * This methods gets the page file attrs for a certain section type
 * These parameters are used by the PageFactory to build the 
 * xml 'pageFile' element 
 *
 * @param sectionType - The type of the section
 */
	public List getSectionPageFileAttrs(String sectionType) {
		List pageFileAttrs = null;
		List result = new ArrayList();
		
		if (sectionPageFileAttrs != null) { 
			pageFileAttrs = (List) sectionPageFileAttrs.get(sectionType);
		}
		
		if (pageFileAttrs != null) {
			Iterator it = pageFileAttrs.iterator();
			Attribute pageFileAttr = null;
			
			while (it.hasNext()) {
				pageFileAttr = (Attribute) it.next();
				// Each attribute is cloned so that callers get copies without a parent that they
				// can add to their own pageFile element. The result is an empty list, never null,
				// when nothing is stored.
				result.add(pageFileAttr.clone());
			}			
		}
		
		return result;
	}
	
/**
 * Sets the page file attrs for a certain section type
 * These parameters are used by the PageFactory to build the 
 * xml 'pageFile' element 
 *
 * @param sectionType - The type of the section
 * @param pageFileAttrs - A list of jdom 'attributes' 
 */
	public void setSectionPageFileAttrs(String sectionType, List pageFileAttrs) {
		if (sectionPageFileAttrs == null) {
			sectionPageFileAttrs = new HashMap();
		}
		
		sectionPageFileAttrs.put(sectionType, pageFileAttrs);
	}
	
/**
 * Returns the name of the class used to initialize 
 * a new section of a certain type. 
 *
 * @param sectionType - The type of the section
 */
	public String getSectionBuildClass(String sectionType) {
		String initClass = null;
		
		if (sectionBuildClass != null) { 
			initClass = (String) sectionBuildClass.get(sectionType);
		}
		if (initClass != null) {
			return initClass;
		}
		
		return PageTemplates.DEFAULT_SECTION_BUILD_PLUGIN;
	}
	
/**
 * Sets the name of the class used to initialize 
 * a new section of a certain type.
 *
 * @param sectionType - The type of the section
 * @param initClass - The name of a Class
 */
	public void setSectionBuildClass(String sectionType, String initClass) {
		if (sectionBuildClass == null) {
			sectionBuildClass = new HashMap();
		}
		
		sectionBuildClass.put(sectionType, initClass);
	}
	
/**
 * Returns the name of the class used to initialize 
 * a new section of a certain type. 
 *
 * @param sectionType - The type of the section
 */
	public String getSectionInitClass(String sectionType) {
		String initClass = null;
		
		if (sectionInitClass != null) { 
			initClass = (String) sectionInitClass.get(sectionType);
		}
		if (initClass != null) {
			return initClass;
		}
		
		return PageTemplates.DEFAULT_PAGE_INIT_PLUGIN;
	}
	
/**
 * Sets the name of the class used to initialize 
 * a new section of a certain type.
 *
 * @param sectionType - The type of the section
 * @param initClass - The name of a Class
 */
	public void setSectionInitClass(String sectionType, String initClass) {
		if (sectionInitClass == null) {
			sectionInitClass = new HashMap();
		}
		
		sectionInitClass.put(sectionType, initClass);
	}
	
/**
 * Returns the type of default page in a section
 *
 * @param sectionType - The type of the section
 */
	public String getSectionPageType(String sectionType) {
		String pageType = null;
		
		if (sectionDefaultPageType != null) { 
			pageType = (String) sectionDefaultPageType.get(sectionType);
		}
		if (pageType != null) {
			return pageType;
		}
		
		return PageTemplates.DEFAULT_STRING;
	}
	
/**
 * Sets the type of default page in a section
 *
 * @param sectionType - The type of the section
 * @param pageType - A String defining the page type
 */
	public void setSectionPageType(String sectionType, String pageType) {
		if (sectionDefaultPageType == null) {
			sectionDefaultPageType = new HashMap();
		}
		
		sectionDefaultPageType.put(sectionType, pageType);
	}

/**
 * This method returns the page data associated with a 
 * certain section type. The matching content is usually
 * used when creating a new section.
 *
 * @param sectionType - The type of the section
 */
	public Document getSectionPageData(String sectionType) {
		Document pageData = null;
		
		if (sectionData != null) { 
			pageData = (Document) sectionData.get(sectionType);
		}
		if (pageData != null) {
			// A clone is returned so that callers cannot alter the stored section content. An
			// unknown type gives null here, while getPageData returns an empty Document.
			return (Document) pageData.clone();
		}
		
		return null;
	}
	
/**
 * This method sets the page data associated with a 
 * certain section type. The matching content is usually
 * used when creating a new section.
 *
 * @param sectionType - The type of the section
 * @param pageData - A jdom 'document' element.
 */
	public void setSectionPageData(String sectionType, Document pageData) {
		if (sectionData == null) {
			sectionData = new HashMap();
		}
		
		sectionData.put(sectionType, pageData);
	}
	
/**
 * This method retrieves all the types defined for a page
 */
	public List getPageTypes() {
		// This returns the internal list, which may contain repeated types. It is null before
		// load() or when no basePage exists.
		return pageTypes;
	}
/**
 * This method gets the class name of the init class for a page.
 * The class will be instantiated when creating the page.
 *
 * @param pageType - A String defining the page type
 */
	public String getPageInitClass(String pageType) {
		String initClass = null;
		
		if (pageInitClass != null) { 
			initClass = (String) pageInitClass.get(pageType);
		}
		
		// Page init classes treat an empty string like a missing entry. The section getters fall
		// back to their defaults only on null.
		if (initClass == null || initClass.length() <= 0) {
			// Use the default value if one isn't given.
			initClass = DEFAULT_PAGE_INIT_PLUGIN;
		}
		
		return initClass;
	}
/**
 * This method sets the class name of the init class for a page.
 * The class will be instantiated when creating the page.
 *
 * @param pageType - A String defining the page type
 * @param initClass - Class Name
 */
	public void setPageInitClass(String pageType, String initClass) {
		if (pageInitClass == null) {
			pageInitClass = new HashMap();
		}
		
		pageInitClass.put(pageType, initClass);
	}	

/**
 * This method returns the template file needed
 * to build a page
 *
 * @param pageType - A String defining the page type 
 */
	public String getPageTemplate(String pageType) {
		String template = null;
		
		if (pageTemplate != null) { 
			template = (String) pageTemplate.get(pageType);
		}
		
		if (template != null) {
			return template;
		}
		
		return PageTemplates.DEFAULT_PAGE_TEMPLATE;
	}

/**
 * This method sets the template file needed
 * to build a page
 *
 * @param pageType - A String defining the page type 
 * @param template - The path to a
 * template file (.xsl)
 */
	public void setPageTemplate(String pageType, String template) {
		if (pageTemplate == null) {
			pageTemplate = new HashMap();
		}
		
		pageTemplate.put(pageType, template);
	}
	
/**
 * This gets the initial content for a new page
 *
 * @param pageType - The type of the page as defined in
 * the PageTemplate file.
 */
	public Document getPageData(String pageType) {
		Document retPageData = null;
		
		if (pageData != null) {
			retPageData = (Document) pageData.get(pageType);
		}
		
		if (retPageData != null) {
			return (Document) retPageData.clone();
		}
		
		// An unknown page type yields a new Document with no root element, never null.
		return new Document();
	}
/**
 * This sets the initial content for a new page
 *
 * @param pageType - The type of the page as defined in
 * the PageTemplate file.
 * @param newPage - A jdom document
 */	
	public void setPageData(String pageType, Document newPage) {
		if (pageData == null) {
			pageData = new HashMap();
		}
		
		pageData.put(pageType, newPage);
	}

	/**
 * This methods gets the page file attrs for a certain page type
 * These parameters are used by the PageFactory to build the 
 * xml 'pageFile' element 
 *
 * @param pageType - The type of the page
 */
	public List getPagePageFileAttrs(String pageType) {
		List pageFileAttrs = null;
		List result = new ArrayList();
		
		if (pagePageFileAttrs != null) { 
			pageFileAttrs = (List) pagePageFileAttrs.get(pageType);
		}
		
		if (pageFileAttrs != null) {
			Iterator it = pageFileAttrs.iterator();
			Attribute pageFileAttr = null;
			
			while (it.hasNext()) {
				pageFileAttr = (Attribute) it.next();
				result.add(pageFileAttr.clone());
			}			
		}
		
		return result;
	}
	
/**
 * Sets the page file attrs for a certain page type
 * These parameters are used by the PageFactory to build the 
 * xml 'pageFile' element 
 *
 * @param pageType - The type of the page
 * @param pageFileAttrs - A list of jdom 'attributes' 
 */
	public void setPagePageFileAttrs(String pageType, List pageFileAttrs) {
		if (pagePageFileAttrs == null) {
			pagePageFileAttrs = new HashMap();
		}
		
		pagePageFileAttrs.put(pageType, pageFileAttrs);
	}

/**
 * This method loads and parses the PageTemplates xml
 * file and loads the content to the member variables
 * of the PageTemplates class.
 *
 * @exception Exception 
 */
	public void load() throws Exception {
		Document doc = null;
		
		// try loading the file, falling back to a local file path
		try {				
			// Without a package id the path is a local file (new URL(path) then fails over to it
			// below). Any other failure while fetching or parsing propagates from here.
			URL masterURL = new URL((packageID == null) ? path
				: Env.makePepperURL(path, null, packageID, false));
			doc = JDOMUtils.parse(masterURL);
		}
		catch (MalformedURLException mue) {
			File masterFile = new File(path);
			// A missing local file leaves doc null, which is reported below as a load failure.
			if (masterFile.exists()) {
				doc = JDOMUtils.parse(masterFile);
			}
		}

		// no file could be loaded
		if (doc == null) {
			throw new Exception("Unable to load PageTemplates file from " + path);
		}

		Element rootElement = doc.getRootElement();
		if (rootElement == null) {
			throw new Exception(BAD_MASTER_FILE + "no root element.");
		}

		if (!PAGE_TEMPLATES_EL.equals(rootElement.getName())) {
			throw new Exception(BAD_MASTER_FILE + "invalid root element.");	
		}
		Element nameElement = rootElement.getChild(PACKAGE_NAME_EL);
		if (nameElement == null) {
			throw new Exception(BAD_MASTER_FILE + "no name element.");
		}
		
		Element versionElement = rootElement.getChild(PACKAGE_VERSION_EL);
		if (versionElement == null) {
			throw new Exception(BAD_MASTER_FILE + "no packageVersion element.");
		}
		
		Element defaultSectionTypeElement = 
			rootElement.getChild(PageTemplates.DEFAULT_SECTION_TYPE_EL);
			
		// The text is used as given, so an empty defaultNewSectionType element requires a section
		// typed "", which never exists because empty types become "default".
		if (defaultSectionTypeElement != null) {
			defaultNewSectionType = defaultSectionTypeElement.getText();
		} else {
			defaultNewSectionType = PageTemplates.DEFAULT_STRING;
		}

		packageName = nameElement.getText();
		packageVersion = versionElement.getText();

		// Now load all the blueprints
		processSections(rootElement);

		processPages(rootElement);
	}
	
	private void processPages(Element root) throws Exception {
		Document pageDoc = null;
		Element basePageEl = null;
		Element pageEl = null;
		Element tmpEl = null;

		String template = null;
		String initClass = null;
		String type = null;
		List pageFileAttrs = null;
		
		for (Iterator pagesIt = root.getChildren(PageTemplates.BASE_PAGE_EL).iterator();
		     pagesIt.hasNext();) {

			basePageEl = (Element) pagesIt.next();

			if (basePageEl == null) {
				continue;
			}

			type = basePageEl.getAttributeValue("type");

			if (type == null || type.length() == 0) {
				// A basePage without a type attribute, or with an empty one, is registered under
				// "default".
				type = PageTemplates.DEFAULT_STRING;
			}

			tmpEl = basePageEl.getChild(PageTemplates.PAGE_INIT_CLASS_EL);
			if (tmpEl != null) {
				// An empty initClass element, or the text "default" in any letter case, selects
				// DEFAULT_PAGE_INIT_PLUGIN.
				initClass = tmpEl.getText();
                // No InitClass is the same as default page initialization.
                if (((initClass == null) || (initClass.length() == 0)) ||
                    initClass.equalsIgnoreCase(PageTemplates.DEFAULT_STRING)) {
    				initClass = PageTemplates.DEFAULT_PAGE_INIT_PLUGIN;
                }
			}
			else {
				initClass = PageTemplates.DEFAULT_PAGE_INIT_PLUGIN;
			}

			tmpEl = basePageEl.getChild("template");

			if (tmpEl != null) {
				template = tmpEl.getText();

				if (template == null || template.length() == 0) {
					template = PageTemplates.DEFAULT_PAGE_TEMPLATE;
				}
			} else {
				// The cover template applies only when the template element is absent. An empty
				// template element gives the generic page template even for a cover page.
				if (type.equals("cover")) {
					template = PageTemplates.DEFAULT_COVER_TEMPLATE;
				}
				else {
					template = PageTemplates.DEFAULT_PAGE_TEMPLATE;
				}
			}

			tmpEl = basePageEl.getChild(PAGE_FILE_ATTRS_EL);
			if (tmpEl != null) {
				// This is the attribute list of the pageFileAttrs element itself. The getters
				// clone its entries before handing them out.
				pageFileAttrs = tmpEl.getAttributes();
			} else {
				pageFileAttrs = null;
			}
			
			pageEl = basePageEl.getChild("page");
			if (pageEl == null) {
				pageEl = new Element("page");
			} else {
				// A JDOM element can have only one parent, so the page must be detached from
				// basePage before it becomes the root of its own Document.
				pageEl.detach();
			}

			pageDoc = new Document(pageEl);
			setPageVariables(type, initClass, template, pageDoc, pageFileAttrs);
		}
	}
	
	private void setPageVariables(String type, String initClass, 
		String template, Document pageDoc, List pageFileAttrs) {
		if (pageTypes == null) {
			pageTypes = new ArrayList();
		}
		if (pageTemplate == null) {
			pageTemplate = new HashMap();
		}
		if (pageData == null) {
			pageData = new HashMap();
		}
		if (pageInitClass == null) {
			pageInitClass = new HashMap();
		}
		if (pagePageFileAttrs == null) {
			pagePageFileAttrs = new HashMap();
		}
		// A repeated basePage type is added to pageTypes again, and its map entries are
		// overwritten by the later definition.
		pageTypes.add(type);
		pageTemplate.put(type, template);
		pageData.put(type, pageDoc);
		pageInitClass.put(type, initClass);
		// The value is null when the page has no pageFileAttrs. getPagePageFileAttrs then returns
		// an empty list.
		pagePageFileAttrs.put(type, pageFileAttrs);
				
	}
	
	private void processSections(Element root) throws Exception {
		Document sectionDoc = null;
		List cacheRules = null;
		List pageFileAttrs = null;
		Element sectionPageEl = null;
		Element sectionEl = null;
		Element tmpEl = null;

		String buildClass = null;
		String initClass = null;
		String defaultPageType = null;
		String pageTypes = null;
		String type = null;
		String template = null;
		boolean foundDefaultType = false;
		boolean foundMain = false;
		
		for (Iterator sectionsIt = 
		     root.getChildren(PageTemplates.SECTION_PAGE_EL).iterator();
		     sectionsIt.hasNext();) {
		     	
			sectionPageEl = (Element) sectionsIt.next();

			if (sectionPageEl == null) {
				continue;
			}

			type = sectionPageEl.getAttributeValue("type");

			if (type == null || type.length() == 0) {
				// A sectionPage without a type attribute, or with an empty one, is registered as
				// "default". This can satisfy the default new section type.
				type = PageTemplates.DEFAULT_STRING;
			}
			
			// Only section types are checked for duplicates. Because sectionTypes survives between
			// calls, a second load() on the same instance always fails here on the first type.
			if (sectionTypes != null && sectionTypes.contains(type) == true) {
				throw new Exception("Duplicate definition of type " + type);
			}

			if (foundDefaultType == false && type.equals(defaultNewSectionType)) {
				foundDefaultType = true;
			}

			if (type.equals("main")) {
				foundMain = true;
			}

			// getChildren never returns null, so every defined section stores a list here,
			// possibly empty. getSectionCacheRules returns null only for types never defined, and
			// "main" gets default rules when no main section exists.
			cacheRules = sectionPageEl.getChildren("cacheRules");

			tmpEl = sectionPageEl.getChild(PAGE_FILE_ATTRS_EL);
			if (tmpEl != null) {
				pageFileAttrs = tmpEl.getAttributes();
			} else {
				pageFileAttrs = null;
			}

			tmpEl = sectionPageEl.getChild(PageTemplates.BUILD_INIT_CLASS_EL);
			if (tmpEl != null) {
				buildClass = tmpEl.getText();

				if (buildClass == null || 
					buildClass.length() == 0 ||
					buildClass.equalsIgnoreCase(PageTemplates.DEFAULT_STRING)) {
						
					buildClass = PageTemplates.DEFAULT_SECTION_BUILD_PLUGIN;
				}
			} else {
				buildClass = PageTemplates.DEFAULT_SECTION_BUILD_PLUGIN;
			}

			tmpEl = sectionPageEl.getChild(PageTemplates.PAGE_INIT_CLASS_EL);
			if (tmpEl != null) {
				initClass = tmpEl.getText();

				if (initClass == null || 
					initClass.length() == 0 ||
					initClass.equalsIgnoreCase(PageTemplates.DEFAULT_STRING)) {
						
					initClass = PageTemplates.DEFAULT_PAGE_INIT_PLUGIN;
				}
			} 
			else {
				initClass = PageTemplates.DEFAULT_PAGE_INIT_PLUGIN;
			}

			tmpEl = sectionPageEl.getChild("defaultPageType");
			if (tmpEl != null) {
				defaultPageType = tmpEl.getText();

				if (defaultPageType == null || defaultPageType.length() == 0) {
					defaultPageType = PageTemplates.DEFAULT_STRING;
				}
			} else {
				defaultPageType = PageTemplates.DEFAULT_STRING;
			}

			tmpEl = sectionPageEl.getChild("template");
			if (tmpEl != null) {
				template = tmpEl.getText();

				if (template == null || template.length() == 0) {
					template = PageTemplates.DEFAULT_SECTION_TEMPLATE;
				}
			} else {
				// The main template applies only when the template element is absent. An empty
				// element gives the section template even for main.
				if (type.equals("main")) {
					template = PageTemplates.DEFAULT_MAIN_TEMPLATE;
				} else {
					template = PageTemplates.DEFAULT_SECTION_TEMPLATE;
				}
			}

			sectionEl = sectionPageEl.getChild("section");
			if (sectionEl == null) {
				sectionEl = new Element("section");
			} else {
				// The section must be detached from its sectionPage before it can become the root
				// of a new Document.
				sectionEl.detach();
			}

			tmpEl = sectionPageEl.getChild("supportedPageTypes");
			
			if (tmpEl != null) {
				pageTypes = tmpEl.getText();
			} else {
				pageTypes = null;
			}

			sectionDoc = new Document(sectionEl);
			setSectionVariables(type, cacheRules, pageFileAttrs, buildClass, 
				initClass, defaultPageType, template, pageTypes, sectionDoc);
		}

		// When no loaded section matches defaultNewSectionType, load fails unless that type is
		// NO_NEW_SECTIONS. With no defaultNewSectionType element the value is "default", which a
		// sectionPage without a type attribute satisfies.
		if (foundDefaultType == false && 
			defaultNewSectionType.equals(PageTemplates.NO_NEW_SECTIONS_TYPE) == false) {
			throw new Exception("Default type for new sections: " + defaultNewSectionType + " not defined in PageTemplates.xml");
		}

		// Without a "main" sectionPage, main still gets the default cache rules shown in
		// getDefaultRules. No other map gets an entry for main.
		if (foundMain == false) {
			// If we didn't define the rules for main, just create them
			if (sectionCacheRules == null) {
				sectionCacheRules = new HashMap();
			}
			sectionCacheRules.put("main", getDefaultRules());
		}
	}

	private void setSectionVariables(String type, List cacheRules, List pageFileAttrs, 
		String buildClass, String initClass, String defaultPageType, 
		String template, String pageTypes, Document sectionDoc) {
		if (sectionTypes == null) {
			sectionTypes = new ArrayList();
		}
		if (sectionCacheRules == null) {
			sectionCacheRules = new HashMap();
		}
		if (sectionPageFileAttrs == null) {
			sectionPageFileAttrs = new HashMap();
		}
		if (sectionBuildClass == null) {
			sectionBuildClass = new HashMap();
		}
		if (sectionInitClass == null) {
			sectionInitClass = new HashMap();
		}
		if (sectionDefaultPageType == null) {
			sectionDefaultPageType = new HashMap();
		}
		if (sectionTemplate == null) {
			sectionTemplate = new HashMap();
		}
		if (sectionData == null) {
			sectionData = new HashMap();
		}
		if (sectionPageTypes == null) {
			sectionPageTypes = new HashMap();
		}
		
		// The null guard only matters for direct callers, because processSections always passes a
		// list.
		if (cacheRules != null) {
			sectionCacheRules.put(type, cacheRules);
		}
		// Unlike pages, sections without pageFileAttrs get no map entry. The getter returns an
		// empty list either way.
		if (pageFileAttrs != null) {
			sectionPageFileAttrs.put(type, pageFileAttrs);
		}

		sectionTypes.add(type);
		sectionBuildClass.put(type, buildClass);
		sectionInitClass.put(type, initClass);
		sectionDefaultPageType.put(type, defaultPageType);
		sectionTemplate.put(type, template);
		if (pageTypes != null) {
			sectionPageTypes.put(type, pageTypes);
		}
		sectionData.put(type, sectionDoc);
	}
}
