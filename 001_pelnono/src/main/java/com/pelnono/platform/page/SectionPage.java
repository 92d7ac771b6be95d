package com.pelnono.platform.page;

import com.pelnono.guiutils.browser.GlobalHistory;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import modelobjects.framework.threads.CancellableThread;

import org.jdom.Element;

public class SectionPage extends PepperPage {
  /**
   * Caps the entries kept per host per day. The cap is applied only when an entry is inserted.
   */
  public final static int MAX_SESSION_ENTRIES = 25;
  /**
   * Caps the number of day elements kept in session history.
   */
  public final static int MAX_HISTORY_DAYS = 7;
  private final static int NOT_FOUND = -1;

  public final static String SESSION_HISTORY_EL = "webSession";
  public final static String SESSION_ENTRY_EL = "sessionEntry";
  public final static String SESSION_HOST_EL = "host";
  public final static String NAME_EL = "name";
  public final static String URL_EL = "url";
  public final static String TITLE_EL = "title";
  public final static String DESC_EL = "description";

  /**
   * Pairs a program element with the section it was found in.
   */
  public static class PackageInfo {
    String sectionId = null;
    Element pkgElement = null;
    
    public PackageInfo(String sectionId, Element pkgElement) {
      this.sectionId = sectionId;
      this.pkgElement = pkgElement;
    }
    
    public String getSectionId() {
      return sectionId;
    }
    
    public Element getElement() {
      return pkgElement;
    }
  }
   
  /**
   * Constructor from id
   *
   * @param id
   * @param packageId
   */
  public SectionPage(String id, String packageId) {
    super(id, packageId);
  }

  /**
   * addPage
   *
   * @param page Page
   * @param pageService PageService
   * @throws Exception
   */
  public void addPage(Page page, PageService pageService) throws Exception {
    if (!isLoaded())
      load();
    org.jdom.Document doc = getPageData();

    synchronized (doc) { // synch on content
      Element rootElement = doc.getRootElement();
      org.jdom.Document cached = CacheFilter.getDataToCache(this, page, pageService);

      if (cached != null) {
        Element cachedRoot = cached.getRootElement();
        // JDOM rejects adding an element that still has a parent, so the cached root is detached
        // first.
        cachedRoot.detach();
        rootElement.addContent(cachedRoot);
      } else {
        log.error("Unable to create page cache info for " + page);
      }
    }
  }


  /**
   * Remove'em from the cache
   *
   * @param elementName
   * @param id
   * @param createMoveTombstone
   * @throws Exception
   */
  public boolean remove(String elementName, String id, boolean createMoveTombstone)
    throws Exception {
    if (!isLoaded())
      load();

    org.jdom.Document doc = getPageData();
    synchronized (doc) { // synch on doc
      Element rootElement = doc.getRootElement();
      // JDOM child lists are live views. Edits to allChildren change the document, and
      // pageChildren keeps only same-named elements.
      java.util.List pageChildren = rootElement.getChildren(elementName);
      java.util.List allChildren = rootElement.getChildren();

      // i advances only on a mismatch, because the first match returns. Only one element is ever
      // removed.
      for (int i = 0; i < pageChildren.size();) {
        Element element = (Element)pageChildren.get(i);
        if (element.getAttributeValue("id").equals(id)) {
          // The index is taken in the full child list so the tombstone takes the removed element's
          // exact slot.
          int tsIndex = allChildren.indexOf(element);
          
          // Add a tombstone
          Element tombstone = makePageTombstone(id, createMoveTombstone);
          // Inserting at tsIndex pushes the element to tsIndex+1. removeContent then removes it by
          // identity, so the tombstone ends up in the element's old position.
          allChildren.add(tsIndex, tombstone);
          rootElement.removeContent(element);
          return true;
        } else {
          i++;
        }

      }
      return false;
    } // synch on doc
  }


  /**
   * Removes the first element whose child text matches the given value
   *
   * @param elementName String
   * @param childName String
   * @param childValue String
   * @throws Exception
   */
  public void remove(String elementName, String childName,
                     String childValue) throws Exception {
    // Matches child text case-insensitively. Elements without that child are skipped, only the
    // first match goes, and the tombstone is always a pageRemoved one.
    if (!isLoaded())
      load();

    org.jdom.Document doc = getPageData();
    synchronized (doc) { // Sync on doc
      Element rootElement = doc.getRootElement();
      java.util.List pageChildren = rootElement.getChildren(elementName);
      java.util.List allChildren = rootElement.getChildren();
      String theChildValue = null;
      int tsIndex;
      Element element;
      Element tombstone;

      for (int i = 0; i < pageChildren.size(); i++) {
        element = (Element)pageChildren.get(i);
        theChildValue = element.getChildText(childName);
        if (theChildValue != null &&
            theChildValue.equalsIgnoreCase(childValue)) {
          tsIndex = allChildren.indexOf(element);

          // Add a tombstone
          tombstone = makePageTombstone(element.getAttributeValue("id"), false);
          allChildren.add(tsIndex, tombstone);
          rootElement.removeContent(element);

          return;
        }
      }
    } // sync on doc
  }

