package com.pelnono.platform.page;

import com.pelnono.platform.program.PageList;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

/**
 * Create subset of data based on cache rules defined in a master template.
 *
 */
public class CacheFilter {

	private static final String CREATE_FILTER_XSL = "/resources/create-filter.xsl";
	private static final String DOT_CHAR = ".";
	private static final String LOG_NAME = "com.pelnono.platform.page";

	// Logger for this class
	private static Log log = LogFactory.getLog(LOG_NAME);

	/**
	 * Compiled stylesheets, keyed by the create-filter resource path or by a makeTemplateKey key.
	 * Every access locks on the map itself.
	 */
	private static Map savedTemplates = null;
	private static TransformerFactory xformFactory = null;

	/**
	 * These constants are not read in this class. Rule lookup uses MATCH_ATTR.
	 */
	public static final String CACHE_EL = "cacheRules";
	public static final String MATCH_ATTR = "match";
	public static final String APPLY_EL = "apply";

	static {
		savedTemplates = new HashMap();
		xformFactory = TransformerFactory.newInstance();
	}

	/**
	 * Constructor
	 */
	private CacheFilter() {
	}

	/**
	 * Update cached data using a pre-loaded page and, optionally, a pre-loadedPageList.  If
	 * a PageList is passed, it must have been pulled from the web application context using  
	 * the same page name as the parent page.  This method is thread safe.  It synchronizes
	 * on the parent, child and PageList.
	 * 
	 * @param parent The parent Page containing the data.
	 * @param child The child Page containing the new information.
	 * @param pageList An optional PageList where a cached Document object or list of page names
	 *  is cached.
	 * @param pageService PageService to get the PageTemplates object from.
	 * 
	 * @return true if the content changed in the parent, false otherwise.
	 */
	public static boolean updateCache(Page parent, Page child, PageList pageList,
		PageService pageService
	) {
		if (log.isTraceEnabled()) {
			log.trace("Called, parent - " +parent.getId() +" child - " +child.getId());
		}
		boolean result = false;
		

		try {
			// This throw is inside the try, so a null PageService is logged by the catch below and
			// the method returns false.
			if (pageService == null)
				throw new IllegalArgumentException("PageService must not be null");
			
			if (validatePages(parent, child) == false) return false;

			Document parentDoc = parent.getPageData();
			Document childDoc = child.getPageData();

			String childName = null;
			String childId = null;
			Document resultDoc = null;
			
			// Obtain locks on parent and child to block multiple simultaneous updates.
			synchronized (parentDoc) {
				synchronized (childDoc) {
					// Validate page documents.
					Element childRoot = childDoc.getRootElement();
					childId = childRoot.getAttributeValue("id");
					// The trimmed root name selects the parent's children to search and is part of
					// the template key.
					childName = childRoot.getName().trim();

					if ((childId == null) || (childId.length() == 0)) {
						log.error("No child root id - " + child);
						return false;
					}
					resultDoc = getDataToCache(parent, pageService, childDoc);
					if (resultDoc == null) return false;
				}
				
				if (log.isDebugEnabled()) log.debug("add XSLT - " + JDOMUtils.docToString(resultDoc));
				int index = -1;

				Element parentRoot = parentDoc.getRootElement();
				// JDOM returns a live child list, so the set() below replaces the element inside
				// the parent document.
				List elementList = parentRoot.getChildren(childName);
				int listSize = elementList.size();

				if (pageList != null) {
					// With no PageList, or when its position is rejected, index stays -1 and the
					// scan below runs.
					index = getIndexFromPageList(parent, child, pageList, parentDoc, parentRoot, elementList, listSize, childId);
				}

				// If index == -1, page has never been cached and its index can only be found
				// by traversing the list.
				if (index == -1) {
					// Traverse list in *reverse* order to find the page.  It is most
					// likely the last element.
					Element element = null;
					String id = null;
	
					for (int i = listSize - 1; i > -1; i--) { 
						element = (Element)elementList.get(i);
						id = element.getAttributeValue("id");
						if ((id != null) && (id.equals(childId) == true)) {
							index = i;
							break;
						}
					}
				}
				if (index == -1) {
					log.error("Couldn't find page in parent." + child.getId());
				} else {
					if (log.isDebugEnabled()) {
						log.debug("Found page index is " + index);
					}
					Element childEl = resultDoc.getRootElement();
					Element parentEl = (Element)elementList.get(index);
	
					// See if the cached element has changed
					if (JDOMUtils.compare(childEl, parentEl) == false) {
						// A JDOM element can have only one parent, so it must leave resultDoc
						// before going into the parent's list.
						childEl.detach();
						elementList.set(index, childEl);
						result = true;
					}
				}
			
			}
			
		} catch (IOException e) {
			log.error("IOException", e);
			result = false;

		} catch (Exception e) {
			log.error("Exception", e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Loads either page on demand. Returns false for a null page or a page with no data.
	 * Exceptions from load() reach the caller.
	 */
	private static boolean validatePages(Page parent, Page child) throws Exception {
		if ((child == null) || (parent == null)) {
			return false;
		}

		// Load the child and parent pages.
		if (child.isLoaded() == false) {
			child.load();
		}

		if (parent.isLoaded() == false) {
			parent.load();
		}

		// Validate parent page document.
		Document parentDoc = parent.getPageData();
		if (parentDoc == null) {
			log.error("Parent page contains no data - " + parent);
			return false;
		}

		// Validate child page document.
		Document childDoc = child.getPageData();
		if (childDoc == null) {
			log.error("Child page contains no data - " + child);
			return false;
		}
		
		return true;
	}

	/**
	 * Get a subset of data that contains the cache rules defined in the master template.
	 * @param parent The parent page the data will be inserted into.
	 * @param child The child page containing the data to be cached.
	 * @param pageService PageService to get the PageTemplates object from.
 	 * @return The data to cache or null if errors occur.
	 */
	public static Document getDataToCache(Page parent, Page child, PageService pageService) {
		Document dataToCache; 

		// Load the child and parent pages.
		try {
			if (validatePages(parent, child) == false)
				return null;
	
			Document childDoc = child.getPageData();
			// Only the child is locked here. The parent document is not touched by the filtering.
			synchronized (childDoc) {
				dataToCache = getDataToCache(parent, pageService, childDoc);
			}
		} catch (Exception e) {
			log.error("Exception", e);
			dataToCache = null;
		}
		return dataToCache;
	}

	
	/**
	 * @return The data to cache or null if errors occur.
	 */
	private static Document getDataToCache(Page parent, PageService pageService,
		Document childDoc) {
		Document dataToCache = null;
		try {
			Element childRoot = childDoc.getRootElement();
			String childName = childRoot.getName().trim();
			String templateKey = makeTemplateKey(parent, childName);
			// Two callers may both miss here and build the same templates. The later put replaces
			// the earlier one.
			Templates templates = getSavedTemplates(templateKey);

			if (templates == null) {
				templates = loadTemplates(parent, pageService, childRoot, templateKey);
				// Null means no cache rule matches this child's element name. Nothing is cached
				// for that, so the lookup repeats on every call.
				if (templates == null)
					return null;
			}
					
			// A new Transformer is made per call, while the compiled Templates are shared.
			Transformer transformer = templates.newTransformer();

			JDOMResult out = new JDOMResult();
			transformer.transform(new JDOMSource(childDoc), out);

			dataToCache = new Document(out.getResult());
		} catch (TransformerException e) {
			log.error("Transformer exception", e);
		} catch (IOException e) {
			log.error("IOException", e);
		} catch (Exception e) {
			log.error("Exception", e);
		}
		return dataToCache;
	}

	private static int getIndexFromPageList(Page parent, Page child, PageList pageList,
		Document parentDoc, Element parentRoot, List elementList, int listSize, String childId
	) {
		int index;
		// Obtain a lock on pageList.
		synchronized (pageList) {
			// Without an adjustment, the child's position in pageList is used directly as an index
			// into the parent's children.
			index = pageList.lastIndexOf(child); 
			// Adjust the index if it is not the package page list
			if ( (parentRoot.getName().equals("packageList") == false) && (index > 0) ) {
				index--;
			}
			else if (index > 0) {
				// Get last page and compare to package page list.
				List cover = JDOMUtils.findNodes(parentDoc, "page[@type='cover']");
				
				// Check to see if there is a cover page...
				// If it is there, then the page list index doesn't need to come down.
				if (cover.size() == 0)
					index--;
			} 
			// A position within range whose element has a different id, or none, is discarded, so
			// the caller falls back to the scan.
			if ((index != -1) && (index < listSize)) {
				Element tmpElement = (Element)elementList.get(index);
				String idAttr = tmpElement.getAttributeValue("id");
				if (childId.equals(idAttr) == false) {
					if (log.isDebugEnabled()) log.debug("PageList doesn't match parent XML; id - " 
						+parent.getId() +" name - " +parent.getName());

					// Don't use page list index if it doesn't match parent document.
					index = -1;
				}
			} else {
				index = -1;
			}
		}
		return index;
	}

	/**
	 * Two stages. create-filter.xsl turns the matching cache rules into a stylesheet, and that
	 * stylesheet is compiled and cached under templateKey.
	 */
	private static Templates loadTemplates(Page parent, PageService pageService,
		Element childRoot, String templateKey
	) throws TransformerException, IOException, Exception {
		Document cacheRules = getCacheRulesFromMaster(pageService, parent, childRoot);
		if (cacheRules == null) {
			if (log.isDebugEnabled()) {
				log.debug("No cache rules found for section type=" +parent.getType());
			}
			return null;
		}

		Templates templates = null;
		String createFilterXSL = CREATE_FILTER_XSL;
					
		// The create-filter stylesheet is compiled once and shared under its resource path.
		templates = getSavedTemplates(createFilterXSL);
		if (templates == null) {
			templates = createTemplates(createFilterXSL);
			addSavedTemplates(createFilterXSL, templates);
		}

		Transformer transformer = templates.newTransformer();

		JDOMResult out = new JDOMResult();
		JDOMSource inputSrc = new JDOMSource(cacheRules);
		transformer.transform(inputSrc, out);
		
		Document resultDoc = new Document(out.getResult());

		if (log.isDebugEnabled()) {
			log.debug("filter XSLT - " + JDOMUtils.docToString(resultDoc));
		}
		JDOMSource templatesSource = new JDOMSource(resultDoc);
		templates = xformFactory.newTemplates(templatesSource);
		
		addSavedTemplates(templateKey, templates);
		
		return templates;
	}

	private static Templates getSavedTemplates(String key) {
		if (log.isTraceEnabled()) {
			log.trace("called - " +key);
		}
		Templates temps;
		synchronized (savedTemplates) {
			temps = (Templates) savedTemplates.get(key);
		}
		return temps;
	}

	private static void addSavedTemplates(String key, Templates templates) {
		if (log.isTraceEnabled()) {
			log.trace("called - " +key);
		}
		synchronized (savedTemplates) {
			savedTemplates.put(key, templates);
		}
	}

	private static Templates createTemplates(String filterName) throws Exception
	{
		// The leading slash resolves the resource from the classpath root, not this package.
		URL filterURL = CacheFilter.class.getResource(filterName);
		Document styleDoc = JDOMUtils.parse(filterURL);

		JDOMSource styleSource = new JDOMSource(styleDoc);
		Templates templates = xformFactory.newTemplates(styleSource);

		return templates;
	}

	/**
	 * Example: package "news", child "page", type "main" gives "news.page.main". Without a type,
	 * the parent id replaces it. Rule lookup still uses "main" in that case, so each untyped
	 * parent gets its own entry.
	 */
	private static String makeTemplateKey(Page parent, String childName) {
		String result = parent.getPackageName().trim() +DOT_CHAR +childName +DOT_CHAR;
		String type = parent.getType();
		if (type != null)
			return result + type.trim();
		else
			return result + parent.getId().trim();
	}

	private static Document getCacheRulesFromMaster(PageService pageService,
		Page parent, Element childRoot
	) {
		Document ret = null;
		
		if (pageService != null) {
			PageTemplates pts = pageService.getPageTemplates();
			if (pts != null) {
				String type = parent.getType();
				if (type == null) {
					// Section without a document type defaults to "main"
					type = "main";
				}
				List rules = pts.getSectionCacheRules(type);

				if (rules != null) {
					Iterator it = rules.iterator();
					Element cacheRulesEl = null;
					// This name is compared untrimmed, although the template key uses the trimmed
					// name.
					String cName = childRoot.getName();
					String match = null;
					while (it.hasNext()) {
						cacheRulesEl = (Element) it.next();
						match = cacheRulesEl.getAttributeValue(MATCH_ATTR);
						// The first rule whose match equals the child's root name wins. Later
						// duplicates are ignored.
						if (match != null && match.equals(cName)) {
							// The rule is cloned because a JDOM Document needs an element with no
							// parent. Cloning also leaves the shared rules in PageTemplates
							// intact.
							ret = new Document((Element) cacheRulesEl.clone());
							break;
						}
					}
				}
			}
		}
		return ret;
	}
}
