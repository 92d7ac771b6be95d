package com.pelnono.programs.binder.help;

import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.ExportAction;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.MultiPartFormOutputStream;
import com.pelnono.platform.util.StdoutToLog;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Implements support form functionality. Posts the supplied data and, if
 * requested, the system logs.
 *
 */
public class SupportFormHelper {

	private static final String USER_AGENT = "PepperKeeperSupportFormPoster/Pepper2.1";
	private static final String PAD_LOG_DIR_PATH = "/var/log/";
	private static final String WPAD_LOG_PATH = "/var/log/wpad.log";
	private static final String DAEMON_LOG_PATH = "/var/log/daemon.log";
	private static final String KERN_LOG_PATH = "/var/log/kern.log";
	private static final String RPMS_PATH = "/var/log/rpmpkgs";
	private static final String ZIPPED_LOGS_FILE_NAME = "systemlogs.zip";
	private static final String EXPORT_ZIPPED_LOGS_FILE_NAME = "pepperlogs.zip";

	private static final String ACTION_SUBMIT_SUPPORT = "SubmitSupportForm";
	private static final String ACTION_EXPORT_LOGS = "ExportLogs";
	
	private static final String CONTACTING_KEY = "Help.Status.ContactingSupport";
	private static final String GATHERING_LOGS_KEY = "Help.Status.GatheringSystemLogs";
	private static final String UPLOADING_KEY = "Help.Status.UploadingReport";
	private static final String RECEIVED_KEY = "Help.Status.ReceivedReport";
	private static final String FAILED_KEY = "Help.Status.UploadFailed";
	
	private static final String UNABLE_TO_CONNECT_KEY = "Help.Message.UnableToConnect";
	private static final String UNABLE_TO_CONNECT_TITLE_KEY = "Help.Title.UnableToConnect";
	
	private static final String DISPLAY_NAME_EL = "fullName";	
	private static final String ADDRESS_EL = "mailAddress";
	private static final String IM_NAME_XPATH = "/page/user/aolName";
	
	protected static final String SUPPORT_FORM_SERVLET_URL = "https://www.support-host.example:8443/App/SupportFormServlet";
	protected static final String PAD_SUPPORT_FORM_SERVLET_URL = "https://www.support-host.example:8443/App/SupportFormServlet";
	protected static final int LOG_FILES_TO_SEND = 3;
	
	private BinderProgram binderProgram;

	static Log log = LogFactory.getLog("com.pelnono.programs.binder.help");
	
	/**
	 * Constructor registers action classes.
	 * 
	 */
	public SupportFormHelper(BinderProgram b) {
		binderProgram = b;
		binderProgram.registerAction(ACTION_SUBMIT_SUPPORT,
				new SubmitSupportFormAction(this));
		binderProgram.registerAction(ACTION_EXPORT_LOGS,
				new ExportLogsAction(this));
	}

