/*
 * Fills a new page's XML document from initialization data, either by replacing the document
 * outright or by writing values at XPath locations. For a map, each key packs an XPath expression
 * plus optional node type and storage kind separated by stars, and each value is the text to
 * write. updateDoc resolves the expression with JDOM XPath and edits an existing element or
 * attribute in place. When nothing is found, createNodes finds the deepest existing ancestor and
 * builds the missing elements, including attributes named in [@name='value'] predicates, before
 * writing the value.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.xml.XPathInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public class DefaultPageInit implements com.pelnono.platform.page.PageInitializer{

  private static final String ATTR = "attribute::";
  private static final String ATTR_SYM = "@";
  private static final String CLOSE_BRACKET = "]";
  private static final String EQUALS = "=";
  private static final String OPEN_BRACKET = "[";
  private static final String QUOTE = "'";
  private static final String SLASH = "/";
  /**
   * StringTokenizer treats this as a set of delimiter characters, so any run of * characters
   * separates fields, and an XPath expression itself cannot contain *.
   */
  private static final String DELIM = "***";

  private static final String LOG_NAME = "com.pelnono.platform.page"; 
  private static Log log = LogFactory.getLog(LOG_NAME);

	/**
	 * Init data of any type other than HashMap or Document is ignored.
	 */
	public void initializeData(Page newPage, String type, Object initData) throws Exception {
		if(initData instanceof HashMap) {
			HashMap map = (HashMap)initData;
			if(map.isEmpty() ==false) {
                                XPathInfo xpath = null;
				String xPathStr = null;
				String value = null;
                                Iterator it = map.keySet().iterator();
				while(it.hasNext()) {
                                    xPathStr = (String)it.next();
				    value = (String)map.get(xPathStr);
                                    // Each map entry succeeds or fails on its own: an exception is
                                    // logged and the remaining entries are still applied, in the
                                    // map's iteration order.
                                    try {
                                        xpath = fetchXPathInfo(xPathStr); 
                                        Document theDoc = newPage.getPageData();
                                        // The page document is locked for the lookup and edit of
                                        // one entry at a time, and the lock is released between
                                        // entries.
                                        synchronized(theDoc) {
                                            updateDoc(theDoc,xpath.getXPathExpression(),value,xpath.getElementType(),
                                                         xpath.getElementStorage());
                                        }
                                    }
                                    catch(Exception e) {
                                         log.error("Error updating document",e);
                                    }
				}
			}
		}
		else if(initData instanceof Document) {
			// A Document replaces the page data as a whole rather than being merged into it.
			newPage.setPageData((Document)initData);
		}
	}

	/**
	 * A missing or blank type and storage default to element and pcdata, the same defaults that
	 * fetchXPathInfo applies.
	 */
	private void updateDoc(Document doc,String xPathExpr, String value,String nodeType, String nodeStorage) throws Exception {

                if((nodeType == null)||(nodeType.trim().length() <= 0)) {
                    nodeType = "element";
                }
                if((nodeStorage == null)||(nodeStorage.trim().length() <= 0)) {
                    nodeStorage = "pcdata";
                }

		XPath path = XPath.newInstance(xPathExpr);
		Object obj = path.selectSingleNode(doc);

		if(obj != null) {
			// An expression that evaluates to a Boolean, true or false, identifies no node to
			// edit, so either value leads to building the path.
			if(obj instanceof Boolean) {
				if(((Boolean)obj).booleanValue() == true) { 
					createNodes(doc,xPathExpr,value,nodeType,nodeStorage);
				}
				else {
					createNodes(doc,xPathExpr,value,nodeType,nodeStorage);
				}
			}
			else if(obj instanceof Element) {
                                // A found node must agree with the declared type; a mismatch
                                // throws, which initializeData logs before moving to the next
                                // entry.
                                if(nodeType.equalsIgnoreCase("attribute")) {
                                    throw new Exception("Found element but directed to update attribute");
                                }
				updateElement((Element)obj,value,nodeStorage);
			}
			else if(obj instanceof Attribute) {
                                if(nodeType.equalsIgnoreCase("element")) {
                                    throw new Exception("Found attribute but was directed to update element");
                                }
				updateAttribute((Attribute)obj,value);
			}
		}
		else {
			// Nothing matched, so the path is built from its deepest existing ancestor. A result
			// that is non-null but neither Boolean, Element nor Attribute leaves the document
			// unchanged.
			createNodes(doc,xPathExpr,value,nodeType,nodeStorage);
		}
	}

	/**
	 * If the element already has content, only the first Text node gets the value and the method
	 * returns, and content holding no Text or CDATA node is left unchanged. An empty element gets
	 * the value as plain text for pcdata storage, or otherwise as a single CDATA section that
	 * becomes its only content.
	 */
	private void updateElement(Element element,String value,String nodeStorage) throws Exception {

		List list = element.getContent();
		if((list != null)&&(list.size() > 0)){
			for(int i=0; i < list.size();i++) {
				Object listObj = list.get(i);
                                if(log.isDebugEnabled()) {
				    log.debug(">>>>>> existing: "+listObj.getClass());
                                }
				if(listObj instanceof org.jdom.Text) {
					((org.jdom.Text)listObj).setText(value);
					return;
				}
				else if(listObj instanceof org.jdom.CDATA) {
					((org.jdom.CDATA)listObj).setText(value);
				}
			}
		}
		else {
                    if(nodeStorage.equals("pcdata"))  {
                        element.addContent(value);
                    }
                    else {
                        if(log.isDebugEnabled()) {
                            log.debug(">>>>>>creating cdata for: "+value);
                        }
			org.jdom.CDATA data = new org.jdom.CDATA(value);
			data.setText(value);
			list = new ArrayList();
			list.add(data);
			element.setContent(list);
                    }
		}
	}

	private void updateAttribute(Attribute attr,String value) throws Exception {
		attr.setValue(value);
	}

	/**
	 * Works from the deepest existing ancestor downwards. Example: for version/app/installer on a
	 * document whose root is an empty version element, the prefixes are version/app/installer,
	 * version/app and version. The first two select nothing and version selects the root, so j is
	 * 2. Then app is created under the root, installer is created under app, and installer
	 * receives the value.
	 */
	private void createNodes(Document doc, String xPathExpr, String value,String nodeType, String nodeStorage) throws Exception {

		ArrayList paths = parseXPathExpr(xPathExpr);

		int j=0;
		Object obj = null;
		// j advances until some prefix selects a node; Boolean results count as no node.
		while(obj == null) {
			XPath newPath = XPath.newInstance((String)paths.get(j));
			obj  = newPath.selectSingleNode(doc);
			if(obj instanceof Boolean) {
				obj = null;
			}	
			if(obj == null) {
				j++;
			}
			if(j == paths.size()) {
				break;
			}
		}
		// If no prefix matched, the root element stands in for the shortest prefix and j points at
		// that last entry, so the first path step is taken to name the root.
		if(obj == null) {
			obj = doc.getRootElement();
			j--;
		}

		if(obj != null) {

			String attrInfo = null;
			String currentPath = (String)paths.get(j);
			Element elementChild = null;

			for(int i=j-1; i >= 0; i--) {
				elementChild = null;
				String childPath = (String)paths.get(i);
				// Each longer prefix is the previous one plus a slash and one step, so cutting off
				// the previous prefix and the slash leaves just the new step, for example
				// installer from version/app/installer.
				childPath = childPath.substring(currentPath.length()+1);  //+1 for slash
				currentPath = (String)paths.get(i);
				attrInfo = parseAttrInfo(childPath);
				// A step with a bracketed predicate creates an element named by the text before
				// the bracket and sets the predicate's attributes on it. Such a step cannot be the
				// last one when an attribute is being written.
				if(attrInfo != null) {
                                        if((i == 0) && (nodeType.equalsIgnoreCase("attribute"))) {
                                            throw new Exception("Parse error: cannot resolve attribute update when creating element: "+ childPath);
                                        }
					int attrInfoIndex = childPath.indexOf(OPEN_BRACKET);
					childPath = childPath.substring(0,attrInfoIndex);
					elementChild = createElement(childPath,(Element)obj);
					addAttr(elementChild,attrInfo);
					obj = elementChild;
				}
				// The last step receives the value. For element type, it reuses the element just
				// built from a predicate or creates one; for attribute type, the step must name an
				// attribute on the current parent.
				if(i == 0) {
                                        if(nodeType.equalsIgnoreCase("element")) {
                                            if(elementChild ==  null) {
                                                elementChild = createElement(childPath,(Element)obj);
                                            }
					    updateElement(elementChild,value,nodeStorage);
                                        }
                                        else {
                                                    createAttribute(childPath,value,(Element)obj,nodeStorage);
                                        }
				}
				else {
                                        // Intermediate steps without a predicate add a plain child
                                        // element and descend into it.
                                        if(elementChild == null) {
					    obj = createElement(childPath,(Element)obj);
                                        }
				}
			}
		}
		else {
			throw new Exception("Parse error: could not locate parent node in document for "+xPathExpr);
		}
	}
	
	private Attribute createAttribute(String name, String value,Element element,String nodeStorage) throws Exception {
		if(name.startsWith("@")) {
			name = name.substring(1);	
		}
		else if(name.startsWith("attribute::")) {
			name = name.substring(11);
		}
		else {
			throw new Exception("Parse error: when interacting with expresssions final path in expression should begin with @ or attribute::");
		}
		if(name.indexOf("=") >= 0) {
			name = name.substring(0,name.indexOf("="));
		}
		Attribute attr = new Attribute(name,value,Attribute.CDATA_TYPE);
		element.setAttribute(attr);
		return(attr);
	}

	/**
	 * The new element is appended after any existing children of parent.
	 */
	private Element createElement(String name, Element parent) {
		Element element = new Element(name);
		parent.addContent(element);
		return(element);
	}

	/**
	 * Lists the expression and then each shorter prefix ending before a slash, longest first. A
	 * slash at index 0 ends the loop, so /a/b gives /a/b and /a. Slashes inside predicates would
	 * also split the expression, so predicates must not contain a slash.
	 */
	private ArrayList parseXPathExpr(String xPathExpr) {

		ArrayList paths = new ArrayList();
		String openBracket = "/";
		int ind = 0;
		
		if(xPathExpr != null) {
			paths.add(xPathExpr);
			ind = xPathExpr.lastIndexOf(openBracket);
			while(ind > 0) {
				xPathExpr = xPathExpr.substring(0,ind);
				paths.add(xPathExpr);	
				ind = xPathExpr.lastIndexOf(openBracket);
			}
		}
		return(paths);
	}

	/**
	* Currently only works for attributes of elements.
	* Is meant to be called initially from createNodes method.
	* Example of input to this method: @name='foo'[@id='2'][@id='3']
	*/
	private void addAttr(Element elem, String attrInfo) throws Exception{
		ArrayList list = null;
		ArrayList attrList = new ArrayList();
		// Splitting on ] yields one token per predicate, for example [@id='2'][@type='x'] gives
		// [@id='2' and [@type='x'.
		StringTokenizer tokenizer = new StringTokenizer(attrInfo,CLOSE_BRACKET);
		while(tokenizer.hasMoreTokens()) {
			String s = tokenizer.nextToken();
			s = s.trim();
			attrList.add(s);
		}
		for(int j=0; j < attrList.size(); j++) {
			String attrinfos = (String)attrList.get(j);
			list = new ArrayList();
			// Each predicate is then split on =, so a predicate value must not contain = or ].
			tokenizer = new StringTokenizer(attrinfos,EQUALS);
			while(tokenizer.hasMoreTokens()) {
				String s = tokenizer.nextToken();
				s = s.trim();
				list.add(s);
			}
		
			String attrName = null;

			for(int i=0; i < list.size(); i++) {
				String s = (String)list.get(i);
				// (i/2)==0 together with an even i holds only for i equal to 0, so the first token
				// is the attribute name, with everything up to @ or attribute:: cut off, and the
				// next token is its value.
				if(((i/2) == 0) && ((i % 2) == 0)) {
						if(s.indexOf(ATTR_SYM) >= 0) {
							s = s.substring(s.indexOf(ATTR_SYM)+ATTR_SYM.length());
						}
						else if(s.indexOf(ATTR) >= 0) {
							s = s.substring(s.indexOf(ATTR)+ATTR.length());
						}
						else {
							String pe="Parse error: string does not contain attribute symbol - "+s;
							throw new Exception(pe);
						}
						attrName = s;
				}
				else {
						// Strips the surrounding single quotes: '2' becomes 2' after the first cut
						// and 2 after the second, and an unquoted value is kept as it is.
						if(s.indexOf(QUOTE) >= 0) {
							s = s.substring(s.indexOf(QUOTE)+QUOTE.length());
						}
						if(s.indexOf(QUOTE) >= 1) {
							s = s.substring(0,s.indexOf(QUOTE));
						}
						Attribute attr = new Attribute(attrName,s,Attribute.CDATA_TYPE);
						elem.setAttribute(attr);
						attrName = null;
				}
			}
		}
	}

	/**
	 * Returns everything from the first [ onward, or null when the step has no predicate.
	 */
	private String parseAttrInfo(String path) {
		if(path.indexOf(OPEN_BRACKET) < 0) {
			return(null);
		}
		return(path.substring(path.indexOf(OPEN_BRACKET)));
	}

        /**
         * Example: 
         * <initValue id="InstallationCode" field="InstallationCode" >***<xpath list="false">version/app/installer***element***cdata</xpath></initValue>
         */
        private XPathInfo fetchXPathInfo(String xpathStr) throws Exception {
            XPathInfo xInfo = null;
            String xpathExpr = null;
            String xpathElementType = null;
            String xpathElementStorage = null;
            // Fields are read in order as expression, node type and storage, and any tokens after
            // the third are read and discarded. Leading stars, as in the example above, are
            // skipped by the tokenizer.
            StringTokenizer tokenizer = new StringTokenizer(xpathStr,DELIM);
            int j=0;
            while ((tokenizer != null) && tokenizer.hasMoreElements()) {
                switch(j) {
                    case 0: xpathExpr = (String)tokenizer.nextElement(); 
                            break;
                    case 1: xpathElementType = (String)tokenizer.nextElement(); 
                            break;
                    case 2: xpathElementStorage = (String)tokenizer.nextElement(); 
                            break;
                    default: tokenizer.nextElement(); // ignore extra tokens
                            break;
                }
                j++;
            }
            // A missing or blank type and storage fall back to element and pcdata. Both are
            // trimmed and lowercased, while the expression is kept exactly as tokenized.
            if((xpathElementType == null) || (xpathElementType.trim().length() <= 0)) {
                xpathElementType = "element";
            }
            if((xpathElementStorage == null) || (xpathElementStorage.trim().length() <= 0)) {
                xpathElementStorage = "pcdata";
            }
            xInfo = new XPathInfo(xpathExpr,xpathElementType.trim().toLowerCase(),xpathElementStorage.trim().toLowerCase());
            return(xInfo);
        }
}
