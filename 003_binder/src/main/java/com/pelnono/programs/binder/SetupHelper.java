package com.pelnono.programs.binder;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;

import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** <p>Guides a new user through the steps needed to begin using Pepper
 *  Binder.</p>
 */
public class SetupHelper implements Runnable {

  // message text keys
  private static final String CONTACTING_KEY = "Setup.Status.ContactingRegistration";
  private static final String UPLOADING_KEY = "Setup.Status.UploadingRegistration";
  private static final String RECEIVED_KEY = "Setup.Status.ReceivedRegistration";
  private static final String FAILED_KEY = "Setup.Status.UploadFailed";

  private static final String UNABLE_TO_CONNECT_KEY = "Setup.Message.UnableToConnect";
  private static final String UNABLE_TO_CONNECT_TITLE_KEY = "Setup.Title.UnableToConnect";

  // xml data elements to extract from our page form data
  private static final String DISPLAY_NAME_EL = "fullName";
  private static final String ADDRESS_EL = "mailAddress";
  private static final String IM_NAME_XPATH = "/page/user/aolName";

  // The default servlets; the setting registration.url overrides them.
  protected static final String REGISTRATION_FORM_SERVLET_URL
      = "https://www.registration.example:8443/app/RegistrationFormServlet";
  protected static final String PAD_REGISTRATION_FORM_SERVLET_URL
      = "http://www.registration.example:8180/app/RegistrationFormServlet";
  
  static Log log = LogFactory.getLog("com.pelnono.programs.binder");

  private BinderProgram bp = null;

  // page ID for where setup should be
  private static final String SETUP_SECTION = "data/Setup";
  private static final String REGISTRATION_PAGE_ID = "data/Setup/Registration";
  
  // actions used in page automation
  private static final String ACTION_SETUP_COMPLETE = "SetupComplete";
  private static final String ACTION_SUBMIT_REGISTRATION = "SubmitRegistrationForm";

  /* <p>True while a request is being sent to the registration servlet.  We
   * don't permit multiple requests to be sent.</p>
   */
  private static boolean inprocess = false;

  public SetupHelper(BinderProgram bp) {
    this.bp = bp;

    // register actions
    bp.registerAction(ACTION_SUBMIT_REGISTRATION, new SubmitRegistrationFormAction(this));
    bp.registerAction(ACTION_SETUP_COMPLETE, new SetupCompleteAction(this));
  }

  /** <p>Starts the setup: sets the 'setup' property to true on the page
   *  properties and shows the setup section.</p>
   */
  public void run() {
    bp.getPageProperties().setProperty("setup", "true");
    bp.showPage(SETUP_SECTION, SETUP_SECTION);
  }