	/**
	 * Sends form data to the Pepper Support servlet.
	 */
	public void postSupportFormData(String reportType, String userMessage, boolean includeSystemLogs) {
		
		binderProgram.showProgressBar(binderProgram.getMessage(CONTACTING_KEY), true);
		URL supportFormServletURL;
		URLConnection conn = null;
		MultiPartFormOutputStream multipartOutputStream = null;
		BufferedReader in = null;
		File logDir, logFile, systemLogsFile = null;
		
		try {
			log.info("Closing log before shutdown to send it to Pepper Support");
			StdoutToLog.stop();
			logDir = new File(ClientManager.getInstance().getPepperHome(),
					"Logs");
			
			// The setting support.url, when given, names the servlet instead.
			if (Env.isPadOS()) {
				supportFormServletURL = new URL(System.getProperty("support.url", PAD_SUPPORT_FORM_SERVLET_URL));
			} else {
				supportFormServletURL = new URL(System.getProperty("support.url", SUPPORT_FORM_SERVLET_URL));
			}
			
	
			String boundary = MultiPartFormOutputStream.createBoundary();
			conn = MultiPartFormOutputStream.createConnection(supportFormServletURL);
			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Cache-Control", "no-cache");
			
			// First, if we're on the Pad, check to see if the user wants to send
			// us system logs.
			if (Env.isPadOS() && includeSystemLogs){
				// Get the system log files, ZIP them, and then attach as a file
				// to send as part of the POST. If anything goes wrong here, just
				// log the problem and move forward without attaching the system logs.
				
				binderProgram.writeStatus(binderProgram.getMessage(GATHERING_LOGS_KEY));
				
				systemLogsFile = new File(logDir, ZIPPED_LOGS_FILE_NAME);
				
				List<File> logFilesToZip = new ArrayList<File>();
				
				File wpadLogFile = new File(Env.padPath(WPAD_LOG_PATH));
				File daemonLogFile = new File(Env.padPath(DAEMON_LOG_PATH));
				File kernLogFile = new File(Env.padPath(KERN_LOG_PATH));
				File RpmsFile = new File(Env.padPath(RPMS_PATH));
				
				if (wpadLogFile.exists()) logFilesToZip.add(wpadLogFile);
				if (daemonLogFile.exists()) logFilesToZip.add(daemonLogFile);
				if (kernLogFile.exists()) logFilesToZip.add(kernLogFile);
				if (RpmsFile.exists()) logFilesToZip.add(RpmsFile);
				
				if (logFilesToZip.size() != 0){
					try {
						zipFiles(logFilesToZip, systemLogsFile);
					} catch (FileNotFoundException fnfe){
						log.error("FileNotFoundException while zipping log files, could not attach logs: " + fnfe.getMessage());
						systemLogsFile = null;
					} catch (IOException ioe) {
						log.error("IOException while zipping log files, could not attach logs: " + ioe.getMessage());
						systemLogsFile = null;
					}
				}
			} 
			
			binderProgram.writeStatus(binderProgram.getMessage(UPLOADING_KEY));

			multipartOutputStream = new MultiPartFormOutputStream(new BufferedOutputStream(conn.getOutputStream()), boundary);
			
			// Get the user's name and email address from the default mail account.
			String userName = null;
			String emailAddress = null;
			List emailAccounts = binderProgram.findPages("data/Settings/Mail",
					"/page/user/emailAccount");
			
			if (emailAccounts != null && !emailAccounts.isEmpty()) {
				Element defaultAccount = (Element) emailAccounts.get(0);
				userName = defaultAccount.getChildText(DISPLAY_NAME_EL);
				emailAddress = defaultAccount.getChildText(ADDRESS_EL);
			}
			
			
			StringBuffer userInfoBuffer = new StringBuffer();
			
			userInfoBuffer.append("\r\n");
			userInfoBuffer.append("Report Type:  " + reportType);
			userInfoBuffer.append("\r\n");
			userInfoBuffer.append("Name:  " + userName);
			userInfoBuffer.append("\r\n");
			userInfoBuffer.append("Email:  " + emailAddress);
			userInfoBuffer.append("\r\n");
			userInfoBuffer.append("Description:  ");
			userInfoBuffer.append("\r\n");
			userInfoBuffer.append(userMessage);
			userInfoBuffer.append("\r\n");
			userInfoBuffer.append("\r\n");
			
			multipartOutputStream.writeField("userInfo", userInfoBuffer.toString());
			
			// Find the last LOG_FILES_TO_SEND log files from the Logs directory.
			// There could be less than this many.
			LogFileFilter filter = new LogFileFilter();
			File[] logFiles = logDir.listFiles(filter);

			// Sort by last-modified date, newest first.
			Arrays.sort(logFiles, new LogFileDateComparator());

			int sendCount = ((logFiles.length < LOG_FILES_TO_SEND) ? logFiles.length : LOG_FILES_TO_SEND);

			for (int i = 0; i < sendCount; i++){
				logFile = logFiles[i];
				multipartOutputStream.writeFile("KeeperLog_" + i, "text/plain", logFile);
			}
			
			// Now send the zipped system logs if we're on the Pad and we generated 
			// a file. If it's not null but something went wrong, an IOException 
			// would be thrown.
			if (Env.isPadOS() && includeSystemLogs && systemLogsFile != null && systemLogsFile.exists()){
				try {
					multipartOutputStream.writeFile("systemLogs", "application/zip", systemLogsFile);
				} catch (IOException ioe) {
					// Something went wrong trying to upload the logs, but we don't
					// want to just quit and tell the user we can't send support data
					// as a whole. So we'll just record here that the system logs file
					// couldn't be uploaded.
					log.error("IOException while trying to upload the system logs file");
				}
			}
			
			multipartOutputStream.flush();
			multipartOutputStream.close();
			multipartOutputStream = null;
			
			// Read anything that the server returns.
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String sNewLine = in.readLine();
			String sResp = "";

			while (sNewLine != null) {
				sResp = sResp + sNewLine;
				sNewLine = in.readLine();
			}
			
			in.close();
			
			binderProgram.hideProgressBar();
			binderProgram.writeStatus(binderProgram.getMessage(RECEIVED_KEY), true, false);
			
		} catch (MalformedURLException mue) {
			String msg = "Encountered a MalformedURLException while posting support form data";
			log.error(msg, mue);
			binderProgram.writeStatus(binderProgram.getMessage(FAILED_KEY));
			binderProgram.hideProgressBar();
			displayErrorDialog();
		} catch (IOException ioe) {
			String msg = "Encountered an IOException while posting support form data";
			log.error(msg, ioe);
			binderProgram.writeStatus(binderProgram.getMessage(FAILED_KEY));
			binderProgram.hideProgressBar();
			displayErrorDialog();
		} catch (Exception ex) {
			String msg = "Encountered an Exception while posting support form data";
			log.error(msg, ex);
			binderProgram.writeStatus(binderProgram.getMessage(FAILED_KEY));
			binderProgram.hideProgressBar();
			displayErrorDialog();
		} finally {
			if (multipartOutputStream != null) {
				try {
					multipartOutputStream.close();
				} catch (IOException e) {
					log.error("Could not close the upload stream", e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error("Could not close the response reader", e);
				}
			}
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		} 
		StdoutToLog.start();
		log.info("Reopening log, previous log was sent to Pepper Support");
		binderProgram.logVersion();
		
		// Clean up, delete the ZIP of the system logs if it exists.
		if (systemLogsFile != null && systemLogsFile.exists()){
			if (!systemLogsFile.delete()){
				systemLogsFile.deleteOnExit();
			}
		}
	} // end: postSupportFormData()
	
	/**
	 * Zip up the current logs and export them
	 */
	protected void exportLogs() {
		// export only included for pad
		if (!Env.isPadOS())
			return;
		log.info("Exporting logs");
		File logsZipFile = null;
		
		try {
			log.info("Closing log before shutdown to export");
			StdoutToLog.stop();
			File logDir = new File(ClientManager.getInstance().getPepperHome(),
					"Logs");
			logsZipFile = new File(logDir, EXPORT_ZIPPED_LOGS_FILE_NAME);
			if(logsZipFile.exists())
				logsZipFile.delete();
			List<File> logFilesToZip = new ArrayList<File>();
			// Collect all log files from the Logs directory.
			LogFileFilter filter = new LogFileFilter();
			File[] logFiles = logDir.listFiles(filter);
			// Sort by last-modified date, newest first.
			Arrays.sort(logFiles, new LogFileDateComparator());
			for (int i = 0; i < logFiles.length; i++){
				if(logFiles[i].exists())
					logFilesToZip.add(logFiles[i]);
			}
			
			File wpadLogFile = new File(Env.padPath(WPAD_LOG_PATH));
			File daemonLogFile = new File(Env.padPath(DAEMON_LOG_PATH));
			File kernLogFile = new File(Env.padPath(KERN_LOG_PATH));
			
			if (wpadLogFile.exists()) logFilesToZip.add(wpadLogFile);
			if (daemonLogFile.exists()) logFilesToZip.add(daemonLogFile);
			if (kernLogFile.exists()) logFilesToZip.add(kernLogFile);
			
			if (logFilesToZip.size() != 0){
				try {
					zipFiles(logFilesToZip, logsZipFile);
				} catch (FileNotFoundException fnfe){
					log.error("FileNotFoundException while zipping log files, could not attach logs: " + fnfe.getMessage());
					logsZipFile = null;
				} catch (IOException ioe) {
					log.error("IOException while zipping log files, could not attach logs: " + ioe.getMessage());
					logsZipFile = null;
				}
			}
		} catch (Exception ex) {
			String msg = "Encountered an Exception while exporting logs";
			log.error(msg, ex);
			
		} 
		// use export to copy logsZipFile
		List<String> filterTypes = new ArrayList<String>();
		filterTypes.add("zip");
		if (logsZipFile != null && logsZipFile.exists()) {
			ExportAction exportAction = new ExportAction(binderProgram, filterTypes, 0);
			List<File> exportList = new ArrayList<File>();
			exportList.add(logsZipFile);
			exportAction.doExport(exportList);
		} else {
			log.error("No logs ZIP file was created, nothing to export");
		}
		
		StdoutToLog.start();
		log.info("Reopening log, previous log was exported");
		binderProgram.logVersion();
	} // end: exportLogs()
	
	/**
	 * Zip up the supplied list of files into the given ZIP file.
	 * 
	 * @param filesToZip	List of files to zip.
	 * @param zipFile	ZIP file to write.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void zipFiles(List filesToZip, File zipFile) throws FileNotFoundException, IOException {
		
		if (filesToZip.size() == 0){
			return;
		}
		
		ZipOutputStream outStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		boolean zipped = false;
		int BUFFER = 2048;
		byte data[] = new byte[BUFFER];
		Iterator filesIter = filesToZip.iterator();
		BufferedInputStream fileInStream = null;
		int count;
		File fileToZip;
		
		try {
			while (filesIter.hasNext()){
				fileToZip = (File) filesIter.next();
			
				if (fileToZip.exists()){
					fileInStream = new BufferedInputStream(new FileInputStream(fileToZip), BUFFER);
					try {
			
						ZipEntry entry = new ZipEntry(fileToZip.getName());
						outStream.putNextEntry(entry);
				
						while ((count = fileInStream.read(data, 0, BUFFER)) != -1){
							outStream.write(data, 0, count);
						}
				
					} finally {
						fileInStream.close();
					}
				}
			}
		
			outStream.close();
			zipped = true;
		} finally {
			if (!zipped) {
				try {
					outStream.close();
				} catch (IOException e) {
					log.error("Could not close the ZIP stream", e);
				}
				zipFile.delete();
			}
		}
		
	} // end: zipFiles()
	
	protected void displayErrorDialog(){
		String msg = binderProgram.getMessage(UNABLE_TO_CONNECT_KEY);
		JOptionPane.showMessageDialog(binderProgram.getMainFrame(), msg, binderProgram.getMessage(UNABLE_TO_CONNECT_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Action class to handle the sending of the support data. Expects an
	 * ActionEventWithParams instance with an array of three Strings: the type of
	 * support data, the user's message and whether to include the system logs.
	 * 
	 */
	static class SubmitSupportFormAction extends ProgramAbstractAction {

		/**
		 * Helper instance to do the actual work.
		 */
		final SupportFormHelper helper;

		/**
		 * Constructor sets up the instance variable.
		 * 
		 * @param helper
		 */
		SubmitSupportFormAction(SupportFormHelper helper) {
			this.helper = helper;
		}

		/**
		 * Launches a new Thread to post the support form data.
		 */
		public void actionPerformed(ActionEvent event) {
			// Get the data from the event.
			if (!(event instanceof ActionEventWithParams)) {
				log.error("SubmitSupportFormAction requires an ActionEventWithParams");
				return;
			}

			ActionEventWithParams evt = (ActionEventWithParams) event;
			String[] params = evt.getParamArray();

			if (params == null) {
				log.error("Param array must not be null");
				return;
			}

			if (params.length != 3) {
				log.error("Param array must have 3 elements: support type, user message, and include logs boolean");
				return;
			}

			// Run this in a new thread.
			final String type = params[0];
			final String message = params[1];
			String includeLogsString = params[2];
			final boolean includeLogs = ((includeLogsString.equals("true")) ? true : false);
			
			Thread t = new Thread() {
				public void run() {
					helper.postSupportFormData(type, message, includeLogs);
				}
			};
			
			t.start();
		}
	} // end: SubmitSupportFormAction class

	/**
	 * Action class to handle zipping and exporting the log files. This zips the
	 * logs in the Logs directory and some system logs in /var/log, then
	 * exports the ZIP file.
	 * 
	 */
	static class ExportLogsAction extends ProgramAbstractAction {

		/**
		 * Helper instance to do the actual export.
		 */
		private final SupportFormHelper helper;

		/**
		 * Constructor sets up the instance variable.
		 * 
		 * @param helper
		 */
		ExportLogsAction(SupportFormHelper helper) {
			this.helper = helper;
		}

		public void actionPerformed(ActionEvent event) {
			helper.exportLogs();
		}
	} // end ExportLogsAction class
	
	/**
	 * FilenameFilter to return only .log files.
	 */
	class LogFileFilter implements FilenameFilter {
		public boolean accept(File dir, String name){
			return (name.endsWith(".log"));
		}
	} // End LogFileFilter
	
	/**
	 * Comparator used to sort the list of log files based on last modified date.
	 * Sorts newest first.
	 */
	class LogFileDateComparator implements Comparator {
		
		public int compare(Object file1, Object file2){
			int result = 0;
			long diff = ((File) file2).lastModified() - ((File) file1).lastModified();
			
			if (diff > 0){
				result = 1;
			} else if (diff == 0) {
				result = 0;
			} else if (diff < 0){
				result = -1;
			}
			
			return result;
		}
	} // End LogFileDateComparator
	
} // end: SupportFormHelper class
