package com.pelnono.platform.page;

import com.pelnono.platform.i18n.I18NUtils;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PageMgr;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * <code>PepperPage</code> represents one document managed by the
 * Pepper Content Management System (CMS).<br>
 * <br>
 *
 * A PepperPage holds the logical data for the page, like
 * an Id, and the document stored in the page.  The page is
 * backed by a file located under the base directory, by a
 * <code>File</code>, or by an <code>InputStream</code>.<br>
 * <br>
 *
 * The page data can be provided externally through setPageData(),
 * or read from the backing store with load().  save() writes the
 * page, with its header and body, back to file.
 * <br>
 */
public class PepperPage implements Page {

	private final static String DATE_UTC_ATTR = "utc";
	final static String DELETABLE_ATTR = "deletable";
	private final static String AUTOSAVE_ATTR = "autoSave";
	private final static String INDEX_ATTR = "index";
	private final static String PROCESS_BODY_ATTR = "processBody";
	private final static String READONLY_ATTR = "readOnly";
	private final static String SECURE_ATTR = "secure";
	private final static String HIDDEN_ATTR = "hidden";

	private final static String PAGE_DATA_FILE_EL = "pageFile";
	private final static String PAGE_DATA_HEADER_EL = "header";
	private final static String PAGE_DATA_BODY_EL = "body";

	/* Header elements */
	private final static String CREATE_DATE_EL = "createDate";
	private final static String PKG_NAME_EL = "pkgName";
	private final static String PKG_VERSION_EL = "pkgVersion";
	private final static String NO_CACHE_EL = "noCache";

	/* XML ENCRYPTION elements */
	private final static String ENCRYPTED_EL = "encryptedElement";
	private final static String ENCRYPTED_EL_NS_ATTR = "xmlns";
	private final static String ENCRYPTED_EL_NS_URI = "http://www.w3.org/2001/04/xmlenc#";
	private final static String ENCRYPTED_EL_TYPE_ATTR = "type";
	private final static String ENCRYPTED_EL_TYPE_URI = "http://www.w3.org/2001/04/xmlenc#Element";
	private final static String CIPHER_DATA_EL = "cipherData";
	private final static String CIPHER_VALUE_EL = "cipherValue";

	private static final Namespace XMLENC_NS = Namespace.getNamespace(ENCRYPTED_EL_NS_URI);

	private final static int OP_SAVE = 0;
	private final static int OP_LOAD = 1;

	private final static String BANG_CHAR = "!";
	private final static String COMMA = ",";

	private final static int DEFAULT_STRBUFF_SZ = 2048;

	private final static String DATA_ZIP = "data.zip";

	private final static String LOG_NAME = "com.pelnono.platform.page";

	private final static String JAR_PREFIX = "jar:file:///";
	private final static String PAGE_SEP = "-";
	private final static String URL_SEP = "/";

	/* toString heading tags */
	private final static String PAGE_HEADING = "Page - id ( name ): ";
	private final static String LEFT_PAREN = " ( ";
	private final static String RIGHT_PAREN = " )";
	private final static String PACKAGE_HEADING = "\n  package name ( version ):    ";
	private final static String TEMPLATE_HEADING = "\n  template: ";
	private final static String BASE_DIR_HEADING = "\n  base dir: ";
	private final static String FLAGS_HEADING = "\n  flags: ";
	private final static String CREATE_HEADING = "\n  createDate:      ";
	private final static String BACKUP_FLAG = "BK ";
	private final static String DELETABLE_FLAG = "DEL ";
	private final static String INDEXED_FLAG = "IX ";
	private final static String LOADED_FLAG = "LD ";
	private final static String PROCESS_BODY_FLAG = "PB ";
	private final static String READONLY_FLAG = "RO ";
	private final static String SECURE_FLAG = "SEC ";

	/* Indexer constant indexed fields */
	private final static String INDEX_CONTENTS = "contents";
	private final static String INDEX_MODIFIED = "modified";
	private final static String INDEX_PAGE_NAME = "page";
	private final static String INDEX_PATH = "path";
	private final static String SEARCH_INDEX_DIR = "index";

	// Log instance for all PepperPage instances.
	protected static Log log = LogFactory.getLog(LOG_NAME);

	// If true, the page is backed up prior to overwriting the file when
	// 'save()' is called.  Backed up pages get an '.bak' extension.
	private boolean backup = false;

	/**
	 * isLoaded tells whether or not the page data is held in memory.
	 */
	private boolean isLoaded = false;

	/**
	 * isReadOnly is set from the page file or through setReadOnly().
	 * When this flag is 'true', 'save()' doesn't write the page and
	 * only refreshes the last save time.
	 */
	private boolean isReadOnly = false;