  /**
   * Moves the matching element one position up or down
   *
   * @param elementName
   * @param attrName
   * @param attrValue
   * @param moveUp
   * @throws Exception
   */
  public void moveElement(String elementName, String attrName,
                          String attrValue, boolean moveUp)
    throws Exception {
    if (!isLoaded())
      load();

    if (log.isDebugEnabled())
      log.debug("in moveElement elementName:" + elementName +
          " attrName=" + attrName + " attrValue=" + attrValue);

    org.jdom.Document doc = getPageData();
    synchronized (doc) {
      Element rootElement = doc.getRootElement();
      java.util.List theChildren = rootElement.getChildren(elementName);
      if (log.isDebugEnabled())
        log.debug("Found " + theChildren.size() + " " + elementName +
                  " elements");
      for (int i = 0; i < theChildren.size();) {
        Element element = (Element)theChildren.get(i);

        if (!element.getAttributeValue(attrName).equals(attrValue)) {
          ++i;
        } else {
          if (log.isDebugEnabled())
            log.debug("Found section!!!! index=" + i);
          // Positions are within the same-named list. Example: A,B,C moving B up gives B,A,C and
          // moving B down gives A,C,B.
          if ((moveUp && i == 0) || (!moveUp && i == theChildren.size() - 1)) {
            return;
          }
          theChildren.remove(i);
          if (moveUp) {
            if (log.isDebugEnabled())
              log.debug("adding to pos:" + (i - 1) + " " + element.getAttributeValue("sectionId"));
            theChildren.add(i - 1, element);
          } else {
            if (log.isDebugEnabled())
              log.debug("adding to pos:" + (i + 1) + " " + element.getAttributeValue("sectionId"));
            theChildren.add(i + 1, element);
          }
          return;
        }
      }
    } // synch on doc
  }


  /**
   * moveElement
   *
   * @param elementName String
   * @param attrName String
   * @param attrValue String
   * @param index int
   * @throws Exception
   */
  public void moveElement(String elementName, String attrName,
                          String attrValue, int index)
    throws Exception {
    if (!isLoaded())
      load();

    org.jdom.Document doc = getPageData();
    synchronized (doc) {
      Element rootElement = doc.getRootElement();
      java.util.List theChildren = rootElement.getChildren(elementName);


      for (int i = 0; i < theChildren.size(); i++) {
        Element element = (Element)theChildren.get(i);
        if (element.getAttributeValue(attrName).equals(attrValue)) {
          // index applies to the list after removal. Example: A,B,C moving A to 2 gives B,C,A.
          // Nothing happens when no element matches.
          theChildren.remove(i);
          theChildren.add(index, element);
          break;
        }
      }

    } // synch on doc
  }


