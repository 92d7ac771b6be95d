/*
 * Turns the information element of a launch descriptor into plain values: title, vendor, homepage
 * URL, several description kinds, icon and thumbnail paths, ownership fields, flags, and cloned
 * MIME-type and download-domain elements. The constructor runs parse once, and nearly every getter
 * just returns the stored field. getDescription chooses among the description kinds. getPackageId
 * builds an identifier from the title and GUID on first use and caches it. A homepage href that is
 * not a valid URL stops construction with JNLPParseException.
 */
package com.pelnono.platform.launch.jnlp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Element;

public class InformationDesc
{
    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTANTS
    ///////////////////////////////////////////////////////////////////////////////////

    public static final int DESC_TYPE_DEFAULT = 0;
    public static final int DESC_TYPE_SHORT = 1;
    public static final int DESC_TYPE_ONE_LINE = 2;
    public static final int DESC_TYPE_TOOLTIP = 3;



    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE INSTANCE DATA
    ///////////////////////////////////////////////////////////////////////////////////

    private String packageType = "";
    /**
     * These empty initial values do not survive construction, because parse reassigns packageType,
     * packageGUID, title, vendor and defaultSectionId from getChildTextTrim, which yields null for
     * a missing child.
     */
    private String packageGUID = "";
    /**
     * Built lazily by getPackageId and reused afterwards.
     */
    private String packageId = null;
    private String title = "";
    private String vendor = "";
    private URL homepageHref;
    private String description = "";
    private String descriptionShort = "";
    private String descriptionOneLine = "";
    private String descriptionTooltip = "";
    private String pages = "";
    private String iconHref;  // small icon
    private String thumbnail;  // thumbnail image
    private String pagesLimit = "";
    private String defaultSectionId = "";

    /**
     * Raw trimmed child texts, null when absent; deletable and singleton instead default in parse
     * to the strings "true" and "false".
     */
    private String packageOwner;
    private String packageOwnerMAC;
    private String deletable;
    private String singleton;

    /**
     * parse fills each with a fresh ArrayList and the getters hand it out as is, so callers share
     * the same list with this object.
     */
    private List mimeTypeList = null;
    private List downloadDomainList = null;
    /**
     * One static logger shared by all instances; it records the homepage URL failure.
     */
    protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");




    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////

