package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.program.SectionList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared helper methods for actions
 */
public class CommonActionHelper {

    /**
     * Target kinds passed as the type argument. Only PAGE and PACKAGE are tested, so ANY, BOOKMARK
     * and any other value take the default filter.
     */
    public static final int ANY = 0;
    public static final int PAGE = 1;
    public static final int PACKAGE = 2;
    public static final int BOOKMARK = 3;


    /**
     * Logger
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.program.actions");

    private static final String INVALID_PAGE_KEY = "CommonActionHelper.Status.InvalidPage";

    /**
     * Create a list of Pages based on checkbox
     */
    static public List getPagesFromCheckBoxes(AbstractPepperProgram theProg, List infoList){
        List pageList = new ArrayList();
        for (int i=0; i < infoList.size(); i ++) {
            Checked.Info info = (Checked.Info) infoList.get(i);
            try {
                pageList.add(theProg.getPage(info.getId(), info.getSectionId()));
            }
            catch (Exception e) {
                String msg = theProg.getMessageCatalog().getMessage(INVALID_PAGE_KEY, info.getId(), info.getSectionId());
                theProg.writeStatus(msg, true);
                log.error(msg);
                return  null;
            }
        }
        return pageList;
    }     

    /**
     * Create a PageList from the specified info
     *
     * @param ids        An array of Id Strings. These are the ids which are
     *                   needed to get the datafiles
     * @param sectionId  A single string which is the common sectionId for
     *                   all ids in the array.
     */
    static public List getPagesFromIds(AbstractPepperProgram theProg,
                                       String[] ids, String sectionId)
    {
        // Same all-or-nothing rule as getPagesFromCheckBoxes, with one section id shared by every
        // id.
        List pageList = new ArrayList();
        for (int i=0; i < ids.length; i++)
        {
            String id = ids[i];
            try {
                pageList.add(theProg.getPage(id,sectionId));
            }
            catch (Exception e)
            {
                String msg = theProg.getMessageCatalog().getMessage(
                    INVALID_PAGE_KEY, id, sectionId);
                theProg.writeStatus(msg, true);
                log.error(msg);
                return  null;
            }
        }
        return pageList;
    }