	/* isHidden tells whether or not the page should be visible outside
	 * the PageService layer.
	 */
	private boolean isHidden = false;

	/* isDeletable is a boolean indicating whether or not the
	 * page is deletable through normal channels.
	 */
	private boolean isDeletable = true;

	/*
	 * isAutoSaveEnabled tells whether or not changes to the page data
	 * should be saved automatically.
	 */
	private boolean isAutoSaveEnabled = true;

	private boolean isSecure = false;

	private boolean isIndexed = false;

	/*
	 * The processBody flag will tell the caller wether or not the
	 * body is processed while loading. The context of 'processBody',
	 * means that elements are examined for attributes like 'secure' or
	 * 'index'.
	 */
	private boolean processBody = false;

	// Current operation, OP_SAVE or OP_LOAD, consulted by inspect().
	private int pageOp = -1;

	// active ClassLoader
	private ClassLoader cl = getClass().getClassLoader();

	private Document pageData = null;

	private File baseDir = new File(".");

	/*
	 * This PepperPage can be instantiated with only an InputStream.
	 * Such a page can be loaded but not saved.
	 */
	private InputStream in = null;

	private File file = null;

	private PageMgr pageMgr = null;

	private String id = null;

	private String name = null;

	private String type = null;

	/*
	 * This flag requests automatic saving regardless of the setting
	 * of autoSaveEnabled flag.
	 */
	private boolean forceAutoSave = false;

	/**
	 * templateOverride, when set, is returned by getTemplate() in place
	 * of the page's own template.
	 */
	private String templateOverride = null;

	private String packageName = null;

	private String packageVersion = null;

	private String template = null;

	private String defaultType = "default";

	private int noCache = 0;

	private Date createDate = null;

	private List supportedPageTypes = null;

	private String path = null;

	/* lastSaveTime the millis from 1970 for the last time the page
	   was saved.  If 0, it hasn't been saved yet.
	 */
	private long lastSaveTime = 0;

	/**
	 * Constructor which provides a PepperPage which will be associated
	 * with a single program.
	 *
	 * @param packageId <code>String</code> representing the ID of the program
	 * that the page should be associated with.  The association provides
	 * the PageMgr instance used to synchronize loading and saving.
	 */
	private PepperPage(String packageId) {

		if(packageId != null) {
			AbstractPepperProgram theProg = ProcessMgr.getInstance().getPackage(packageId);
			if(theProg != null) {
				pageMgr = theProg.getPageMgr();
			}
		}
	}

	protected PepperPage(String id, String packageId) {
		this(packageId);
		if(id != null && id.length() >= 1) {
			setId(id);
		} else {
			throw new IllegalArgumentException("length of id must be greater than 0");
		}
	}

	/**
	 * Constructs a page backed by the given <code>File</code>.
	 */
	protected PepperPage(File file) throws IOException {
		this.file = file;
	}

	/**
	 * Constructs a page read from the given <code>InputStream</code>.
	 */
	protected PepperPage(InputStream in) {
		this.in = in;
	}

	/**
	 * Constructor which provides a PepperPage which will be associated
	 * with the program of the given page service.
	 */
	protected PepperPage(String id, String name, PageService pageService,
						final String template, Document pageData) {

		this(id, (pageService == null) ? null : pageService.getPackageId());
		this.name = name;
		if(pageService != null) {
			this.packageName = pageService.getPackageName();
			this.packageVersion = pageService.getPackageVersion();
		}
		this.template = template;

		if(pageData != null) {
			this.pageData = pageData;
			isLoaded = true;
		}
	}

	/**
	 * setId sets the PepperPage instance's ID.  The ID is also used to
	 * build the path of the page file.
	 */
	public void setId(String id) {
		this.id = id;

		if(this.pageData != null) {
			synchronized (pageData) {
				Element root = this.pageData.getRootElement();
				if(root != null) {
					root.setAttribute("id", id);
				}
			}
		}

		path = null;
	}

	/**
	 * getId returns the ID set for the page this instance represents.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * setName sets the human readable name for this page.
	 */
	public void setName(String name) {
		this.name = name;

		if(this.pageData != null) {
			synchronized (pageData) {
				Element root = this.pageData.getRootElement();
				if(root != null) {
					root.setAttribute("name", name);
				}
			}
		}
	}

	/**
	 * getName returns the human readable name for this page.  Name
	 * should not really be used as a unique ID for the page.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * setType sets the type of content for this page.
	 */
	public void setType(String type) {
		this.type = type;

		if(pageData != null) {
			synchronized (pageData) {
				Element root = this.pageData.getRootElement();
				if(root != null) {
					root.setAttribute("type", type);
				}
			}
		}
	}

	public String getType() {
		return this.type;
	}

