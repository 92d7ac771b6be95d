/*
 * Writes a value into a JDOM document at the node an XPath expression selects, and builds any
 * missing elements. updateDoc and updateDocIfDifferent evaluate the expression once. A found
 * element or attribute is rewritten in place, while a null or Boolean result goes to createNodes.
 * createNodes cuts the expression into shorter slash prefixes and finds the longest one that
 * already exists. It then creates one element per remaining step, turning bracketed predicates
 * into attributes, and ends with either element text or an attribute.
 */
package com.pelnono.platform.program;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.xpath.XPath;

/**
 * Performs update of xml doc based on xPath expression using key value.
 */
public class PageUpdateManager
{
	/**
	 * Shared logger; updateElement logs the class of each content node it examines and any CDATA
	 * it creates.
	 */
	static Log log = LogFactory.getLog("com.pelnono.platform.program");

    private static final String ATTR = "attribute::";
    private static final String ATTR_SYM = "@";
    private static final String CLOSE_BRACKET = "]";
    private static final String EQUALS = "=";
    private static final String OPEN_BRACKET = "[";
    private static final String QUOTE = "'";
    private static final String SLASH = "/";


	/**
	 * A blank nodeType defaults to element and a blank nodeStorage to pcdata. A found element is
	 * rejected when nodeType is attribute, but a found attribute is updated whatever nodeType
	 * says. A result that is not a Boolean, Element or Attribute, such as a number, leaves the
	 * document unchanged.
	 */
	public static void updateDoc(Document doc, String xPathExpr, String value, String nodeType, String nodeStorage) throws Exception
	{
		if(nodeType == null || nodeType.trim().length() <= 0)
			nodeType = "element";
		
		if(nodeStorage == null || nodeStorage.trim().length() <= 0)
			nodeStorage = "pcdata";
		
        XPath path = XPath.newInstance(xPathExpr);
        Object obj = path.selectSingleNode(doc);
        if (obj != null) {
            // A Boolean means the expression tested rather than selected, so it is treated like no
            // match and nodes are created either way.
            if (obj instanceof Boolean) {
                Boolean xb = (Boolean)obj;
                if (xb.booleanValue()) {
                    createNodes(doc, xPathExpr, value, nodeType, nodeStorage);
                } else {
                    createNodes(doc, xPathExpr, value, nodeType, nodeStorage);
                }
            }
            else if (obj instanceof Element) {
                if(nodeType.equalsIgnoreCase("attribute"))
                {
                    throw new Exception("Found element but directed to update attribute");
                }
                Element e = (Element)obj;
                updateElement(e, value, nodeStorage);
            }
            else if (obj instanceof Attribute) {
                Attribute a = (Attribute)obj;
                updateAttribute(a, value);
            }
        } else {
            createNodes(doc, xPathExpr, value, nodeType, nodeStorage);
        }
	}

	/**
	 * Like updateDoc, but an existing element or attribute is rewritten only when valueChanged
	 * reports a difference, and an attribute found with nodeType element is rejected. Returns true
	 * when nodes were created or a value rewritten.
	 */
	public static boolean updateDocIfDifferent(Document doc, String xPathExpr, String value, String nodeType, String nodeStorage) throws Exception
	{
        boolean updated = false;
        
		if(nodeType == null || nodeType.trim().length() <= 0)
			nodeType = "element";
		
		if(nodeStorage == null || nodeStorage.trim().length() <= 0)
			nodeStorage = "pcdata";
		
        XPath path = XPath.newInstance(xPathExpr);
        Object obj = path.selectSingleNode(doc);
        if (obj != null) {
            if (obj instanceof Boolean) {
                Boolean xb = (Boolean)obj;
                if (xb.booleanValue()) {
                    createNodes(doc, xPathExpr, value, nodeType, nodeStorage);
                    updated = true;
                } else {
                    createNodes(doc, xPathExpr, value, nodeType, nodeStorage);
                    updated = true;
                }
            }
            else if (obj instanceof Element) {
                if(nodeType.equalsIgnoreCase("attribute"))
                {
                    throw new Exception("Found element but directed to update attribute");
                }
                
                Element e = (Element)obj;
                // getText joins only the element's direct text, so text inside child elements is
                // not compared.
                String currentValue = e.getText();
                if(valueChanged(currentValue, value))
                {
                	updateElement(e, value, nodeStorage);
                	updated = true;
                }
            }
            else if (obj instanceof Attribute) {
                if(nodeType.equalsIgnoreCase("element"))
                {
                    throw new Exception("Found attribute but was directed to update element");
                }

                Attribute a = (Attribute)obj;
                String currentValue = a.getValue();
                if(valueChanged(currentValue, value))
                {
                    updateAttribute(a, value);
                    updated = true;
                }
            }
        } else {
            createNodes(doc, xPathExpr, value, nodeType, nodeStorage);
            updated = true;
        }
        
        return updated;
	}
	