    /**
     * Bring up an informational pane if there is nothing to go into the combo.
     *
     * @param message The string we are talking about
     * @param title The title of the pane to display
     */
    static public void showInfoMessage(AbstractPepperProgram theProg, String message, String title) {
        JOptionPane.showMessageDialog(theProg.getMainFrame(), message, title,
                                      JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Determine if there are multiple sections that could be used for an action
     * If so, then allow the user to select one
     * @param title prompt for input
     * @param infoText text shown in the selection dialog
     */
    static public Section promptForDestination(AbstractPepperProgram theProg, String title, String infoText, String errorText, int type, String pageType, boolean screenSource) {

        // With screenSource set, the current section is excluded from the candidates; otherwise no
        // section is excluded as the source.
        Section sourceSection = null;

        if (screenSource) {
            sourceSection = theProg.getCurrentSection();
        }

        List sectionNamesList = getSectionsForAction(theProg, sourceSection, type, pageType);

        Object selectedValue = null;

        // No candidates: the error text is shown and null is returned.
        if (sectionNamesList.size() == 0) {

            // Could not find a visible section to match the procedure
            JOptionPane.showMessageDialog(theProg.getMainFrame(), errorText);
            return null;
        }
        else if ((type == PACKAGE) && (sectionNamesList.size() == 1) && !screenSource) {

            // Do not prompt with a list if there is a single option for packages
            // This may be controversial since it hides an option from the user
            selectedValue = sectionNamesList.get(0);
        }
        else {

            // Ask the user to select one of the possible sections
            // Note this is effectively our menu
            Object[] possibleValues = sectionNamesList.toArray();
            // The first candidate is preselected; cancelling returns null and so does the method.
            selectedValue =
                JOptionPane.showInputDialog(theProg.getMainFrame(),
                                            infoText, title,
                                            JOptionPane.PLAIN_MESSAGE, null,
                                            possibleValues, possibleValues[0]);
        }
        
        if (selectedValue != null) {
            // The chosen value is a section name, and the Section is looked up again by that name.
            return theProg.getSectionByName((String) selectedValue);
        }
        
        return null;
    }

    /**
     * Get a list of all sections which can be used
     * for this purpose
     */
    static public List getSectionsForAction(AbstractPepperProgram theProg, Section sourceSection, int type, String pageType) {

        SectionList sectionList = theProg.getSectionMgr().getSectionList();

        String currentSectionName = "";
        if (sourceSection != null) {
            currentSectionName  = sourceSection.getName();
        }

        List sectionNamesList = new ArrayList();

        Section theSection = null;
        String sectionName = null;
        String sectionId = null;
        SectionPage sectionPage = null;

        for (int i = 0; i < sectionList.size(); i++) {
            theSection = (Section)sectionList.get(i);
            sectionName = theSection.getName();
            sectionId = theSection.getId();
            sectionPage = theSection.getSectionPage();

            if (theSection.isVisible() &&
                sectionPage != null && !sectionPage.isReadOnly()) {

                if (!sectionName.equals(currentSectionName) &&
                    !sectionName.equals("NoTabs") &&
                    !sectionId.equals("data/Deleted")) {

                    switch (type) {
                    case PAGE:
                        if (!sectionPage.isPageTypeSupported(pageType)) {
                            // Skips adding this section and moves on to the next one.
                            continue;
                        }
                        break;

                    default:
                        if (builtinPage(sectionPage)) { 
                            continue;
                        }
                        break;
                    }

                    // If it makes it through all of the filters
                    // Then add the section name to the list
                    sectionNamesList.add(sectionName);
                }
            }
        }
        return sectionNamesList;
    }

    /**
     * Get a list of all Packages and their sections which can be used
     * for this purpose
     */
    static public PackageSections getPackagesAndSections(String pageType) {

        // The two lists in the result are parallel: package name i belongs with section list i.
        // Programs with no usable section are left out of both lists.
        PackageSections response = new PackageSections();
        Iterator procList = ProcessMgr.getInstance().getProcessEntries();

        while (procList.hasNext()) {
            PepperProgramProcess process = (PepperProgramProcess)procList.next();
            AbstractPepperProgram program = process.getProgram();
            // Each program is filtered only by visibility, read-only state and pageType, with no
            // source or builtin exclusions.
            List sections = CommonActionHelper.getSectionList(program, pageType);
            if (sections.size() > 0) {
                response.addPackageName(program.getProgramConfig().getDisplayName());
                response.addSectionList(sections);
            }
        }                                                                                                                        
        return response;
    }

    /**
     * Get a list of  all sections
     * for this package which can be used for this pageType
     */
    static public List getSectionList(AbstractPepperProgram theProg, String pageType) {

        SectionList sectionList = theProg.getSectionMgr().getSectionList();
        List sectionNamesList = new ArrayList();

        Section theSection = null;
        String sectionName = null;
        SectionPage sectionPage = null;

        for (int i = 0; i < sectionList.size(); i++) {

            theSection = (Section)sectionList.get(i);

            if (theSection.isVisible()) {
                sectionName = theSection.getName();
                // The section page is read from the section that getSectionByName returns for this
                // name.
                sectionPage = theProg.getSectionByName(sectionName).getSectionPage();

                // A section with no section page never passes the inner test, so only existing,
                // writable pages that support pageType are listed.
                if ((sectionPage == null) || !sectionPage.isReadOnly()) {
                    if (sectionPage != null  && sectionPage.isPageTypeSupported(pageType)) {
                        sectionNamesList.add(sectionName);
                    }
                 }
            }
        }
        return sectionNamesList;
    }

    /**
     * Get AbstractPepperProgram instance for the passed package name << bizarre but the only info
     * we have is this string
     */
    static public AbstractPepperProgram getProgram(String packageName) {
        // Matches on the display name; the first process whose program matches wins, and null is
        // returned when none does.
        Iterator procList = ProcessMgr.getInstance().getProcessEntries();
        while (procList.hasNext()) {
            PepperProgramProcess process = (PepperProgramProcess)procList.next();
            AbstractPepperProgram program = process.getProgram();
            if (program.getProgramConfig().getDisplayName().equals(packageName)) {
                return program;
            }
        }
        return null;
    }

    /*
     * Determine if a page is considered builtin and thus
     * ineligible for the menu or not.
     *
     * A page is considered builtin if the root element has an
     * attr called builtin.
     */
    private static boolean builtinPage(SectionPage page) {
        // A null page counts as not builtin.
        if (page == null) {
            return false;
        }
        String value = page.getRootAttrValue("builtin");
        // Any builtin attribute on the root marks the page as builtin, whatever its value.
        if (value == null) {
            return false;
        }
        return true;
    }

    /*
     * Local utility class used to return package names together with
     * their section lists
     */
    static class PackageSections {
        /**
         * Callers add one name and one section list per package so the indexes stay aligned; the
         * getters return the live lists.
         */
        private List sectionLists = new ArrayList();
        private List packageNames = new ArrayList();

        public PackageSections() {}

        public void addPackageName(String name) {
            packageNames.add(name);
        }

        public List getPackageNames() {
            return packageNames;
        }

        public void addSectionList(List sections) {
            sectionLists.add(sections);
        }
        public List getSectionLists() {
            return sectionLists;
        }
    }
}