  /**
   * Move pages or packages around within our section.
   *
   * @param elementName String
   * @param attrName String
   * @param attrValue String
   * @param newPosition
   * @throws Exception
   * @return true if the element was found and did not move to a later position
   */
  public boolean reorderPagePackageElement(String elementName,
                                           String attrName,
                                           String attrValue,
                                           int newPosition)
    throws Exception {
    // Loads the document on first use, then locks it. Returns true when the element was found and
    // either stayed put or moved to an earlier index. Returns false when it moved later or was not
    // found.
    if (!isLoaded())
      load();

    if (log.isDebugEnabled())
      log.debug("elementName:" + elementName + " attrName=" + attrName +
          " attrValue=" + attrValue);

    org.jdom.Document doc = getPageData();

    synchronized (doc) { // synch on doc
      Element rootElement = doc.getRootElement();
      java.util.List theChildren = rootElement.getChildren();
      int firstPageOffset = findFirstPageOrPackage(theChildren);
      // Both searches start at the first valid page or program, so a source or cover that sits
      // before it is never found.
      int pageSrcIndex = findElementPosition(theChildren, firstPageOffset,
                                             elementName,
                                             attrName, attrValue);
      if (pageSrcIndex == NOT_FOUND) {
        return false;
      }

      int coverIndex = findElementPosition(theChildren, firstPageOffset, "page",
                                           "type", "cover");

      // logicalPos counts the valid pages and programs after firstPageOffset; the element at
      // firstPageOffset itself is logical position 0. Example: valid, tombstone, valid with
      // newPosition 1 gives insertPos 2, just before the second valid element. Tombstones never
      // advance the count.
      int logicalPos = 0;
      Element theOne = null;

      /**
       * Walk the children, find the spot that we need to insert the specified element into
       * by checking the logical position of each page/package and adding one to the logicalPos
       * accumulation; the logical position doesn't count things like cover pages, move/delete tombstones
       * etc. If we get to the end of the list the logicalPos will equal some value x; otherwise just
       * keep adding one each time we find a page/package. At this point we've got a true logical position;
       * when we find a page where logicalPos equals it that's where we insert our package/page.
       */
      for (int i=firstPageOffset + 1; i<=theChildren.size();i++) {
        // When the scan passes the cover, newPosition is raised by one and one index is skipped,
        // so the cover does not use up the logical position the caller asked for.
        if ((i-1) == coverIndex) { // subtract 1 to account for starting at 1, increment newPos to account for skipping index
          i++;
          newPosition++;
        }

        /**
         * We found the right spot? make sure it's not later in the page list than where
         * it is.
         */
        if (logicalPos == newPosition) {
          int insertPos = i-1; //subtract 1 to account for the fact we start at 1
          // An equal index leaves the list untouched and still returns true.
          if (pageSrcIndex != insertPos) {
            // When moving later, the removal shifts the following elements down by one, so the
            // element lands after the one that was at insertPos. Example: A,B,C,D moving A with
            // insertPos 2 gives B,C,A,D and returns false.
            theOne = (Element) theChildren.remove(pageSrcIndex);
            theChildren.add(insertPos, theOne);
          }
          if (insertPos > pageSrcIndex) {
            return false;
          }
        return true;
        } else if (i == theChildren.size()) { //check end of list
          // we didn't find the right place in the list, just throw
          // it at the end
          log.debug("we've reached the end of the list, add it here");
          // No logical slot matched, so the element is appended and a pageRemoved tombstone takes
          // its old index. This is the only path in this method that leaves a tombstone.
          theOne = (Element) theChildren.remove(pageSrcIndex);

          String elementID = theOne.getAttributeValue("id");

          // Add a tombstone
          Element tombstone = makePageTombstone(elementID, false);

          theChildren.add(pageSrcIndex, tombstone);

          if (log.isDebugEnabled())
            log.debug("adding element to end pos: " + i);
          theChildren.add(theOne);
          // pageSrcIndex is an index below size and i equals size here, so this branch always
          // returns false.
          if (i > pageSrcIndex) {
            return false;
          }
          return true;
        } else {
          if (i < theChildren.size()) {
            Element element = (Element)theChildren.get(i);
            if (isValidElement(element)) {
              ++logicalPos;
              if (log.isDebugEnabled())
                log.debug("found validElement at index: "
                  + i + " incremented logicalPos to: " + logicalPos);
            }
          }
        }
      }

    } // synch on doc
    // Reached only when the cover skip pushes i past size before either branch fires.
    return false;
  }



  /**
   * Helper method to find the first page or package in the pageData for our
   * current architecture, so we can skip over problem entries
   *
   * @param theChildren the contents of the doc jdom root element
   * @return the index of the first page or package entry
   */
  private int findFirstPageOrPackage(java.util.List theChildren) {
    for (int i = 0; i<theChildren.size(); i++) {
      Element element = (Element) theChildren.get(i);
      if (isValidElement(element)) {
        return i;
      }
    }
    // Returns 0 both when no child is valid and when the first child is valid, so callers cannot
    // tell the two apart.
    return 0;
  }



