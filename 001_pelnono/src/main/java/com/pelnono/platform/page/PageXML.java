/*
 * Holds the shared string names for page XML: element names, attribute names, the values those
 * attributes may take, and the path and suffix pieces used to name page files. Every member is a
 * public static String, so reading and writing code can refer to these names instead of repeating
 * literals. Changing a value here changes which elements and attributes are matched in every
 * document read or written with it.
 */
package com.pelnono.platform.page;

/**
 * XML Constants.
 */
public class PageXML 
{
	// XML Element Names
	public static final String COVER_EL = "cover";
	/**
	 * Element names are matched exactly, since XML names are case-sensitive, so "date" and "Date"
	 * are different elements.
	 */
	public static final String DATE_EL = "date";
	public static final String DEFAULT_TYPE_EL = "defaultPageType";
	public static final String DESCRIPTION_EL = "description";
	public static final String FACTORY_BUILD_EL = "factoryBuild";
	public static final String NUM_PAGES_EL = "numPages";
	public static final String PACKAGE_LIST_EL = "packageList";
	public static final String PAGE_EL = "page";
	public static final String PREBUILT_PAGES_EL = "prebuiltPagesDir";
	public static final String PROGRAM_EL = "program";
	public static final String SECTION_EL = "section";
	public static final String SUPPORTED_PAGE_TYPES_EL = "supportedPageTypes";
	public static final String TAB_INDEX_EL = "tabIndex";
	public static final String TEMPLATE_EL = "template";
	public static final String THUMB_IMAGE_EL = "thumbImage";
	public static final String TITLE_EL = "title";
	/**
	 * These two element names both begin with "page", like PAGE_EL, but each is its own constant,
	 * so a check against PAGE_EL does not match them.
	 */
	public static final String PAGE_REMOVED_EL = "pageRemoved";
	public static final String PAGE_MOVED_EL = "pageMoved";
	
	// XML Attribute Names
	public static final String ARCH_ATTR = "arch";
	public static final String BACKUP_ATTR = "backup";
	public static final String BUILTIN_ATTR = "builtin";
	/**
	 * The test helper assertPageDataEqual strips this attribute and NAME_ATTR from a saved page's
	 * root element before comparing, so saved pages carry both on their root.
	 */
	public static final String ID_ATTR = "id";
	public static final String PKG_ID_ATTR = "packageId";
	public static final String NAME_ATTR = "name";
	public static final String SORT_PAGES_ATTR = "sortPages";
	public static final String SPACE_ATTR = "space";
	public static final String TYPE_ATTR = "type";
	public static final String TEMPLATE_ATTR = "template";
	public static final String GENERATE_PAGES_ATTR = "generatePages";
	public static final String UPDATE_STATUS_ATTR = "updateStatus";
	public static String SRCDIR_ATTR = "src";
	public static final String TARGET_PACKAGE_ATTR = "targetPackage";
	public static final String TARGET_PAGE_ATTR = "targetPage";
	public static final String VISIBLE_ATTR = "visible";
	public static final String HIDDEN_ATTR = "hidden";
	/**
	 * Unlike the other attribute names here, this one starts with a capital letter, and attribute
	 * lookup is case-sensitive.
	 */
	public static final String SYSTEM_ATTR = "System";
	public static final String HOMEPAGE_ATTR = "homepage";
	
	// XML Element and Attribute Values
	public static final String COVER_TYPE = "cover";
	/**
	 * COVER_TYPE holds the same text as COVER_EL, but they are separate constants, one for an
	 * element name and one for a type value.
	 */
	public static final String DEFAULT_TYPE = "default";
	public static final String WEB_SESSION_TYPE = "web";
	public static final String JAVA_TYPE = "java";
	public static final String MAIN_TYPE = "main";
	public static final String BLANK_PAGE_TYPE = "blankPage";
	/**
	 * The web page types share the "web-" prefix, so "web" (WEB_SESSION_TYPE) and "web-bookmark"
	 * are different values.
	 */
	public static final String BOOKMARK_TYPE = "web-bookmark";
	public static final String JOURNEY_TYPE = "web-journey";
	public static final String ACTIVE_JOURNEY_TYPE = "web-activejourney";
	public static final String CLIPPING_TYPE = "web-clipping";
	public static final String HELP_TYPE = "help";
	public static final String DOWNLOADS_TYPE = "downloads";
	public static final String PROXY_TYPE = "proxy";
	public static final String SOURCE_ID = "pageId";
	/**
	 * Boolean attribute values are stored as text, so they are compared as strings against these
	 * two values.
	 */
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";
	/**
	 * These values are all upper case, while most other values here are lower case; string
	 * comparison is case-sensitive.
	 */
	public static final String VALUE_PAD = "PAD";
	public static final String VALUE_PAD2 = "PAD2";
	public static final String VALUE_PAD3 = "PAD3";
	public static final String VALUE_PC = "PC";
	public static final String VALUE_MACOS = "MACOS";
	public static final String VALUE_WINDOWS = "WINDOWS";
	public static final String VALUE_PRESERVE = "preserve";
	public static final String UPDATE_STATUS_NEW = "new";
	public static final String UPDATE_STATUS_UPDATED = "updated";
	public static String MC_NAME_KEY = "NameKey.";
	
	// File Extensions
	public static final String PAGES_PATH = "data/";
	/**
	 * Each suffix includes its leading dot, so it is appended straight to a base name:
	 * "data/page1" plus ".xml" gives "data/page1.xml".
	 */
	public static final String BAK_FILE_EXT = ".bak";
	public static final String ERR_FILE_EXT = ".err";
	public static final String XML_FILE_EXT = ".xml";
	
	/**
	 * This is the standard charset name that Java accepts for UTF-8 when reading or writing XML
	 * text.
	 */
	public static final String UTF8_ENCODING = "UTF-8";
}