    public InformationDesc(Element informationElement) throws JNLPParseException
    {
        parse(informationElement);
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     *  Returns a list of JDOM Element objects which describe the different
     *  MIME types that the package handles.
     *
     *  @return A list of JDOM Element objects for the MIME type(s) handled by the package.
     *          The list is empty if no MIME types are handled by the package.
     */

    public List getMimeTypes()
    {
        return mimeTypeList;
    }



    /**
     *  Returns a list of JDOM Element objects which describe the different
     *  domains that can be downloaded from.
     *
     *  @return A list of JDOM Element objects for the domains from which files can be downloaded.
     *          The list is empty if no download domains are given.
     */

    public List getDownloadDomainList()
    {
        return downloadDomainList;
    }



    public String getTitle()
    {
        return title;
    }

    public String getVendor()
    {
        return vendor;
    }

    public URL getHomepageHref()
    {
        return homepageHref;
    }

    public String getDescription()
    {
        // Falls back through the default, short and one-line texts in that order and skips any
        // that are empty; the tooltip text is never used here. For example, with no default
        // description but a short one, the short text is returned.
        if (!"".equals(description))
        {
            return description;
        }
        else if (!"".equals(descriptionShort))
        {
            return descriptionShort;
        }
        else if (!"".equals(descriptionOneLine))
        {
            return descriptionOneLine;
        }
        else
        {
            return "";
        }
    }

    /**
     * Maps a DESC_TYPE_* constant to one stored text. DESC_TYPE_DEFAULT takes the fallback path,
     * SHORT, ONE_LINE and TOOLTIP return their field even when it is empty, and any other kind
     * gives "".
     */
    public String getDescription(int kind)
    {
        switch (kind)
        {
        case DESC_TYPE_DEFAULT:
            return getDescription();

        case DESC_TYPE_SHORT:
            return descriptionShort;

        case DESC_TYPE_ONE_LINE:
            return descriptionOneLine;

        case DESC_TYPE_TOOLTIP:
            return descriptionTooltip;

        default:
            return "";
        }
    }

    public String getPages()
    {
        return pages;
    }

    public String getIconHref()
    {
        return iconHref;
    }



    public String getThumbnail()
    {
        return thumbnail;
    }



    public String getPagesLimit()
    {
        return pagesLimit;
    }



    public String getDefaultSectionId()
    {
        return defaultSectionId;
    }



    public void setDefaultSectionId(String defaultSectionId)
    {
        this.defaultSectionId = defaultSectionId;
    }



    public String getPackageOwner()
    {
        return packageOwner;
    }



    public String getPackageOwnerMAC()
    {
        return packageOwnerMAC;
    }

    
    
    /**
     * Removes every space by splitting on ' ' and joining the pieces, so "My Daily Journal"
     * becomes "MyDailyJournal". Only the space character is a delimiter, so tabs remain. An empty
     * or all-space string has no tokens, so the original is returned unchanged; for example, "   "
     * stays "   ".
     */
    public static String replaceSpaces(String origString)
    {
    	StringTokenizer tokenizer = new StringTokenizer(origString, " ");
    	StringBuffer results = new StringBuffer();
    	boolean found = false;
    	
    	while (tokenizer.hasMoreTokens())
    	{
    		found=true;    		
    		results = results.append(tokenizer.nextToken());
    	}
    	
    	if (found)
    	{
    		return results.toString();
    	}
    	else
    	{
    		return origString;
    	}
    }

    
    
    public String getPackageId()
    {
        // Computed once as the title without spaces, a dash, then the GUID. For example, title "My
        // Journal" and GUID "7f3" give "MyJournal-7f3"; later calls return the cached string.
        if (packageId == null)
        {            
            packageId = new StringBuffer().append(replaceSpaces(getTitle())).append("-").append(getPackageGUID()).toString();
        }

        return packageId;
    }



    public String getPackageGUID()
    {
        return packageGUID;
    }



    public String getPackageType()
    {
        return packageType;
    }

    public String getDeletable()
    {
    	return deletable;
    }
    
    public String getSingleton()
    {
    	return singleton;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    private void parse(Element informationElement) throws JNLPParseException
    {
        // Title of package....
        title = informationElement.getChildTextTrim("title");


        // Vendor...
        vendor = informationElement.getChildTextTrim("vendor");


        // Package homepage...
        Element homepageElt = null;
        try
        {
            // The homepage child is optional, but when present it must carry an href attribute
            // holding an absolute URL, or new URL throws.
            homepageElt = informationElement.getChild("homepage");
            if (homepageElt != null)
            {
                homepageHref = new URL(homepageElt.getAttribute("href").getValue());
            }
        }
        catch (MalformedURLException mue)
        {
            // homepageElt is non-null here because only the URL constructor can throw. The cause
            // goes only to the log, since JNLPParseException carries just a message.
            log.warn("MalformedURLException encountered when forming homepageHref URL: " +
                     homepageElt.getAttribute("href").getValue(), mue);

            throw new JNLPParseException("MalformedURLException encountered when forming homepageHref URL: " +
                                         homepageElt.getAttribute("href").getValue());
        }
        

        // Description...
        List descriptionElements = informationElement.getChildren("description");
        // Each description child is sorted by its kind attribute, with case-sensitive matching. A
        // later element of the same kind overwrites an earlier one, and unknown kinds are ignored.
        Iterator i = descriptionElements.iterator();
        while (i.hasNext())
        {
            Element nextElement = (Element) i.next();
            Attribute attr = nextElement.getAttribute("kind");
            if (attr == null)  // default description
            {
                description = nextElement.getTextTrim();
            }
            else if (attr.getValue().equals("one-line"))
            {
                descriptionOneLine = nextElement.getTextTrim();
            }
            else if (attr.getValue().equals("short"))
            {
                descriptionShort = nextElement.getTextTrim();
            }
            else if (attr.getValue().equals("tooltip"))
            {
                descriptionTooltip = nextElement.getTextTrim();
            }
        }


        // Page limit...
        Element pagesElement = informationElement.getChild("pages");
        // pages stays "" when there is no pages child.
        if (pagesElement != null)
        {
            pages = pagesElement.getTextTrim();
        }

        // Package icon...
        iconHref = informationElement.getChildTextTrim("icon");
        // An icon element without text gives its href attribute (JNLP form); the default applies
        // only when there is no icon child.
        if (iconHref != null && iconHref.length() == 0)
        {
            // getChild cannot return null here, because getChildTextTrim has just found the child;
            // an absent href yields "", and that value is kept.
            iconHref = informationElement.getChild("icon").getAttributeValue("href", "");
        }
        if (iconHref == null)
        {
            iconHref = "design/images/icon.png";
        }
        
        // Package icon, thumbnail
        thumbnail = informationElement.getChildTextTrim("thumbnail");
        // Unlike the icon, an empty thumbnail element is kept as "", and only a missing one gets
        // the default path.
        if (thumbnail == null)
        {
            thumbnail = "design/images/thumbnail.png";
        }

        // Default section for the package...
        defaultSectionId = informationElement.getChildTextTrim("defaultSectionId");

        packageType = informationElement.getChildTextTrim("packageType");
        packageGUID = informationElement.getChildTextTrim("packageGUID");

        // Reads the pages child again and falls back to "" when it is absent.
        pagesLimit = informationElement.getChildTextTrim("pages");
        if (pagesLimit == null)
        {
            pagesLimit = "";
        }

        packageOwner = informationElement.getChildTextTrim("packageOwner");
        packageOwnerMAC = informationElement.getChildTextTrim("packageOwnerMAC");



        // MIME Types...
        mimeTypeList = new ArrayList();
        // Cloning detaches each element from the parsed document, so the list can outlive that
        // tree and be changed without touching it; document order is kept.
        List mimeElements = informationElement.getChildren("mimeType");
        Iterator i1 = mimeElements.iterator();
        Element clonedEl = null;

        while (i1.hasNext())
        {
            clonedEl = (Element)((Element) i1.next()).clone();
            mimeTypeList.add(clonedEl);
        }


        // Download Domains
        downloadDomainList = new ArrayList();
        // Download domains are cloned the same way as MIME types; with no downloadDomain children
        // the list stays empty.
        List domainElements = informationElement.getChildren("downloadDomain");
        Iterator i2 = domainElements.iterator();

        while (i2.hasNext())
        {
            clonedEl = (Element)((Element) i2.next()).clone();
            downloadDomainList.add(clonedEl);
        }

        // deletable
        deletable = informationElement.getChildTextTrim("deletable");
        // The defaults are strings, not booleans; present values are returned trimmed, exactly as
        // written.
        if ( deletable == null )
           deletable = "true";
        
        // singleton
        singleton = informationElement.getChildTextTrim("singleton");
        if ( singleton == null )
           singleton = "false";
      		
    }
}
