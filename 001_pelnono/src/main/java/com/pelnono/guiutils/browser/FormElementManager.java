/*
 * Tracks which iframes and form fields of a loaded HTML page the user has changed. init clears the
 * map and walks the document's iframes and each form's elements. Nodes carrying an "xpath"
 * attribute go into elementsMap as ElementInfo, and DOM event listeners chosen by element type are
 * attached. When those listeners fire, elementModified marks the node's ElementInfo as modified.
 * Callers then read ids and values back through getElementIds, getIFrameIds, getElement and
 * getValue; elementsMap is also the lock that init and these lookups synchronize on.
 */
package com.pelnono.guiutils.browser;

import com.pelnono.platform.util.Roaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.dom.JRexDocumentImpl;
import org.mozilla.jrex.dom.JRexNodeImpl;
import org.mozilla.jrex.dom.events.JRexEventTargetImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLIFrameElement;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLOptionElement;
import org.w3c.dom.html.HTMLSelectElement;

public class FormElementManager 
{
  // Form elements to be tracked for changes
  protected HashMap elementsMap = null;
  /**
   * One shared listener, recreated on each init, attached to every tracked form field.
   */
  protected ElementChangeListener elementChangeListener;

  /**
   * Supplies the JavaScript object that getValue uses to read iframe HTML.
   */
  protected WebBrowserView view = null;

  static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
  static String HTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

  public FormElementManager(WebBrowserView view)
  {
    this.view = view;

    elementsMap = new HashMap();
  }

  /**
   * Load the document in the DOM and register listeners
   * for the interested form elements that we want to track
   * changes for (using attribute xpath as unique identity)
   * 
   * @param theDoc
   */
  public void init(Document theDoc)
  {
    Node theNode = null; 
    String xPath = null;

    log.debug("FormElementManager init..");

    // The map's lock is held for the whole walk, so getElementIds, getIFrameIds and getElement
    // never see a half-built map.
    synchronized (elementsMap)
    {
      // The cancellation checks let a cancelled loading thread abandon init early; nodes
      // registered before the cancel stay in the map.
      if (CancellableThread.isThreadCancelled())
        return;
      
      // Drops every node of the previously loaded page before the new one is walked.
      elementsMap.clear();
      elementChangeListener = new ElementChangeListener();
      
      // Iframes
      NodeList iframeList = theDoc.getElementsByTagName("iframe");
      log.debug("num iframes="+iframeList.getLength());

      for (int k = 0; k < iframeList.getLength(); k++)
      {
        if (CancellableThread.isThreadCancelled())
          return;

        theNode = iframeList.item(k);
        // Iframes are passed on even without an xpath attribute (xPath null); registerNode then
        // records and listens only on those that have one.
        xPath = getAttrValue(theNode, "xpath");

        if (CancellableThread.isThreadCancelled())
          return;

        registerNode(theNode, xPath);
      }

      // Forms and elements
      NodeList forms = theDoc.getElementsByTagName("form");
      int numForms = forms.getLength();

      HTMLFormElement formElement = null;
      HTMLCollection formElements = null;
      

      for (int i = 0; i < numForms; i++) 
      {
        if (CancellableThread.isThreadCancelled())
          return;

        formElement = (HTMLFormElement) forms.item(i);
        // Each form's own control collection is walked, so fields outside any form are never
        // tracked.
        formElements = formElement.getElements();

        int len = formElements.getLength();

        for (int j = 0; j < len; j++) 
        {
          if (CancellableThread.isThreadCancelled())
            return;

          theNode = formElements.item(j);
          xPath = getAttrValue(theNode, "xpath");

          // skip if not in our xpath system
          if (xPath == null || xPath.trim().equals(""))
            continue;

          if (CancellableThread.isThreadCancelled())
            return;

          // Only form fields with a non-blank xpath reach this point.
          registerNode(theNode, xPath);
        }
      }

    } // end sync

    log.debug("FormElementManager init done");

    return;
  }