	/**
	 * setPackageName accepts the name of the package that this Page
	 * belongs to.
	 */
	public void setPackageName(String name) {
		this.packageName = name;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public void setPackageVersion(String version) {
		this.packageVersion = version;
	}

	public String getPackageVersion() {
		return this.packageVersion;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setTemplateOverride(String template) {
		this.templateOverride = template;
	}

	public long getLastSaveTime() {
		return this.lastSaveTime;
	}

	public void setLastSaveTime(long time) {
		lastSaveTime = time;
	}

	/**
	 * Returns the templateOverride if it has been set, otherwise
	 * the page's template.
	 */
	public String getTemplate() {
		if(templateOverride == null) {
			return this.template;
		}

		return templateOverride;
	}


	public void setDefaultType(String type) {
		this.defaultType = type;
	}

	public String getDefaultType() {
		return this.defaultType;
	}

	public boolean isPageTypeSupported(String pageType) {
		boolean result = false;

		if(supportedPageTypes != null) {
			if(supportedPageTypes.contains(pageType)) {
				result = true;
			}
		}

		return result;
	}

	public List getSupportedPageTypes() {
		return supportedPageTypes;
	}

	public void setSupportedPageTypes(List supportedPageTypes) {
		this.supportedPageTypes = supportedPageTypes;
	}

	public Date getCreateDate() {
		return this.createDate;
	}

	/*
	 * getProcessBody returns the flag indicating whether
	 * the page body is processed for inspection, or not.
	 */
	public boolean getProcessBody() {
		return processBody;
	}

	public void setProcessBody(boolean processBody) {
		this.processBody = processBody;
	}

	public void setPageData(Document pageData) {
		this.pageData = pageData;

		isLoaded = true;

	}

	public Document getPageData() {
		return this.pageData;
	}

	public void setBaseDir(String baseDir) {
		try {
			File theBaseDir = new File(baseDir);
			setBaseDir(theBaseDir);
		} catch(Exception e) {
			log.error("Couldn't set base dir to " + baseDir, e);
		}
	}

	public void unload() {
		isLoaded = false;
		pageData = null;
	}


	private void setBaseDir(File baseDir) {
		if(baseDir.exists() && baseDir.isDirectory() && baseDir.canWrite()) {
			this.baseDir = baseDir;
		} else {
			throw new IllegalArgumentException("baseDir doesn't exist, or isn't writeable.");
		}
	}

	public File getBaseDir() {
		return this.baseDir;
	}

	public void setClassLoader(ClassLoader cl) {
		this.cl = cl;
	}

	/**
	 * isLoaded will return true if the page has been loaded, false if not.
	 */
	public boolean isLoaded() {
		return this.isLoaded;
	}

	public boolean isDeletable() {
		return isDeletable;
	}

	public void setDeletable(boolean isDeletable) {
		this.isDeletable = isDeletable;
	}

	public boolean getBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	public boolean isAutoSaveEnabled() {
		return isAutoSaveEnabled;
	}

	public void setAutoSaveEnabled(boolean autoSaveEnabled) {
		isAutoSaveEnabled = autoSaveEnabled;
	}

	public boolean getForceAutoSave() {
		return forceAutoSave;
	}

	public void setForceAutoSave(boolean state) {
		forceAutoSave = state;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public void setSecure(boolean isSecure) {
		this.isSecure = isSecure;
	}

	public boolean exists() {
		// A page read from a File or an InputStream may have no id.
		if(this.id == null) {
			return (in != null) || (file != null && file.exists());
		}
		String pagePath = getPathFromId(this.id);

		// Look for the file
		File pageDataFile = new File(baseDir, pagePath);
		if(pageDataFile.exists()) {
			return true;
		}

		// Look for classloader resouce
		if(cl != null) {
			URL pageURL = cl.getResource(pagePath);
			if(pageURL != null) {
				return true;
			}
		}

		if(in != null) {
			return true;
		}

		if(file != null && file.exists()) {
			return true;
		}

		return false;
	}

	public String getRootAttrValue(String attrName) {
		if(pageData != null) {
			synchronized(pageData) {
				Element root = pageData.getRootElement();
				if(root == null) {
					return null;
				}

				return root.getAttributeValue(attrName);
			}
		}

		return null;
	}

	/**
	 * Loads the page.
	 */
	public Document load() throws Exception {

		if(pageMgr != null) {
			synchronized(pageMgr) {
				return syncLoad();
			}
		}

		return syncLoad();
	}

	private Document syncLoad() throws Exception {
		if(pageData != null) {
			pageData = null;
		}

		pageOp = OP_LOAD;

		String pagePath = null;

		if(in != null) {
			pageData = parsePage(in);
		} else if(file != null) {
			pageData = parsePage(file.toURL().openStream());
		} else if(id != null) {

			pagePath = getPathFromId(id);

			// Look for the file
			File pageDataFile = new File(baseDir, pagePath);
			if(pageDataFile.exists()) {
				pageData = parsePage(pageDataFile, true);
			}

		} else {
			throw new Exception("PepperPage.syncLoad() - invalid page instance.");
		}

		if(pageData == null) {
			URL pageURL = null;

			// Look in the data archive of the base dir
			if(cl != null && pagePath != null) {
				pageURL = new URL(JAR_PREFIX +
					baseDir + "/" + DATA_ZIP + "!" + "/" +
					pagePath);
				if(pageURL != null) {
					if((pageData = parsePage(pageURL)) ==
						null) {
						throw new Exception("PepperPage.load() " +
							"- couldn't load from jar - " + pageURL);
					}
				} else {
					throw new Exception("PepperPage.load() - " +
						"couldn't find pagePath - " + pagePath);
				}
			} else {
				throw new Exception("PepperPage.load() -  page" +
					" file doesn't exist, and no classloader - " + pagePath);
			}
		}

		// Find the header and body sections
		Element rootElement = pageData.getRootElement();
		if(rootElement == null) {
			throw new Exception("Page data is corrupted, no root element.");
		}
		rootElement.detach();

		String backupVal = rootElement.getAttributeValue("backup");
		if(backupVal != null) {
			if(backupVal.equals("true")) {
				backup = true;
			}
		}

		Attribute readOnly = rootElement.getAttribute(READONLY_ATTR);
		if(readOnly != null) {
			if(readOnly.getValue().equals("true")) {
				isReadOnly = true;
			}
		}

		Attribute deletable = rootElement.getAttribute(DELETABLE_ATTR);
		if(deletable != null) {
			if(deletable.getValue().equals("false")) {
				isDeletable = false;
			}
		}

		Attribute autoSaveAttr = rootElement.getAttribute(AUTOSAVE_ATTR);
		if(autoSaveAttr != null) {
			if(autoSaveAttr.getValue().equals("false")) {
				isAutoSaveEnabled = false;
			}
		}

		// Process the header.
		Element headerElement = rootElement.getChild(PAGE_DATA_HEADER_EL);
		if(headerElement == null) {
			throw new Exception("Page data is corrupted, no file header.");
		}
		processHeader(headerElement);

		// Take the page element.
		Element pageBody = rootElement.getChild(PAGE_DATA_BODY_EL);
		if(pageBody == null) {
			throw new Exception("Page data is corrupted, no file body.");
		}
		pageBody.detach();

		// Pull off special attributes if they exist.
		List attributes = pageBody.getAttributes();
		if(!attributes.isEmpty()) {
			Iterator attrsIt = attributes.iterator();
			while(attrsIt.hasNext()) {
				Attribute attr = (Attribute)attrsIt.next();
				String name = attr.getName();
				String value = attr.getValue();

				if(name.equals(SECURE_ATTR)) {
					if(value.equalsIgnoreCase("true")) {
						isSecure = true;
					}
				} else if(name.equals(INDEX_ATTR)) {
					if(value.equalsIgnoreCase("true")) {
						isIndexed = true;
					}
				} else if(name.equals(PROCESS_BODY_ATTR)) {
					if(value.equalsIgnoreCase("true")) {
						processBody = true;
					}
				}
		   	}
		}

		List bodyChildren = pageBody.getChildren();
		if(bodyChildren.size() > 1) {
			throw new Exception("Corrupted <PageBody>.");
		}

		if(bodyChildren.size() == 1) {
			Element bodyElement = (Element)bodyChildren.get(0);
			bodyElement.detach();
			pageData.setRootElement(bodyElement);

			Attribute nameAttr = bodyElement.getAttribute("name");
			if(nameAttr != null) {
				name = nameAttr.getValue();
			}

			Attribute idAttr = bodyElement.getAttribute("id");
			if(idAttr != null) {
				String idAttrStr = idAttr.getValue();
				if(idAttrStr != null && idAttrStr.length() > 0) {
					// No instance id was set, so take the one
					// found in the page.
					if(id == null) {
						id = idAttrStr;
					} else if(!idAttrStr.equals(id)) {
						throw new Exception("Invalid page, id attribute - " + idAttrStr +
							", doesn't match instance id - " + this.id);
					}
				}
			}

			type = bodyElement.getAttributeValue("type");

			if(bodyElement.getName().equals(ENCRYPTED_EL)) {
				decryptPageBody();
			} else {
				if(processBody) {
					process(bodyElement);
				}
			}
		} else {
			// There's no body...
			pageData = null;
		}

		isLoaded = true;

		return pageData;
	}

	/**
	 * Saves the page, synchronizing on the page manager and the page
	 * data when they are present, and records the save time.
	 */
	public void save() throws Exception {
		if(pageMgr != null) {
			synchronized (pageMgr) {
				if(pageData != null) {
					synchronized(pageData) {
						save(false);
					}
				} else {
					save(false);
				}
				lastSaveTime = System.currentTimeMillis();
			}
		} else {
			save(false);
			lastSaveTime = System.currentTimeMillis();
		}
	}

	/**
	 * Saves the page file to disk as XML, with a header and a body
	 * holding the page data.  Before writing, the page data is inspected
	 * for 'secure' and 'index' attributes, and elements marked secure are
	 * wrapped in XML encryption elements.
	 */
	void save(boolean noBackup) throws Exception {

		if(!noBackup) {
			// Read only pages are only written when noBackup is set.
			if(isReadOnly) {
				return;
			}
		}

		File outFile = null;
		boolean exists = false;

		if(file == null && in == null) {
			outFile = new File(baseDir, getPathFromId(id));
			exists = outFile.exists();
			if(exists) {
				if(backup && !noBackup) {
					File backupFile = new File(baseDir,
						getPathFromId(id, ".bak"));
					if(backupFile.exists()) {
						if(backupFile.delete() == false) {
							log.error("Couldn't delete backup file - "
								+ backupFile);
						}
					}
					if(outFile.renameTo(backupFile) == false) {
						log.error("Couldn't create backup of page - " +
							backupFile);
					}

					outFile = new File(baseDir, getPathFromId(id));
				}
			} else {
				if(in == null) {
					PageHelper.handleFileCreation(outFile);
				}
			}
		} else {
			if(file != null) {
				outFile = file;
				exists = true;
			}
		}

		pageOp = OP_SAVE;

		Element pageDataRootEl = null;
		Element clearRootEl = null;

		/*
		 * pageData NULL is valid.  Then only the header and an
		 * empty body are written.
		 */
		if(pageData != null) {

			pageDataRootEl = pageData.getRootElement();

			// is there an updated name somewhere?
			String nameAttr = pageDataRootEl.getAttributeValue("name");
			if(nameAttr != null && nameAttr.equals(this.name) == false) {
				this.name = nameAttr;
			}

			/*
			 * We call process here, so the method can inspect the
			 * body elements for encryption
			 */
			clearRootEl = pageDataRootEl;
			process(pageDataRootEl);
			// An encrypted root replaces the root element, so save that one.
			pageDataRootEl = pageData.getRootElement();

		}

		Element pageFileEl = new Element(PAGE_DATA_FILE_EL);

		if(isReadOnly) {
			pageFileEl.setAttribute(READONLY_ATTR, "true");
		}

		if(!isDeletable) {
			pageFileEl.setAttribute(DELETABLE_ATTR, "false");
		}

		if(!isAutoSaveEnabled) {
			pageFileEl.setAttribute(AUTOSAVE_ATTR, "false");
		}

		if(backup) {
			pageFileEl.setAttribute("backup", "true");
		}

		Date now = new Date();

		/*
		 * Keep the existing creation date unless the file is new
		 * or no date is known yet.
		 */
		if(!exists || createDate == null) {
			createDate = now;
		}

		Element pageHeaderEl = createPageHeader();

		Element pageBodyEl = new Element(PAGE_DATA_BODY_EL);

		if(isSecure) {
			pageBodyEl.setAttribute(SECURE_ATTR, "true");
		}

		if(isIndexed) {
			pageBodyEl.setAttribute(INDEX_ATTR, "true");
		}

		if(processBody) {
			pageBodyEl.setAttribute(PROCESS_BODY_ATTR, "true");
		}

		ArrayList childList = new ArrayList();

		if(pageDataRootEl != null) {
			/*
			 * The pageData root element becomes the single
			 * child of the body.
			 */
			pageDataRootEl.detach();
			childList.add(pageDataRootEl);
			pageBodyEl.setContent(childList);
			childList.clear();
		}

		childList.add(pageHeaderEl);
		childList.add(pageBodyEl);

		pageFileEl.setContent(childList);
		Document saveDoc = new Document(pageFileEl);
		if(outFile != null) {
			JDOMUtils.saveDocument(saveDoc, outFile);
		} else {
			log.error("Can't save file loaded from InputStream" + id);
		}

		if(pageDataRootEl != null) {
			pageDataRootEl.detach();
			if(clearRootEl != pageDataRootEl) {
				clearRootEl.detach();
			} else {
				// Restore the clear text of encrypted child elements.
				pageOp = OP_LOAD;
				process(clearRootEl);
			}
			pageData.setRootElement(clearRootEl);
		}

	}

	/**
	 * toString method for outputting the contents of a PepperPage instance
	 * in a compact format.
	 */
	public String toString() {
		StringBuffer outString = new StringBuffer();

		outString.append(PAGE_HEADING);
		outString.append(id);
		outString.append(LEFT_PAREN);
		outString.append(name);
		outString.append(RIGHT_PAREN);
		outString.append(PACKAGE_HEADING);
		outString.append(packageName);
		outString.append(LEFT_PAREN);
		outString.append(packageVersion);
		outString.append(RIGHT_PAREN);
		outString.append(TEMPLATE_HEADING);
		outString.append(template);
		if(templateOverride != null) {
			outString.append("templateOverride:");
			outString.append(templateOverride);
		}
		outString.append(BASE_DIR_HEADING);
		outString.append(baseDir);
		outString.append(FLAGS_HEADING);

		outString.append("lastSaveTime:");
		outString.append(lastSaveTime);

		if(backup) {
			outString.append(BACKUP_FLAG);
		}

		if(isLoaded) {
			outString.append(LOADED_FLAG);
		}

		if(isReadOnly) {
			outString.append(READONLY_FLAG);
		}

		if(isDeletable) {
			outString.append(DELETABLE_FLAG);
		}

		if(isSecure) {
			outString.append(SECURE_FLAG);
		}

		if(isIndexed) {
			outString.append(INDEXED_FLAG);
		}

		if(processBody) {
			outString.append(PROCESS_BODY_FLAG);
		}

		if(createDate != null) {
			outString.append(CREATE_HEADING);
			outString.append(PageHelper.formatDate(createDate));
		}

		if(supportedPageTypes != null) {
			outString.append(supportedPageTypes);
		}

		return outString.toString();
	}

	private void encryptElement(Element element) throws Exception {
		boolean rootDoc = false;
		String encodedTextStr;

		if(element.isRootElement()) {
			rootDoc = true;
			element.detach();

			Document newDoc = new Document(element);
			String clearText = JDOMUtils.docToString(newDoc);
			encodedTextStr = clearText;
		} else {
			// Node to be encrypted is a normal element, so get its text.
			// Clear the parsed XML out of it.
			String elementText = element.getText();
			element.setText("");
			encodedTextStr = elementText;
		}

		Element encryptData = new Element(ENCRYPTED_EL,
			ENCRYPTED_EL_NS_URI);
		Element cipherData = new Element(CIPHER_DATA_EL,
			ENCRYPTED_EL_NS_URI);
		Element cipherValue = new Element(CIPHER_VALUE_EL,
			ENCRYPTED_EL_NS_URI);

		cipherValue.setText(encodedTextStr);

		encryptData.setAttribute(ENCRYPTED_EL_TYPE_ATTR,
			ENCRYPTED_EL_TYPE_URI);
		cipherData.addContent(cipherValue);
		encryptData.addContent(cipherData);

		// Finish by replacing the root element or adding the
		// encrypted data to the element whose text was cleared.
		if(rootDoc) {
			pageData.setRootElement(encryptData);
		} else {
			element.addContent(encryptData);
		}
	}

	private void decryptElement(Element element) throws Exception {

		Element encryptedEl = element.getChild(ENCRYPTED_EL, XMLENC_NS);
		if(encryptedEl == null) {
			throw new Exception("No <EncryptedElement> found.");
		}

		Element cipherDataEl = encryptedEl.getChild(CIPHER_DATA_EL, XMLENC_NS);
		if(cipherDataEl == null) {
			throw new Exception("No <CipherData> found.");
		}

		Element cipherValueEl = cipherDataEl.getChild(CIPHER_VALUE_EL, XMLENC_NS);
		if(cipherValueEl == null) {
			throw new Exception("No <CipherValue> found.");
		}

		String cipherTextStr = cipherValueEl.getText();
		if(cipherTextStr == null) {
			throw new Exception("No text found for <CipherValue>.");
		}

		String clearTextStr = cipherTextStr;

		// Get out any existing child elements and new content.
		List childList = element.getChildren();
		if(childList.size() > 0) {
			childList.clear();
		}

		element.setText(clearTextStr);
	}

	private void decryptPageBody() throws Exception {
		Element encryptedEl = pageData.getRootElement();
		if(encryptedEl == null) {
			throw new Exception("No <EncryptedElement> found.");
		}

		Element cipherDataEl = encryptedEl.getChild(CIPHER_DATA_EL, XMLENC_NS);
		if(cipherDataEl == null) {
			throw new Exception("No <CipherData> found.");
		}

		Element cipherValueEl = cipherDataEl.getChild(CIPHER_VALUE_EL, XMLENC_NS);
		if(cipherValueEl == null) {
			throw new Exception("No <CipherValue> found.");
		}

		String cipherTextStr = cipherValueEl.getText();
		if(cipherTextStr == null) {
			throw new Exception("No text found for <CipherValue>.");
		}

		String clearTextStr = cipherTextStr;

		// Reparse and set as the pageData
		pageData = JDOMUtils.parse(clearTextStr);
	}

	private boolean inspect(Element element) throws Exception {
		boolean encryptFlag = false;
		boolean indexFlag = false;

		boolean isRoot = false;

		List attributes = element.getAttributes();

		if(element.isRootElement()) {
			isRoot = true;
		}

		if(!attributes.isEmpty()) {
			Iterator attrsIt = attributes.iterator();
			while(attrsIt.hasNext()) {
				Attribute attr = (Attribute)attrsIt.next();
				String name = attr.getName();
				String value = attr.getValue();

				if(name.equals(SECURE_ATTR)) {
					if(value.equalsIgnoreCase("true")) {
						encryptFlag = true;
					}
				} else if(name.equals(INDEX_ATTR)) {
					if(value.equalsIgnoreCase("true")) {
						indexFlag = true;
					}
				}
			}
		}

		if(pageOp == OP_LOAD) {

			if(encryptFlag) {
				decryptElement(element);
			}

			// When loading, always descend into the children.
			return true;

		} else if(pageOp == OP_SAVE) {

			String elementTxt = "";

			String refFile = name;

			if(!indexFlag && !encryptFlag) {
				/* no special handling */
				if(isRoot) {
					/* but there is nothing to serialize or save */
					if(!processBody) {
						return false;
					}
				}
				return true;
			} else {
				/* It's either encrypted, or indexed, or both */
				if(indexFlag) {
					if(isRoot) {
						elementTxt = JDOMUtils.docToString(pageData);
					} else {
						elementTxt = element.getText();
					}
				}
			}

			/* NOTE: Indexing text is taken first, and then encryption
			   is done... when the node is encrypted, it is given new
			   element text.
			*/
			if(encryptFlag) {
				encryptElement(element);
			}

			// An encrypted root has been replaced, so there is
			// nothing left to descend into.
			if(isRoot) {
				if(!processBody || encryptFlag) {
					return false;
				}
			}

			return true;

		} else {
			throw new Exception("Illegal op - " + pageOp);
		}
	}

	private void process(Element element) throws Exception {

		if(inspect(element) == false) {
			/*
			 * Do not recurse into this node, because it was
			 * encrypted or needs no processing.
			 */
			return;
		}

		List content = element.getContent();
		Iterator contentIt = content.iterator();
		while(contentIt.hasNext()) {
			Object o = contentIt.next();
			if(o instanceof Element) {
				Element child = (Element)o;
				process(child);
			}
		}
	}

	private Element createPageHeader() {
		Element pkgNameEl = new Element(PKG_NAME_EL);
		pkgNameEl.setText(packageName);

		/*
		 * The header always records the current package version.
		 */
		setPackageVersion(PageTemplates.getPackageVersion());
		Element pkgVersionEl = new Element(PKG_VERSION_EL);
		pkgVersionEl.setText(packageVersion);

		Element hdrTemplateEl = new Element("template");
		hdrTemplateEl.setText(getTemplate());

		Element noCacheEl = new Element(NO_CACHE_EL);
		noCacheEl.setText(Integer.toString(noCache));

		Element supportedPageTypesEl = null;

		if(supportedPageTypes != null) {
			supportedPageTypesEl = new Element("supportedPageTypes");

			StringBuffer pageTypes = new StringBuffer();
			int numPageTypes = supportedPageTypes.size();
			for(int i = 0; i < numPageTypes; i++) {
				pageTypes.append((String)supportedPageTypes.get(i));
				if(i < numPageTypes - 1) {
					pageTypes.append(COMMA);
				}
			}
			supportedPageTypesEl.setText(pageTypes.toString());
		}

		Element hdrCreateDateEl = new Element(CREATE_DATE_EL);
		hdrCreateDateEl.setAttribute(DATE_UTC_ATTR,
			Long.toString(createDate.getTime()));

		ArrayList childList = new ArrayList();
		childList.add(pkgNameEl);
		childList.add(pkgVersionEl);
		childList.add(hdrTemplateEl);
		childList.add(noCacheEl);

		if(defaultType != null) {
			Element defaultTypeEl = new Element("defaultPageType");
			defaultTypeEl.setText(defaultType);
			childList.add(defaultTypeEl);
		}

		if(supportedPageTypesEl != null) {
			childList.add(supportedPageTypesEl);
		}

		childList.add(hdrCreateDateEl);

		Element pageHeaderEl = new Element(PAGE_DATA_HEADER_EL);
		pageHeaderEl.setContent(childList);

		return pageHeaderEl;
	}

	/**
	 * parsePage parses a page from the stream.  Parse errors are
	 * logged and give a null result.
	 */
	private Document parsePage(InputStream inputStream) throws Exception {

		/*
		 * Page is always read in as UTF-8.
		 */
		InputStreamReader myReader = new InputStreamReader(inputStream, "UTF-8");

		try {
			return JDOMUtils.parse(myReader);
		} catch(Exception e) {
			log.error("Couldn't parse from inputStream", e);
			return null;
		} finally {
			myReader.close();
		}
	}

	/**
	 * <code>parsePage</code> handles a <code>URL</code> pointer to
	 * a page.
	 */
	private Document parsePage(URL pageURL) throws Exception {
		InputStream inputStream = pageURL.openStream();
		return parsePage(inputStream);
	}

	/**
	 * <code>parsePage</code> handles cases with <code>File</code> representing
	 * the page.  A corrupt file is renamed to '.err' and, if asked, the
	 * '.bak' file is restored and parsed instead.
	 */
	private Document parsePage(File inputFile, boolean tryBackup) throws Exception {
		Document pageDoc = parsePage(new FileInputStream(inputFile));
		if(pageDoc == null && tryBackup && baseDir != null && id != null) {
			File errFile = new File(baseDir, getPathFromId(id, ".err"));
			if(errFile.exists()) {
				if(errFile.delete() == false) {
					log.error("Couldn't delete old .err file" + errFile);
				}
			}

			if(inputFile.renameTo(errFile) == false) {
				log.error("Couldn't rename corrupt file to .err" + errFile);
			}

			File bakFile = new File(baseDir, getPathFromId(id, ".bak"));
			if(bakFile.exists()) {
				File newFile = new File(baseDir, getPathFromId(id));
				if(bakFile.renameTo(newFile) == false) {
					log.error("Couldn't rename corrupt file to .err" + bakFile);
				} else {
					// Parse the restored backup without trying again.
					pageDoc = parsePage(newFile, false);
				}
			}
		}

		return pageDoc;
	}

	private void processHeader(Element element) throws Exception {

		Element pkgNameEl = element.getChild(PKG_NAME_EL);
		if(pkgNameEl != null) {
			packageName = pkgNameEl.getText();
		}

		Element pkgVersionEl = element.getChild(PKG_VERSION_EL);
		if(pkgVersionEl != null) {
			packageVersion = pkgVersionEl.getText();
		}

		Element pageTemplateEl = element.getChild("template");
		if(pageTemplateEl != null) {
			template = pageTemplateEl.getText();
		}

		Element defaultTypeEl = element.getChild("defaultPageType");
		if(defaultTypeEl != null) {
			defaultType = defaultTypeEl.getText();
		}

		Element supportedPageTypesEl = element.getChild("supportedPageTypes");
		if(supportedPageTypesEl != null) {
			String pageTypesList = supportedPageTypesEl.getText();
			StringTokenizer tk = new StringTokenizer(pageTypesList, COMMA);
			String pageType = null;
			if(supportedPageTypes == null) {
				supportedPageTypes = new ArrayList();
			} else {
				supportedPageTypes.clear();
			}
			while(tk.hasMoreTokens()) {
				pageType = tk.nextToken();
				supportedPageTypes.add(pageType);
			}
		}

		long tmpDateLong = 0;
		Attribute utcAttr = null;

		Element hdrCreateDateEl = element.getChild(CREATE_DATE_EL);
		if(hdrCreateDateEl != null) {
			utcAttr = hdrCreateDateEl.getAttribute(DATE_UTC_ATTR);
			if(utcAttr == null) {
				throw new Exception("Page header is corrupt.");
			}
			tmpDateLong = utcAttr.getLongValue();
			createDate = new Date(tmpDateLong);
		}

		Element noCacheEl = element.getChild(NO_CACHE_EL);
		if(noCacheEl != null) {
			try {
				noCache = Integer.parseInt(noCacheEl.getText());
			} catch(NumberFormatException ne) {
				log.error(ne);
			}
		}

	}

	private String getPathFromId(String id) {
		if(this.path == null) {
			this.path = getPathFromId(id, ".xml");
		}
		return this.path;
	}

	private String getPathFromId(String id, String ext) {
		if(id.indexOf(I18NUtils.LOCALE) != -1) {
			id = I18NUtils.mapToLocale(id);
		}

		return id + ext;
	}

	public int getNoCache() {
		return noCache;
	}

	public void setNoCache(int options) {
		noCache = options;
	}
}
