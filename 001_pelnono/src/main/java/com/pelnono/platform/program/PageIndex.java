package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps each page id to a PageInfo holding the page, its section and its position. Adding a page
 * whose id is already present replaces the earlier entry.
 */
public class PageIndex {
    	           
    private HashMap pageMap = null;    
    
    public PageIndex() {
       this.pageMap = new HashMap();    
    }   
    
    public void add(Page page, Section section, int pagePos) {
       pageMap.put(page.getId(), new PageInfo(page, section, pagePos));        
    }
    
    public void remove(Page page) {
       pageMap.remove(page.getId());
    }   
    
    /**
     * The argument is matched against the same keys as page.getId(); an id with no entry leaves
     * the map unchanged.
     */
    public void remove(String pagePath) {       
       pageMap.remove(pagePath);
    }
    
    public PageInfo getPageInfo(String pageId) {
       // Null when the id was never added or has since been removed.
       PageInfo pageInfo =  (PageInfo)pageMap.get(pageId);         
       return pageInfo;           
                  
    }
    
    public Page getPage(String pageId) {
       PageInfo pageInfo =  (PageInfo)pageMap.get(pageId);
       if (pageInfo == null) {
          return null;
       }      
       return pageInfo.getPage();          
    }
    
    //returns the parent of a section, if page is not a section page, 
    //it returns the section which owns the page
    public Section getParentSection(Page page) {
       PageInfo pageInfo =  (PageInfo)pageMap.get(page.getId());
       if (pageInfo == null) {
          return null;
       }
       return pageInfo.getParentSection();     	
    }
    
    //returns the parent page of a section page.  If page is not a section
    //page it returns the page's section's section page
    public Page getParentPage(Page page) {
       PageInfo pageInfo =  (PageInfo)pageMap.get(page.getId());
       if (pageInfo == null) {
          return null;
       }
       return pageInfo.getParentPage();     	
    }
    
    public String toString() {
       StringBuffer theString = new StringBuffer();
       theString.append("PageIndex numEntries=" + pageMap.size() + "\n");
       Iterator iter = pageMap.keySet().iterator();
       while(iter.hasNext()) {
          String key = (String)iter.next();
          PageInfo value = (PageInfo)pageMap.get(key);
          if (value == null) {
             theString.append("page: " + key + " parentSection: null\n");
          } else {
             theString.append("page: " + key + " SectionId=" + value.getSection().getId() + 
                " ParentSectionId=" + (value.getParentSection() == null ? null : value.getParentSection().getId()) + "\n"
                );
          }
       }
       return theString.toString();
    }
    
    public class PageInfo {
       private Page page = null;
       private Section section = null;
       private int pos = 0;
       private boolean sectionPage = false;
       private long lastGenTime = 0L;
       
       public PageInfo(Page page, Section section, int pos) {
          this.page = page;
          this.section = section;
          this.pos = pos;
          // Fixed when the entry is built; it decides whether getParentSection climbs one level or
          // stays at the owning section.
          this.sectionPage = page instanceof SectionPage;
       }
       
       public void setLastGenTime(long timestamp) {
          this.lastGenTime = timestamp;
       }
       
       public long getLastGenTime() {
          return lastGenTime;
       }
       
       public int getIndex() {
          return pos;
       }
       
       public void setIndex(int pos) {
          this.pos = pos;
       }
       
       public com.pelnono.platform.page.Page getPage() {
          return page;
       }
       
       public com.pelnono.platform.program.Section getSection() {
          return section;
       }
       
       public com.pelnono.platform.program.Section getParentSection() {
          //if this is a section page, then return the parent section
          //else this section owns this page
          if (sectionPage) {
             return section.getParentSection();
          } else {
             return this.section;  
          }
          
       }
       
       // if this is a section page, return the parent section's section page;
       // if this is a content page, return the section's section page
       // if this is the root section's section page, return null
       public com.pelnono.platform.page.Page getParentPage() {
          // For a content page in section S this gives S's section page. For S's own section page
          // it gives the section page of S's parent. With no parent section the result is null.
          Section parentSection = getParentSection();
          if (parentSection != null)
             return parentSection.getSectionPage();
          return null;                 
       }
       
    }            
 }
