package com.pelnono.platform.program;

import java.util.HashMap;
import java.util.Properties;

/** Pepper program config class provides convenience methods for manipulating java properties
*/
public class PepperProgramConfig 
{

    /**
     * Keys into the backing Properties. These fields are public and not final, so any code can
     * reassign a key.
     */
    public static String DISPLAY_NAME = "com.pelnono.binder.DisplayName";
    public static String CLASS_NAME = "com.pelnono.binder.ClassName";
    public static String VERSION = "com.pelnono.binder.ProgramVersion";
    public static String DESCRIPTION = "com.pelnono.binder.ProgramDescription";
    public static String ICON = "com.pelnono.binder.ProgramIcon";
    public static String SECTION = "com.pelnono.binder.Section";
    public static String URL = "com.pelnono.binder.URL";
    public static String COVER = "com.pelnono.binder.Cover";
    public static String THUMB_IMAGE = "com.pelnono.binder.ThumbImage";
    public static String UNIQUE_ID = "com.pelnono.binder.UniqueID";
    public static String PROGRAM_TYPE = "com.pelnono.binder.ProgramType";
    public static String PAGES_LIMIT = "com.pelnono.binder.PagesLimit";
    public static String PACKAGE_OWNER = "com.pelnono.binder.PackageOwner";
    public static String PACKAGE_OWNER_MAC = "com.pelnono.binder.PackageOwnerMAC";
    public static String MIME_TYPES = "com.pelnono.binder.MimeTypes";
    public static String DOWNLOAD_DOMAIN_TYPES = "com.pelnono.binder.DownloadDomains";
    public static String DELETABLE = "com.pelnono.binder.Deletable";
    public static String SINGLETON = "com.pelnono.binder.Singleton";

    private static final String SPACE = " ";
    private static final String NAME_FIELD = "NAME:";
    private static final String DESC_FIELD = "DESC:";
    private static final String VERSION_FIELD = "VERSION:";
    private static final String CLASS_FIELD = "CLASS:";
    private static final String VERSION_10 = "1.0";
    private static final String COLON_STR = ":";

    /**
     * May be null when null is passed to the constructor or setProperties. Only setProperty
     * creates one; the getters need it to be non-null.
     */
    private Properties m_props; 
    /**
     * Object values are kept apart from m_props and are not affected by setProperties.
     */
    private HashMap objectMap = null;

    /** PepperProgramConfig constructor
        params: configInfo - java properties that describe the program config
    */
    public PepperProgramConfig(Properties configInfo) 
    {
        m_props = configInfo;
        objectMap = new HashMap();
    }
    

    /** set program config properties
        params: props - properties to set
    */
	public void setProperties(Properties props) 
    {
		// The given Properties object is held directly rather than copied, so later outside
		// changes show through.
		m_props = props;
	}
    

    /** set program config property
        params: key - attribute key
                value - attribute value
    */
	public void setProperty(String key, String value)
    {
        if (m_props == null)
            m_props = new Properties();

		// Properties rejects null keys and values, so a null value throws NullPointerException
		// rather than removing the key.
		m_props.setProperty(key,value);
	}
    
    

    /** get the name of the section (category) the program is contained in
        returns: the name of the section
    */
    public String getSectionName() 
    {
        return(this.getProperty(SECTION));
    }


    /** set the name of the section (category) the program is contained in
        params: value - the name of the section
    */
    public void setSectionName(String value) 
    {
        setProperty(SECTION,value);
    }
    


    /** set the cover page for the program
        params: coverPage - the URL of the cover page
    */
    public void setCoverPage(String coverPage)
    {
        setProperty(COVER,coverPage);
    }
    
    

    /** get the cover page for the program
        returns: the URL of the cover page
    */
    public String getCoverPage()
    {
        // Reads m_props directly, unlike the other getters, so an override of getProperty does not
        // apply here.
        return(m_props.getProperty(COVER));
    }



    /** get a config property
        params: key - the key of the property
        returns: the value of the property
    */
    public String getProperty(String key) 
    {
        return(m_props.getProperty(key));
    }
    

    /** set an object property 
        params: key - the name of the property
                value - the value of the property 
    */
	public void setObjectProperty(String key, Object value)
    {
		objectMap.put(key,value);
	}
    

