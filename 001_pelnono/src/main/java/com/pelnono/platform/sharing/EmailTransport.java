package com.pelnono.platform.sharing;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.ProgressListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An email transport by which packages can be "shared" by mailing a link to
 * the uploaded package to other people.
 */
public class EmailTransport implements SharingTransport {
    /**
     * Catalog keys, not message text. The strings are looked up in the message catalog when the
     * email is built.
     */
    private static final String GETPEPPER_MSG
	= "EmailTransport.GetPepper";
    private static final String PKG_LINK_MSG
	= "EmailTransport.PkgLink";
    private static final String EMAIL_SUBJECT
	= "EmailTransport.EmailSubject";
    private static final String HTML_MIME = "text/html";
    
    /** The log used for debugging / logging messages. */
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    /** The interface to message requesters. */
    private SharingListener listener; 
    
    // this is a map of user messages keyed by request ID for requests whose
    // files have not been sent yet
    private HashMap messageMap;
	
    private AbstractPepperProgram binder;
    
    /**
     * The first transport created sets the shared ServerHelper catalog; a catalog that is already
     * set is left unchanged.
     */
    public EmailTransport(AbstractPepperProgram binder) {
		this.binder = binder;
		// set the lib sharing jar message catalog if necessary
		if (ServerHelper.catalog == null) {
		    ServerHelper.catalog = binder.getMessageCatalog();
		}			
    }

    /**
     * Initializes the transport. 
     * @param listener a sharing listener for communicating with request issuers.
     * @param gsp a GUI services provider.
     * @throws SharingException if initialization fails.
     */
    public void init(SharingListener listener, GuiServicesProvider gsp) 
	    throws SharingException {
	
		// init must run before sendRequest or sendPepperFile, since messageMap does not exist
		// until then.
		this.listener = listener;
		messageMap = new HashMap();
    }

    /** 
     * Called to issue a request to the remote entity.
     * For the Email transport, this means
     * remembering the message to include in the email
     * and immediately granting the request.
     * @param buddyID the ID of the buddy to which the request relates.  This
     * ID is a user-readable string representing the remote entity, here an
     * email address.
     * @param requestID the ID of the package request
     * @param packageID the ID of the package requested.
     * @param packageName the name of the package requested.
     * @param message the message to include in the email.
     */
    public void sendRequest(String buddyID, String requestID, String packageID, 
		    String packageName, String message) {
    	// The message is stored under the request ID before the grant is issued, so sendPepperFile
    	// can find it by the same ID. A repeated request ID replaces the earlier message.
    	messageMap.put(requestID, message);
    	// Email needs no consent from the recipient, so every request is granted at once. -1
    	// passes no last sequence number.
    	listener.sendResponse(buddyID, requestID, true, -1);
    }

    /**
     * Sends a response refusing or accepting a sharing request.
     * @param requestID the ID of the request to which the response is being sent.
     * @param permGranted true to grant permission to the requester to receive
     * packages, false to deny it.
     * @param lastSequence if from a buddy from which we've received files in 
     * the past, the sequence number of the last file received.
     */
    public void sendResponse(String buddyID, String requestID, boolean permGranted, 
		    int lastSequence) {
    	// not necessary
    }

    
    /**
     * Syncs with a buddy from which we've received packages in the past.
     * @param requestID the ID of the requested sync operation.
     * @param packageID the ID of the package to sync.
     * @param lastSequence the sequence number of the last file received from this
     * buddy.
     */
    public void syncRequest(String buddyID, String requestID, String packageID, 
	    String encryptedPassword, int lastSequence) {
	//not supported
    }

    /**
     * Sends a response to a sync request from a buddy.
     * @param buddyID the ID of the buddy to which the response is being sent.
     * @param requestID the ID of the request to which the response is being sent.
     * @param permGranted true to grant permission to sync, false to deny it.
     * @param lastSequence if permission to sync is granted, the sequence 
     * number of the last file received from this buddy on our end.
     */
    public void syncResponse(String buddyID, String requestID, boolean permGranted, 
	    int lastSequence) {
		//not supported
    }

