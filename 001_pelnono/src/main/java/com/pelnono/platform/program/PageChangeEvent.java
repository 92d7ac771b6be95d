/*
 * Carries one page change as an EventObject, identifying the page either by a Page object or by a
 * bare page id. The section is given either as a Section object or, in the id-only constructor, as
 * a section id. Constructors also set the show flag, the target section for moves and the new
 * index for reorders. The shorter Page-based constructors chain down to the five-argument one: by
 * default there is no section and showPage is true, and the same section becomes both old and new.
 * The getPageId and getSectionId getters fall back to the object's own id when no explicit id was
 * given.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.page.Page;

import java.util.EventObject;

public class PageChangeEvent extends EventObject {
    
    private String         m_pageId     = null;
    private Page    m_page      = null;
    private Section m_section   = null;
    private String         m_sectionId  = null; // only some Page events will set this
    private Section m_newSection  = null;
    private boolean        m_showPage   = true;
    /**
     * Stays -1 unless the page-id-and-position constructor sets it; PageChangeHelper.pageReordered
     * inserts at this value plus one.
     */
    private int            m_newPos     = -1;
    
    // urls associated with the page change event (these
    // elements may or may not be set)
    private String url;
    // a free form argument to be passed in
    private Object pageArg =  null;


    public PageChangeEvent(Object source, Page page){
        this(source, page, null);
    }

    public PageChangeEvent(Object source, Page page, Section section){
        this(source, page, section, true);
    }
    
    public PageChangeEvent(Object source, Page page, Section section, boolean showPage){
        // Passing the same section as both old and new makes getNewSection equal getSection for
        // every event that is not a move.
        this(source, page, section, section, showPage);
    }
    
    public PageChangeEvent(Object source, Page page, Section oldSection, Section newSection, boolean showNewSection){
        super(source);
        m_page    = page;
        m_section = oldSection;
        m_newSection = newSection;
        m_showPage    = showNewSection;
    }
    
    /**
     * No Page object is stored here, so getPage returns null and consumers must look the page up
     * by getPageId.
     */
    public PageChangeEvent(Object source, String pageId, Section section, int newPosition, boolean showPage){
        super(source);
        m_pageId    = pageId;
        m_section   = section;
        m_newPos    = newPosition;
        m_showPage  = showPage;
    }
    
    /**
     * The show flag keeps its default of true, and getSection returns null while getSectionId
     * returns the given id.
     */
    public PageChangeEvent(Object source, String pageId, String sectionId) {
        super(source);
        m_pageId = pageId;
        m_sectionId = sectionId;
    }
    
    public int getNewPosition(){
        return m_newPos;
    }
    
    public boolean getShowPage(){
        return m_showPage;
    }
    
    public Page getPage(){
        return m_page;
    }
    
    public String getPageId(){
        // An explicit id takes precedence; otherwise the Page's id is used, and the result is null
        // when neither was set.
        if(m_pageId == null && m_page != null){
            return m_page.getId();
        }else{
            return m_pageId;
        }
    }
    
    public Section getSection(){
        return m_section;
    }
    
    public String getSectionId() {
        if (m_sectionId == null && m_section != null) {
            return m_section.getId();
        } else {
            return m_sectionId;
        }
    }
    
    public Section getNewSection(){
        return m_newSection;
    }

    public void setPageUrl(String url) {
        this.url = url;
    }
    
    public String getPageUrl() {
        return url;
    }
    
    public void setPageArg(Object arg) {
        this.pageArg = arg;
    }
    
    public Object getPageArg() {
        return pageArg;
    }
}
