/*
 * Manages a section page whose XML document holds cover pages, sections and program entries, and
 * answers queries about the program entries it lists. Every read or write of the document returned
 * by getPageData synchronizes on that Document object. Most entry points first call load() when
 * isLoaded() is false. findPackages is the shared search: it gathers program elements from the
 * root and from sections typed main or programSection. The lookups by id, type, content type,
 * extension and download domain all filter what findPackages returns, and the two index methods
 * scan section elements to choose where a new section should go.
 */
package com.pelnono.platform.page;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.MimeType;

import org.jdom.Document;
import org.jdom.Element;

public class ContentSectionPage extends  ProgramListingSectionPage {

  /**
   * Kept in a field rather than read from the XML: getName returns only this value, while setName
   * also copies it onto the document's first section element.
   */
  private String name = null;

  /**
   * Value that both index methods return when their scan finds no qualifying section.
   */
  private final static int NOT_FOUND = 1;;

  /**
  * Constructor
  */
  public ContentSectionPage(String pagePath,String packageId ) {
    super(pagePath,packageId);
    if(log.isDebugEnabled()) {
      log.debug("Made contentSectionPage... hash:" + hashCode());
    }
  }

  /**
   * The string main is also the type that addMainPage writes on new section elements, and one of
   * the two section types that findPackages searches.
   */
  public String getType() {
    return("main");
  }

  /**
   * Loads the document if needed, then appends a page element typed cover at the end of the root,
   * copying the given page's id, name and template.
   */
  public void addCoverPage(Page page)  throws Exception {

    if(!isLoaded()) {
      load();
    }

    Document theDoc = getPageData();
    synchronized (theDoc) { 

      Element rootElement = theDoc.getRootElement();
  
      Element newElement = new Element("page");
      newElement.setAttribute("id",page.getId());
      newElement.setAttribute("name",page.getName());
      newElement.setAttribute("template",page.getTemplate());
      newElement.setAttribute("type","cover");
      rootElement.addContent(newElement);
    }
  }

  /**
   * The tab index is stored as the text of a tabIndex child element, not as an attribute. Because
   * the new section is typed main, findPackages will also search any program children later placed
   * inside it.
   */
  public void addMainPage(String id,String name,String tabIndex) throws Exception {

    if(!isLoaded()) {
      load();
    }

    Document theDoc = getPageData();
    synchronized(theDoc) {
      Element rootElement = theDoc.getRootElement();
  
      Element newElement = new Element("section");
      Element tabElement = new Element("tabIndex");
      tabElement.setText(tabIndex);
      newElement.addContent(tabElement);
      newElement.setAttribute("id",id);
      newElement.setAttribute("name",name);
      newElement.setAttribute("type","main");
      rootElement.addContent(newElement);
    }

  }

  /**
   * SectionPage instances are removed as section elements and every other page as a page element,
   * matched by page id; forMove is passed unchanged to the inherited remove.
   */
  public void removePage(Page page, boolean forMove) throws Exception {

    remove((page instanceof SectionPage ? "section" : "page"),page.getId(),forMove);
  
  }

  /**
   * Does not load the document. If no page data is present, only the field changes; otherwise only
   * the root's first section child gets the new name attribute, under the document lock.
   */
  public void setName(String name) {
    this.name = name;
    Document pageData = getPageData();
    if(pageData == null) {
      return;
    }
    synchronized(pageData) {
      Element root = pageData.getRootElement(); 
      if(root != null) {
        Element section = root.getChild("section");
        if(section != null) { section.setAttribute("name",name); }
      }
    }
  }

  public String getName() {
    return(name);
  }

  /**
   * True when findPackages returns at least one entry for this id; findPackages returns a list on
   * every path, so the null check is only a guard.
   */
  public boolean containsPackage(String thePackageId) {
    List pkgInfoList = findPackages(thePackageId,null);
    if(pkgInfoList == null) { return(false); }
    if(pkgInfoList.size() == 0) {
      return(false);
    }
    else {
      return(true);
    }
  }
  