	/**
	 * Trimmed, null-aware comparison: both null gives false, one null gives true, and " 42 "
	 * against "42" gives false.
	 */
	public static boolean valueChanged(String oldValue, String newValue)
	{
		if(oldValue == null && newValue == null)
			return false;
		else if(oldValue == null && newValue != null)
			return true;
		else if(newValue == null)
			return true;
		else
			return ! oldValue.trim().equals(newValue.trim());
	}

	/**
	 * If the element has content, the first text node gets the value and the method returns,
	 * leaving later nodes untouched. If the content holds no text node, nothing is written.
	 * nodeStorage matters only for an empty element: pcdata appends plain text, and anything else
	 * replaces the content with one CDATA section.
	 */
	private static void updateElement(Element e, String value, String nodeStorage) throws Exception
	{
        List list = e.getContent();
        if(list != null && list.size() > 0)
        {
	        int s = list.size();
	        Object listObj = null;
	        for(int i = 0; i < s; i++)
	        {
	        	listObj = list.get(i);
	        	log.debug(">>>>>> existing: " + listObj.getClass());
	        	if(listObj instanceof Text)
	        	{
	        		((Text)listObj).setText(value);
	        		return;
	        	}
	        	else if(listObj instanceof CDATA)
	        	{
	        		((CDATA)listObj).setText(value);
	        	}
	        	
	        }
        }
        else if(nodeStorage.equals("pcdata"))
        {
        	e.addContent(value);
        }
        else
        {
        	// create cdata
        	log.debug(">>>>>>creating cdata for: " + value);
        	CDATA as = new CDATA(value);
        	as.setText(value);
        	list = new ArrayList();
        	list.add(as);
        	e.setContent(list);
        }
    }

	private static void updateAttribute(Attribute a, String value) throws Exception
	{
    	a.setValue(value);
    }
	private static void createNodes(Document doc, String xPathExpr, String value, String nodeType, String nodeStorage) throws Exception
	{
        ArrayList paths = parseXPathExpr(xPathExpr);

        // find the nearest existing parent
        int i = 0;
        int j = 0;
        Object obj = null;
        // Moves i from the full expression toward the shortest prefix until one selects a node; if
        // none does, i ends equal to the list size.
        while (obj == null) {
            XPath p2 = XPath.newInstance((String)paths.get(i));
            obj = p2.selectSingleNode(doc);
            if (obj instanceof Boolean) {
                obj = null;
            }
			if (obj == null) {
				i++;
			}
            if (i == paths.size()) {
                break;
            }
        }
        // With no match, the root element stands in for the shortest prefix and i is moved back
        // onto that index.
        if (obj == null) {
            obj = doc.getRootElement(); // note : must match first node (ie the rootElement) of path in order to find rootElement
            i--;
        } 
		if (obj == null) {
            throw new Exception("Parse error: could not locate parent node in document for " + xPathExpr);
        }
        String attrInfo = null;

        String currentPath = (String)paths.get(i);
        Element elementChild = null;
        // Each pass handles one step: childPath is the step left after removing the parent prefix
        // and its slash, e.g. c from /a/b/c under /a/b. obj holds the element that the next node
        // is added to.
        for(j = i -1; j >= 0; j--) {
            elementChild = null;
            String childPath = (String)paths.get(j);
            childPath = childPath.substring(currentPath.length() + 1);
            currentPath = (String) paths.get(j);
            attrInfo = parseAttrInfo(childPath);
            Element el2 = null;
            // A step such as b[@id='1'] creates element b and copies the predicate onto it as
            // attributes. On the last step this is refused in attribute mode.
            if (attrInfo != null) {
                if (j == 0 && nodeType.equalsIgnoreCase("attribute")) {
                    throw new Exception("Parse error: cannot resolve attribute update when creating element: " + childPath);
                }
                int attrInfoIndex = childPath.indexOf(OPEN_BRACKET);
                childPath = childPath.substring(0, attrInfoIndex);
                el2 = createElement(childPath, (Element)obj);

                addAttr(el2, attrInfo);
                
                elementChild = el2;
                obj = el2;
            }
            // On the last step, element mode writes the value into the new or predicate-built
            // element, while attribute mode expects a step like @lang.
            if (j == 0) {
                if(nodeType.equalsIgnoreCase("element"))
                {
                    if(elementChild == null)
                        elementChild = createElement(childPath, (Element)obj);

                    // add text to end node
                    updateElement(elementChild, value, nodeStorage);
                }
                else
                {
                    createAttribute(childPath, value, (Element)obj, nodeStorage);
                }
            } else {
                if(elementChild == null)
                {
                    elementChild = createElement(childPath, (Element)obj);
                    obj = elementChild;
                }
                else
                {
                    obj = elementChild;
                }
            }
        }
    }

