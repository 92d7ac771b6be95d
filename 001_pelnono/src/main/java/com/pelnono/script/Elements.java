/*
 * Builds HTML or XUL DOM fragments for Xalan XSLT extension elements, and offers static helpers
 * for message-catalog text, file paths and dates. Each element method reads the extension
 * element's attributes against the transformer's context node, builds a fresh DOM document, and
 * returns a node or writes one to the result tree. pagebar shares static fields with pagebarentry,
 * pagebarnextpreventry and pagebarspacer: it creates pageBarDoc and pageBarDiv and sets pageBarXul
 * and the class name, then runs the child templates so those methods append to the div, and writes
 * the div out only afterwards. The text methods swap theCatalog in for one getMessage call and
 * restore it afterwards.
 */
package com.pelnono.script;

import com.pelnono.component.ImagePanel;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.page.PageXML;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.util.Roaster;
import com.pelnono.platform.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides Java classes to support the creation of Pepper-specific elements
 * using extension elements.
 *
 */
public class Elements {

	private static Log log = LogFactory.getLog("com.pelnono.script");
	private static final String PAGE_BAR = "pagebar-";

	/**
	 * Set by pagebar when a package attribute is present and reset to null once the bar has been
	 * written out.
	 */
	static String pagebarPackage = null;
	/**
	 * The container that pagebar creates and the entry methods append to; it keeps its last value
	 * after the bar is output.
	 */
	static Element pageBarDiv = null;
	static Document pageBarDoc = null;
	/**
	 * True when the extension element's parent node is named "window"; it selects the XUL tags
	 * box, description, image and spacer instead of div and img.
	 */
	static boolean pageBarXul = false;
	static String pageBarClassName = null;
	/**
	 * The catalog that getMessage reads; pagebar sets it for its children and clears it
	 * afterwards, and the text methods save and restore it around their lookup.
	 */
	static MessageCatalog theCatalog = null;

