package com.pelnono.platform.media.wm;

import com.pelnono.platform.media.Media;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * MetaFile.java
 */


public class MetaFile {
    private static Log log = LogFactory.getLog("com.pelnono.platform.media.wm");


    /** The ASX root of the file */
    static final String ASX_EL = "ASX";

    /** The ASX element's BANNERBAR attribute */
    static final String BANNERBAR_ATTR = "BANNERBAR";
            
    /** The ASX element's VERSION attribute */
    static final String VERSION_ATTR = "VERSION";
    
    /** The ASX element's PREVIEWMODE attribute */
    static final String PREVIEWMODE_ATTR = "PREVIEWMODE";
    
    /** The string value for YES */
    static final String YES_VAL = "YES";
    
    /** The abstract element or subelement */
    static final String ABSTRACT_EL = "ABSTRACT";
    
    /** The author element */
    static final String AUTHOR_EL = "AUTHOR";
    
    /** The banner element */
    static final String BANNER_EL = "BANNER";
    
    /** The base element */
    static final String BASE_EL = "BASE";
    
    /** The copyright element */
    static final String COPYRIGHT_EL = "COPYRIGHT";
    
    /** The title element */
    static final String TITLE_EL = "TITLE";
    
    /** The count attribute */
    static final String COUNT_ATTR = "COUNT";
    
    /** The duration value */
    static final String DURATION_EL = "DURATION";
    
    /** The name value */
    static final String NAME_ATTR = "NAME";
    
    /** The number value */
    static final String NUMBER_ATTR = "NUMBER";
    
    /** The endmarker value */
    static final String ENDMARKER_EL = "ENDMARKER";
    
    /** The entry element */
    static final String ENTRY_EL = "ENTRY";
    
    /** The entryref element */
    static final String ENTRYREF_EL = "ENTRYREF";
    
    /** The event element */
    static final String EVENT_EL = "EVENT";

    /** The repeat element */
    static final String REPEAT_EL = "REPEAT";
    
    /** The value attribute */
    static final String VALUE_ATTR = "VALUE";
    
    /** The href attribute */
    static final String HREF_ATTR = "HREF";
    
    /** The LOGURL element */
    static final String LOGURL_EL = "LOGURL";
    
    /** The MOREINFO element or subelement */
    static final String MOREINFO_EL = "MOREINFO";
    
    /** The string value for NO */
    static final String NO_VAL = "NO";
    
    /** The param element */
    static final String PARAM_EL = "PARAM";
    
    /** The previewduration element or subelement */
    static final String PREVIEWDUR_EL = "PREVIEWDURATION";
    
    /** The skin element */
    static final String SKIN_EL = "SKIN";
    
    /** The startmarker element */
    static final String STARTMARKER_EL = "STARTMARKER";
    
    /** The starttime element */
    static final String STARTTIME_EL = "STARTTIME";
    
    private static final String EMPTY_STRING = "";
    
    /** The abstract of the file */
    private String abstractText = null;
    
    /** The author of the file */
    private String author = null;

    /** The banner specified for the entire stream */
    private Element bannerEl = null;
    
    /** The banner mode */
    private String bannerMode = null;

    /** BASE value specified for the entire file */
    private String base = null;
    
    /** The copyright of the file */
    private String copyright = null;
    
    /** The list of all the entry elements, as MetaEntry objects */
    private List entries = null;
    
    /** The entryref value */
    private String entryref = null;
    
    /** The event value */
    private String event = null;
    
    /** The logurls */
    private List logurl = null;
    
    /** The moreinfo that follows the asx element */
    private Element moreinfoEl = null;
    
    /** The param map */
    private Map params;
    
    /** The preview duration for the entire stream */
    private String previewDuration = null;

    /** The previewmode attribute */
    private boolean previewMode = false;
    
    /** The repeat value */
    private int repeat = 0;
    
    /** The title of the file */
    private String title = null;
    
