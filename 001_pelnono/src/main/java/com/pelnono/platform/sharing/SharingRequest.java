/*
 * Abstract holder of a sharing request's buddy ID, request ID and reciprocate flag. Subclasses in
 * this package create it through the package-private constructor, and public setters keep every
 * field changeable afterwards.
 */
package com.pelnono.platform.sharing;

public abstract class SharingRequest
{
    private String buddyID;
    private String requestID;
    private boolean reciprocate;
    
    SharingRequest(String buddyID, String requestID, boolean reciprocate)
    {
        this.buddyID = buddyID;
        this.requestID = requestID;
        this.reciprocate = reciprocate;
    }


    public void setBuddyID(String buddyID)
    {
        // Only this setter rejects null; the constructor and the other setters store whatever they
        // are given.
        if (buddyID == null)
        {
            throw new IllegalArgumentException("BuddyID must not be null");
        }
        this.buddyID = buddyID;
    }

    public String getBuddyID()
    {
        return buddyID;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public String getRequestID()
    {
        return requestID;
    }

    public void setReciprocate(boolean reciprocate)
    {
        this.reciprocate = reciprocate;
    }

    public boolean isReciprocate()
    {
        return reciprocate;
    }
}
