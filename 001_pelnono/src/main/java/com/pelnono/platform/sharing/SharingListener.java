package com.pelnono.platform.sharing;

import java.io.File;

/**
 * Listener for sync and transfer requests and responses.
 * */
public interface SharingListener {
	/**
	 * Called when an invite request needs to be sent to a buddy.
	 * 
	 * @param buddyID
	 *            The buddy id
	 * @param requestID
	 *            The request id
	 */
	public void sendRequest(String buddyID, String requestID, String senderName, String displayName, String fullNickName);

	/**
	 * Called when an accept or denial response needs to be sent to a buddy
	 * 
	 * @param buddyID
	 *            The buddy id
	 * @param requestID
	 *            The request id
	 * @param accept
	 *            Set to true to accept or false to deny.
	 */
	public void sendResponse(String buddyID, String requestID, boolean accept, int code);
	
	/**
	 * Called when a sync request needs to be sent to a buddy.
	 * 
	 * @param buddyID
	 *            The buddy id
	 * @param requestID
	 *            The request id
	 * @param buddyName
	 *            The name of the buddy
	 * @param location
	 *            The sending location
	 */
	public void syncRequest(String buddyID, String requestID, String buddyName, String location, int stateMD5);
	
	/**
	 * Called when an accept or denial response needs to be sent to a buddy
	 * regarding a sync request.
	 * 
	 * @param buddyID The buddy id
	 * @param requestID The request id
	 * @param accept Set to true to accept or false to deny.
	 * */
	public void syncResponse(String buddyID, String requestID, boolean accept, int receivingState);

	/**
	 * Called when a Pepper file needs to be received from a buddy.
	 * 
	 * @param buddyID
	 *            The buddy id
	 * @param requestID
	 *            The request id
	 * @param isSync 
	 *            Set to true if this is a sync process.
	 */
	public void receivePepperFile(String buddyID, String requestID, File pepperFile, boolean isSync);

	/**
	 * Call to open a pepper zip file on your local machine.
	 * 
	 * @param file The zip file to open.
	 * */
	public void openLocalPepperFile(File file);

	/**
	 * Called to ask a buddy for the named package.
	 */
	public void requestPackage(String buddyID, String packageName, String moreInfoURL);

	/**
	 * Called with a status message to show.
	 */
	public void showStatusMessage(String message);

	/**
	 * Called when a package has been returned.
	 * 
	 * @param id
	 *            The package id.
	 */
	public void packageReceived(String id);

	/**
	 * Cancels a sync or receive.
	 * */
	public void cancel(String otherID, String requestID, String note);

}