    /** The version of the file */
    private String version = null;
    
    private MetaFile() {
        super();
    }
    
    
    /**
     * MetaFile constructor to read URL
     */
    public MetaFile(URL url) throws MetaException {
        Document doc = null;
        
        try {
        	doc = JDOMUtils.parse(url);
    	}
        catch (org.jdom.JDOMException e) {
            throw new MetaException(e.toString());
        }
        catch (java.io.IOException e) {
            throw new MetaException(e.toString());
        }
        
        processFile(doc.getRootElement());
    }
    
    
    /**
     * MetaFile constructor to read local file.
     */
    public MetaFile(File file) throws MetaException {
        Document doc = null;

        try {
        	doc = JDOMUtils.parse(file);
    	}
        catch (org.jdom.JDOMException e) {
            throw new MetaException(e.toString());
        }
        catch (java.io.IOException e) {
            throw new MetaException(e.toString());
        }

        processFile(doc.getRootElement());
    }
    
    
    /**
     * Process the ENTRY list.
     *
     * @return List of MetaEntry objects
     * @param asxEl org.jdom.Element
     */
    private List buildEntryList(Element asxEl) {
        Element tmpEl = null;
        List result = new ArrayList();
        List tmp = asxEl.getChildren();
        Iterator tmpIt = tmp.iterator();
        MetaEntry metaEntry = null;
        String tmpName = null;
        
        while (tmpIt.hasNext()) {
            tmpEl = (Element)tmpIt.next();
            tmpName = tmpEl.getName();
                
            if (tmpName.equalsIgnoreCase(ENTRY_EL)) {
                log.info("found ENTRY element...");
                
                try {
                    metaEntry = new MetaEntry(tmpEl);
                    result.add(metaEntry);
                }
                catch (MetaException e) {
                    // This ENTRY element is invalid, so move on
                }
            }
            else if (tmpName.equalsIgnoreCase(REPEAT_EL)) {
                // A repeat element always contains either an ENTRY or 
                // an ENTRYREF as its only child
                String count = null;
                List childList = tmpEl.getChildren();
                
                if (childList.size() != 1) {
                    // If there's more than one child, then that would be a
                    // violation of the rule described above.
                    log.error("REPEAT element contains more than one child; skipping.");
                }
                
                Element childEl = childList.isEmpty() ? null : (Element)childList.get(0);
                
                if (childEl != null) {
                    tmpName = childEl.getName();
                    
                    List attributes = tmpEl.getAttributes();
                    
                    if (attributes.size() > 0) {
                        Attribute tmpAttr = (Attribute)attributes.get(0);
                        if (tmpAttr.getName().equalsIgnoreCase(COUNT_ATTR)) {
                            count = tmpAttr.getValue();
                        }
                        else {
                            log.error("Found a REPEAT element with no COUNT attribute; skipping.");
                            continue;
                        }
                    }
                    else {
                        log.error("Found a REPEAT element with no COUNT attribute; skipping.");
                        continue;
                    }
                }
                else {
                    log.error("REPEAT element has no child; skipping.");
                    continue;
                }
            
                if (tmpName.equalsIgnoreCase(ENTRY_EL)) {
                    int repeat = 0;
                    
                    if (childEl != null && count != null) {
                        try {
                            repeat = Integer.parseInt(count);
                        }
                        catch (NumberFormatException e) {
                            log.error("REPEAT element has an invalid COUNT attribute; skipping.");
                            continue;
                        }

                        try {
                            metaEntry = new MetaEntry(childEl);
                        }
                        catch (MetaException e) {
                            // The current ENTRY element is invalid, so move on
                            log.error(e);
                            continue;
                        }
                        
                        for (int i=0; i < repeat; i++) {
                            result.add(metaEntry);
                        }
                    }
                }
                else if (tmpName.equalsIgnoreCase(ENTRYREF_EL)) {
                    log.info("REPEAT element contains an ENTRYREF; not yet supported.");
                }
            }
            else if (tmpName.equalsIgnoreCase(ENTRYREF_EL)) {
                log.info("ASX element contains an ENTRYREF; not yet supported.");
            }
            else if (tmpName.equalsIgnoreCase(EVENT_EL)) {
                log.info("ASX element contains an EVENT; not yet supported.");
            }
            else if (tmpName.equalsIgnoreCase(TITLE_EL)) {
                title = tmpEl.getTextTrim();
            }
        }

        return result;
    }