	/**
	 *   Handles sending the actual Pepper file by uploading it to the server
	 * and emailing the download link.
	 * @param buddyID the ID of the buddy to which we are sending the file
	 * @param requestID the ID of the request to which the response is being sent.
	 * @param file the file to be moved over to the server
	 * @param progListener a listener for progress updates in how many of the bytes
	 * of the file have been sent.
	 * @param reciprocate true if the recipient is to send a file in response.
	 * @param approxSize the approximate fileSize of the uploaded file
	 */
	public boolean sendPepperFile(String buddyID, String requestID, PepperFile file,
							   ProgressListener progListener, boolean reciprocate, long approxSize){
		boolean success = true;
		String serverPath = null;
		// file is uploaded to the server, 
		// recipients given the subsequent server path they must 
		// download the file from
		try {
			// The listener is cast to SharingManager here, so init must have been given a
			// SharingManager or this throws ClassCastException.
			serverPath = ServerHelper.putPepperFile(file, progListener, true, 
							(SharingManager) listener);
		} catch (IOException e) {
			
    	    log.error("IOException putting pepper file on server (file" 
    				+ file + ")", e);
			// The upload failed, so no email is sent and the method returns false straight away.
			return false;
		} catch (SharingException e2){
			log.error("SharingException putting pepper file on server (file" 
					+ file + ")", e2);
			return false;
		} 
		
		// A null path means there is no link to mail, so the send is reported as failed without
		// sending an email.
		if(serverPath == null){
			log.error("got null serverPath from putPepperFile: send failed");
			success = false;
		} else {
			// message containing download site URL
			// get user message and clear it from the hashmap
			// send a message containing the filePath
			try {
				
				// The entry is removed, so a second send for the same request ID finds no message.
				String userMessage = (String)messageMap.remove(requestID); 
				if (userMessage == null) {
					userMessage = "";
				}
				
				// The link text and then the pepper text are appended after the user's message, in
				// that order. The body goes out as text/html, so these catalog strings are read as
				// HTML.
				userMessage += binder.getMessageCatalog().getMessage(PKG_LINK_MSG, 
						new Object[] {serverPath, file.getPackageName()});
			
				userMessage += binder.getMessageCatalog().getMessage(GETPEPPER_MSG, 
						new Object[] {file.getPackageName()});
				
    	    	// AddressException is a MessagingException, so this inner catch must stay inside
    	    	// the outer one to handle address failures separately.
    	    	try{
    	    		sendEmailMessage(buddyID, 
    	    				binder.getMessage(EMAIL_SUBJECT), userMessage);
    	    	} catch (AddressException ae) {
    	    		log.error("Not sending mail: no from email address set");
    	    		success = false;
    			}
    			
			} catch (MessagingException me3) {
    			
    			log.error("Couldn't send mail", me3);
    			success = false;
    		}
		}		
		return success;
	}
	
    /**
     * Requests that the remote entity send back a package with the
     * given package ID.
     * @param buddyID the ID of the buddy to which the request relates.
     * @param requestID the ID of the request.
     * @param packageID the ID of a package to send back.
     */
    public void requestPackage(String buddyID, String requestID, String packageID) {
   	// does nothing 
    }
    
    
    
    /**
     * Sends a human-readable message to the remote entity.
     * @param buddyID the ID of the remote buddy to which the message is to be sent.
     * @param message a message to send.
     */
    public void sendMessage(String buddyID, String message) {
    	// does nothing
    }

    /**
     * Sends a human readable status message (progress) to the remote entity.
     * @param buddyID the ID of the remote buddy to which the message is to be sent.
     * @param message a user-readable progress message to send.  This is not meant
     * as identifiable information to the user in case of error, but as a progress
     * message, i.e. something like "5% complete" or "Sent so-and-so how-to package
     * 25% complete", etc.
     */
    public void sendStatusMessage(String buddyID, String message) {
    	// does nothing
    }

    /**
     * Cancels the given request.
     * @param buddyID the ID of the remote buddy related to the request.
     * @param requestID the ID of the request to cancel.
     */
    public void cancelShare(String buddyID, String requestID) {
    	// does nothing
    }

    
    /** 
     * Sends a message using the default transport and from account for the
     * current local user
     * 
     * @param toAddress the email address to which to send the mail
     * @param subject the subject for the email message
     * @param body the body of the email message
     */
    private void sendEmailMessage(String toAddress, String subject, String body) 
    									throws MessagingException{
		// create a session with the default SMTP providers
		Session session = MailUtils.createDefaultSMTPSession();
	
		// create a message
		MimeMessage msg = new MimeMessage(session);
		
		// Filled below, either with the display name or, if that cannot be encoded, with the bare
		// address.
		InternetAddress inetAddr = null;
		
		// get account settings for default account and set the 
		// from address
		MailAccounts.reload();
		// Account settings are read again on every send, after the reload above; this transport
		// keeps no copy of them.
		String fromAddress = MailAccounts.getDefaultLocalAddress();
		String fromName = MailAccounts.getLocalName();
		try {
			
			// The two-argument form encodes the display name and throws
			// UnsupportedEncodingException if it cannot.
			inetAddr = new InternetAddress(fromAddress, fromName);
		} catch (UnsupportedEncodingException uee){
			// Falls back to the bare address with no display name. This form can still throw
			// AddressException.
			inetAddr = new InternetAddress(fromAddress);
		}
		
		msg.setFrom(inetAddr);
		
		// set recipient, subject, content, and date
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
		msg.setSubject(subject);
		// HTML content type, so the catalog link text is rendered as markup by the mail client.
		msg.setContent(body, HTML_MIME);
		// Stamped at send time, not when the request was made.
		msg.setSentDate(new Date());
		
		// send the message
		MailUtils.sendMessage(session, msg);
    }
    
}
