package com.pelnono.platform.media.wm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * MetaEntry.java
 */


public class MetaEntry {
    private static Log log = LogFactory.getLog("com.pelnono.platform.media.wm");
    
    /** The string value for NO */
    static final String NO_VAL = "NO";
    
    /** The string value for YES */
    static final String YES_VAL = "YES";
    
    /** The ENTRY element's CLIENTSKIP attribute */
    static final String CLIENTSKIP_ATTR = "CLIENTSKIP";
    
    /** The REF element */
    static final String REF_EL = "REF";
    
    /** The ENTRY element's SKIPIFREF attribute */
    static final String SKIPIFREF_ATTR = "SKIPIFREF";
    
    /** The ENTRY element's abstract */
    private String abstractText = null;
    
    /** The ENTRY element's author */
    private String author = null;
    
    /** The ENTRY element's BANNER subelement, which is returned intact */
    private Element bannerEl = null;
    
    /** The ENTRY element's BASE */
    private String base = null;
    
    /** Is the ENTRY element intended to be processed by the client? */
    private boolean clientSkip = true;
    
    /** The ENTRY element's copyright */
    private String copyright = null;
    
    /** The ENTRY element's duration */
    private String duration = null;
    
    /** The ENTRY element's end marker */
    private String endmarker = null;
    
    /** The ENTRY element's LOGURLs */
    private List logurl = null;
    
    /** The ENTRY element's moreinfo */
    private Element moreinfoEl = null;
    
    /** The ENTRY element's PARAM elements */
    private Map params = null;
    
    /** The ENTRY element's previewduration */
    private String previewDuration = null;
    
    /** The ENTRY element's list of REF elements, as MetaRef objects */
    private List refList = null;
    
    /** The ENTRY element's skip-if-referenced flag */
    private boolean skipIfRef = false;
    
    /** The ENTRY element's start marker */
    private String startmarker = null;
    
    /** The ENTRY element's start time */
    private String starttime = null;
    
    /** The TITLE element of an ENTRY element */
    private String title = null;


    private MetaEntry() {}
    
    
    /**
     * Builds a MetaEntry from an ENTRY element.
     */
    MetaEntry(Element entryEl) throws MetaException
    {
        String tmp = entryEl.getAttributeValue(CLIENTSKIP_ATTR);
           
        if (tmp != null && tmp.equals(NO_VAL)) {
            clientSkip = false;
        }
        
        tmp = entryEl.getAttributeValue(SKIPIFREF_ATTR);
        
        if (tmp != null && tmp.equals(YES_VAL)) {
            skipIfRef = true;
        }
            
        abstractText = entryEl.getChildTextTrim(MetaFile.ABSTRACT_EL);
        author = entryEl.getChildTextTrim(MetaFile.AUTHOR_EL);
        bannerEl = entryEl.getChild(MetaFile.BANNER_EL);
        base = MetaFile.getAttribute(entryEl, MetaFile.BASE_EL,
            MetaFile.HREF_ATTR);

        copyright = entryEl.getChildTextTrim(MetaFile.COPYRIGHT_EL);
        duration = MetaFile.getAttribute(entryEl, MetaFile.DURATION_EL,
            MetaFile.VALUE_ATTR);
            
        endmarker = MetaFile.getAttribute(entryEl, MetaFile.ENDMARKER_EL,
            MetaFile.NAME_ATTR);
            
        if (endmarker == null) {
            endmarker = MetaFile.getAttribute(entryEl, MetaFile.ENDMARKER_EL,
                MetaFile.NUMBER_ATTR);
        }
        
        logurl = MetaFile.buildLogList(entryEl);
        moreinfoEl = entryEl.getChild(MetaFile.MOREINFO_EL);
        params = MetaFile.buildParamMap(entryEl);
        previewDuration = MetaFile.getAttribute(entryEl, MetaFile.PREVIEWDUR_EL,
            MetaFile.VALUE_ATTR);
        refList = buildRefList(entryEl);
        
        startmarker = MetaFile.getAttribute(entryEl, MetaFile.STARTMARKER_EL,
            MetaFile.NAME_ATTR);
            
        if (startmarker == null) {
            startmarker = MetaFile.getAttribute(entryEl, MetaFile.STARTMARKER_EL,
                MetaFile.NUMBER_ATTR);
        }
            
        starttime = MetaFile.getAttribute(entryEl, MetaFile.STARTTIME_EL,
            MetaFile.VALUE_ATTR);
    }


