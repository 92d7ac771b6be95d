/*
 * Reads the blog URL, blog ID, user name and password from the blog element of the
 * data/Settings/Blog page, then sends the current page to that server as a metaWeblog.newPost
 * XML-RPC call. createContent builds the post struct from the current page: the title comes from
 * the page root's name attribute, and the body comes from its entryData text with any body wrapper
 * removed. showError queues a dialog on the Swing event thread, and status text goes to the GUI
 * services provider. Missing settings and recognised server errors end in a dialog, while other
 * failures are only logged.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.page.CoverPage;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Action to send the current blog page to a blog site via XMLRPC
 *
 */
public class SendToBlogAction extends ProgramAbstractAction {
	/**
	 * Message keys resolved through prog.getMessage; the error keys end up in showError dialogs
	 * and the status keys in the status line.
	 */
	private static final String NO_URL_MSG = "SendToBlog.error.NO_URL";
	private static final String NO_ID_MSG = "SendToBlog.error.NO_ID";
	private static final String NO_USER_MSG = "SendToBlog.error.NO_USER";
	private static final String NO_PASS_MSG = "SendToBlog.error.NO_PASS";
	private static final String BAD_URL_MSG = "SendToBlog.error.BAD_URL";
	private static final String BAD_BLOGID_MSG = "SendToBlog.error.BAD_ID";
	private static final String BAD_LOGIN_MSG = "SendToBlog.error.BAD_LOGIN";
	private static final String PUBLISHING_MSG = "SendToBlog.status.publishing";
	private static final String PUBLISHED_MSG = "SendToBlog.status.published";
	private static final String PUBLISH_FAILED_MSG = "SendToBlog.status.error.publishfailed";
	private static final String PUBLISH_ERROR_MSG = "SendToBlog.Title.Error";
	private static final String ENTRY_DATA_EL = "entryData";
	private static final String SETTINGS_PAGE = "data/Settings";
	private static final String BLOG_SETTINGS_PAGE = "data/Settings/Blog";
	private static final String BLOG_EL = "blog";
	private static final String BLOGURL_ATTR = "blogURL";
	private static final String BLOGID_ATTR = "blogID";
	private static final String USERNAME_ATTR = "userName";
	private static final String PASSWORD_ATTR = "password";
	private static final String TITLE_FIELD = "title";
	private static final String DESCRIPTION_FIELD = "description";
	private static final String DATE_CREATED_FIELD = "dateCreated";
	
	private static final String META_NEW_POST_METHOD = "metaWeblog.newPost";
	
	/**
	 * Substrings looked for in an XmlRpcException message to pick a specific error dialog; the
	 * match is case sensitive.
	 */
	private static final String INVALID_BLOGID_STR = "Invalid blog ID";
	private static final String NO_BLOGID_STR = "No blog_id";
	private static final String INVALID_LOGIN_STR = "Invalid login";
	 