  /**
   * Add node to internal collect for tracking (mapping 
   * node to xPath location), also register a DOM listener 
   * depending on node type.
   * 
   * @param theNode
   * @param xPath
   */
  private void registerNode(Node theNode, String xPath)
  {
    // add to our list
    String nodeName = theNode.getNodeName();

    log.debug("putting node in elementsMap:"+theNode.getClass().hashCode());
    
    // will be null for transient/non-xpath nodes
    if (xPath != null && !xPath.equals(""))
    {
      // Every recorded node starts unmodified; registering the same node again replaces its entry
      // and resets modified to false.
      elementsMap.put(theNode, new ElementInfo(xPath, false));
    }

    // register DOM listener directly to node
    EventTarget eventTarget = ((JRexNodeImpl)theNode).getEventTarget();

    // Text and password inputs and textareas watch DOMCharacterDataModified, while radio, checkbox
    // and select watch change. Every input, textarea and select also watches DOMNodeInserted, so
    // other input types get only that one.
    if (nodeName.equalsIgnoreCase("input"))
    {
      // The type is compared case-sensitively with lowercase names.
      String type = ((HTMLInputElement) theNode).getType();

      if (type.equals("text") || type.equals("password"))
      {
        log.debug("registering DOM listener for input type="+type+" xpath="+xPath);
        eventTarget.addEventListener("DOMCharacterDataModified", elementChangeListener, false);
      }
      else if ((type.equals("radio") || type.equals("checkbox"))) 
      {
        log.debug("registering DOM listener for input type="+type+" xpath="+xPath);
        eventTarget.addEventListener("change", elementChangeListener, false);
      }
      eventTarget.addEventListener("DOMNodeInserted", elementChangeListener, false);
    }
    else if (nodeName.equalsIgnoreCase("textarea")) 
    {
      log.debug("registering DOM listener for textarea xpath="+xPath);

      eventTarget.addEventListener("DOMCharacterDataModified", elementChangeListener, false);
      eventTarget.addEventListener("DOMNodeInserted", elementChangeListener, false);
    }
    else if (nodeName.equalsIgnoreCase("select")) 
    {
      log.debug("registering DOM listener for select xpath="+xPath);

      eventTarget.addEventListener("change", elementChangeListener, false);
      eventTarget.addEventListener("DOMNodeInserted", elementChangeListener, false);
    }
    else if (nodeName.equalsIgnoreCase("iframe")) 
    {
      log.debug("registering DOM listener for iframe xpath="+xPath);

      EventTarget docEventTarget = null;

      // An HTML iframe is watched through its content document; any other iframe node, such as
      // xhtml, is watched through the node itself.
      if (theNode instanceof HTMLIFrameElement) 
      {
        JRexDocumentImpl htmlDoc = (JRexDocumentImpl) (((HTMLIFrameElement) theNode).getContentDocument());

        // iframe per doc not yet initialized
        if (htmlDoc == null) 
        {
          // An iframe whose document is not ready gets no listener; it stays in the map unmodified
          // until init runs again.
          return; 
        }

        docEventTarget = htmlDoc.getEventTarget();
      }
      // xhtml
      else 
      {
        docEventTarget = ((JRexNodeImpl)theNode).getEventTarget();
      }

      // only track iframes that have pages in our xpath system
      if (xPath != null && !xPath.equals(""))
      {
        // A separate IFrameDocListener per iframe, so each iframe reports its own first keypress
        // or mouseup.
        IFrameDocListener ifdListener = new IFrameDocListener(theNode);
        docEventTarget
        .addEventListener("keypress", ifdListener, false);
        docEventTarget.addEventListener("mouseup", ifdListener, false);
      }
    }    

  }

  /**
   * Utility method to return the value of an attribute
   * 
   * @param theNode
   * @param theAttrName
   * @return
   */
  public static String getAttrValue(Node theNode, String theAttrName)
  {
    String theValue = null;

    Node attrItem = null;
    String attrName = null; 

    // Scans every attribute and matches the name case-insensitively, so XPATH="/a/b" is found for
    // "xpath"; the first match wins and null means absent.
    NamedNodeMap attrMap = theNode.getAttributes();
    int attrLen = attrMap.getLength();

    for (int k = 0; k < attrLen; k++)
    {
      attrItem = attrMap.item(k);
      attrName = attrItem.getNodeName();

      if (attrName.equalsIgnoreCase(theAttrName))
      {
        theValue = attrItem.getNodeValue();
        break;
      }
    }

    return theValue;

  } 

  
  /**
   * Listener method for form element changes
   * 
   * @param theNode
   */
  private void elementModified(Node theNode)
  {
    // changes on option elements are ignored
    if (theNode instanceof HTMLOptionElement) 
    {
      // Option nodes are dropped before the lookup, so they never reach the not-found error below.
      return;
    }

    // Nodes from a page replaced by a later init are no longer in the map and land in the error
    // branch.
    ElementInfo info = (ElementInfo)elementsMap.get(theNode);

    if (info != null)
    {
      info.setModified(true);
      log.debug("Element modified: "+info.getXPath());
    }
    else
    {
      log.error("couldn't find the node:"+theNode+" in the elements map to modify");
    }
  }


  /**
   * Returns the live map itself; callers iterating it should synchronize on it, as getElementIds
   * does.
   */
  public HashMap getElementsMap()
  {
    return elementsMap;
  }

