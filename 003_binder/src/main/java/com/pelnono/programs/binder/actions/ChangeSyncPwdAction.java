package com.pelnono.programs.binder.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Roaster;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.jdom.Document;

/** Reads three parameters - current password, new password, confirm new password.
 * Displays an error message if:
 * <ul>
 *   <li>The current password doesn't match the stored password</li>
 *   <li>A new password or its confirmation is missing</li>
 *   <li>The two "new password" elements don't match</li>
 * </ul>
 * Otherwise, saves the new password on the sync settings page.
 * <i>This action is passed an ActionEventWithParams.</i>
 */
public class ChangeSyncPwdAction extends ProgramAbstractAction {

  // page holding the stored sync password
  public static final String SYNC_SETTINGS_PAGE = "data/Settings/Sync";

  // The message keys and titles used by this action.
  private static final String INCORRECT_PASSWORD_KEY = "Message.IncorrectPassword";
  private static final String INCORRECT_PASSWORD_TITLE_KEY = "Title.IncorrectPassword";
  private static final String NEW_PASSWORD_KEY = "Message.NewPassword";
  private static final String NEW_PASSWORD_TITLE_KEY = "Title.NewPassword";
  private static final String SPECIFY_CONFIRM_PASSWORD_KEY = "Message.SpecifyConfirmPassword";
  private static final String SPECIFY_CONFIRM_PASSWORD_TITLE_KEY = "Title.SpecifyConfirmPassword";
  private static final String PASSWORDS_DO_NOT_MATCH_KEY = "Message.PasswordsDoNotMatch";
  private static final String PASSWORDS_DO_NOT_MATCH_TITLE_KEY = "Title.Passwords.DoNotMatch";
  private static final String SAVE_PASSWORD_ERROR_KEY = "Message.SavePasswordError";
  private static final String SAVE_PASSWORD_ERROR_TITLE_KEY = "Title.SavePasswordError";
  private static final String PASSWORD_CHANGED_KEY = "Message.PasswordChanged";
  private static final String PASSWORD_CHANGED_TITLE_KEY = "Title.PasswordChanged";

  /** Compares the stored roasted password to the roasted current password
   * the user entered, then validates and saves the new password.
   */
  public void actionPerformed(ActionEvent event) {
    if (!(event instanceof com.pelnono.platform.program.ActionEventWithParams)) {
      log.error("ChangePwdAction requires an ActionEventWithParams");
      return;
    }

    final com.pelnono.platform.program.ActionEventWithParams evt =
      (com.pelnono.platform.program.ActionEventWithParams)event;
    final String[] params = evt.getParamArray();

    if (params == null) {
      log.error("Param array must not be null");
      return;
    }
    
    if (params.length != 3) {
      log.error("Param array must have 3 elements: " +
                "old pwd, new pwd, confirmed new pwd");
      return;
    }

    // Note that the password entered by the user is not yet "roasted".
    String currentPwd = params[0];
    String newPwd = params[1];
    String confirmNewPwd = params[2];
    
    // Retrieve the stored password.
    Page page = getProgram().getPage(SYNC_SETTINGS_PAGE);
    String storedPwd = null;

    Document theDoc = page.getPageData();
    synchronized (theDoc) {
      storedPwd = theDoc.getRootElement()
                                .getChild("user")
                                .getChildText("password");
    }

    // Paranoia. Don't replace non-null pwd with null, or NPE when we test
    // for "equality" of the passwords with trim()
    if (currentPwd == null) currentPwd = "";
    if (storedPwd == null || storedPwd.equals("")) storedPwd = "0x";
    
    currentPwd = Roaster.roast(currentPwd);
    
    if (!currentPwd.trim().equals(storedPwd)) {
      JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                                    getProgram().getMessage(INCORRECT_PASSWORD_KEY),
                                    getProgram().getMessage(INCORRECT_PASSWORD_TITLE_KEY),
                                    JOptionPane.PLAIN_MESSAGE);
                                    
      return;
    }

    if (newPwd == null || newPwd.trim().equals("")) {
      JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                                    getProgram().getMessage(NEW_PASSWORD_KEY),
                                    getProgram().getMessage(NEW_PASSWORD_TITLE_KEY),
                                    JOptionPane.PLAIN_MESSAGE);
                                    
      return;
    }

    if (confirmNewPwd == null || confirmNewPwd.trim().equals("")) {
      JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                                    getProgram().getMessage(SPECIFY_CONFIRM_PASSWORD_KEY),
                                    getProgram().getMessage(SPECIFY_CONFIRM_PASSWORD_TITLE_KEY),
                                    JOptionPane.PLAIN_MESSAGE);
                                    
      return;
    }
    
    if (!newPwd.equals(confirmNewPwd)) {
      JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                                    getProgram().getMessage(PASSWORDS_DO_NOT_MATCH_KEY),
                                    getProgram().getMessage(PASSWORDS_DO_NOT_MATCH_TITLE_KEY),
                                    JOptionPane.PLAIN_MESSAGE);
                                    
      return;
    }

    // Changes are legit. Save the password.
    // Roast the password as we write it.
    newPwd = Roaster.roast(newPwd);
    
    theDoc = page.getPageData();
    synchronized (theDoc) {
      theDoc.getRootElement()
                        .getChild("user")
                        .getChild("password")
                        .setText(newPwd);

    }

    try {
      page.save();
    } catch (Exception e) {
      log.error("Error saving password", e);

      JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                                    getProgram().getMessage(SAVE_PASSWORD_ERROR_KEY),
                                    getProgram().getMessage(SAVE_PASSWORD_ERROR_TITLE_KEY),
                                    JOptionPane.ERROR_MESSAGE);

      return;
    }

    // Advise the user that his password has changed.
    JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                                  getProgram().getMessage(PASSWORD_CHANGED_KEY),
                                  getProgram().getMessage(PASSWORD_CHANGED_TITLE_KEY),
                                  JOptionPane.INFORMATION_MESSAGE);                        
  }
}
