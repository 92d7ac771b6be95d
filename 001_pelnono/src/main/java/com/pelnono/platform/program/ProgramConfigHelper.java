package com.pelnono.platform.program;

import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.page.PageXML;
import com.pelnono.platform.page.SectionPage;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds program configuration from a Web Start descriptor and builds a program's section tree
 * from its main TOC page.
 */
public class ProgramConfigHelper {
    static Log log = LogFactory.getLog("com.pelnono.platform.program");
    private static final String DEFAULT_ROOT = "defaultrootsectionname";
    private AbstractPepperProgram program = null;
    private PageMgr pageMgr = null;
    private PageService pageService = null;

    ProgramConfigHelper(PageService pageService, PageMgr pageMgr,
            AbstractPepperProgram program) {
        this.pageService = pageService;
        this.pageMgr = pageMgr;
        this.program = program;
    }

    // TODO ensure config data never NULL/empty
    /**
     * Constructs PepperProgramConfig from Java Web Start descriptor.
     * 
     * @param jnlpDesc
     *            Java Web Start descriptor.
     * @return Constructed PepperProgramConfig
     * @throws Exception
     */
    public static PepperProgramConfig createProgramConfig(JNLPDescriptor jnlpDesc)
            throws Exception {

        // Every value passes through checkNull because Properties, being a Hashtable, throws on
        // null values. Absent descriptor fields therefore become "".
        Properties props = new Properties();
        props.put(PepperProgramConfig.DISPLAY_NAME,
                checkNull(PepperProgramConfig.DISPLAY_NAME,
                        jnlpDesc.getInformationDesc().getTitle()));
        props.put(PepperProgramConfig.CLASS_NAME,
                checkNull(PepperProgramConfig.CLASS_NAME,
                        jnlpDesc.getApplicationDesc().getMainClass()));
        props.put(PepperProgramConfig.DESCRIPTION, checkNull(
                PepperProgramConfig.DESCRIPTION,
                jnlpDesc.getInformationDesc().getDescription()));
        props.put(PepperProgramConfig.ICON, checkNull(PepperProgramConfig.ICON,
                jnlpDesc.getInformationDesc().getIconHref()));
        props.put(PepperProgramConfig.UNIQUE_ID, checkNull(
                PepperProgramConfig.UNIQUE_ID,
                jnlpDesc.getInformationDesc().getPackageId()));
        props.put(PepperProgramConfig.PROGRAM_TYPE, checkNull(
                PepperProgramConfig.PROGRAM_TYPE,
                jnlpDesc.getInformationDesc().getPackageType()));
        props.put(PepperProgramConfig.PAGES_LIMIT, checkNull(
                PepperProgramConfig.PAGES_LIMIT,
                jnlpDesc.getInformationDesc().getPagesLimit()));
        props.put(PepperProgramConfig.THUMB_IMAGE, checkNull(
                PepperProgramConfig.THUMB_IMAGE,
                jnlpDesc.getInformationDesc().getThumbnail()));
        props.put(PepperProgramConfig.DELETABLE, checkNull(
                PepperProgramConfig.DELETABLE,
                jnlpDesc.getInformationDesc().getDeletable()));
        props.put(PepperProgramConfig.SINGLETON, checkNull(
                PepperProgramConfig.SINGLETON,
                jnlpDesc.getInformationDesc().getSingleton()));
        // Address indeterminate state for package owner and owner mac
        if (!"binder".equals(jnlpDesc.getInformationDesc()
                .getPackageType())) {
            String owner = jnlpDesc.getInformationDesc().getPackageOwner();
            String ownerMAC = jnlpDesc.getInformationDesc().getPackageOwnerMAC();
            // Owner and MAC are replaced together, so a config never has one without the other.
            // Binder packages get neither key.
            if ((owner == null) || (ownerMAC == null)) {
                owner = "PepperInvalidOwner";
                ownerMAC = "";
            }
            // check to assure both owner and owner MAC address are non-null
            // in order to make config
            props.put(PepperProgramConfig.PACKAGE_OWNER, owner);
            props.put(PepperProgramConfig.PACKAGE_OWNER_MAC, ownerMAC);
        }

        return new PepperProgramConfig(props);
    }

    /**
     * Validates values in key-value pairs for null; if null, equates to empty
     * string.
     * 
     * @param key
     *            Key associated to value to be tested.
     * @param val
     *            Value to be tested.
     * @return If val is not null, simply returns val. If val is null, logs
     *         event and returns empty string.
     */
    private static String checkNull(String key, String val) {
        if (val == null) {
            log
                    .info("PepperProgramConfig.createProgramConfig detected and fixed a null value for key: " + key);
            return "";
        }
        return val;
    }

