/*
 * Keeps an ordered list of pages in step with a PageIndex that maps each page id to its section
 * and position. Adding records the page in the index at its list position, and inserting or
 * removing renumbers the stored position of every page still in the list. Membership checks answer
 * from the index rather than the list, and the list can be exported as XML elements carrying each
 * page's id and name.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class PageList extends ArrayList {
   static Log log = LogFactory.getLog("com.pelnono.platform.program");	
   
   private static final String PAGE_ELEMENT = "Page";
   private static final String PATH_ELEMENT = "path";
   private static final String NAME_ELEMENT = "name";
   private static final String DESC_ELEMENT = "description";
   private static final String DESC_VAL = "none";
             
   private PageIndex pageIndex = null;
   public static final int DEFAULT_CAPACITY = 50;

   public PageList(PageIndex pageIndex) {
   	  super(DEFAULT_CAPACITY);
      this.pageIndex = pageIndex;
   }   
     
    
   /**
    * Looks the id up in the index, so the answer reflects the index contents, and any non-Page
    * argument fails on the cast.
    */
   public boolean contains(Object obj) {
      String pageId = ((Page)obj).getId();
      return (pageIndex.getPage(pageId) != null);
   }
   
   public void setPageIndex(PageIndex pageIndex) {
       this.pageIndex = pageIndex;
   }
      
   public Page getPage(int index) {
      return (Page)super.get(index);
   }
   
   public Page getPage(String pageId) {
      return pageIndex.getPage(pageId);
   }
   
   
   /**
    * Linear scan by id; returns -1 when no page matches.
    */
   public int getPageIndex(String pageId) {
      int targetIndex = -1;
      int index = 0;
      int size = size();
      Page page = null;
      for(int i=0; i<size; i++) {
         page = (Page)super.get(i);
         if (page.getId().equals(pageId)) {
            targetIndex = index;
            break;
         }
         index++;
      }
      return targetIndex;
   }
   
   /**
    * Untyped add records the page with a null section.
    */
   public boolean add(Object obj) {      
      return add((Page)obj, null);
   }
      
   public boolean add(Page page, Section section) {      
      boolean result = super.add(page);
      addToPageIndex(page, section, (size()-1));     
      return result;
   }
   
   public int add(int index, Page page, Section section) {      
      int thePos = 0;
      boolean reorderNeeded = false;
      // An index past the end appends instead: with 3 pages, index 7 places the page at 3 and no
      // renumbering is needed since no page shifted.
      if (index > size()-1) {
         super.add(page);
         thePos = size() - 1;
      } else {
         // Inserting shifts later pages right, so their stored positions become stale until
         // reorderPageIndex runs.
         super.add(index, page);
         thePos = index;
         reorderNeeded = true;
      }
     
      addToPageIndex(page, section, thePos);
      if (reorderNeeded) 
         reorderPageIndex();
      
      return thePos;
   }
   
   private void addToPageIndex(Page page, Section section, int pagePos) {
      log.debug("adding to pageIndex page:" + page.getId() + 
          " section id:" + (section == null ? "null" : section.getId()));
      pageIndex.add(page, section, pagePos);      
   }        
   
   //if a page is added / removed, reorder the index for all pages
   private void reorderPageIndex() {
      int size = size();
      String pageId = null;
      PageIndex.PageInfo pageInfo = null;
      for (int i=0; i<size; i++) {
         pageId = ((Page)get(i)).getId();
         pageInfo = pageIndex.getPageInfo(pageId);
         pageInfo.setIndex(i);
      }
   }        
   
   
   public int remove(String pageId) {
      int index = 0;
      int size = size();
      for(int i=0; i<size; i++) {                           
         Page page = (Page)super.get(i);
         if (page.getId().equals(pageId)) {
            // Returns the position the page held before removal.
            remove(index, true);
            return index;
         }
         index++;
      }
      return -1;
   }
         
   public Object remove(int index) {      
      return remove(index, true);      
   }
      
   /**
    * With clearPageIndex false, the page leaves the list but keeps its index entry and the other
    * positions are not renumbered.
    */
   public Object remove(int index, boolean clearPageIndex) {      
      Page page = (Page)super.remove(index);
      if (clearPageIndex) {
         log.debug("removing page:" + page.getId() + " from pageIndex");
         pageIndex.remove(page);
         reorderPageIndex();
      }
      return page;
   }
   
   public boolean remove(Object obj) {
      // Matching is by the page's equals, not by id, and the index is only touched when a page was
      // actually removed.
      boolean result = super.remove(obj);
      if (result) {
         log.debug("removing page:" + ((Page)obj).getId() + " from pageIndex");
         pageIndex.remove((Page)obj); 
         reorderPageIndex();
         return true;       
      }      
      return false;
   }
   
       
   public List getPageListAsXml() {
      List pageList = new ArrayList();
            
      for(int i=0; i<this.size(); i++) {
         Page thePage = (Page)this.getPage(i);
         Element theElement = new Element(PAGE_ELEMENT);  
         theElement.addContent(new Element(PATH_ELEMENT).setText(thePage.getId()));
         theElement.addContent(new Element(NAME_ELEMENT).setText(thePage.getName()));
         // Description is always the fixed placeholder value, not taken from the page.
         theElement.addContent(new Element(DESC_ELEMENT).setText(DESC_VAL));
         pageList.add(theElement);
      }
      return pageList;
   }
   
   public String toString() {
      StringBuffer outString = new StringBuffer();
      outString.append("PageList numPages=" + size() + "\n");
      for(int i=0; i<this.size(); i++) {
         Page thePage = (Page)this.getPage(i);
         outString.append(thePage.getId());
         outString.append("\n");          
      }
      return outString.toString(); 
   }
        
   
}
