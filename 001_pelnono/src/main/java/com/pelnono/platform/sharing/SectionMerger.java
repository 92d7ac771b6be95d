package com.pelnono.platform.sharing;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.Filter;

/**
 * Merges the top-level <page>, <section>, <pageRemoved> and <pageMoved> children of two page
 * documents, matched by their "id" attribute.
 */
public class SectionMerger implements ChangeDetectorCallback, Comparator {

    private static final int NOT_FOUND = -1;
    
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");
    
    private AbstractPepperProgram prog;
    private List destElements;
    
    /**
     * Holds page id strings, not elements, for pages deleted on the source side.
     */
    List removedPages = new ArrayList();
    
    public SectionMerger(AbstractPepperProgram prog) {
        this.prog = prog;
    }
    
    public void mergeSectionPages(File srcFile, File destFile) {
        if (srcFile == null)
            throw new IllegalArgumentException("srcFile must not be null");
        
        if (!srcFile.exists())
            throw new IllegalArgumentException("srcFile "+srcFile+" must exist on disk");
        
        if (destFile == null)
            throw new IllegalArgumentException("destFile must not be null");
        
        if (!destFile.exists())
            throw new IllegalArgumentException("destFile "+destFile+" must exist on disk");
        
        try {
            Page sourcePage = PageService.loadPage(srcFile);
            Page destPage = PageService.loadPage(destFile);
            mergeSections(sourcePage, destPage);
            // The merged page is saved first and then reported to the page manager. Any failure is
            // only logged.
            destPage.save();
            prog.getPageMgr().modify(destPage, true);
        } catch (Exception e) {
            log.error("Couldn't modify page", e);
        }
    }
    
    /** 
     * Merge the pages from the sourcePage into destPage.
     * 
     * @param sourcePage The page to use as the source for the merge
     * @param destPage The page to merge into.  The results of the merge
     *    will be in this page
     */
    protected void mergeSections(Page sourcePage, Page destPage) {
        Document sourceData = sourcePage.getPageData();
        Document destData = destPage.getPageData();
        synchronized (sourceData) {
            synchronized (destData) {
                Element srcEl = sourceData.getRootElement();
                Element destEl = destData.getRootElement();
                
                mergeElements(srcEl, destEl);
            }
        }
    }
    
    protected void mergeElements(Element srcEl, Element destEl) {
        // Removed and moved markers are included so they pair by id with live dest pages.
        Filter pageFilter = new PageFilter(true);
        List sourceKids = srcEl.getContent(pageFilter);
        List destKids = destEl.getContent(pageFilter);
        Element[] srcarr = (Element[])sourceKids.toArray(new Element[0]);
        Element[] destarr = (Element[])destKids.toArray(new Element[0]);
        
        destElements = destKids;
        
        Arrays.sort(srcarr, 0, srcarr.length, this);
        Arrays.sort(destarr, 0, destarr.length, this);
        
        ChangeDetector.findChanges(srcarr, destarr, this, this, null);
    }
    
    /**
     * Works depth first: nested pages and sections are added before their parent's id. For
     * example, a section s holding p1 and p2 gives p1, p2, s. Markers are skipped.
     */
    protected void addChildrenToRemoveList(Element elt) {
        if (elt == null)
            return;
        
        Filter pageFilter = new PageFilter(false);
        List kids = elt.getContent(pageFilter);
        if (kids != null) {
            int size = kids.size();
            for (int i = 0; i < size; i++) {
                addChildrenToRemoveList((Element)kids.get(i));
            }
        }
        
        String pageID = elt.getAttributeValue("id");
        log.debug("recursively adding page "+pageID+" to remove list");
        removedPages.add(pageID);
    }
    
    /**
     * Returns the index in sectionList of the first element with builtin="true", or -1 (NOT_FOUND)
     * if none.
     */
    protected int getInsertSectionIndex(List sectionList) {
        for (int i = 0; i < sectionList.size(); i++) {
            Element element = (Element)sectionList.get(i);
            String value = element.getAttributeValue("builtin");
            if (value != null && value.equals("true"))
                return i;
        }
        
        return -1;
    }
    