  /**
   * Checkbox gives "true"/"false", a checked radio its value and an unchecked one "". Password
   * goes through Roaster.roast, other inputs give their raw value, iframe gives its wrapped HTML,
   * select gives its value. Unsupported types and any exception give ""; only a null node gives
   * null.
   */
  public String getValue(Element node)
  {
    if (node == null)
    {
      return null;
    }

    try
    {
      String value = "";

      if (node instanceof HTMLInputElement) 
      {
        HTMLInputElement inputEl = (HTMLInputElement) node;
        String type = inputEl.getType();

        if (type.equals("checkbox")) 
        {
          if (inputEl.getChecked()) 
          {
            value = "true";
          }
          else
          {
            value = "false";
          }
        } 
        else if (type.equals("radio")) 
        {
          if (inputEl.getChecked()) 
          {
            log.debug("getValue for radio id="+inputEl.getId()+" value="+inputEl.getValue());
            value = inputEl.getValue();
          }
        }
        else if (type.equals("password"))
        {
          // Password values are never returned raw; they go through Roaster.roast first.
          value = Roaster.roast(inputEl.getValue());          
        }
        else 
        {
          value = inputEl.getValue();
        }
      } 
      else if (node instanceof HTMLIFrameElement) 
      {
        String name = ((HTMLIFrameElement) node).getName();
        String id = ((HTMLIFrameElement) node).getId();
        log.debug("found modified iframe name="+name+" id="+id);

        // The iframe id is passed to the page's getHTMLSrc script function; a returned "<p>x</p>"
        // becomes "<html><body><p>x</p></body></html>".
        String html = (String) view.getJSObject().call("getHTMLSrc", id); 
        value = "<html><body>"+html+"</body></html>";
      }
      else if (node instanceof HTMLSelectElement)
      {
        HTMLSelectElement selectEl = (HTMLSelectElement)node;
        value = selectEl.getValue();
        log.debug("Found SelectElement value="+value);
      }
      else 
      {
        log.error("couldn't find value for unsupported type:"+node);
      }

      return value;

    } catch (Exception e)
    {
      log.error(e);
      return "";
    }

  }


  /**
   * Gives null when no tracked element has this id.
   */
  public String getValue(String id)
  {
    Element node = getElement(id);

    return getValue(node);
  }


  public void setValue(String id)
  {
    log.error("not yet implemented");
  }

  /**
   * This method will return a list of the ID of all the
   * tracked Element nodes.
   * 
   * @return
   */  
  public List getElementIds()
  {
    // Order follows HashMap iteration, not page order; every tracked node is cast to HTMLElement.
    HashMap map = getElementsMap();

    List results = new ArrayList();

    synchronized (map) 
    {
      Iterator iter = map.keySet().iterator();

      String theId = null;
      HTMLElement element = null;

      while (iter.hasNext())
      {
        element = (HTMLElement)iter.next();
        theId = element.getId();
        results.add(theId);
      }
    } // end sync

    return results;
  }


  /**
   * Return a list of the IDs of all the tracked IFRAME 
   * DOM elements in the current page.
   * 
   * @return
   */
  public List getIFrameIds()
  {
    HashMap map = getElementsMap();

    List results = new ArrayList();

    synchronized (map) 
    {
      Iterator iter = map.keySet().iterator();

      String theId = null;
      HTMLElement element = null;
      String nodeName = null;

      while (iter.hasNext())
      {
        element = (HTMLElement)iter.next();

        nodeName = ((Node)element).getNodeName();
        // The node name is compared case-insensitively, so both "IFRAME" and "iframe" match.
        if (nodeName.equalsIgnoreCase("iframe")) 
        {
          theId = element.getId();
          results.add(theId);
        }
      }
    } // end sync    

    return results;
  }

  /**
   * Given the specified ID, return the tracked Element
   * in the DOM tree.
   * 
   * @param id
   * @return
   */
  public Element getElement(String id)
  {
    // Linear scan with a case-insensitive id match; if ids repeat, the first in map iteration
    // order wins, and a null id argument finds nothing.
    synchronized (elementsMap)
    {
    Iterator iter = elementsMap.keySet().iterator();

    String theId = null;
    HTMLElement element = null;

    while (iter.hasNext())
    {
      element = (HTMLElement)iter.next();
      theId = element.getId();

      if (theId != null && theId.equalsIgnoreCase(id)) 
      {
        return element;
      }  
    }
    } // end sync

    return null;
  }


  /**
   * Use to detect form element changes.
   */
  class ElementChangeListener implements EventListener
  {
    public ElementChangeListener()
    {

    }

    public void handleEvent(Event event)
    {
      // currentTarget is the node the listener was attached to, so an event from a child such as
      // inserted text is credited to the registered field.
      Node theNode = ((JRexEventTargetImpl)event.getCurrentTarget()).getNode();

      log.debug("Got DOM event:"+event+" for node="+theNode);
      elementModified(theNode); 
    }
  }

  /**
   * For iframe element found in tree, marks the iframe
   * modified on the first DOM event.
   */
  class IFrameDocListener implements EventListener
  {
    Node iframeNode = null;
    /**
     * This flag belongs to the listener alone and is separate from the ElementInfo flag.
     */
    boolean modified = false;

    public IFrameDocListener(Node iframeNode)
    {
      this.iframeNode = iframeNode;
    }

    public void handleEvent(Event event) 
    {
      // Only the first event reaches elementModified; later keystrokes and clicks do nothing.
      if (!modified) 
      {
        log.debug("Got First DOM event="+event+" for iframe="+iframeNode);
        
        elementModified(iframeNode);
        modified = true;
      }
    }
  }

}
