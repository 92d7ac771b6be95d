package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.ProgramListingSectionPage;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.Section;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.jdom.Element;

/**
 * Moves one package from the current section page into a section the user picks.
 */
public class MovePackageAction extends PackageAction {
	private static final String NOSECTIONS_KEY = "MovePage.nosections";
	private static final String TITLE_KEY = "MovePackage.title";
	private static final String MESSAGE_KEY = "MovePackage.message";
	private static final String SUCCESS_KEY = "MovePackage.Status.Successful";
	private boolean moveSucceeded;

	public void actionPerformed(ActionEvent event) {
		// param identifies the chosen package
		AbstractPepperProgram theProg = getProgram();
		String param = null;
		// Only an ActionEventWithParams supplies the package id. With a plain ActionEvent the id
		// stays null and nothing is moved.
		if (event instanceof ActionEventWithParams) {
			ActionEventWithParams aep = (ActionEventWithParams) event;
			param = aep.getParam();
		}
		if (param == null) {
			log.error("no pacakge URL parameter passed to MovePackage action");
			return;
		}
		Section newSection = CommonActionHelper.promptForDestination(theProg,
				theProg.getMessage(TITLE_KEY),
				theProg.getMessage(MESSAGE_KEY),
				theProg.getMessage(NOSECTIONS_KEY),
				2,
				null,
				true);
		// A null section means the user cancelled.
		if (newSection == null) {
			return; // canceled - nothing to do
		}
		// now we're ready to move.
		handleMoveFromSectionPage(param, newSection, theProg);
		// The page is refreshed so the listing shows the move. A refresh failure is only logged.
		try {
			theProg.refreshCurrentPage();
			if (moveSucceeded)
				theProg.writeStatus(theProg.getMessage(SUCCESS_KEY), false);
		} catch (Exception ef) {
			log.error("Couldn't refresh page", ef);
		}
	}

	/**
	 * If the current page is not a program listing or the lookup fails, nothing is moved.
	 */
	public void handleMoveFromSectionPage(String packageID,
			Section newSection,
			AbstractPepperProgram theProg)
	{
		moveSucceeded = false;
		ArrayList packageList = new ArrayList();
		Element programElement;
		Section currentSection = theProg.getCurrentSection();
		SectionPage currentSectionPage = currentSection.getSectionPage();

		// get element for this program
		programElement = null;
		try {
			if (currentSectionPage instanceof ProgramListingSectionPage)
				programElement = ((ProgramListingSectionPage) currentSectionPage).getProgram(packageID);
		} catch (Exception e) {
			log.error("Couldn't get program " + packageID, e);
		}

		if (programElement != null)
			packageList.add(programElement);
		else
			return;

		// Move errors are logged, not thrown; the caller then skips the success status.
		try {
			this.getProgram().getPageMgr().movePackages(
					packageList,
					currentSection,
					newSection);
			moveSucceeded = true;
		} catch (Exception e) {
			log.error("Couldn't move packages", e);
		}
	}
}
