/*
 * Emails a list of files as attachments to one message, either as they are or as scaled-down
 * copies. actionPerformed defers to the event thread. There mailFiles reloads and validates the
 * sender, shows a modal MailImageDialog and copies its answers into instance fields. It then hands
 * a SenderRunnable to the program's progress bar and keeps the returned CancellableThread in ct.
 * SenderRunnable reads those fields, writes a "-SCALED" copy of each file unless full size was
 * chosen, calls sendFilesAsAttachments, reports the outcome through ct and a message box, and
 * deletes the copies. The fields must therefore be filled by mailFiles before SenderRunnable reads
 * them.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.MailImageDialog;
import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.MailUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailAttachmentsAction extends ProgramAbstractAction {

	private static final String DIALOG_TITLE_NO_MAIL_ADDRESS_KEY = "Mail.Title.NoAddress";
	private static final String DIALOG_BODY_NO_MAIL_ADDRESS_KEY = "Mail.Message.NoAddress";
	private static final String DIALOG_TITLE_MAIL_PICTURES_KEY = "MessageDialog.Title.MailPictures";
	private static final String DIALOG_TITLE_MAIL_PICTURE_KEY = "MessageDialog.Title.MailPicture";
	private static final String STATUS_SCALING_PICTURES_KEY = "Status.ScalingPictures";
	private static final String STATUS_MAILING_PICTURES_KEY = "Status.MailingPictures";
	private static final String STATUS_MAILING_PICTURE_KEY = "Status.MailingPicture";
	private static final String STATUS_MAILED_PICTURES_TO = "Status.MailedPictures";
	private static final String STATUS_MAILED_PICTURE_TO = "Status.MailedPicture";
	private static final String STATUS_ERROR_MAILING_PICTURE_KEY = "Status.ErrorMailingPicture";
	/**
	 * Inserted before the extension of each scaled copy and stripped again from attachment names,
	 * so "photo.jpg" is sent as "photo-SCALED.jpg" on disk but named "photo.jpg" in the mail.
	 */
	private static final String SCALED_SUFFIX = "-SCALED";

	/**
	 * Elements are cast to File wherever this list is iterated.
	 */
	private List fileList = null;
	private boolean inline = true;
	private boolean scale = true;

	private InternetAddress[] recipients = null;
	private String subject = null;
	private String theMessage = null;
	/**
	 * When true the original files are attached and nothing is deleted afterwards; when false
	 * scaled copies are built, attached and then removed.
	 */
	private boolean fullSize = false;
	/**
	 * Only the larger of width and height is used, as the maximum dimension passed to downsample.
	 */
	private Dimension photoRes = null;
	private InternetAddress sendersAddress = null;
	private CancellableThread ct = null;
	/**
	 * Set from the list size in mailFiles; chooses singular or plural texts and is the total in
	 * the scaling progress status.
	 */
	private int fileCount = 0;
	static Log log = LogFactory.getLog( "com.pelnono.programs.actions" );  //$NON-NLS-1$
	/**
	 * mailFiles has no title branch for AUDIO_MODE, so the dialog title stays null in that mode.
	 */
	public static final int PHOTO_MODE = 0;
	public static final int VIDEO_MODE = 1;
	public static final int AUDIO_MODE = 2;
	int mode = MailAttachmentsAction.PHOTO_MODE;
	private Vector resolutions = null;

	public MailAttachmentsAction(
	    String packageId,
	    List fileList,
	    int mode,
	    Vector resolutions )
	{
		super( packageId );
		this.fileList = fileList;
		this.mode = mode;
		this.resolutions = resolutions;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed( ActionEvent event )
	{
		// A null or empty list does nothing, so fileCount is at least 1 whenever mailFiles runs.
		SwingUtilities.invokeLater( new Runnable() {
			public void run()
			{
				if ( fileList != null && fileList.size() > 0 )
					mailFiles( fileList );
			}
		} );
	}

	private void mailFiles( List fileList )
	{
		String dialogTitle;

		// Retrieve the sender's name and address
		MailAccounts.reload();
		String fromName = MailAccounts.getLocalName();

		String fromAddress = MailAccounts.getDefaultLocalAddress();
		InternetAddress fromInetAddress = null;

		// Validate the from address
		try {
			// Any exception here, from validation or from building the InternetAddress, shows the
			// no-address message and returns before the dialog appears.
			MailUtils.validateAddress( fromAddress );

			fromInetAddress = new InternetAddress( fromAddress, fromName );
		} catch ( Exception e ) {
			JOptionPane.showMessageDialog(
			    getProgram().getMainFrame(),
			    getProgram().getMessage( DIALOG_BODY_NO_MAIL_ADDRESS_KEY ),
			    getProgram().getMessage( DIALOG_TITLE_NO_MAIL_ADDRESS_KEY ),
			    JOptionPane.PLAIN_MESSAGE );
			return;
		}

		fileCount = fileList.size();
		dialogTitle = null;

		// For example, three photos give "Mailing 3 photos" and one photo gives "Mailing 1 photo".
		if ( fileCount > 1 ) {
			if ( mode == PHOTO_MODE )
				dialogTitle = "Mailing " + fileCount + " photos";
			else if ( mode == VIDEO_MODE )
				dialogTitle = "Mailing " + fileCount + " videos";
		} else {
			if ( mode == PHOTO_MODE )
				dialogTitle = "Mailing " + fileCount + " photo";
			else if ( mode == VIDEO_MODE )
				dialogTitle = "Mailing " + fileCount + " video";
		}
		MailImageDialog dialog = new MailImageDialog(
		    fromInetAddress,
		    "", //$NON-NLS-1$
		    getProgram().getMainFrame(),
		    dialogTitle,
		    fileCount,
		    true,
		    true,
		    this.resolutions,
		    getProgram().getMessageCatalog() );
		dialog.pack(); // resize dialog to reflect data
		dialog.setLocationRelativeTo( getProgram().getMainFrame() );

		// display the dialog - blocks until it finishes and sets the result

		dialog.show();

		// check if the dialog was cancelled by user

		if ( dialog.wasCancelled() )
			return;

		// if we get here then the dialog was not cancelled and has data
		// filled in
		recipients = dialog.getTo();
		// These fields are the only way the dialog answers reach SenderRunnable, which takes no
		// parameters.
		subject = dialog.getSubject();
		theMessage = dialog.getMessage();
		fullSize = dialog.getFullSize();
		photoRes = dialog.getResolution();
		sendersAddress = fromInetAddress;

		// now mail them
		ct = getProgram().getGSP().showProgressBar(
		    new SenderRunnable(),
		    "Mailing...",
		    true,
		    true );
	}

	/**
	 * The box is posted to the event thread with invokeLater, so it is built there whatever thread
	 * calls this, and the caller does not wait for the user.
	 */
	private void showInfoDialog( final String msg )
	{
		Thread t = new Thread() {
			public void run()
			{
				SwingUtilities.invokeLater( new Runnable() {
					public void run()
					{
						JOptionPane.showMessageDialog(
						    getProgram().getMainFrame(),
						    msg,
						    "Success",
							JOptionPane.INFORMATION_MESSAGE );
					}
				} );
			}
		};
		t.start();
	}

	/**
	 * Same posting path as showInfoDialog, with an error icon and title.
	 */
	private void showErrorDialog( final String msg )
	{
		Thread t = new Thread() {
			public void run()
			{
				SwingUtilities.invokeLater( new Runnable() {
					public void run()
					{
						JOptionPane.showMessageDialog(
						    getProgram().getMainFrame(),
						    msg,
						    "Error",
							JOptionPane.ERROR_MESSAGE );
					}
				} );
			}
		};
		t.start();
	}

	/**
	 * Sends the given files as email attachments to the given recipients
	 *
	 * @param filesToSend - the files to send
	 * @param recipients - addresses of people to send the message too
	 * @throws Exception if an error occurs sending the message
	 */
	private void sendFilesAsAttachments(
	    List filesToSend,
	    InternetAddress sendersAddress,
	    InternetAddress recipients[],
	    String subject,
	    String theMessage )
	    throws Exception
	{
		// Get session
		Session session;
		MimeMessage message;

		// The same session builds the message and is later handed to MailUtils.sendMessage.
		session = MailUtils.createDefaultSMTPSession();

		// Instantiate a message
		message = new MimeMessage( session );

		// Set message attributes
		message.setFrom( sendersAddress );

		// Every recipient is added as a TO address; an empty array adds none.
		int size = recipients.length;

		for ( int i = 0; i < size; i++ ) {
			log.debug( "adding recip: " + recipients[ i ] ); //$NON-NLS-1$

			message.addRecipient( Message.RecipientType.TO, recipients[ i ] );
		}
		message.setSubject( subject );

		// Create and fill first part
		BodyPart messageBodyPart = new MimeBodyPart();
		// The typed text is always the first part, and the attachments follow it in list order.
		messageBodyPart.setText( theMessage );

		// Create a Multipart
		Multipart multipart = new MimeMultipart();

		// Add part 1 to the message
		multipart.addBodyPart( messageBodyPart );

		// The remaining parts are the attached files
		Iterator photoFilesIter = filesToSend.iterator();
		File fileToSend = null;
		DataSource source = null;
		getProgram().writeStatus( "Adding attachments to mail message" );
		while ( photoFilesIter.hasNext() ) {
			// On cancellation this returns normally without sending, and SenderRunnable's next
			// cancellation check then skips the success message.
			if ( CancellableThread.isThreadCancelled() )
				return;
			messageBodyPart = new MimeBodyPart();
			fileToSend = ( File ) photoFilesIter.next();
			source = new FileDataSource( fileToSend );
			messageBodyPart.setDataHandler( new DataHandler( source ) );

			String fileName = fileToSend.getName();
			// For example, "beach-SCALED.jpg" has the suffix at 5 and the dot at 12, giving
			// "beach" plus ".jpg" = "beach.jpg". A name without a dot keeps the suffix.
			int suffixIndex = fileName.indexOf( SCALED_SUFFIX );

			if ( suffixIndex != -1 ) {
				int extIndex = fileName.lastIndexOf( "." ); //$NON-NLS-1$

				if ( extIndex != -1 ) {
					String fileExt = fileName.substring( extIndex );
					String filePrefix = fileName.substring( 0, suffixIndex );
					fileName = filePrefix + fileExt;
				}
			}
			messageBodyPart.setFileName( fileName );
			// Each attachment part is marked inline.
			messageBodyPart.setDisposition( "inline" );
			multipart.addBodyPart( messageBodyPart );
		}

		// Put parts in message
		message.setContent( multipart );

		// This last check is the final point before the message is handed to
		// MailUtils.sendMessage.
		if ( CancellableThread.isThreadCancelled() )
			return;
		getProgram().writeStatus( "Sending message..." );

		// send the message
		MailUtils.sendMessage( session, message );
	}

	class SenderRunnable implements Runnable {

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			// Starts empty for scaled copies. With full size it is replaced by fileList itself,
			// and that is why the finally block deletes only when fullSize is false.
			List filesToSend = new ArrayList();

			if ( fullSize == true )
				filesToSend = fileList;

			try {
				// if necessary, generate scaled photos
				// scale photos if user so desires
				if ( fullSize == false ) {
					Iterator photosToSendIter = fileList.iterator();
					int i = 0;
					while ( photosToSendIter.hasNext() ) {

						if ( CancellableThread.isThreadCancelled() )
							return;
						File fileToSend = ( File ) photosToSendIter.next();
						String fullPhotoPath = fileToSend.getAbsolutePath();
						getProgram().writeStatus(
						    getProgram().getMessageCatalog().getMessage(
						        STATUS_SCALING_PICTURES_KEY,
						        i + 1,
						        fileCount ) );

						// derive scaled file name from original file name
						String fullScaledPath = null;

						// For example, "/p/img.jpg" becomes "/p/img-SCALED.jpg" and "/p/img"
						// becomes "/p/img-SCALED".
						int extIndex = fullPhotoPath.lastIndexOf( "." ); //$NON-NLS-1$

						if ( extIndex != -1 ) {
							String imgExt = fullPhotoPath.substring( extIndex );
							String imgPrefix = fullPhotoPath.substring( 0, extIndex );
							fullScaledPath = imgPrefix + SCALED_SUFFIX + imgExt;
						} else {
							fullScaledPath = fullPhotoPath + "-SCALED"; //$NON-NLS-1$
						}

						log.debug( "Generating scaled photo file: " + fullScaledPath ); //$NON-NLS-1$

						File scaledFile = new File( fullScaledPath );

						// Any leftover file at the scaled path is removed before downsample writes
						// a new one there.
						if ( scaledFile.exists() ) {
							log.debug( "Old scaled photo file found, delete it before making new one" ); //$NON-NLS-1$
							scaledFile.delete();
						}

						// For example, 800x600 gives 800 and 480x640 gives 640.
						int maxDim = photoRes.width > photoRes.height ? photoRes.width : photoRes.height;

						ImageProcessor.getInstance().downsample( fullPhotoPath, fullScaledPath, maxDim );
						// A file is added only after downsample returns, so if it throws, only the
						// copies already made are listed for deletion in finally.
						filesToSend.add( scaledFile );
						i++;
					}
				}
				// now send the actual message and attachments
				if ( fileCount > 1 )
					getProgram().writeStatus(
					    getProgram().getMessageCatalog().getMessage(
					        STATUS_MAILING_PICTURES_KEY,
					        fileCount ) );
				else
					getProgram().writeStatus(
					    getProgram().getMessage( STATUS_MAILING_PICTURE_KEY ) );
				if ( CancellableThread.isThreadCancelled() )
					return;
				sendFilesAsAttachments(
				    filesToSend,
				    sendersAddress,
				    recipients,
				    subject,
				    theMessage );
				// A send cancelled inside sendFilesAsAttachments returns here without a success
				// text or box.
				if ( CancellableThread.isThreadCancelled() )
					return;
				String successMsg = null;

				if ( fileCount > 1 )
					successMsg = getProgram().getMessageCatalog().getMessage(
					    STATUS_MAILED_PICTURES_TO,
					    new Integer( fileCount ),
					    InternetAddress.toString( recipients ) );
				else
					successMsg = getProgram().getMessageCatalog().getMessage(
					    STATUS_MAILED_PICTURE_TO,
					    InternetAddress.toString( recipients ) );
				// The same text becomes the thread's completion text and the content of the
				// success box.
				ct.setThreadCompletedText( successMsg );
				showInfoDialog( successMsg );
			} catch ( AuthenticationFailedException afe ) {
				String msg = getProgram().getMessage( "Status.Error.MailSettings" );
				ct.setThreadCompletedText( msg );
				showErrorDialog( msg );
				log.error( "mail auth error:", afe );
			} catch ( Exception e ) {
				// Falls back to toString when the exception has no message, so the text never ends
				// in "null".
				String msg = e.getMessage();
				String errMsg =
				    getProgram().getMessage( STATUS_ERROR_MAILING_PICTURE_KEY ) + ": "
				        + ( msg != null ? msg : e.toString() );

				ct.setThreadCompletedText( errMsg );
				showErrorDialog( errMsg );
				log.error(
				    "An error occurred mailing picture " + e.getMessage(),
				    e ); //$NON-NLS-1$
			} finally {
				// finally we delete the scaled photos that were temporarily emailed
				if ( fullSize == false ) {
					try {
						Iterator scaledFilesIter = filesToSend.iterator();

						while ( scaledFilesIter.hasNext() ) {
							File fileToDelete = ( File ) scaledFilesIter.next();

							// A file that cannot be deleted now is scheduled for deletion when the
							// JVM exits.
							if ( fileToDelete.delete() == false )
								fileToDelete.deleteOnExit();
						}
					} catch ( Exception ef ) {
						log.error(
						    "An error occurred while deleting scaled photos after emailing " + ef.getMessage(),
						    ef ); //$NON-NLS-1$
					}
				}
			}
		}
	}
}