    /**
     * The result starts with the NoTabs section when one is made. Next comes the hidden default
     * root when no main section exists. Then come the sections in document order, with the main
     * section at its own position. The TOC document stays locked while it is read.
     */
    public SectionList getSectionList(SectionPage mainTocPage) {
        SectionList sectionList = new SectionList(pageMgr);
        // get section list for program from main TOC page
        // element ref. required when adding top level section to section list
        // of program

        Document mainTocPageBody = mainTocPage.getPageData();
        synchronized (mainTocPageBody) {
            // construct section and page lists for top level sections
            // and add them to new (intial) section list
            Element docRoot = mainTocPageBody.getRootElement();
            // page list
            List floatingPages = docRoot.getChildren("page");
            NoTabSection noTabSection = null;
            Element coverElem = getCover(floatingPages);
            // the cover page is placed in the no-tabs section

            // section list
            List theSectionList = docRoot.getChildren("section");
            Element sectionElem = null;

            Section rootSection = null;
            String type = null;
            Iterator sectionIterator = theSectionList.iterator();
            // search for main section
            while (sectionIterator.hasNext()) {
                sectionElem = (Element) sectionIterator.next();
                type = sectionElem
                        .getAttributeValue("type");
                if ((type != null)
                        && (type.equals("main"))) {
                    // construct top level section
                    rootSection = makeSection(sectionElem, mainTocPage, null,
                            true);
                    break;
                }
            }

            //add floating pages to "no-tab" page
            if ( floatingPages.size() > 0 ) {
                // NoTabs exists only when there is a cover or no main section. If the root exists
                // and there is no cover, noTabSection stays null. addCoverToSection touches it
                // only when coverElem is non-null, which is exactly the case where it was created.
                if(coverElem != null || rootSection == null){
                    noTabSection = new NoTabSection(pageMgr);
                    noTabSection.setId("NoTabs");
                    noTabSection.setName("NoTabs");
                    sectionList.add(noTabSection);
                }
                // Without a main section, all floating pages go to NoTabs. Otherwise the cover
                // goes to NoTabs and the remaining pages go to the root.
                if(rootSection == null){
                    addPagesToSection( noTabSection, floatingPages, null );
                } else {
                    addCoverToSection(noTabSection,coverElem);      
                    addPagesToSection( rootSection, floatingPages, "cover" );
                }
            }

            // if no main TOC section is found, create main section containing
            // TOC page.
            if (rootSection == null) {
                // create main section
                rootSection = new Section(null, pageMgr);
                rootSection.setId("data/package");
                rootSection.setName(DEFAULT_ROOT);
                rootSection.setIsContentSection(true);
                rootSection.addPage(mainTocPage);
                rootSection.setVisible(false);
                sectionList.add(rootSection);
            }

            // add top level sectionelement refs to the section list
            // for each element ref in the section list for this program
            // get section via makeSection
            sectionIterator = theSectionList.iterator();
            while (sectionIterator.hasNext()) {
                // get next element ref
                sectionElem = (Element) sectionIterator.next();
                type = sectionElem
                        .getAttributeValue("type");

                // Each element typed "main" adds the existing root object again instead of
                // building a new section.
                if ((type != null)
                        && (type.equals("main"))) {
                    sectionList.add(rootSection);
                    continue;
                }

                // make and add section to section list
                sectionList.add(makeSection(sectionElem, rootSection));
            }// while more sections
        } // synchronized

        return sectionList;
    } // getSectionList

    private void addCoverToSection(Section section, Element coverElem)
    {
        if (coverElem != null){
            section.addPage(pageService.makePage(coverElem));
            section.setPagesLoaded(true);            
        }
    }

    /**
     * Returns the first page typed "cover". Returns null when the list is null or no such page
     * exists.
     */
    private Element getCover(List pageElements) {
        if (pageElements != null) {
            Iterator iter = pageElements.iterator();
            Element pageEl = null;
            String pageType = null;
            while (iter.hasNext()) {
                pageEl = (Element) iter.next();
                pageType = pageEl.getAttributeValue("type");
                if (pageType != null
                        && pageType.equals("cover")) {
                    return pageEl;
                }
            }
        }
        return null;
    }