  /**
   * Unwraps each PackageInfo from a type-filtered search into its program element, so callers
   * receive bare JDOM Elements in the order findPackages gathered them.
   */
  public List getPackagesByType(String thePackageType) {
    List pkgInfoList = findPackages(null,thePackageType);
    List results = new ArrayList();
    Element pkgElement = null;
    
    for(int i=0;i<pkgInfoList.size(); i++) {
      pkgElement = ((SectionPage.PackageInfo)pkgInfoList.get(i)).getElement();
      results.add(pkgElement);
    }

    return(results);
  }

  /**
   * Returns PackageContentTypeInfo wrappers rather than bare elements, so each match carries its
   * quiet flag. An unparsable requested type yields an empty list. Each package is added at most
   * once, on its first matching mimeType child.
   */
  public List getPackagesByContentType(String theContentType, String fileExtension) {    
    List pkgInfoList = findPackages(null,null);  //get all packages in section   
    List results = new ArrayList();
    Element pkgElement = null;
    int size = pkgInfoList.size();
    String pkgId = null;
    String contentType;
    MimeType theMimeType = null;
    try {
      theMimeType = new MimeType(theContentType); 
    }
    catch(Exception e) {
      log.warn("Couldn't created MimeType() for:" + theContentType,e);
      return(results);
    }

    for(int i=0;i<size; i++) {
      pkgElement = ((SectionPage.PackageInfo)pkgInfoList.get(i)).getElement();
      pkgId = pkgElement.getAttributeValue("id");
      List mimeElList = pkgElement.getChildren("mimeType");  //get mimeTypes for package
      // Packages without mimeType children can never match and are skipped.
      if((mimeElList == null) ||(mimeElList.size() == 0)) {
        continue;
      }
      int mimeSize = mimeElList.size(); 
      Element mimeEl = null;
      contentType = null;
      String extString = null;
      String[] exts = null;
      theContentType = theContentType.toLowerCase();
      MimeType foundMimeType = null;
      String quietModeString = null;
      // Reset for each package. Once any mimeType child examined so far in this package has quiet
      // set to true, the flag stays set, even when that child is not the one that matches.
      boolean quietMode = false; 
      for(int j=0; j<mimeSize; j++) {
        mimeEl = (Element)mimeElList.get(j);
        // Every mimeType child needs a name attribute; the value is lowercased before parsing.
        contentType = mimeEl.getAttributeValue("name").toLowerCase();
        extString = mimeEl.getAttributeValue("ext"); 
        quietModeString = mimeEl.getAttributeValue("quiet");
        if((quietModeString != null) &&(quietModeString.equalsIgnoreCase("true"))) {
          quietMode = true;
        }
        
        try {
          foundMimeType = new MimeType(contentType);
        }
        catch(Exception e) {
          // A child whose name cannot be parsed is logged and skipped, and the remaining children
          // of the package are still tried.
          log.error("Couldn't created MimeType() for: " + contentType, e);
          continue;
        }

        if(theMimeType.match(foundMimeType) == true) {
          // With no ext attribute, or an empty one, the type match alone is enough.
          if((extString == null)||(extString.length() == 0)) {  //match, no extensions/packages, so return this package
            log.debug("found contentType match for contentType:" + 
                theContentType + " in package:" + pkgId); 
            results.add(new PackageContentTypeInfo(pkgElement,quietMode));
            break;
          }  
          else {
            // Otherwise the extension must also be in the ext list, so fileExtension must then be
            // non-null, because doesExtMatch lowercases it.
            if(doesExtMatch(fileExtension,extString) == true) {
              log.debug("found contentType/extension match for contentType:" + 
                  theContentType + " ext:" + fileExtension + " in package:" + pkgId); 
              results.add(new PackageContentTypeInfo(pkgElement,quietMode));
              break; 
            }
          }
        }
      }
    }
    return(results);
  }