	/**
	 * Returns a script element whose text declares bridge and packageId and defines initBridge,
	 * which looks up the Bridge package by packageId; InitBridge has no closing brace, so the code
	 * appended below closes the function body. Example: package="demo", oninit="go();" gives "var
	 * bridge;var packageId='demo';function initBridge() {...getPackage(packageId);go();}".
	 */
	public static Element initscriptbridge(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception {
			// A missing package attribute is concatenated as null, giving packageId='null' in the
			// script.
			String id = elem.getAttribute("package", context.getContextNode(), context.getTransformer());
		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		org.w3c.dom.Document doc = db.newDocument();
		Element script = doc.createElement("script");
		script.setAttribute("language", "JavaScript");
		script.setAttribute("type", "text/javascript");

		// Define a place to hold the packageId
		script.appendChild(doc.createTextNode("var bridge;"));
		script.appendChild(doc.createTextNode("var packageId='" + id + "';"));

		// Wrap the onload command around the standard form
		String onload = elem.getAttribute("oninit",	context.getContextNode(), context.getTransformer());
		// The oninit text becomes the last statements of initBridge, so it runs after bridge has
		// been assigned.
		if (onload != null)
			script.appendChild(doc.createTextNode(InitBridge + onload + "}"));

		// Otherwise, return the standard text
		else script.appendChild(doc.createTextNode(InitBridge + "}"));

		return script;
	}

	/**
	 * Returns an input element that carries only the attributes present on the extension element;
	 * type defaults to "checkbox".
	 */
	public static Element checkbox(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception  {

		String value = elem.getAttribute("value", context.getContextNode(), context.getTransformer());
		String type = elem.getAttribute("type", context.getContextNode(), context.getTransformer());
		String id = elem.getAttribute("id", context.getContextNode(), context.getTransformer());
		String name = elem.getAttribute("name", context.getContextNode(), context.getTransformer());
		String xpath = elem.getAttribute("xpath", context.getContextNode(), context.getTransformer());
		String width = elem.getAttribute("width", context.getContextNode(), context.getTransformer());
		String height = elem.getAttribute("height", context.getContextNode(), context.getTransformer());
		String style = elem.getAttribute("class", context.getContextNode(), context.getTransformer());
		log.debug("checkbox value=" + value + " id=" + id + " xpath=" + xpath
				+ " width=" + width + " height=" + height + " style=" + style);

		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		org.w3c.dom.Document doc = db.newDocument();
		org.w3c.dom.Element inputEl = doc.createElement("input");

		if (type != null)
			inputEl.setAttribute("type", type);
		else
			inputEl.setAttribute("type", "checkbox");

		// Only value="true", in any case, marks the box checked; the value itself is never copied
		// onto the element.
		if (value != null && value.equalsIgnoreCase("true"))
			inputEl.setAttribute("checked", "true");

		if (id != null)
			inputEl.setAttribute("id", id);
		if (name != null)
			inputEl.setAttribute("name", name);
		if (xpath != null)
			inputEl.setAttribute("xpath", xpath);
		if (width != null)
			inputEl.setAttribute("width", width);
		if (height != null)
			inputEl.setAttribute("height", height);
		if (style != null)
			inputEl.setAttribute("class", style);

		log.debug("returning element: " + inputEl);
		return inputEl;
	}

	/**
	 * Returns an input of type radio whose checked state comes from comparing its value with the
	 * stored value, or from the default flag when nothing is stored.
	 */
	public static Element radiobutton(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception  {

		String value = elem.getAttribute("value", context.getContextNode(), context.getTransformer());
		String storedValue = elem.getAttribute("storedvalue", context.getContextNode(), context.getTransformer());
		String isDefault = elem.getAttribute("default", context.getContextNode(), context.getTransformer());
		elem.getAttribute("type", context.getContextNode(), context.getTransformer());
		String id = elem.getAttribute("id", context.getContextNode(), context.getTransformer());
		String name = elem.getAttribute("name", context.getContextNode(), context.getTransformer());
		// An absent or empty name falls back to the id, so the element always gets a name when an
		// id is given.
		if (name == null || name.equals(""))
			name = id;
		String xpath = elem.getAttribute("xpath", context.getContextNode(), context.getTransformer());
		String width = elem.getAttribute("width", context.getContextNode(), context.getTransformer());
		String height = elem.getAttribute("height", context.getContextNode(), context.getTransformer());
		String style = elem.getAttribute("class", context.getContextNode(), context.getTransformer());
		log.debug("radiobutton value=" + value + " storedValue= " + storedValue + " id=" + id + " xpath=" + xpath
				+ " width=" + width + " height=" + height + " style=" + style + " default=" + isDefault);

		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		org.w3c.dom.Document doc = db.newDocument();
		org.w3c.dom.Element inputEl = doc.createElement("input");

		/* always type radio */
		inputEl.setAttribute("type", "radio");
		// Checked when value equals storedvalue ignoring case, e.g. "A" against "a"; otherwise
		// checked only if StringUtils.isBlank reports storedvalue blank and default="true". With
		// storedvalue "B" and default "true" it stays unchecked, because a stored choice wins over
		// the default.
		if (value != null && storedValue != null && value.equalsIgnoreCase(storedValue))
			inputEl.setAttribute("checked", "true");
		else if (StringUtils.isBlank((storedValue)) && isDefault != null && isDefault.equalsIgnoreCase("true"))
			inputEl.setAttribute("checked", "true");

		if (value != null)
			inputEl.setAttribute("value", value);
		if (id != null)
			inputEl.setAttribute("id", id);
		if (name != null)
			inputEl.setAttribute("name", name);
		if (xpath != null)
			inputEl.setAttribute("xpath", xpath);
		if (width != null)
			inputEl.setAttribute("width", width);
		if (height != null)
			inputEl.setAttribute("height", height);
		if (style != null)
			inputEl.setAttribute("class", style);

		log.debug("returning element: " + inputEl);
		return inputEl;
	}

	//////////////////////////////////////////
	//
	// TODO Need to either live with this cruft or remove it.
	//
	public static void pagebar(XSLProcessorContext context, ElemExtensionCall elem)
	throws javax.xml.parsers.ParserConfigurationException, Exception {
		
		// Starts a page bar. The id begins as "", takes the id attribute if one is given, and is
		// replaced by "pagebar-" plus the package when a package is set. For example, id="x" with
		// package="demo" gives "pagebar-demo".
		String attr = null;
		
		String id = "";
		TransformerImpl tf = context.getTransformer();
		Node cn = context.getContextNode();
		
		// Attempt to extract the class name
		attr = elem.getAttribute("class", cn, tf);
		// The class name is reset to null when the attribute is absent, so a previous bar's class
		// does not reach this bar's entries.
		if (attr != null) {
			pageBarClassName = attr;
		}
		else
			pageBarClassName = null;
		
		// Attempt to extract the ID
		attr = elem.getAttribute("id", cn, tf);
		if (attr != null) {
			id = attr;
		}
	
		// Determine if we are inside a XUL window
		if (elem.getParentNode().getNodeName().equals("window"))
			pageBarXul = true;
		else
			pageBarXul = false;
		
		// Prepare a message catalog, and assign a id name
		attr = elem.getAttribute("package", cn, tf);
		// The catalog set here stays in effect while the child templates run, so entry key
		// attributes resolve against this package; without a package attribute, theCatalog keeps
		// whatever value it already had.
		if (attr != null) {
			theCatalog = Bridge.getPackage(attr).getCatalog();
			id = PAGE_BAR + attr;
			pagebarPackage = attr;
		}

		// Load the document for pagebar
		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		pageBarDoc = db.newDocument();
		// The bar must exist before executeChildTemplates runs, because the entry methods append
		// straight into pageBarDiv.
		pageBarDiv  = pageBarDoc.createElement((pageBarXul) ? "box" : "div");
		
		if (pageBarClassName != null)
			pageBarDiv.setAttribute("class", pageBarClassName);
		pageBarDiv.setAttribute("id", id);

		// Load and transform child elements (calls method below)
		tf.executeChildTemplates(elem, true);
		
		// Write the finished page bar to the result tree
		context.outputToResultTree(context.getStylesheet(), pageBarDiv);
		// Clearing after output means that later lookups relying on the current catalog get ""
		// until another catalog is set.
		theCatalog = null;
		pagebarPackage = null;
	}
	
	/**
	 * Appends one entry to the current pageBarDiv; pagebar must already have created pageBarDoc,
	 * otherwise createElement is called on null.
	 */
	public static void pagebarentry(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception  {

		String image = null;
		String text = null;
		String key = null;
		String action = null;
		String param = null;
		String script = null;
		String attr = null;
		Element div = null;
		Node cn = context.getContextNode();
		TransformerImpl tf = context.getTransformer();


		div = pageBarDoc.createElement((pageBarXul) ? "description" : "div");

		// An explicit class wins; otherwise the bar class plus "Entry" is used, e.g. "toolbar"
		// gives "toolbarEntry"; with neither, no class is set.
		if ((attr = elem.getAttribute("class", cn, tf)) != null) {
			div.setAttribute("class", attr);
		}
		else if (pageBarClassName != null) {
			div.setAttribute("class", pageBarClassName + "Entry");
		}
		if ((attr = elem.getAttribute("id", cn, tf)) != null) {
			div.setAttribute("id", attr);
		}
		if ((attr = elem.getAttribute("style", cn, tf)) != null) {
			div.setAttribute("style", attr);
		}

		// With action="Go" and param="3" the handler is bridge.action('Go', '3'); paramnoquote
		// inserts its text as a raw script expression, as in bridge.action('Go',x); the script
		// attribute is used only when no action is given.
		if ((action = elem.getAttribute("action", cn, tf)) != null) {
			if ((param = elem.getAttribute("param", cn, tf)) != null) {
				div.setAttribute("onmouseup", 
						"bridge.action('" + action + "', '" + param + "');");
			}
			else if ((param = elem.getAttribute("paramnoquote", cn, tf)) != null) {
				div.setAttribute("onmouseup", 
						"bridge.action('" + action + "'," + param + ");");
			}
			else {
				div.setAttribute("onmouseup", 
						"bridge.action('" + action + "');");
			}
		}
		else if ((script = elem.getAttribute("script", cn, tf)) != null) {
			div.setAttribute("onmouseup", script);
		}

		// key takes precedence over text; the message comes from the catalog set by the enclosing
		// pagebar, and getMessage returns "" when there is none.
		if ((key = elem.getAttribute("key", cn, tf)) != null) {
			text = getMessage(key, elem.getAttribute("args", cn, tf));
		}
		else text = elem.getAttribute("text", cn, tf);
		if (text != null) {
			div.appendChild(pageBarDoc.createTextNode(text));
		}

		// A systemimage names a file under the common base's resources/buttons folder, e.g.
		// "save.png" becomes base + "/resources/buttons/save.png"; an image attribute is used
		// exactly as given.
		if ((image = elem.getAttribute("systemimage", cn, tf)) != null) {
			image = AbstractPepperProgram.getCommonBase() + "/resources/buttons/" + image;
		}
		else {
			image = elem.getAttribute("image", cn, tf);
		}
		// The image is appended after any text node, so it follows the label inside the entry.
		if (image != null) {
			Element img = pageBarDoc.createElement((pageBarXul) ? "image" : "img");
			img.setAttribute("src", image);
			div.appendChild(img);
		}
		pageBarDiv.appendChild(div);
	}
	

	/**
	 * Adds previous and next buttons that fire the PrevPage and NextPage bridge actions, with
	 * class bar + "NextPrev" when the bar has a class.
	 */
	public static void pagebarnextpreventry(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception  {

		String key = null;
		String text = null;
		context.getContextNode();
		context.getTransformer();

		// In XUL a flexible spacer first pushes the buttons to the far end of the box.
		if (pageBarXul) {
			Element spacer  = pageBarDoc.createElement("spacer");
			spacer.setAttribute("flex", "1");
			pageBarDiv.appendChild(spacer);
		}
		Element nextdiv = pageBarDoc.createElement((pageBarXul) ? "description" : "div");
		if (pageBarClassName != null)
			nextdiv.setAttribute("class", pageBarClassName + "NextPrev");
		nextdiv.setAttribute("onmouseup", "bridge.action('NextPage');");
		Element nextimg = pageBarDoc.createElement((pageBarXul) ? "image" : "img");
		nextimg.setAttribute("src", AbstractPepperProgram.getCommonBase()
				+ "/resources/buttons/next.png");
		nextdiv.appendChild(nextimg);

		Element prevdiv = pageBarDoc.createElement((pageBarXul) ? "description" : "div");
		if (pageBarClassName != null)
			prevdiv.setAttribute("class", pageBarClassName + "NextPrev");
		prevdiv.setAttribute("onmouseup", "bridge.action('PrevPage');");
		Element previmg = pageBarDoc.createElement((pageBarXul) ? "image" : "img");
		previmg.setAttribute("src", AbstractPepperProgram.getCommonBase()
				+ "/resources/buttons/prev.png");
		prevdiv.appendChild(previmg);

		// XUL shows prev before next; the HTML branch appends next first, which puts next before
		// prev in document order.
		if (pageBarXul) {
			pageBarDiv.appendChild(prevdiv);
			pageBarDiv.appendChild(nextdiv);
		}
		else {
			pageBarDiv.appendChild(nextdiv);
			pageBarDiv.appendChild(prevdiv);
		}
		
	}
	

	/**
	 * Adds a flexible spacer only inside a XUL bar; for HTML bars it appends nothing.
	 */
	public static void pagebarspacer(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception  {
		if (pageBarXul) {
			Element spacer  = pageBarDoc.createElement("spacer");
			spacer.setAttribute("flex", "1");
			pageBarDiv.appendChild(spacer);
		}
	}
	
	/**
	 * Returns the catalog message as a text node; with no key or no catalog the node holds "".
	 */
	public static Node textString(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception {

		// Prepare for an element or a string return value
		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Node cn = context.getContextNode();
		TransformerImpl tf = context.getTransformer();

		String attr = null;
		String key = null;
		String args = null;
		String text = "";

		
		// Prepare a message catalog (if applicable)
		attr = elem.getAttribute("package", cn, tf);
		// Without a package attribute, the catalog already set is used, for instance one set by an
		// enclosing pagebar. If there is none, the result is empty. The catalog set before is
		// restored before returning.
		MessageCatalog savedCatalog = theCatalog;
		if (attr != null) {
			theCatalog = Bridge.getPackage(attr).getCatalog();
		}

		key = elem.getAttribute("key", cn, tf);
		args = elem.getAttribute("args", cn, tf);
		// When args is present the catalog's getMessage(key, args) is used, otherwise
		// getString(key).
		text = getMessage(key, args);
		
		theCatalog = savedCatalog;
		return doc.createTextNode(text);

	}


	/**
	 * Same lookup without arguments.
	 */
	public static String textString(String packageId, String key) {
		return textString(packageId, key, null);
	}


	/**
	 * A null packageId returns "" before any catalog is touched; saving and restoring theCatalog
	 * keeps an enclosing pagebar's catalog in place.
	 */
	public static String textString(String packageId, String key, String args) {

		if (packageId == null)
		    return "";

		// Prepare a message catalog (if applicable)
		MessageCatalog savedCatalog = theCatalog;
		theCatalog = Bridge.getPackage(packageId).getCatalog();

		String text = getMessage(key, args);
		
		theCatalog = savedCatalog;
		return text;
	}


	/**
	 * Unroasts the given value.
	 */
	public static String unroast(String value) {
		return Roaster.unRoast(value);
	}
	
	/**
	 * Returns the catalog message for the number of new pages left, or an
	 * empty text if there are 1000 or more.
	 */
	public static Node samplePages(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception {

		// Prepare for an element or a string return value
		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Node cn = context.getContextNode();
		TransformerImpl tf = context.getTransformer();

		String attr = null;
		String key = null;
		String args = null;
		String text = "";

		
		// Prepare a message catalog (if applicable)
		attr = elem.getAttribute("package", cn, tf);
		if (attr != null) {
			// The count is looked up only when a package is given; with no package the result is
			// "".
			int pages = Bridge.getPackage(attr).getNewPagesLeft();
			// Below 1000 the count is passed as the single args string, e.g. 12 gives
			// getMessage(key, "12"); 1000 or more leaves the text empty.
			if (pages < 1000) {
				key = elem.getAttribute("key", cn, tf);
				MessageCatalog savedCatalog = theCatalog;
				theCatalog = Bridge.getPackage(attr).getCatalog();
				text = getMessage(key, Integer.toString(pages));
				theCatalog = savedCatalog;
			}
		}
		return doc.createTextNode(text);

	}

	/**
	 * Get a name value from a package's message catalog, given a key.
	 * Keys that are not catalog name keys are returned unchanged.
	 */
	 
	public static Node nameString(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception {

		// Prepare for an element or a string return value
		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Node cn = context.getContextNode();
		TransformerImpl tf = context.getTransformer();

		String attr = null;
		String key = null;
		String text = "";

		key = elem.getAttribute("key", cn, tf);
		// A missing key attribute makes key null, and startsWith then throws; keys without the
		// PageXML.MC_NAME_KEY prefix are returned verbatim.
		if (key.startsWith(PageXML.MC_NAME_KEY)) {

			// Prepare a message catalog (if applicable)
			attr = elem.getAttribute("package", cn, tf);
			MessageCatalog savedCatalog = theCatalog;
			// Without a package attribute the current catalog, if any, answers the lookup.
			if (attr != null) {
				theCatalog = Bridge.getPackage(attr).getCatalog();
			}
	
			text = getMessage(key, null);
	
			theCatalog = savedCatalog;
			return doc.createTextNode(text);
		}
		else {
			return doc.createTextNode(key);
		}
	}

	/**
	 * Same prefix rule with an explicit package; a null package returns "" before the key is
	 * checked, while a null key with a package throws at startsWith.
	 */
	public static String nameString(String packageId, String key) {

		if (packageId == null)
		    return "";

		if (key.startsWith(PageXML.MC_NAME_KEY)) {
		
			// Prepare a message catalog (if applicable)
			MessageCatalog savedCatalog = theCatalog;
			theCatalog = Bridge.getPackage(packageId).getCatalog();
			String text = getMessage(key, null);
			theCatalog = savedCatalog;
			return text;
		}
		else {
			return key;
		}
	}


	/**
	 *	Simple method for getting text of a message when the catalog should
	 *	already exist due to an earlier method having been called.
	 */
	private static String getMessage(String key, String args) {
		// A missing catalog or key yields "" rather than an exception, which lets callers run
		// outside a pagebar or without a package.
		if (theCatalog == null || key == null) {
			return "";
		}
		else if (args != null) {
			return theCatalog.getMessage(key, args);
		}
		else {
			return theCatalog.getString(key);
		}
	}


	/**
	 *	Generate a full system path from a generic relative path.
	 */
	public static Node mapFile(XSLProcessorContext context,
			ElemExtensionCall elem) throws javax.xml.parsers.ParserConfigurationException,
			Exception {

		// Prepare for an element or a string return value
		javax.xml.parsers.DocumentBuilderFactory dbf = 
			javax.xml.parsers.DocumentBuilderFactory.newInstance();
		javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Node cn = context.getContextNode();
		TransformerImpl tf = context.getTransformer();

		String attr = null;
		String text = "";
		
		// A missing relpath yields an empty text node; otherwise FileMapper converts the generic
		// path into the platform's form.
		attr = elem.getAttribute("relpath", cn, tf);
		if (attr != null)
			text = FileMapper.getInstance().genericToPlatform(attr);
		return doc.createTextNode(text);
	}
	
	 /**
	  * The formatters are created lazily on first use for each style and reused afterwards; each
	  * uses the default locale in force when it was created.
	  */
	 static DateFormat dateFormat = null;
	 static DateFormat timeFormat = null;
	 static DateFormat dateTimeFormat = null;
	/**
	  *	Returns a string representation of the date specified by the input
	  * string.
	  *	@param timestamp The timestamp represents the number of milliseconds
	  *		since Jan 1, 1970, midnight GMT.
	  *	@param style The dateformat, where 0 = date, 1 = time, and
	  *		2 = date and time in the default locale
	  *	@throws IllegalArgumentException If the format is not between 0 and 2
	  */
	public static String formatDate(String timestamp, int style) {
		
		// This local variable shadows the static field, which is why the field is qualified as
		// Elements.dateFormat below.
		DateFormat dateFormat;
		if (style == 0) {
			if (Elements.dateFormat == null)
				Elements.dateFormat = DateFormat.getDateInstance();
			dateFormat = Elements.dateFormat;
		}
		else if (style == 1) {
			if (timeFormat == null)
				timeFormat = DateFormat.getTimeInstance();
			dateFormat = timeFormat;
		}
		else if (style == 2) {
			if (dateTimeFormat == null)
				dateTimeFormat = DateFormat.getDateTimeInstance();
			dateFormat = dateTimeFormat;
		}
		else throw new IllegalArgumentException("style must be between 0 and 2");

		// Any parse failure, such as "abc" or a null timestamp, is caught and gives ""; "0" with
		// style 0 formats the epoch date in the default time zone.
		try {
			return dateFormat.format(new Date(Long.parseLong(timestamp)));
		}
		catch (Exception x) {
		}
		return "";
	}


	/**
	 * Get the full path to a slide image.
	 */
	public static String getSlideImagePath(String dataDir, String path) {
		// dataDir and path are joined with "/", e.g. "data" and "slides/a.png" give
		// "data/slides/a.png", before ImagePanel builds the slide path.
		return ImagePanel.generateSlidePath(dataDir + "/" + path);
	}

	// STRINGS TO GET APPROPRIATE SCRIPT ADDED
	static final String InitBridge = 
"function initBridge() {" +
"      bridge = Packages.com.pelnono.script.Bridge.getPackage(packageId);";

	/**
	 * Script text for doAction, which shows the action, bridge and packageId in an alert and then
	 * forwards the call to bridge.action.
	 */
	static final String DoAction = 
"function doAction(actionName, param) {" +
"     alert('action=' + actionName + ' bridge=' + bridge + ' packageId=' + packageId);" +
"     bridge.action(actionName, param);} ";

	/**
	 * Script text for doSaveValue, which calls initBridge to set bridge and then calls saveValue
	 * with the page, section, value and xpath.
	 */
	static final String DoSaveValue = 
"function doSaveValue(packageId, pageId, sectionId, value, xpath) {" +
"     initBridge(packageId);" +
"     bridge.saveValue(pageId, sectionId, value, xpath);} ";


}
