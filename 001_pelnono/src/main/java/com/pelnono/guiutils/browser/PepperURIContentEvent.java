package com.pelnono.guiutils.browser;

/**
 * Event which involves Web Content in a <code>WebBrowserView</code>.
 */
public class PepperURIContentEvent extends BrowserEvent
{
    /**
     * Content events carry no event type, so -1 is passed as the type for every instance.
     */
    public static final int UNUSED_TYPE = -1;
    private String requestURL;
    
    /**
     * Constructor
     * @param viewID The id of the view
     * @param mimeType The mime type of the handled content
     */
    public PepperURIContentEvent(String viewID, String mimeType) {
        // The MIME type is stored as the event parameter, and getMIMEType casts it back to String.
        super(viewID, UNUSED_TYPE, mimeType);
    }
    
    /**
     * Constructor
     * @param viewID The id of the view
     * @param mimeType The mime type of the handled content
     * @param requestURL The url of the request
     */
    public PepperURIContentEvent(String viewID, String mimeType, String requestURL) {
        this(viewID, mimeType);
        // requestURL stays null when the two-argument constructor is used.
        this.requestURL = requestURL;
    }
    
    /**
     * Returns the MIME Type
     *
     * @return a String representing the mime type.
     */
    public String getMIMEType() {
        return (String)getEventParam();
    }
    
    /**
     * Returns the Request URL
     *
     * @return a String representing the request URL.
     */
    public String getRequestURL()
    {
        return requestURL;
    }
    
}
