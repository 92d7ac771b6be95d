package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StringUtils;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class NewSectionAction extends ProgramAbstractAction {
    private static final String MESSAGE_KEY = "NewSection.Message";
    private static final String TITLE_KEY = "NewSection";

  public void actionPerformed(ActionEvent event) {
    // creates a new section and inserts it into the program
    // handles the creation of new sections of type 'web' and others
    AbstractPepperProgram theProg = getProgram();
    String sectionName = null;
    String sectionType = null;

    if (event instanceof ActionEventWithParams) {
      ActionEventWithParams aep = (ActionEventWithParams)event;
      String type = aep.getParam();
      // A null or blank parameter falls back to the template's default section type.
      if (!StringUtils.isBlank(type)) {
        sectionType = type;
      }
    }
    if (sectionType == null) {
      sectionType = theProg.getPageService().getPageTemplates().getDefaultNewSectionType();
    }

    // "NO_NEW_SECTIONS" means creation is disabled, so only an info message is shown.
    if (sectionType.equals("NO_NEW_SECTIONS")) {

      CommonActionHelper. showInfoMessage(theProg,
              theProg.getMessage(MESSAGE_KEY),
              theProg.getMessage(TITLE_KEY));
      return;
    }
    // Non-web sections need a user-entered name, and a blank or cancelled entry stops the action.
    // Web sections get a generated name instead.
    if (!sectionType.equals("web")) {
      sectionName = theProg.promptForNewSection();
      if (StringUtils.isBlank(sectionName)) {
        return;
      }
    }
    else {
      sectionName = theProg.createWebSectionName();
    }
    theProg.getCurrentPage();
    boolean showNewSection = true;
    SectionPage sectionPage = null;
    // A failure is logged, the current page is reselected, and sectionPage stays null.
    try {
      sectionPage = theProg.createNewSection(null, sectionName, sectionType, null, showNewSection);
    }
    catch (Exception e) {
      log.error("Couldn't create new section " + sectionName, e);
      showNewSection = false;
    }
    // reselect the current page if we didn't add a new section
    if (!showNewSection) {
      theProg.refreshCurrentPage();
    }

    if (sectionType.equals("web")) {
      final SectionPage theSectionPage = sectionPage;
      // clear the URL field so the user can type the new address
      if (Env.isWindows()) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            JComboBox cb = ClientManager.getInstance().getGuiServicesProvider().getURLField();
            ((JTextField)cb.getEditor().getEditorComponent()).setText("");
            cb.getEditor().selectAll();
          }
        });
      }
    }
  }
 }