    /**
     * Pages whose type equals omitType are skipped. Untyped pages are always kept, and a null
     * omitType keeps all pages. The section is marked loaded even when pageElements is null.
     */
    public void addPagesToSection(Section section, List pageElements,
            String omitType) {
        // add pages to Section
        // construct each page referenced by page element refs and add page to
        // page list

        PageList sectionPageList = section.getPages();
        Element pageEl = null;
        String pageType = null;
        synchronized (sectionPageList) {
            if (pageElements != null)
            {
                // optimize capacity if rather large
                int capacity = pageElements.size();
                // Capacity is preset only for lists longer than 50.
                if (capacity > 50) {
                    sectionPageList.ensureCapacity(capacity);
                }
                
                Iterator iter = pageElements.iterator();
                while (iter.hasNext()) {
                    pageEl = (Element) iter.next();
                    pageType = pageEl.getAttributeValue("type");
                    if(omitType != null && pageType != null && omitType.equals(pageType)){
                        continue;
                    }
                    // construct page and add to page list
                    section.addPage(pageService.makePage(pageEl));
                }//while
            }
            section.setPagesLoaded(true);
        } // synchronized
    }

    /**
     * Returns a section containing an optional page element.
     * 
     * @param sectionElem
     *            Element containing section meta content.
     * @param sectionPage
     *            Page Element to be added to the section.
     * @param parentSection
     *            Parent of section.
     * @param mainTOCSection
     *            Is section a main Table of Contents?
     * @return Section with an optional page.
     */
    public Section makeSection(Element sectionElem, Page sectionPage,
            Section parentSection, boolean mainTOCSection) {
        Section theSection = initSection(sectionElem, parentSection,
                mainTOCSection, pageMgr);

        // create section page and add to section
        PageList sectionPageList = theSection.getPages();
        synchronized (sectionPageList) {
            if (sectionPage != null) {
                theSection.addPage(sectionPage);
            } else {
                String pagePath = sectionElem
                        .getAttributeValue("id");
                if (pagePath != null) {
                    Page theSectionPage = pageService.makeSectionPage(
                            pagePath, sectionElem);
                    theSection.addPage(theSectionPage);
                }
            }
        }// synchronized
        return theSection;
    }// makeSection

    /**
     * Returns a section.
     * 
     * @param sectionElem
     *            Element containing section meta content.
     * @param parentSection
     *            Parent of section.
     * @return Section initialized from Element meta data.
     */
    public Section makeSection(Element sectionElem, Section parentSection) {
        return makeSection(sectionElem, null, parentSection, false);
    }

    /**
     * Initializes section and returns it for use in returning a completely
     * initialized section.
     * 
     * @param sectionElem
     *            SectionElement containing QML section metadata.
     * @param parentSection
     *            SectionElement parentSection, may be null.
     */
    private Section initSection(Element sectionElem, Section parentSection,
            boolean mainTOCSection, PageMgr pageMgr) {
        Section theSection = null;
        String type = sectionElem.getAttributeValue("type");
        theSection = SectionFactory.createSection(type, parentSection, pageMgr);
        theSection.setIsContentSection(mainTOCSection); // set if main TOC
                                                        // section
        String sectionId = sectionElem.getAttributeValue("id");
        String sectionName = sectionElem.getAttributeValue("name");

        // Names starting with the message key are replaced by the program's message text.
        if (sectionName != null && sectionName.startsWith(PageXML.MC_NAME_KEY)) {
            sectionName = program.getMessage(sectionName);
        }

        theSection.setId(sectionId);
        theSection.setName(sectionName);
        String tabIdx = sectionElem.getChild("tabIndex") == null ? null
                : sectionElem.getChild("tabIndex").getText();
        if (tabIdx != null) {
            try {
                int theIdx = Integer.parseInt(tabIdx);
                theSection.setTabIndex(theIdx);
            } catch (Exception e) {
            }

        }
        String visible = sectionElem.getAttributeValue("visible");
        if (visible != null) {
            if (visible.equals("false"))
                theSection.setVisible(false);
            // "System.show.tabs" reads system property "show.tabs". The section is hidden if that
            // property is unset or "false".
            if (visible.startsWith("System")) {
                String propName = visible.substring(visible.indexOf(".") + 1);
                log.debug("propName =" + propName);
                if (propName != null) {
                    String value = System.getProperty(propName);
                    log.debug("value=" + value);
                    if ((value == null) || value.equalsIgnoreCase("false"))
                        theSection.setVisible(false);
                }
            }
        }
        return theSection;
    }
}