    private static Attribute createAttribute(String childPath, String value, Element parent, String nodeStorage) throws Exception
	{
        String attrName = childPath;
        if (attrName.startsWith(ATTR_SYM)) {
            attrName = attrName.substring(1);
        } else if (attrName.startsWith(ATTR)) {
            attrName = attrName.substring(ATTR.length());
        } else {
            throw new Exception("Parse error: when interacting with expresssions final path in expression should begin with " + ATTR_SYM + " or " + ATTR);
        }
        if (attrName.indexOf(EQUALS) >= 0) {
            attrName = attrName.substring(0, attrName.indexOf(EQUALS));
        }
        Attribute a = new Attribute(attrName, value, Attribute.CDATA_TYPE);
        parent.setAttribute(a);
        return a;
    }

    private static Element createElement(String elName, Element parent) {
        Element el = new Element(elName);
        parent.addContent(el);
        return el;
    }

    /**
     * Lists the expression and each shorter prefix cut at the last slash, longest first: /a/b/c
     * gives [/a/b/c, /a/b, /a]. A null expression gives an empty list.
     */
    private static ArrayList parseXPathExpr(String xPathExpr) {
        ArrayList result = new ArrayList();
        if (xPathExpr != null) {
            result.add(xPathExpr);
            int lastSlash = xPathExpr.lastIndexOf(SLASH);
            while (lastSlash > 0) {
                xPathExpr = xPathExpr.substring(0, lastSlash);
                result.add(xPathExpr);
                lastSlash = xPathExpr.lastIndexOf(SLASH);
            }
            return result;
        } else {
            return result;
        }
    }

    private static void addAttr(Element elem, String attrInfo) throws Exception {
        ArrayList attrList = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(attrInfo, CLOSE_BRACKET);
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            s = s.trim();
            attrList.add(s);
        }
        for (int j = 0; j < attrList.size(); j++) {
            String attrinfos = (String)attrList.get(j);
            ArrayList attrInfosArray = new ArrayList();
            tokenizer = new StringTokenizer(attrinfos, EQUALS);
            while (tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                s = s.trim();
                attrInfosArray.add(s);
                if (attrInfosArray.size() == 1 && tokenizer.hasMoreTokens()) {
                    attrInfosArray.add(attrinfos.substring(attrinfos.indexOf(EQUALS) + EQUALS.length()).trim());
                    break;
                }
            }
            String attrName = null;
            for (int z = 0; z < attrInfosArray.size(); z++) {
                String s = (String)attrInfosArray.get(z);
                // True only for z == 0, the name; index 1 is the value.
                if (z / 2 == 0 && z % 2 == 0) {
                    if (s.indexOf(ATTR_SYM) >= 0) {
                        s = s.substring(s.indexOf(ATTR_SYM) + ATTR_SYM.length());
                    } else if (s.indexOf(ATTR) >= 0) {
                        s = s.substring(s.indexOf(ATTR) + ATTR.length());
                    } else {
                        String pe = "Parse error: string does not contain attribute symbol - " + s;
                        throw new Exception(pe);
                    }
                    attrName = s;
                } else {
                    if (s.indexOf(QUOTE) >= 0) {
                        s = s.substring(s.indexOf(QUOTE) + QUOTE.length());
                    }
                    if (s.indexOf(QUOTE) >= 0) {
                        s = s.substring(0, s.indexOf(QUOTE));
                    }
                    Attribute a = new Attribute(attrName, s, Attribute.CDATA_TYPE);
                    elem.setAttribute(a);
                    attrName = null;
                }
            }
        }
    }
    
    private static String parseAttrInfo(String path) {
        if (path.indexOf(OPEN_BRACKET) < 0) {
            return null;
        }
        return path.substring(path.indexOf(OPEN_BRACKET));
    }
	
}