    /** get an object property
        params: key - the key of the property
        returns: the value of the property  
    */
	public Object getObjectProperty(String key)
    {
		return(objectMap.get(key));
	}
    

    /** get the display name for the program
        returns: the display name
    */
	public String getDisplayName() 
    {
		return(this.getProperty(DISPLAY_NAME));
	}
    

    /** set the display name for the program
        params: value - the display name to set
    */
    public void setDisplayName(String value) 
    {
        setProperty(DISPLAY_NAME,value);
    }



    /** get the classname of the program
        returns: the class name of the program
    */
	public String getClassName() 
    {
		return(this.getProperty(CLASS_NAME));
	}
    

    /** set the classname of the program 
        params: value - the classname of the program
    */
	public void setClassName(String value) 
    {
		setProperty(CLASS_NAME,value);
	}
    

    /** get the URL of the program
        returns: the URL
    */
	public String getURL()
    {
		return(this.getProperty(URL));
	}



    /** set the URL of the program 
        params: value - the url of the program
    */
	public void setURL(java.lang.String value) 
    {
		setProperty(URL,value);
	}


    /**
     * Falls back to "1.0" only when no version is set; an empty string is returned as is.
     */
    public String getProgramVersion()
    {
        String version = this.getProperty(VERSION);
        if (version == null) {
            version = VERSION_10;
        }
		return(version);
	}


    public void setProgramVersion(String value) 
    {
        setProperty(VERSION,value);
    }


    public String getUniqueId() 
    {
        return(this.getProperty(UNIQUE_ID));
    }


    public void setUniqueId(String id) 
    {
        setProperty(UNIQUE_ID, id);
    }



    public String getProgramDescription() 
    {
        return(getProperty(DESCRIPTION));
    }


    public void setProgramDescription(String value) 
    {
		setProperty(DESCRIPTION,value);
	}



    public String getThumbImage() 
    {
        return(this.getProperty(THUMB_IMAGE));
    }


    public void setThumbImage(String imagePath) 
    {
        this.setProperty(THUMB_IMAGE, imagePath);
    }



    public String getIcon() 
    {
        return(this.getProperty(ICON));
    }


    public void setIcon(String imagePath) 
    {
        this.setProperty(ICON, imagePath);
    }


    public String getProgramType() 
    {
        return(this.getProperty(PROGRAM_TYPE));
    }


    public void setProgramType(String programType) 
    {
        this.setProperty(PROGRAM_TYPE, programType);
    }



    /**
     * Returned as the raw string, with no parsing or default.
     */
    public String getPagesLimit() 
    {
        return(this.getProperty(PAGES_LIMIT));
    }



    public String getPackageOwner() 
    {
        return(this.getProperty(PACKAGE_OWNER));
    }


    public void setPackageOwner(String owner) 
    {
        this.setProperty(PACKAGE_OWNER, owner);
    }


    public String getPackageOwnerMAC() 
    {
        return(this.getProperty(PACKAGE_OWNER_MAC));
    }


    public void setPackageOwnerMAC(String ownerMAC) 
    {
        this.setProperty(PACKAGE_OWNER_MAC, ownerMAC);
    }





    /**
     * Boolean.valueOf is true only for "true" in any case; null or any other text gives false.
     */
    public boolean isDeletable() 
    {
        String deletableStr = this.getProperty(DELETABLE);
        return(Boolean.valueOf(deletableStr).booleanValue());
    }


    public boolean isSingleton() 
    {
        String singletonStr = this.getProperty(SINGLETON);
        return(Boolean.valueOf(singletonStr).booleanValue());
    }



    /**
     * Unset values print as "null", e.g. "NAME:null DESC:null VERSION:1.0 CLASS:null".
     */
    public String toString() 
    {
        StringBuffer buf = new StringBuffer();
        buf.append(NAME_FIELD);
        buf.append(this.getDisplayName());
        buf.append(SPACE);
        buf.append(DESC_FIELD);
        buf.append(this.getProgramDescription());
        buf.append(SPACE);
        buf.append(VERSION_FIELD);
        buf.append(this.getProgramVersion());
        buf.append(SPACE);
        buf.append(CLASS_FIELD);
        buf.append(this.getClassName());
        return(buf.toString());
    }

}