  /**
   * Helper method to check if a given package element is valid for the current arch.
   * @param element the element to check
   * @return true if it matches our architecture or has no architecture association; false otherwise
   */
  private boolean isValidElement(Element element) {
    boolean isPad = Env.isPadOS();
    boolean isWindows = Env.isWindows();
    boolean isMac = Env.isMacOS();

    // Only page and program elements qualify, so tombstones, sections and session history never
    // do. A missing or blank arch matches every platform. Arch names compare case-insensitively.
    if (element.getName().equalsIgnoreCase("page") ||
        element.getName().equalsIgnoreCase("program")) {
      String arch = element.getAttributeValue("arch");
      if (arch == null || arch.trim().equals("")
          || (arch.equalsIgnoreCase("PAD") && isPad)
          || (arch.equalsIgnoreCase("PAD2") && Env.isPad2())
          || (arch.equalsIgnoreCase("PAD3") && Env.isPad3())
          || (arch.equalsIgnoreCase("MACOS") && isMac)
          || (arch.equalsIgnoreCase("WINDOWS") && isWindows)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Helper function to find the position of an element in the pages doc
   * @param theChildren the contents of the doc jdom root element
   * @param startPos the position to start looking at
   * @param elementName the name of the element we want
   * @param attrName the name of the attribute belonging to this element we want
   * @param attrValue the value of the attribute we want
   * @return the position of the element in the doc
   */
  public int findElementPosition(java.util.List theChildren, int startPos,
                                 String elementName, String attrName,
                                 String attrValue) {
    // The element name compares case-insensitively and the attribute value exactly. The result is
    // an index in the full child list, or NOT_FOUND.
    for (int i = startPos; i<theChildren.size(); i++) {
      Element element = (Element) theChildren.get(i);
      if (element.getName().equalsIgnoreCase(elementName) &&
          element.getAttributeValue(attrName) != null &&
          element.getAttributeValue(attrName).equals(attrValue)) {
        return i;
      }
    }
    return NOT_FOUND;
  }

  /**
   * Utility method to get the position and name of a given entry
   * @param id the id of the page for which we want the info
   * @param name String buffer to hold the name of the page/package corresponding to the given id
   * @return position of the element in the pages doc
   */
  public int getPositionAndName(String id, StringBuffer name) {
    try
    {
      if (!isLoaded())
        load();
      org.jdom.Document doc = getPageData();

      synchronized (doc) {
        Element rootElement = doc.getRootElement();
        java.util.List pageChildren = rootElement.getChildren();

        // pos counts valid, non-cover elements that have an id, matching the logical positions
        // that reorderPage takes. The element name ("page" or "program") tells the caller which
        // reorder method applies. Any exception is logged and gives NOT_FOUND.
        int pos = 0;
        String elementID = null;
        Element element;
        String type;
        // loop over children we want; only find the matching pages not covers, don't
        // count removed or moved pages
        for (int i = 0; i < pageChildren.size(); ++i) {
          element = (Element)pageChildren.get(i);
          type = element.getAttributeValue("type");
          if (type == null || !type.equals("cover")) { //skip over covers
            elementID = element.getAttributeValue("id");
            if (elementID != null && isValidElement(element)) {
              if (elementID.equals(id)) {
                name.append(element.getName());
                return pos;
              }
              ++pos;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      log.error("Couldn't find position - " + e);
    }

    return NOT_FOUND;
  }


  // for convenience
  /**
   *
   * @param thePage the page to remove
   * @param createMoveTombstone whether to leave a "moved" tombstone instead of a "removed" one
   * @throws Exception
   */
  public void removePage(Page thePage, boolean createMoveTombstone) throws Exception {
    remove("page", thePage.getId(), createMoveTombstone);
  }



  /**
   *
   * @param pageId The unique id of the page to reorder
   * @param newPosition the new logical (0 relative) position in the user's TOC
   * @throws Exception
   * @return true if the page was found and did not move to a later position
   */
  public boolean reorderPage(String pageId, int newPosition)
      throws Exception {
    return reorderPagePackageElement("page", "id", pageId, newPosition);
  }



  /**
   *
   * @param pkgId The unique id of the package to reorder
   * @param newPosition the new logical (0 relative) position in the user's TOC
   * @throws Exception
   * @return true if the package was found and did not move to a later position
   */
  public boolean reorderPackage(String pkgId, int newPosition)
      throws Exception {
    return reorderPagePackageElement("program", "id", pkgId, newPosition);
  }

  private static Element makePageTombstone(String pageId, boolean createMoveTombstone)
  {
    Element ret = null;
    if (createMoveTombstone)
      ret = new Element("pageMoved");
    else
      ret = new Element("pageRemoved");
    ret.setAttribute("id", pageId);
    // The date is the creation time in milliseconds, written as a decimal string.
    ret.setAttribute("date", System.currentTimeMillis() + "");
    return ret;
  }


  public java.util.List getPageList() {
    java.util.List pages = new Vector();
    Vector sectionList = new Vector();
    java.util.List pageList = null;
    Element rootEl = null;
    Element section = null;
    Iterator sectionsIt = null;

    org.jdom.Document theDoc = getPageData();
    synchronized (theDoc) { // sync on doc
        rootEl = theDoc.getRootElement();
        java.util.List sectionElements = null;

        // Collects pages directly under the root and under each direct section child, one level
        // deep. The returned elements belong to the document and are not copies.
        sectionList.add(rootEl);
        sectionElements = rootEl.getChildren("section");
        sectionList.addAll(sectionElements);

        for (sectionsIt = sectionList.iterator();
             sectionsIt.hasNext(); ) {
          section = (Element) sectionsIt.next();
          if (log.isDebugEnabled())
            log.debug("getPageList section = " + section.getAttributeValue("id"));
          pageList = section.getChildren("page");
          pages.addAll(pageList);
        }
    } // sync on doc
        return pages;
    }


  public static String getPackageId(Element packageEl) {
    // Packages are keyed by their packageId attribute, not by id.
    return packageEl.getAttributeValue("packageId");
  }

   /**
   *
   * @param thePackageId String
   * @param attrName String
   * @param attrValue String
   */
  public void setPackageAttr(String thePackageId, String attrName, String attrValue)
  {
    org.jdom.Document theDoc = getPageData();
        synchronized ( theDoc )
        {  // sync on doc
            Element root = theDoc.getRootElement() ;

      java.util.List packages = root.getChildren("program");

      if (packages == null)
      {
        return;
      }

      if (log.isDebugEnabled())
        log.debug("setPackageAttr packageId=" + thePackageId +
            "sectionId=" + this.getId() + " attrName=" + attrName + " attrValue=" + attrValue);

      int size = packages.size();
      Element packageEl = null;
      String packageId = null;
      for (int j=0; j<size; j++)
      {
        packageEl = (Element)packages.get(j);
        packageId = getPackageId(packageEl);

        // packageId compares case-insensitively. Only the first matching program is changed.
        if (packageId != null && packageId.equalsIgnoreCase(thePackageId))
        {
          packageEl.setAttribute(attrName, attrValue);
          return;
        }
      }
    } // sync on doc
  }


  /**
   *
   * @param thePackageId String
   * @param thePackageType String
   * @return List
   */
  public java.util.List findPackages(String thePackageId, String thePackageType)
  {
    java.util.List results = new ArrayList();

    org.jdom.Document theDoc = getPageData();

        synchronized ( theDoc )
        {  // sync on doc
            Element root = theDoc.getRootElement() ;

      java.util.List packageList = root.getChildren("program");

      if (packageList == null)
      {
        return results;
      }

      findPackages(packageList, getId(), thePackageId, thePackageType, results);
    } // sync on doc

    return results;
  }


/**
   *
   * @return boolean
   */
  public boolean containsPackages()
  {
    boolean hasPackages = false;
    org.jdom.Document theDoc = getPageData();

        synchronized ( theDoc )
        {  // sync on doc
            Element root = theDoc.getRootElement() ;
      java.util.List packageList = root.getChildren("program");
      hasPackages = (packageList.size() > 0);
    } // sync on doc

    return hasPackages;
  }


/**
   *
   * @return boolean
   */
  public boolean containsPages()
  {
    boolean hasPages = false;
    org.jdom.Document theDoc = getPageData();

        synchronized ( theDoc )
        {  // sync on doc
            Element root = theDoc.getRootElement() ;
      java.util.List pageList = root.getChildren("page");
      hasPages = (pageList.size() > 0);
    } // sync on doc

    return hasPages;
  }


  /**
   *
   * @param packages
   * @param sectionId
   * @param thePackageId
   * @param thePackageType
   * @param results
   */
  protected static void findPackages(java.util.List packages, String sectionId,
                                     String thePackageId, String thePackageType,
                                     java.util.List results)
  {
    int size = packages.size();
    Element packageEl = null;
    String packageType = null;
    Element clonedPackageEl = null;
    String ppldURL = null;
    String packageId = null;
    for (int j=0; j<size; j++)
    {
      packageEl = (Element)packages.get(j);
      // Both arguments null copies every program. A type alone copies the programs with exactly
      // that type and appends the section to their id, e.g. id "p" in section "s" becomes
      // "p?sectionId=s". An id ignores the type and returns after the first case-insensitive
      // packageId match. All results are clones, so callers can edit them without touching the
      // document.
      if ( (thePackageId == null) && (thePackageType == null))
      {
        results.add(new PackageInfo(sectionId, (Element) packageEl.clone()));
      }
      else if ((thePackageId == null) && (thePackageType != null))
      {
        // matching packages get the section id appended to their id
        packageType = packageEl.getAttributeValue("type");

        if ((packageType != null) && (packageType.equals(thePackageType)))
        {
          clonedPackageEl  = (Element) packageEl.clone();
          ppldURL = clonedPackageEl.getAttributeValue("id");
          ppldURL = ppldURL + "?sectionId=" + sectionId;
          clonedPackageEl.setAttribute("id", ppldURL);
          results.add(new PackageInfo(sectionId, clonedPackageEl));
        }
      }
      else if (thePackageId != null)
      {
        packageId = getPackageId(packageEl);

        if ( (packageId != null) && packageId.equalsIgnoreCase(thePackageId))
        {
          results.add(new PackageInfo(sectionId, (Element) packageEl.clone()));
          return;
        }
      }
    }
  }

  /**
   *
   * @param url
   * @param title
   * @param description
   */
  public boolean addSessionEntry(String url, String title, String description) {
    return addSessionEntryImpl(url, title, description, false);
  }


  /**
   *
   * @param url
   * @param title
   */

    public boolean updateSessionEntry(String url, String title) {
      // Only refreshes the title of an entry recorded for today, host and URL. It never creates
      // history.
      return addSessionEntryImpl(url, title, null, true);
    }


        /**
         *
         * @param url
         * @param title
         * @param description
         * @param updateTitle
         */
    private boolean addSessionEntryImpl(String url, String title, String description, boolean updateTitle) {
      // Builds webSession(id=date) > host(id=host) > sessionEntry(id=millis){url, title,
      // description}, newest first at index 0. With updateTitle set, every missing level returns
      // false instead of being created, so only an existing entry's title can change.
      boolean updated = false;

      GlobalHistory globalHistory = GlobalHistory.getInstance();

      DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
      // The day key uses the default-locale MEDIUM format, so it must be built the same way in
      // removeSessionDate callers for lookups to match.
      String dateString = df.format(new Date());

      String host = "unknown";
      // wyciwyg URLs are rejected before any lookup, so they reach neither the document nor the
      // global history.
      if (url.startsWith("wyciwyg://")) {
        return false;
      }

      try {
        host = new URL(url).getHost();
        if (host.startsWith("www.")) {
          host = host.substring(4);
        }
      } catch (MalformedURLException e) {
        log.error("Couldn't construct URL instance from given parameter - " + url, e);
      }

      if (!isLoaded()) {
        try {
          load();
        } catch (Exception e) {
          log.error("Couldn't load page - " + getId() + "; " + e);
          return false;
        }
      }

      org.jdom.Document theDoc = getPageData();

      synchronized (theDoc) {
        Element webSession = null;

        boolean newHistoryList = false;
        boolean newHostList    = false;
        boolean newSessionEntry = false;

        java.util.List historyList =
          theDoc.getRootElement().getChildren(SESSION_HISTORY_EL);

        int historyIndex = NOT_FOUND;

        /**
         * Either no history so set a flag to indicate
         * we need to make the list sitting under root
         * or we check to see if there's an entry for today
         */
        if (historyList.size() == 0) {
          newHistoryList = true;
          if (updateTitle) {
            return false;
          }
        } else {
          historyIndex = findChildById(historyList, dateString);
        }

        /**
         * Dealing with today; did we find an entry already or need to add a new one?
         * we always lop off the last element in the list, which is the oldest
         */
        if (newHistoryList || historyIndex == NOT_FOUND) {
          if (updateTitle) {
            return false;
          }
          updated = true;
          webSession = new Element(SESSION_HISTORY_EL);
          webSession.setAttribute("id", dateString);

          if (newHistoryList) {
            // The first day is appended to the root. Later days go in front, and only then is the
            // list trimmed, dropping the last (oldest) day past MAX_HISTORY_DAYS.
            theDoc.getRootElement().addContent(webSession);
          } else {
            historyList.add(0, webSession);
            if (historyList.size() > MAX_HISTORY_DAYS) {
              historyList.remove(historyList.size()-1);
            }
          }
        } else {
          webSession = (Element)historyList.get(historyIndex);
        }

        java.util.List hostList = webSession.getChildren(SESSION_HOST_EL);
        Element hostEl = null;
        int hostIndex = NOT_FOUND;

        if (hostList.size() == 0) {
          if (updateTitle) {
            return false;
          }
          newHostList = true;
        } else {
          hostIndex = findChildById(hostList, host);
        }

        /**
         * We've got a match for host? If not, then add a new one or update the existing one
         */
        if (newHostList || hostIndex == NOT_FOUND) {
          if (updateTitle) {
            return false;
          }
          hostEl = new Element(SESSION_HOST_EL);
          hostEl.setAttribute("id", host);
          if (newHostList) {
            webSession.addContent(hostEl);
          } else {
            // New hosts go in front. The number of hosts per day has no cap.
            hostList.add(0, hostEl);
          }
          updated = true;

        } else {
          hostEl = (Element)hostList.get(hostIndex);
        }

        java.util.List entryList = hostEl.getChildren(SESSION_ENTRY_EL);
        int index = NOT_FOUND;

        if (entryList.size() == 0) {
          newSessionEntry = true;
          if (updateTitle) {
            return false;
          }
        } else {
          index = findSessionEntry(entryList, url);
        }

        if (newSessionEntry || index == NOT_FOUND) {
          if (updateTitle) {
            return false;
          }

          Element newEntry = new Element(SESSION_ENTRY_EL);
          // The entry id is the creation time in milliseconds. removeSessionEntry matches on it,
          // while duplicates are detected by URL.
          newEntry.setAttribute("id", Long.toString(System.currentTimeMillis()));

          Element urlEntry = (new Element(URL_EL)).setText(url);
          Element titleEntry = new Element(TITLE_EL);
          if (title != null){
            titleEntry.setText(title);
          } else {
            // A null title falls back to the URL. The description element is always added, left
            // empty when no description is given.
            titleEntry.setText(url);
          }

          Element descEntry = new Element(DESC_EL);
          if (description != null) {
            descEntry.setText(description);
          }


          newEntry.addContent(urlEntry); // we know there can be at most 1 of these e.g. don't
          newEntry.addContent(titleEntry); // find them and set the values
          newEntry.addContent(descEntry);

          if (newSessionEntry) {
            hostEl.addContent(newEntry);
          } else {
            // The entry cap of MAX_SESSION_ENTRIES is enforced only when inserting into an
            // existing list; the newest entry sits at 0 and the last is dropped.
            entryList.add(0, newEntry);
            if (entryList.size() > MAX_SESSION_ENTRIES) {
              entryList.remove(entryList.size()-1);
            }
          }
          updated = true;
        } else {
          if (updateTitle) {
            Element theEl = (Element)entryList.get(index);
            Element titleEl = theEl.getChild(TITLE_EL);
            String existingTitle = titleEl.getText();
            // Only a non-blank title that differs from the stored one counts as an update.
            if (title != null &&
                !title.trim().equals("") &&
                (existingTitle == null ||
                 !title.equals(existingTitle))) {
              titleEl.setText(title);
              updated = true;
            }
          }
        }
      } // synch on doc

      // The global history is called outside the document lock and even when nothing changed here.
      // The return value reports only changes to this document.
      if (!updateTitle) {
        globalHistory.addEntry(dateString, host, url);
      } else {
        globalHistory.updateEntry(dateString, host, url, title);
      }
      return updated;
    }



    public void save() throws Exception {
      if (log.isDebugEnabled())
        log.debug("Saving SectionPage: " + getId());
      super.save();
    }


  /**
   * Get the ids of the pages which should show up on the home page for the reader's section
   *
   * @return List of ids for pages on the home page
   */
  public java.util.List getHomepageList() {
    ArrayList results = new ArrayList();

    if (!isLoaded()) {
      try {
        load();
      } catch (Exception e) {
        log.error("Couldn't load page - " + getId() + "; " + e);
        return results;
      }
    }

    org.jdom.Document theDoc = getPageData();
    synchronized (theDoc) {
      Element sectionEl = theDoc.getRootElement();
      java.util.List pageList = sectionEl.getChildren("page");

      Iterator pageIt = pageList.iterator();

      boolean found = false;
      while (pageIt.hasNext()) {
        Element pageEl = (Element)pageIt.next();
        // Only page elements directly under the root count, and "true" compares
        // case-insensitively. A failed load gives an empty list.
        String homepage = pageEl.getAttributeValue("homepage");
        if (homepage != null && homepage.equalsIgnoreCase("true")) {
          results.add(pageEl.getAttributeValue("id"));
        }
      }
    }
    return results;
  }


  /**
   * Removes all web session history
   */
  public void removeAllSessions() {
    if (!isLoaded()) {
      try {
        load();
      } catch (Exception e) {
        log.error("Couldn't load page - " + getId() + "; " + e);
        return;
      }
    }

    org.jdom.Document theDoc = getPageData();
    synchronized (theDoc) {
      theDoc.getRootElement().removeChildren(SESSION_HISTORY_EL);
    }
  }


  /**
   *
   * @param dateId
   */
  public void removeSessionDate(String dateId) {
    if (!isLoaded()) {
      try {
        load();
      } catch (Exception e) {
        log.error("Couldn't load page - " + getId() + "; " + e);
        return;
      }
    }

    org.jdom.Document theDoc = getPageData();
    synchronized (theDoc) {
      java.util.List dateList = theDoc.getRootElement().getChildren(SESSION_HISTORY_EL);
      // dateId must equal the stored day key, e.g. as produced in addSessionEntryImpl. A missing
      // date is only logged.
      int index = findChildById(dateList, dateId);

      if (index != NOT_FOUND) {
        dateList.remove(index);
      } else {
        log.error("couldn't find date entry for date: " + dateId);
      }
    }
  }


  /**
   *
   * @param hostId
   * @param sessionDate
   */
  public void removeSessionHost(String hostId, String sessionDate) {
    if (!isLoaded()) {
      try {
        load();
      } catch (Exception e) {
        log.error("Couldn't load page - " + getId() + "; " + e);
        return;
      }
    }

    org.jdom.Document theDoc = getPageData();
    synchronized (theDoc) {
      java.util.List dateList = theDoc.getRootElement().getChildren(SESSION_HISTORY_EL);
      int index = findChildById(dateList, sessionDate);

      if (index != NOT_FOUND) {
        Element dateEl = (Element)dateList.get(index);

        java.util.List hostList = dateEl.getChildren(SESSION_HOST_EL);
        int hostIndex = findChildById(hostList, hostId);
        if (hostIndex != NOT_FOUND) {
          hostList.remove(hostIndex);
        } else {
          log.error("couldn't find host entry for date: " + sessionDate + " host=" + hostId);
        }
      } else {
        log.error("couldn't find date entry for date: " + sessionDate + " host=" + hostId);
      }
    }
  }


  /**
   *
   * @param id
   * @param sessionDate
   * @param sessionHost
   */
  public void removeSessionEntry(String id,
                                 String sessionDate,
                                 String sessionHost) {
    if (!isLoaded()) {
      try {
        load();
      } catch (Exception e) {
        log.error("Couldn't load page - " + getId() + "; " + e);
        return;
      }
    }

    org.jdom.Document theDoc = getPageData();
    synchronized (theDoc) {
      java.util.List dateList = theDoc.getRootElement().getChildren(SESSION_HISTORY_EL);
      int index = findChildById(dateList, sessionDate);

      if (index != NOT_FOUND) {
        Element dateEl = (Element)dateList.get(index);
        java.util.List hostList = dateEl.getChildren(SESSION_HOST_EL);
        int hostIndex = findChildById(hostList, sessionHost);

        if (hostIndex != NOT_FOUND) {
          Element hostEl = (Element)hostList.get(hostIndex);
          java.util.List entryList = hostEl.getChildren(SESSION_ENTRY_EL);
          int entryIndex = findChildById(entryList, id);

          if (entryIndex != NOT_FOUND) {
            entryList.remove(entryIndex);
          } else {
            log.error("couldn't find session entry for date: " + sessionDate + " host=" +
                sessionHost + " entry=" + id);
          }
        } else {
          log.error("couldn't find host entry for date: " + sessionDate + " host=" + sessionHost);
        }
      } else {
        log.error("couldn't find date entry for date: " + sessionDate);
      }
    }
  }


  /**
   *
   * @param entryList
   * @param theId
   * @return index of the child with the given id, or NOT_FOUND
   */
  private int findChildById(java.util.List entryList, String theId) {
    int size     = entryList.size();
    Element entryEl = null;
    String id    = null;

    for (int i=0; i<size; i++) {
      entryEl = (Element)entryList.get(i);
      id = entryEl.getAttributeValue("id");
      // The stored id is trimmed but theId is not. The comparison is case-sensitive, elements
      // without an id are skipped, and the first match wins.
      if (id != null && id.trim().equals(theId)) {
        return i;
      }
    }

    return NOT_FOUND;
  }


  /**
   *
   * @param entryList
   * @param url
   * @return index of the entry with the given url, or NOT_FOUND
   */
  private int findSessionEntry(java.util.List entryList, String url) {
    int size     = entryList.size();
    Element entryEl = null;
    Element urlEl = null;
    String  urlVal = null;

    for (int i=0; i<size; i++) {
      entryEl = (Element)entryList.get(i);
      urlEl = entryEl.getChild(URL_EL);
      urlVal = urlEl.getText();
      // The stored URL text is trimmed before an exact comparison with url.
      if (urlVal != null && urlVal.trim().equals(url)) {
        return i;
      }
    }

    return NOT_FOUND;
  }


  /**
   *
   * @param pageIds
   * @param elementName
   * @return List of files referenced by the given pages
   */
  public java.util.List findFiles(String[] pageIds, String elementName) {

    ArrayList results = new ArrayList();

    String prefix    = null;
    // The XPath prefix depends on the subclass: ContentSectionPage uses packageList and every
    // other page uses section.
    if (this instanceof ContentSectionPage) {
      prefix = "packageList";
    } else {
      prefix = "section";
    }

    java.util.List nodeText = null;
    int size = pageIds.length;
    String xPath = null;
    org.jdom.Document doc = getPageData();

    String relFileName  = null;
    String fullFileName = null;
    FileMapper mapper    = FileMapper.getInstance();

    // Stops early when the thread is cancelled and returns the files found so far.
    for (int i=0; i<size && !CancellableThread.isThreadCancelled(); i++) {
      xPath = prefix + "/page[@id='" + pageIds[i] + "']/" + elementName;
      nodeText = JDOMUtils.findNodeValues(doc, xPath);

      if(nodeText != null && nodeText.size() > 0) {
        // Only the first value per page is used. A path that FileMapper cannot map is skipped.
        relFileName = (String)nodeText.get(0);
        if(relFileName != null) {
          fullFileName = mapper.genericToPlatform(relFileName);
          if (fullFileName != null) {
            try {
              results.add(new File(fullFileName));
            } catch(Exception e) {
              log.error("error adding file", e);
            }
          }
        }
      }
    }

    return results;
  }

}