  /**
   * Splits extString on commas and compares each trimmed, lowercased entry with the lowercased
   * extension; a * entry matches anything. Example: ext JPG, jpeg with extension Jpeg gives tokens
   * jpg and jpeg, and the second is equal, so the result is true.
   */
  private boolean doesExtMatch(String fileExtension, String extString) {
    StringTokenizer tokenizer = new StringTokenizer(extString,",");
    String theExt = null;
    fileExtension = fileExtension.toLowerCase();
    while(tokenizer.hasMoreTokens()) {
      theExt = tokenizer.nextToken().trim().toLowerCase();
      if(theExt.equals("*")) {
        return(true);
      }
      else if(theExt.equals(fileExtension)) {
          return(true);
      }
    }

    return(false);
  }

  /**
  * Format for downloadDomain in a package element:
  * downloadDomain name=www.paypal.com
  */
  public List getPackagesByDomain(String originURL) { 
    // A null origin returns a new empty list before any load or search.
    if(originURL == null){  
      return(new ArrayList());
    }
    List pkgInfoList = findPackages(null,null);  //get all packages in section
    List results = new ArrayList();
    Element pkgElement = null;
    int size = pkgInfoList.size();
    String pkgId = null;

    for(int i=0;i<size; i++) {
      pkgElement = ((SectionPage.PackageInfo)pkgInfoList.get(i)).getElement();
      pkgId = pkgElement.getAttributeValue("id");
      List domainElList = pkgElement.getChildren("downloadDomain");  //get download domains for package
      if((domainElList == null) ||(domainElList.size() == 0)) {
        continue;
      }
      int domainSize = domainElList.size();
      Element domainEl = null;
      String theDomain = null;

      for(int j=0; j<domainSize; j++) {
        domainEl = (Element)domainElList.get(j);
        theDomain = domainEl.getAttributeValue("name").toLowerCase();
        // Plain substring test on lowercased text, so a domain name matches anywhere in the
        // origin, including inside a longer host name or in the path. Every downloadDomain child
        // needs a name attribute.
        int pos = originURL.toLowerCase().indexOf(theDomain);
        if(pos != -1) {
          results.add(pkgElement);
          break;
        }
      }

    }

    return(results);
  }

  /**
  * The packageId param can be null.
  */
  public List findPackages(String thePackageId,String thePackageType) {

    // Every failure path (load error, no document, no root) returns this empty list, so callers
    // never receive null.
    List results = new ArrayList();

    try {
      if(!isLoaded()) {
        load();
      }
    }
    catch(Exception e) {
      log.error("Error loading page",e);
      return(results);
    }

    Document pageDoc = getPageData();
    if(pageDoc == null) {
      return(results);
    }
    // The whole scan holds the document lock, so addMainPage, addCoverPage and setName, which lock
    // the same object, cannot change the children mid-scan.
    synchronized(pageDoc) { 

      Element root = null;
      try {
        root = pageDoc.getRootElement();
        if(root == null) {
          return(results);
        }
      }
      catch(Exception eE) { //can catch null value that got initialized as doc
        log.error("Exception thrown - " + eE);
        log.error("ContentSectionPage=" + this);
        return(results);
      }

      // Root-level program elements are searched first, with this page's own id passed where the
      // section loop below passes each section's id.
      List packageList = root.getChildren("program");
      findPackages(packageList,getId(),thePackageId,thePackageType,results);

      List sectionList = root.getChildren("section");
      if(sectionList == null) {
        return(results);
      }

      int size = sectionList.size();

      Element sectionEl = null;
      String sectionType = null;
      String sectionId = null;
      List packages = null;

      for(int i=0;i<size; i++) {
        sectionEl = (Element)sectionList.get(i);
        
        sectionType = sectionEl.getAttributeValue("type");
        sectionId = sectionEl.getAttributeValue("id");
        // Sections without a type attribute are skipped. The type is trimmed and compared
        // case-insensitively, so a value of Main with surrounding spaces still counts.
        if(sectionType != null) {
          boolean progSection = sectionType.trim().equalsIgnoreCase("main") ||
           sectionType.trim().equalsIgnoreCase("programSection");
          if(progSection) {
            packages = sectionEl.getChildren("program");

            if(packages != null) {
              findPackages(packages,sectionId,thePackageId,thePackageType,results);
            }

          }
        }
      }

      return(results);
    }
  }

