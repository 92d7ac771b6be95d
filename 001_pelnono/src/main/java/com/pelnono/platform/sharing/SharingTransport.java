package com.pelnono.platform.sharing;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.util.ProgressListener;

/**
 * SharingTransportFactory creates implementations by class name, so each needs a public
 * no-argument constructor. Nothing checks that init ran first; that ordering rests on callers.
 */
public interface SharingTransport  
{    
    //you must call this before calling anything else.  if init fails, it will
    //throw a SharingException
    public void init(SharingListener listener, GuiServicesProvider gsp)
        throws SharingException;

    //sends a sharing request to a remote user
    public void sendRequest(String requestID, String senderID, String receiverID, 
        String message, String packageID);

    //answers a sharing request
    public void sendResponse(String requestID, String receiverID, boolean accept, int sequence);
    
    //asks a remote user to synchronize a package
    public void syncRequest(String requestID, String senderID, String receiverID,
        String packageID, int sequence);
    
    //answers a sync request
    public void syncResponse(String requestID, String receiverID, boolean accept, int sequence);
   
    //sends a package file
    public boolean sendPepperFile(String receiverID, String transportID, 
        PepperFile pepperFile, ProgressListener progressListener, 
        boolean track, long fileSize);

    //requests a package
    public void requestPackage(String requestID, String senderID, String packageID);

    //sends a message.
    public void sendMessage(String receiverID, String text);

    //sends status message
    public void sendStatusMessage(String senderID, String message);
    
    //cancels a share with the given buddy
    public void cancelShare(String buddyID, String transportID);
}
