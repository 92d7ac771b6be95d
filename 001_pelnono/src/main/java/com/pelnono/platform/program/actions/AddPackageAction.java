/*
 * Lets the user pick a package file and install it into the program's current section. The work is
 * queued on the Swing event thread. It resets the current process to 0, opens a file chooser
 * filtered to "ppld" files, then hands the chosen file's URL and the current section id to the
 * client manager's package installer, with a status message before and after. A cancelled dialog
 * installs nothing. Install failures are logged and shown in an error dialog.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.GenericFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Add Package
 * Add an package  to the current domain
 */
public class AddPackageAction
    extends PackageAction
{
    /**
     * Last file the user approved; replaced on every successful selection.
     */
    private File currentFile = null;
    /**
     * Created on first use and then reused, so later runs reopen in the directory the user last
     * browsed.
     */
    private JFileChooser chooser = null;

    public static final String ACTION_NAME = "AddPackage";
    /**
     * Message catalog keys for the status text, error dialog title and file filter description.
     */
    private static final String INSTALLING_KEY = "AddPackage.Status.Installing";
    private static final String INSTALLED_KEY = "AddPackage.Status.Installed";
    private static final String INSTALL_ERROR_KEY = "AddPackage.InstallError";
    private static final String PPLD_FILTER_KEY = "AddPackage.PPLDFilter";

    /*
     * Constructor, install my message in the action descriptor
     */
    public AddPackageAction(AbstractPepperProgram binder)
    {
        putValue(NAME, binder.getMessage(ACTION_NAME));
    }

        
    /**
     * Reset the current process, let the user choose a package file
     * and install it into the current section.
     *
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae)
    {

        SwingUtilities.invokeLater(
            new Runnable() {
                    public void run() 
                    {
        
                        ClientManager.getInstance().getGuiServicesProvider().setCurrentProcess(0);

                        // choose a file for adding the package

                        File temp = new File(".");
                        // Only the first run sets the starting directory to the working directory
                        // and installs the filter.
                        if (chooser == null) {
                            chooser = new JFileChooser(temp.getAbsolutePath());
                            ArrayList filters = new ArrayList();
                            filters.add("ppld");
                            chooser.setFileFilter(new GenericFileFilter(getProgram().getMessage(PPLD_FILTER_KEY),filters));
                        }
                        AbstractPepperProgram theProg = getProgram();
                        int returnVal = chooser.showOpenDialog(theProg.getMainFrame());
                        // Cancel or a dialog error both end here without touching status or the
                        // installer.
                        if (returnVal != JFileChooser.APPROVE_OPTION) {
                            return;
                        }

                        // install file
                        currentFile = chooser.getSelectedFile();
                        // The destination is the section current when the user approves the file,
                        // not when the action was fired.
                        String destSectionId = theProg.getCurrentSectionId();
                        try {
                            theProg.writeStatus(theProg.getMessage(INSTALLING_KEY));
                            ClientManager.getInstance().getPackageInstaller().installPackage(currentFile.toURL(), null, destSectionId);
                            theProg.writeStatus(theProg.getMessage(INSTALLED_KEY));
                        }
                        catch (Exception e) {
                            log.error("Error installing package", e);
                            // The dialog text is the exception's own message, which can be null
                            // for some exceptions.
                            JOptionPane.showMessageDialog(theProg.getMainFrame(), e.getMessage(), theProg.getMessage(INSTALL_ERROR_KEY), JOptionPane.ERROR_MESSAGE);
                        }   
                    }
            }
        );
    }

}