  /**
   * Uses only the first match, so if one package id occurs in several places the earliest searched
   * section wins; null means the id was not found.
   */
  public String findSectionForPackage(String packageId) {
	  
	List pkgList = findPackages(packageId,null);
	if((pkgList != null) && (pkgList.size() > 0)) {
		SectionPage.PackageInfo pkgInfo = (SectionPage.PackageInfo)pkgList.get(0);
		return pkgInfo.getSectionId();
	} else {
		return null;
	}
  }

  /**
   * Returns null both when the package is absent and when its first program element lacks the
   * attribute.
   */
  public String getPackageAttr(String packageId,String attrName) {
    if(log.isDebugEnabled()) {
      log.debug("Calling findPackages for packageId=" + packageId);
    }
    List pkgList = findPackages(packageId,null);
    if((pkgList != null) && (pkgList.size() > 0)) {
      log.debug("found package!!");
      SectionPage.PackageInfo pkgInfo = (SectionPage.PackageInfo)pkgList.get(0);
      Element pkgElement = pkgInfo.getElement();
      return(pkgElement.getAttributeValue(attrName));
    }
    else {
      return(null);
    }
  }

  /**
   * Returns the position, among the root's section children, of the first section marked builtin
   * true, so a new section placed there comes before all builtin ones. Example: sections custom,
   * builtin, builtin give 1. Page data must already be present, because this method does not load
   * it.
   */
  public int getNewSectionIndex() {
    Document doc = getPageData();
    synchronized(doc) {
      Element rootElement = doc.getRootElement();
      List theChildren = rootElement.getChildren("section");
  
      for(int i=0; i < theChildren.size(); i++) {
        Element element = (Element)theChildren.get(i);
        String value = element.getAttributeValue("builtin");
        if((value != null) &&(value.equals("true"))) {
          return(i);
        }
      }

      return(NOT_FOUND);
    }
  }

  /**
  * returns section index after the last web section or the last
  * non-builtin section.
  */
  public int getNewWebSectionIndex() {
    Document doc = getPageData();

    synchronized(doc) {
      Element rootElement = doc.getRootElement();
      List theChildren = rootElement.getChildren("section");
  
      // Scans backwards and stops at the last section that is either not builtin or is typed web,
      // then returns the slot just after it. Example: custom, web builtin, builtin checks index 2
      // (builtin, not web), then index 1 (web), and returns 2.
      for(int i=theChildren.size()-1; i >= 0; i--) {
        Element element = (Element)theChildren.get(i);
        String type = element.getAttributeValue("type");
        String value = element.getAttributeValue("builtin");
        if((value == null)||(!value.equals("true"))) {
          return(i+1);
        }
        else {
          if((type != null)&&(type.equals("web"))) {
            return(i+1);
          }
        }
      }
  
      return(NOT_FOUND);    
    }
  }

  /**
   * Pairs a matched program element with the quiet flag computed for it in
   * getPackagesByContentType.
   */
  public class PackageContentTypeInfo {
    private Element pkgEl = null;
    private boolean quietMode = false;

    public PackageContentTypeInfo(Element pkgEl,boolean quietMode)  {
      this.pkgEl = pkgEl;
      this.quietMode = quietMode;
    }

    public Element getPackageElement() {
      return(pkgEl);
    }

    public boolean getQuietMode() {
      return(quietMode);
    }
  }

}
