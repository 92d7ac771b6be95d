package com.pelnono.platform.media.wm;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * MetaRef.java
 */


public class MetaRef {
    /** The REF element's duration */
    private String duration = null;
    
    /** The REF element's end marker */
    private String endmarker = null;
    
    /** The REF element's href attribute */
    private String href = null;
    
    /** The REF element's previewduration */
    private String previewDuration = null;
    
    /** The REF element's start marker */
    private String startmarker = null;
    
    /** The REF element's starttime */
    private String starttime = null;


    private MetaRef() {}
    
    
    /**
     * Builds a MetaRef from a REF element.
     *
     * @param refEl org.jdom.Element
     */
    MetaRef(Element refEl) throws MetaException
    {
        List attributes = refEl.getAttributes();
        
        // There should only be one attribute, and it should be HREF
        if (attributes.size() == 0) {
            throw new MetaException("REF element doesn't have an HREF attribute; skipping.");
        }
        
        Attribute hrefAttr = (Attribute)attributes.get(0);
        
        if (!hrefAttr.getName().equalsIgnoreCase(MetaFile.HREF_ATTR)) {
            throw new MetaException("REF element has invalid attribute: "
                + hrefAttr.getName());
        }
        
        href = hrefAttr.getValue();
    }


    /**
     * Retrieve the duration (of time to spend playing REF stream).
     *
     * @return java.lang.String
     */
    public String getDuration() {
        return duration;
    }


    /**
     * Retrieve the endmarker to stop the REF stream at.
     *
     * @return java.lang.String
     */
    public java.lang.String getEndmarker() {
        return endmarker;
    }


    /**
     * Retrieve the HREF to the REF stream.
     *
     * @return java.lang.String
     */
    public java.lang.String getHref() {
        return href;
    }


    /**
     * Retrieve preview duration.
     *
     * @return java.lang.String
     */
    public java.lang.String getPreviewDuration() {
        return previewDuration;
    }


    /**
     * Retrieve the startmarker to begin the REF stream at.
     *
     * @return java.lang.String
     */
    public java.lang.String getStartmarker() {
        return startmarker;
    }


    /**
     * Retrieve the starttime for the REF stream.
     *
     * @return java.lang.String
     */
    public java.lang.String getStarttime() {
        return starttime;
    }
}
