package com.pelnono.platform.xml;

/**
 * This class represents the inforation necessary to extract an element from an XML document
 * and place it somewhere else in another document and/or a java object
 *
 */
public class XPathInfo {
    public static final String ELEMENT_TYPE = "element";
    public static final String ATTRIBUTE_TYPE = "attribute";
    public static final String PCDATA_STORAGE = "pcdata";
    public static final String CDATA_STORAGE = "cdata";

    /**
     * The no-argument constructor leaves all four fields as empty strings. It does not apply the
     * element and pcdata defaults used by the other constructors.
     */
    private String xpathExpr = "";        // xpath to element
    private String elementType = "";        // element or attribute
    private String elementStorage = "";     // cdata or pcdata
    private String beanProp = "";           // the property to use

    public XPathInfo() {
    }

    public XPathInfo(String xpathExpr, String elementType, String elementStorage) {
        this(xpathExpr, elementType, elementStorage, "");
    }

    public XPathInfo(String xpathExpr, String elementType, String elementStorage, String beanProp) {
        this.xpathExpr = xpathExpr;
        this.elementType = elementType;
        this.elementStorage = elementStorage;
        this.beanProp = beanProp;

        // A null or blank type or storage falls back to ELEMENT_TYPE or PCDATA_STORAGE. A null
        // xpathExpr or beanProp is kept as null. new XPathInfo("/a", " ", null) gives "element"
        // and "pcdata".
        if ((elementType == null) || (elementType.trim().length() <= 0)) {
            this.elementType = ELEMENT_TYPE;
        }
        if ((elementStorage == null) || (elementStorage.trim().length() <= 0)) {
            this.elementStorage = PCDATA_STORAGE;
        }
    }

    public String getXPathExpression() {
        return xpathExpr;
    }

    public void setXPathExpression(String xpathExpr) {
        this.xpathExpr = xpathExpr;
    }

    public String getElementType() {
        return elementType;
    }

    /**
     * This sets elementType. No default is applied, so null or blank values are stored as given.
     */
    public void getElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getElementStorage() {
        return elementStorage;
    }

    public void setElementStorage(String elementStorage) {
        this.elementStorage = elementStorage;
    }

    public String getBeanProp() {
        return beanProp;
    }

    public void setBeanProp(String beanProp) {
        this.beanProp = beanProp;
    }
}