    /**
     * LOGURL's are specified for ASX and ENTRY elements, can be 0 or more
     *
     * @return List
     * @param parent of the logurl(s)
     */
    static List buildLogList(Element parent)
    {
        Element tmpEl = null;
        Iterator logIt = null;
        List result = new ArrayList();
        List logURLs = parent.getChildren(LOGURL_EL);
        String tmp = null;
        
        if (logURLs != null) {
            logIt = logURLs.iterator();
            
            while (logIt.hasNext()) {
                tmpEl = (Element)logIt.next();
                tmp = tmpEl.getAttributeValue(HREF_ATTR);
                result.add(tmp);
            }
        }
        
        return result;
    }


    /**
     * PARAM's are specified for ASX and ENTRY elements, can be 0 or more
     *
     * Storing the PARAMs in a map simplifies getting a param value by its
     * name, but a repeated name overwrites the earlier value.
     *
     * @return Map
     * @param parent ASX or ENTRY element
     */
    static Map buildParamMap(Element parent)
    {
        Element tmpEl = null;
        Iterator it = null;
        List tmpList = parent.getChildren(PARAM_EL);
        Map result = new HashMap();
        String name = null;
        String value = null;
        
        if (tmpList != null) {
            it = tmpList.iterator();
            
            while (it.hasNext()) {
                tmpEl = (Element)it.next();
                name = tmpEl.getAttributeValue(NAME_ATTR);
                value = tmpEl.getAttributeValue(VALUE_ATTR);
                result.put(name, value);
            }
        }
        return result;
    }


    /**
     * Retrieve the abstract of the ASX element.
     *
     * @return abstract
     */
    public String getAbstract() {
        return abstractText;
    }


    /**
     * Get the specified subattribute of any ASX element.
     *
     * @return java.lang.String based on specified sub collection and attribute
     * (null if none found)
     * @param parent element (e.g. ASX)
     * @param subCollection (e.g. PREVIEWDURATION)
     * @param attribute (e.g. VALUE)
     */
    static String getAttribute(Element parent, String subCollection,
        String attribute)
    {
        Element tmpEl = null;
        String result = null;
        String tmp = null;
        
        if ((tmpEl = parent.getChild(subCollection)) != null) {
            tmp = tmpEl.getAttributeValue(attribute);
            
            if (tmp != null) {
                result = tmp.trim();
            }
        }
        
        return result;
    }


    /**
     * Retrieve the author of the ASX stream.
     *
     * @return java.lang.String
     */
    public String getAuthor() {
        return author;
    }


    /**
     * Get the banner for the ASX element.
     *
     * @return org.jdom.Element
     */
    public Element getBanner() {
        return bannerEl;
    }


    /**
     * Get the BannerMode value for the ASX element.
     *
     * @return java.lang.String
     */
    public String getBannerMode()
    {
        return bannerMode;
    }


    /**
     * Get the BASE value for the ASX element (null if none specified).
     *
     * @return java.lang.String
     */
    public java.lang.String getBase() {
        return base;
    }


    /**
     * Get the copyright specified for the ASX element.
     *
     * @return java.lang.String
     */
    public java.lang.String getCopyright() {
        return copyright;
    }


    /**
     * Retrieve the list of MetaEntry objects for the file.
     *
     * @return java.util.List of MetaEntry objects
     */
    public List getEntries()
    {
        return entries;
    }


