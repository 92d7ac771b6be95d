/*
 * Fills in a newly created section page from a <section> init element. buildSection checks that
 * the section's root and the init element are both named section, moves the init attributes onto
 * that root, and applies tabIndex. It then walks the init children: prebuiltPagesDir and numPages
 * create pages through the PageService, each page child becomes one page, and any other child is
 * copied onto the root. Created pages are added to the section and collected for getPages. The
 * fields pass the current call's service, section and root to the private helpers.
 */
package com.pelnono.platform.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class DefaultSectionBuilder implements SectionBuilder {

    private static final String BAD_TEMPLATE_MSG = "Error in page templates for section page ";
    private static final String INVALID_INIT_DATA_MSG = "<initData> doesn't contain section element.";
    private static final String LOG_NAME = "com.pelnono.platform.page";
    private static final String NO_SECTION_MSG = "No section element in newly created section.";
    private static final String PAGE_PREFIX = "p";

    private static Log log   = LogFactory.getLog(LOG_NAME);
    
    /**
     * Created once in the constructor and only appended to, so repeated buildSection calls on one
     * builder accumulate pages here.
     */
    private List pageList = null;
    private PageService pageService = null;
    private PageTemplates pageTemplates = null;
    private SectionPage newSection = null;
    private Element newSectionRootEl = null;

    public DefaultSectionBuilder() {
        pageList = new ArrayList();
    }

    public void buildSection(PageService pageService, 
                             SectionPage newSection,
                             String type, Element initData, 
                             boolean saveFlag) throws Exception {
        this.pageService = pageService;
        this.newSection = newSection;
        pageTemplates = pageService.getPageTemplates();
        
        Document newPageData = newSection.getPageData();
        if (newPageData == null) {
            log.error(BAD_TEMPLATE_MSG+newSection);
            throw new InvalidPageException(BAD_TEMPLATE_MSG);
        }
        
        synchronized(newPageData) {
            newSectionRootEl = newPageData.getRootElement();
            if ((newSectionRootEl == null) || (!newSectionRootEl.getName().equals("section"))) {
                throw new InvalidPageException(NO_SECTION_MSG);
            }
            
            if (!initData.getName().equals("section")) {
                throw new InvalidPageException(INVALID_INIT_DATA_MSG);
            }
            
            // set the section attributes
            List attrList = initData.getAttributes();
            if (attrList != null) {
                // Copied to an array first because detach removes each attribute from the init
                // element's live list; the detach is needed because a JDOM attribute can belong to
                // only one element.
                Attribute[] attributes = (Attribute[])attrList.toArray(new Attribute[attrList.size()]);
                for (int i=0; i<attributes.length; ++i) {
                    attributes[i].detach();
                    newSectionRootEl.setAttribute(attributes[i]);
                }
            }
        }
        
        // set the tabIndex element
        Element tabIndexEl = initData.getChild("tabIndex");
        // tabIndex is handled before the loop. When it is moved onto the root it leaves initData,
        // so the loop skips it. When the root already has one, it stays in initData and
        // copyElement later sets the same text again.
        if (tabIndexEl != null) {
        	handleTabIndex(tabIndexEl);
        }
        
        // set the rest of element contents
        String elName = null;
        Element childEl = null;
        Element prebuiltEl = null;
        Element numPagesEl = null;
        
        List sectionElements = initData.getChildren();
        Iterator sectionIt = sectionElements.iterator();
        while (sectionIt.hasNext()) {
            childEl = (Element)sectionIt.next();
            elName = childEl.getName();
            
            if (elName.equals("prebuiltPagesDir")) {
                // Only the first prebuiltPagesDir child, and below only the first numPages child,
                // is used; later duplicates are skipped.
                if (prebuiltEl == null) {
                    prebuiltEl = childEl;
                    pageService.handlePrebuiltPages(prebuiltEl.getText(), newSection);
                }
            }
            else if (elName.equals("numPages")) {
                if (numPagesEl == null) {
                    numPagesEl = childEl;
                    // An absent or empty defaultPageType falls back to the templates' page type
                    // for this section type; the defaultPageType child itself still reaches
                    // copyElement through the else branch.
                    Element defaultPageTypeEl = initData.getChild("defaultPageType");
                    String pageType = null;
                    if (defaultPageTypeEl != null) {
                        pageType = defaultPageTypeEl.getText();
                    }
                    if ((pageType == null) || (pageType.length() == 0)) {
                        pageType = pageTemplates.getSectionPageType(type);
                    }
                    handleNumPages(numPagesEl, pageType, saveFlag);
                }
            }
            else if (elName.equals("page")) {
                // Pages from page children are always saved, whatever saveFlag says; saveFlag only
                // governs pages generated from numPages.
                Page newPage = pageService.createPage(childEl);
                String templateOverride = childEl.getAttributeValue("template");
                if (templateOverride != null) {
                    newPage.setTemplateOverride(templateOverride);
                }
                newSection.addPage(newPage, pageService);
                pageList.add(newPage);
                ((PepperPage)newPage).save(true);
            }
            else {
                copyElement(childEl);
            }
        }

    }
    
    /**
     * Returns the builder's own list, not a copy.
     */
    public List getPages() {
        return pageList;
    }
    
    /**
     * Non-numeric text makes parseInt throw NumberFormatException out of buildSection; zero or a
     * negative count creates no pages.
     */
    private void handleNumPages(Element numPagesEl, 
            String pageType, boolean saveFlag) throws Exception {
        String numPagesStr = null;
        int numPages = 0;
        if ((numPagesStr = numPagesEl.getText()) != null) {
            numPages = Integer.parseInt(numPagesStr);
            for (int i=1; i<=numPages; ++i) {
                // With section id s1 and a count of 3, the pages get ids s1p1, s1p2 and s1p3.
                String pageId = newSection.getId()+PAGE_PREFIX+i;
                Page newPage = pageService.createPage(pageId,
                                            "", pageType, null);
                newSection.addPage(newPage, pageService);
                pageList.add(newPage);
                if (saveFlag) {
                	newPage.save();
                }
            }
        }
    }
    
    /**
     * The init element is moved rather than cloned only when the root has no tabIndex yet.
     */
    private void handleTabIndex(Element tabIndexEl) {
    	Element rootTabIndexEl = null;
    	rootTabIndexEl = newSectionRootEl.getChild("tabIndex");
    	if (rootTabIndexEl != null) {
    		rootTabIndexEl.setText(tabIndexEl.getText());
    	}
    	else {
    		tabIndexEl.detach();
    		newSectionRootEl.addContent(tabIndexEl);
    	}
    }
    
    /**
     * An existing child of that name has only its text overwritten, and the init child's
     * attributes and children are dropped. Otherwise a clone is appended, so the initData child
     * list that buildSection is iterating stays unchanged.
     */
    private void copyElement(Element el) {
    	Element rootEl = null;
    	rootEl = newSectionRootEl.getChild(el.getName());
    	if (rootEl != null) {
    		rootEl.setText(el.getText());
    	}
    	else {
            newSectionRootEl.addContent((Element)el.clone());
    	}
    }
}