	/**
	 * Reads blog settings from the data/Settings/Blog page, checks them, then posts the current page with
	 * metaWeblog.newPost. Every failure ends in a log entry or an error dialog, and nothing is
	 * thrown to the caller.
	 */
	public void actionPerformed(ActionEvent event) {
	  AbstractPepperProgram prog = getProgram();
    if (prog == null) {
      log.error("program instance is null");
      return;
    }
    GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
    
		// getPage gets the blog settings path and its parent settings path; the page must be
		// loaded before its data is read, and a load failure is logged and ends the action.
		Page blogSettings = prog.getPage(BLOG_SETTINGS_PAGE,SETTINGS_PAGE);
		// make sure the pageData is loaded
		if (!blogSettings.isLoaded()) {
		  try {
        blogSettings.load();
      } catch( Exception e) {
        log.error("Error loading blog settings page",e);
      return;
      }
		}
		
		String blogURL = null;
		String blogID = null;
		String username = null;
		String password = null;
		Document settingsData = blogSettings.getPageData();
    // Holds the settings Document's monitor while reading, so code that also synchronizes on it
    // cannot change the blog element mid-read.
    synchronized (settingsData) {
		  Element root = settingsData.getRootElement();
		  if (root == null) {
        log.error("root element is null");
        return;
      }
		  Element blogElt = root.getChild(BLOG_EL);
		  if (blogElt == null) {
        log.error("blog element is null");
        return;
      }
		  
		  // getChildText gives null when the child element is missing, and the checks below turn
		  // that into a specific error dialog.
		  blogURL = blogElt.getChildText(BLOGURL_ATTR);
		  blogID = blogElt.getChildText(BLOGID_ATTR);
		  username = blogElt.getChildText(USERNAME_ATTR);
		  password = blogElt.getChildText(PASSWORD_ATTR);
      
		  // check parms
	    if (blogURL == null || blogURL.trim().equals("")) {
	      showError(prog.getMessage(NO_URL_MSG), prog);
	      return;
	    }
	    if (blogID == null || blogID.trim().equals("")) {
	    	showError(prog.getMessage(NO_ID_MSG),prog);
	      return;
	    }
	    // User name and password only have to be present; unlike URL and ID, an empty or blank
	    // value passes and is sent as is.
	    if (username == null) {
	    	showError(prog.getMessage(NO_USER_MSG),prog);
	      return;
	    }
	    if (password == null) {
	    	showError(prog.getMessage(NO_PASS_MSG),prog);
	      return;
	    }
    }
		
		// publish the data
		XmlRpcClient xmlrpc;
		try {
			// The publishing status is written before the client is built, so a bad URL shows this
			// status and then the failed one.
			gsp.writeStatus(prog.getMessage(PUBLISHING_MSG));
			xmlrpc = new XmlRpcClient(blogURL);
			Vector params = new Vector();

			// set up parameters
			params.addElement(blogID);
			params.addElement(username);
			params.addElement(password);
			
			Hashtable content = createContent(prog);
			// createContent gives null for cover or section pages and for pages without data; that
			// case is only logged.
			if (content == null) {
        log.error("createContent returned null");
        return;
      }
			params.addElement(content);
			params.addElement(new Boolean(true));
			
			// invoke the service call
			Object result = (String)xmlrpc.execute(META_NEW_POST_METHOD,params);
			gsp.writeStatus(prog.getMessage(PUBLISHED_MSG));
		} 
		catch (MalformedURLException e) {
			
      // Thrown when blogURL cannot be parsed as a URL.
      showError(prog.getMessage(BAD_URL_MSG),prog);
			gsp.writeStatus(prog.getMessage(PUBLISH_FAILED_MSG));
		} 
		catch (XmlRpcException e) {
			gsp.writeStatus(prog.getMessage(PUBLISH_FAILED_MSG));
      String exMsg = e.getMessage();
      // The server's fault text picks the dialog: a message containing "Invalid blog ID" or "No
      // blog_id" gives the bad ID dialog, and "Invalid login" gives the bad login dialog. Any
      // other message is only logged with its fault code.
      if (exMsg.indexOf(INVALID_BLOGID_STR) > -1 || 
        exMsg.indexOf(NO_BLOGID_STR) > -1 ) {
        showError(prog.getMessage(BAD_BLOGID_MSG),prog);
      }
      else if (exMsg.indexOf(INVALID_LOGIN_STR) > -1) {
        showError(prog.getMessage(BAD_LOGIN_MSG),prog);
      }
      else {
        log.error("caught unknown XmlRpcException: " + e);
        log.error("code: " + e.code);
      }
			
		} 
		catch (IOException e) {
			// Transport failures are logged with the failed status but show no dialog.
			gsp.writeStatus(prog.getMessage(PUBLISH_FAILED_MSG));
      log.error("Couldn't publish blog entry",e);
		} 
	}

	
	/**
	 * Runs the dialog later on the event dispatch thread and returns at once, so actionPerformed
	 * returns before the user sees it.
	 */
	private void showError(final String msg, final AbstractPepperProgram prog) {
	  SwingUtilities.invokeLater(new Runnable() {
      public void run() {
          JOptionPane.showMessageDialog(prog.getMainFrame(), msg,
            prog.getMessage(PUBLISH_ERROR_MSG), JOptionPane.PLAIN_MESSAGE);
      }
    });
	}
  
  
	
	/**
	 * Creates and returns a new hashtable containing the data to be
	 * sent to the blog
	 */
	private Hashtable createContent(AbstractPepperProgram prog) {
	  // Title and body stay empty strings when the page root lacks a name attribute or an
	  // entryData child; the post date is the time this method runs.
	  String pageTitle = "";
	  String pageText = "";
	  Date pageDate = new Date();
	  
	  // Saves pending edits so the page data read below is current; publishing goes ahead whether
	  // or not the save succeeds.
	  if (!prog.saveDataHandleErrors(false)) {
      // data was not saved
    }
	  
	  // get the current page
		Page currPage = prog.getCurrentPage();
		if ((currPage instanceof SectionPage) || (currPage instanceof CoverPage)) {
      log.error("Can't publish the cover page or a section page to a blog");
      return null;
    }
	  	
		// check the page data for a title and body
		Document data = currPage.getPageData(); 
		if (data == null)  {
		  log.error("page data is null");
		  return null;
		}
    synchronized (data) {
      Element pageEl = data.getRootElement();
      if (pageEl != null) {
        // get title text
        String titleText = pageEl.getAttributeValue("name");
        if (titleText != null) {
          pageTitle = titleText;
        } 
        // get the entry data text
        String entryText = pageEl.getChildText(ENTRY_DATA_EL);
        if (entryText != null) {
          // remove the <body> and the </body> tags
          String lookfor = "<body";
          // Strips everything up to the end of the opening body tag and everything from the
          // closing tag on, matching the tags case-insensitively. For "<html><BODY
          // class=x><p>Hi</p></body></html>", "<body" is found at index 6, the text after the next
          // '>' is "<p>Hi</p></body></html>", and cutting at "</body" leaves "<p>Hi</p>". Text
          // without the tags is sent unchanged.
          int index = entryText.toLowerCase().indexOf(lookfor);
          if (index > -1) {
            entryText = entryText.substring(index + lookfor.length());
            index = entryText.indexOf('>');
            if (index > -1) {
              entryText = entryText.substring(index + 1);
            }
          }
          lookfor = "</body";
          index = entryText.toLowerCase().indexOf(lookfor);
          if (index > -1) {
            entryText = entryText.substring(0,index);
          }
          pageText = entryText;
        }
      }
    }
			
		  
		// The keys title, description and dateCreated are the struct fields a metaWeblog server
		// reads for the post.
		Hashtable content = new Hashtable();
		content.put(TITLE_FIELD, pageTitle);
		content.put(DESCRIPTION_FIELD, pageText);
		content.put(DATE_CREATED_FIELD, pageDate);
		
		return content;
	}

}