    /**
     * Builds the list of REF elements of the ENTRY element, and records
     * its TITLE.
     *
     * @param parent org.jdom.Element
     * @return java.util.List
     */
    private List buildRefList(Element parent) {
        Element tmpEl = null;
        Iterator tmpIt = null;
        List result = new ArrayList();
        List tmpList = parent.getChildren();
        MetaRef ref = null;
        String tmpName = null;
        
        if (tmpList != null) {
            tmpIt = tmpList.iterator();

            while (tmpIt.hasNext()) {
                tmpEl = (Element)tmpIt.next();
                tmpName = tmpEl.getName();
                
                if (tmpName.equalsIgnoreCase(REF_EL)) {
                    try {
                        ref = new MetaRef(tmpEl);
                        result.add(ref);
                    }
                    catch (MetaException e) {
                        // Invalid REF element; log it and move on
                        log.error(e);
                    }
                    
                }
                else if (tmpName.equalsIgnoreCase(MetaFile.TITLE_EL)) {
                    title = tmpEl.getTextTrim();
                }
            }        
        }
        
        return result;
    }


    /**
     * Get the ENTRY element's abstract
     *
     * @return java.lang.String
     */
    public java.lang.String getAbstract() {
        return abstractText;
    }


    /**
     * Get the ENTRY element's author
     *
     * @return java.lang.String
     */
    public java.lang.String getAuthor() {
        return author;
    }


    /**
     * Get the ENTRY element's banner
     *
     * @return org.jdom.Element
     */
    public Element getBanner() {
        return bannerEl;
    }


    /**
     * Get the ENTRY element's BASE subelement
     *
     * @return java.lang.String
     */
    public java.lang.String getBase() {
        return base;
    }


    /**
     * Get the ENTRY element's copyright
     *
     * @return java.lang.String
     */
    public java.lang.String getCopyright() {
        return copyright;
    }


    /**
     * Get the ENTRY element's duration
     *
     * @return java.lang.String
     */
    public java.lang.String getDuration() {
        return duration;
    }


    /**
     * Get the ENTRY element's end marker
     *
     * @return java.lang.String
     */
    public java.lang.String getEndmarker() {
        return endmarker;
    }


    /**
     * Get the ENTRY element's logurl
     *
     * @return java.util.List
     */
    public java.util.List getLogurl() {
        return logurl;
    }


    /**
     * Get the moreinfo for the ENTRY element
     *
     * @return org.jdom.Element
     */
    public Element getMoreinfo() {
        return moreinfoEl;
    }


    /**
     * Get a map of the ENTRY element's parameters.
     *
     * @return java.util.Map
     */
    public Map getParams() {
        return params;
    }


    /**
     * Get the ENTRY element's ref list
     *
     * @return java.util.List
     */
    public List getRefList()
    {
        return refList;
    }


    /**
     * Get the ENTRY element's preview duration
     *
     * @return java.lang.String
     */
    public java.lang.String getPreviewDuration() {
        return previewDuration;
    }


    /**
     * Get the ENTRY element's start marker
     *
     * @return java.lang.String
     */
    public java.lang.String getStartmarker() {
        return startmarker;
    }


    /**
     * Get the ENTRY element's starttime
     *
     * @return java.lang.String
     */
    public java.lang.String getStarttime() {
        return starttime;
    }


    /**
     * Get the ENTRY element's title
     *
     * @return java.lang.String
     */
    public java.lang.String getTitle() {
        return title;
    }
}