    /**
     * Get the event value; it is not filled in by the parser.
     *
     * @return java.lang.String
     */
    public java.lang.String getEvent() {
        return event;
    }


    /**
     * Get the HREFs of the LOGURL elements
     *
     * @return java.util.List
     */
    public java.util.List getLogurl() {
        return logurl;
    }


    /**
     * Build and return the list of Media objects for all ENTRY elements
     * in the asx file
     *
     * @return java.util.List of type Media
     */
    public List getMediaList()
    {
        List result = new ArrayList();
        List refList = null;
        Iterator eit = entries.iterator();
        Iterator rit = null;
        Media media = null;
        MetaEntry entry = null;
        MetaRef ref = null;
        String entryTitle = null;
        String url = null;
        URL theURL = null;
        
        while (eit.hasNext()) {
            entry = (MetaEntry)eit.next();
            refList = entry.getRefList();
            rit = refList.iterator();
            entryTitle = entry.getTitle();
            
            while (rit.hasNext()) {
                ref = (MetaRef)rit.next();
                url = ref.getHref();

                try {
                    theURL = new URL(url);
                    media = new Media(theURL);
                    media.setType("asfstream");
                    
                    if (entryTitle != null) {
                        media.setTitle(entryTitle);
                    }
                    else if (title != null) {
                        media.setTitle(title);
                    }
                    
                    result.add(media);
                }
                catch (java.net.MalformedURLException e) {
                    // Skip REF elements whose HREF is not a valid URL
                }
                
            }
        }
        
        return result;
    }


    /**
     * Get the moreinfo for the MetaFile object.
     *
     * @return org.jdom.Element
     */
    public Element getMoreinfo() {
        return moreinfoEl;
    }


    /**
     * Get a map of the parameters for the file.
     *
     * @return java.util.Map
     */
    public Map getParams() {
        return params;
    }


    /**
     * Get the preview duration specified for the entire asx element.
     *
     * @return java.lang.String
     */
    public String getPreviewDuration() {
        return previewDuration;
    }


    /**
     * Get the asx value for the previewmode.
     *
     * @return boolean
     */
    public boolean getPreviewMode() {
        return previewMode;
    }


    /**
     * Get the asx value for repeat
     *
     * @return int
     */
    public int getRepeat() {
        return repeat;
    }


    /**
     * Get the title of the ASX element.
     *
     * @return java.lang.String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the (Version) number of the ASX document
     *
     * @return java.lang.String
     */
    public String getVersion() {
        return version;
    }


    /**
     * Process the ASX root element
     *
     * @param asxEl org.jdom.Element
     */
    private void processFile(Element asxEl) throws MetaException {
        Element tmpEl = null;
        String tmpAttr = null;
        
        // Get all the elements that are stored locally
        bannerMode = asxEl.getAttributeValue(BANNERBAR_ATTR);

        tmpAttr = asxEl.getAttributeValue(PREVIEWMODE_ATTR);
        if (tmpAttr != null && (tmpAttr.trim().equals(YES_VAL))) {
            previewMode = true;
        }
        
        version = asxEl.getAttributeValue(VERSION_ATTR);
        abstractText = asxEl.getChildTextTrim(ABSTRACT_EL);
        author = asxEl.getChildTextTrim(AUTHOR_EL);
        bannerEl = asxEl.getChild(BANNER_EL);
        base = getAttribute(asxEl, BASE_EL, HREF_ATTR);
        copyright = asxEl.getChildTextTrim(COPYRIGHT_EL);
        entries = buildEntryList(asxEl);        
        
        if (entries.size() == 0) {
            throw new MetaException("No ENTRY elements.");
        }
        
        logurl = buildLogList(asxEl);
        moreinfoEl = asxEl.getChild(MOREINFO_EL);
        params = buildParamMap(asxEl);
        previewDuration = getAttribute(asxEl, PREVIEWDUR_EL, VALUE_ATTR);
    }
}
