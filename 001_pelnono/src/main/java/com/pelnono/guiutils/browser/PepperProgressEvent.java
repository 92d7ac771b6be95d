package com.pelnono.guiutils.browser;

/**
 * Base class for progress events
 */
public class PepperProgressEvent extends BrowserEvent {
    /**
     * Flag indicating whether this event occurred while the browser is or was
     * loading a document.
     */
    private boolean isLoadingDoc;
    /**
     * The name of the request that generated this event.
     */
    private String reqName;
    /**
     * The status of the request that generated this event.
     */
    private int reqStatus;
    /**
     * Flag indicating whether this request is pending or not.
     */
    private boolean isReqPending;
    
    /**
     * Constructor
     *
     * @param viewID The id of the view
     * @param eventType The type of event
     * @param eventParam The parameter of the event
     * @param isLoadingDoc Loading state flag for this event
     * @param reqName Name of request related to this event
     * @param reqStatus Status of request related to this event
     * @param isReqPending Pending state flag for the request
     */
    public PepperProgressEvent(String viewID, int eventType, Object eventParam, boolean isLoadingDoc, String reqName,
                               int reqStatus, boolean isReqPending) {
        
        // The view id, type and untyped parameter go to BrowserEvent. The loading and request
        // fields are kept here.
        super(viewID, eventType, eventParam);
        
        // None of these fields has a setter, so they keep the values given at construction.
        this.isLoadingDoc = isLoadingDoc;
        this.reqName = reqName;
        this.reqStatus = reqStatus;
        this.isReqPending = isReqPending;
    }
    
    /**
     * Returns the loading state of this event.
     *
     * @return the isLoadingDoc
     */
    public boolean isLoadingDocument() {
        return isLoadingDoc;
    }
    
    /**
     * Returns the name of the request that generated this event.
     *
     * @return the reqName
     */
    public String getRequestName() {
        return reqName;
    }
    
    /**
     * Returns the status of the request that generated this event.
     *
     * @return the reqStatus
     */
    public int getRequestStatus() {
        // The status is passed through as given. This class does not interpret it.
        return reqStatus;
    }
    
    /**
     * Returns the pending state of the request that generated this event.
     *
     * @return the isReqPending
     */
    public boolean isRequestPending() {
        return isReqPending;
    }
}