    public int compare(Object src, Object dest) {
        String srcID = ((Element)src).getAttributeValue("id");
        String destID = ((Element)dest).getAttributeValue("id");
        
        // Every compared element must carry an "id" attribute, or this throws
        // NullPointerException.
        return srcID.compareTo(destID);
    }
    
    public boolean excludeSourceElement(Object[] srcArr, int srcIndex) {
        return false;
    }

    /*
     * For sections, the attributes in destEl are updated to match srcEl.
     * Removed pages are recorded; other elements replace the dest element.
     */
    public void sameObject(Object[] srcArr, int srcIndex, Object[] destArr, int destIndex) {
        Element srcEl = (Element)srcArr[srcIndex];
        Element destEl = (Element)destArr[destIndex];
        
        String srcName = srcEl.getName();
        String destName = destEl.getName();
        
        // When we replace an object, we are going to make it the same as the
        // source object.  In some cases (such as pages), the two objects may not
        // be _exactly_ the same but they are considered to be the same content so 
        // the merger should consider them to be equivalent.
        
        if (srcName.equals("section")) {
            //
            // The two sections are the same.  However, I should get a list
            // of attributes and clone all of them in destEl
            //
            List srcAttrs = srcEl.getAttributes();
            // Each attribute is cloned, since a JDOM attribute can belong to only one element.
            // Dest attributes missing from the source are dropped, and the dest section's children
            // stay as they are.
            List destAttrs = new ArrayList();
            for (int i = 0, size = srcAttrs.size(); i < size; i++) {
                destAttrs.add(((Attribute)srcAttrs.get(i)).clone());
            }
            destEl.setAttributes(destAttrs);
                        
        } else if (srcName.equals("pageRemoved")) {
            //
            // Page was deleted on the source side.  Add the page to the
            // removedPages list.
            // 
            if (destName.equals("page")) {
                // The source and dest ids are equal here, since the elements were matched by id.
                String pageID = srcEl.getAttributeValue("id");
                removedPages.add(pageID);
            }
            else if (destName.equals("section"))
                addChildrenToRemoveList(destEl);
        
        } else if (srcName.equals("pageMoved")) {
            // Do nothing
        }
        
        // Replace the element unless the source is a section or the dest
        // is a moved/removed marker.
        if (!(srcName.equals("section")) &&
                !(destName.equals("pageMoved")) &&
                !(destName.equals("pageRemoved"))) {
            int origDestIndex = destElements.indexOf(destEl);
            destElements.remove(origDestIndex);
            
            srcEl.detach();
            destElements.add(origDestIndex, srcEl);
        }
    }

    /*
     * These pages might be either moved or deleted on the source side.
     * They are inserted before the first builtin section, or appended.
     */
    public void newSource(Object[] srcArr, int srcIndex) {
        Element srcEl = (Element)srcArr[srcIndex];
        String pageID = srcEl.getAttributeValue("id");
                
        log.debug("pageID "+pageID+" is new on the source side");
        // The element is detached before insertion because a JDOM element can have only one
        // parent.
        srcEl.detach();
        
        // New entries go before the first builtin section, or at the end if there is none. The
        // index refers to the filtered live list.
        int index = getInsertSectionIndex(destElements);
        if (index != NOT_FOUND)
            destElements.add(index, srcEl);
        else
            destElements.add(srcEl);
    }
    
    public void newDest(Object[] destArr, int destIndex) {
        Element destEl = (Element)destArr[destIndex];
        String pageID = destEl.getAttributeValue("id");
            
        log.debug("pageID "+pageID+" is new on the dest side");
        // Do nothing
    }

    /* Don't do anything at the end */
    public void finish() {}
    
    /**
     * Filter out all elements other than <page></page> and <section></section>,
     * and also <pageRemoved></pageRemoved> and <pageMoved></pageMoved>
     * if removed elements are wanted
     */
    private class PageFilter implements Filter {

        private boolean removed;
        
        public PageFilter(boolean removed) {
            this.removed = removed;
        }
        
        public boolean matches(Object obj) {
            if (obj instanceof Element) {
                Element el = (Element)obj;
                
                String elName = el.getName(); 
                if (elName.equals("page") || elName.equals("section")) {
                    return true;
                } else if (removed && (elName.equals("pageRemoved") || elName.equals("pageMoved"))) {
                    return true;
                }
                
            }
            return false;
        }
    }
}