  /** <p>Posts the data on the Registration Form page to the form handler.
   *  </p>
   *
   * <p>Only one registration request is sent at a time.  The variable
   * <code>inprocess</code> is <code>true</code> while the request is being
   * sent and is reset when this method finishes.</p>
   */
  public void postRegistrationFormData(String[] formEntries) {
    
    bp.showProgressBar(bp.getMessage(CONTACTING_KEY), true);
    HttpURLConnection conn = null;
    BufferedOutputStream httpOutputStream = null;
    BufferedReader in = null;
    
    try {
      
      URL registrationFormServletURL;        
            
      // The setting registration.url, when given, names the servlet instead.
      if (Env.isPadOS()) {
        // Pad OS uses the plain HTTP endpoint
        registrationFormServletURL =
          new URL(System.getProperty("registration.url", PAD_REGISTRATION_FORM_SERVLET_URL));
      } else {
        registrationFormServletURL =
          new URL(System.getProperty("registration.url", REGISTRATION_FORM_SERVLET_URL));
      }
      conn = (HttpURLConnection) registrationFormServletURL.openConnection();
      
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("User-Agent", "PepperKeeperRegistrationFormPoster/Pepper1.0");
      conn.setRequestProperty("Content-Language", "en-US");
      conn.setRequestProperty("Accept-Language", "en");
      conn.setRequestProperty("Content-Type", "text/plain");
      conn.connect();
    
      httpOutputStream
        = new BufferedOutputStream(new DataOutputStream(conn.getOutputStream()));
      byte[] lineSeparator = System.getProperty("line.separator").getBytes();
      
      bp.writeStatus(bp.getMessage(UPLOADING_KEY));
      for (int i = 0; i < formEntries.length; i++) {
        httpOutputStream.write(lineSeparator);
        httpOutputStream.write(formEntries[i].getBytes());
      }
      httpOutputStream.flush();
      httpOutputStream.close();
      
      in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    
      String sNewLine = in.readLine();
      String sResp = "";
      while (sNewLine != null) {
        sResp = sResp + sNewLine;
        sNewLine = in.readLine();
      }
        
      in.close();        
      conn.disconnect();
    
      bp.hideProgressBar();
    
      // remove the registration form page
      bp.showNextPage();
      
      Page theRegPage = bp.getPage(REGISTRATION_PAGE_ID, SETUP_SECTION);
      bp.getPageMgr().remove(theRegPage, false);
      bp.writeStatus(bp.getMessage(RECEIVED_KEY));
    } catch (MalformedURLException mue) {
      String msg = "Encountered a MalformedURLException while posting registration form data";
      log.error(msg, mue);
      
      bp.writeStatus(bp.getMessage(FAILED_KEY));
      bp.hideProgressBar();
      displayErrorDialog();
    } catch (IOException ioe) {
      String msg = "Encountered an IOException while posting registration form data";
      log.error(msg, ioe);
      
      bp.writeStatus(bp.getMessage(FAILED_KEY));
      bp.hideProgressBar();
      displayErrorDialog();
    } catch (Exception ex) {
      String msg = "Encountered an Exception while posting registration form data";
      log.error(msg, ex);
      
      bp.writeStatus(bp.getMessage(FAILED_KEY));
      bp.hideProgressBar();
      displayErrorDialog();
    } finally {
      if (httpOutputStream != null) {
        try {
          httpOutputStream.close();
        } catch (IOException ignored) {
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
      if (conn != null) {
        conn.disconnect();
      }
    }

    inprocess = false;
  }
  
  protected void displayErrorDialog() {
    String msg = bp.getMessage(UNABLE_TO_CONNECT_KEY);
    JOptionPane.showMessageDialog(bp.getMainFrame(),
        msg, bp.getMessage(UNABLE_TO_CONNECT_TITLE_KEY),
        JOptionPane.ERROR_MESSAGE);
  }

  static class SubmitRegistrationFormAction extends ProgramAbstractAction {
    
    /* <p>The enclosing SetupHelper object, in which the onscreen registration
     * form is located</p>
     */
    final SetupHelper helper;

    
    SubmitRegistrationFormAction(SetupHelper helper) {
      this.helper = helper;
    }

    public void actionPerformed(ActionEvent event) {
      if ((helper.bp.getPage(REGISTRATION_PAGE_ID, SETUP_SECTION) == null) ||
          (inprocess)) {
        // no registration page or request is inprocess
        return;
      }

      inprocess = true;

      if (!(event instanceof com.pelnono.platform.program.ActionEventWithParams)) {
        log.error("SubmitRegistrationFormAction requires an ActionEventWithParams");
        inprocess = false;
        return;
      }

      final com.pelnono.platform.program.ActionEventWithParams evt = 
          (com.pelnono.platform.program.ActionEventWithParams)event;
      final String[] params = evt.getParamArray();

      if (params == null) {
        log.error("Param array must not be null");
        inprocess = false;
        return;
      }

      Thread t = new Thread() {
        
        public void run() {
          helper.postRegistrationFormData(params);
        }
      };
      t.start();
    }
  }

  static class SetupCompleteAction extends ProgramAbstractAction {

    private final SetupHelper helper;

    public SetupCompleteAction(SetupHelper helper) {
      this.helper = helper;
    }

    public void actionPerformed(ActionEvent event) {
      /* we ignore the event; by virtue
       * of having been called, we have components
       * to act on
       */

      // unlock the app
      helper.bp.getPageProperties().setProperty("setup", "false");

      // save our first edits
      helper.bp.saveDataHandleErrors();

      // save the prefs
      try {
        helper.bp.savePrefs(true);
      } catch (Exception ee) {
        log.error("exception saving prefs: "+ee);
      }

      // XXX think about what to do during an upgrade; that is, if user is
      // going to be logged in and expecting to remain logged in.

      helper.bp.setupComplete();
    }
  }
}
