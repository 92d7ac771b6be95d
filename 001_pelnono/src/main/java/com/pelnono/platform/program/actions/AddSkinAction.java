/*
 * Lets the user pick a skinpack file and installs it. When the action fires, the work is queued on
 * the Swing event thread. There it shows a file chooser limited by ZipFilter and passes the chosen
 * file's URL to the ClientManager's package installer. Localized status text is written before and
 * after the install. A failure is logged and shown in an error dialog.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Provides an action which will launch a dialog to allow the user to add a new skin for their book.
 * 
 */
public class AddSkinAction extends PackageAction {
    // //////////////////////////////////////////////////////////////////////
    // //
    // Instance Data Members //
    // //////////////////////////////////////////////////////////////////////

    private File currentFile = null;
    /**
     * Created on the first action and reused afterwards, so later dialogs open in the directory
     * the user last browsed.
     */
    private JFileChooser chooser = null;

    // //////////////////////////////////////////////////////////////////////
    // //
    // Localized Message Keys //
    // //////////////////////////////////////////////////////////////////////

    private static final String INSTALLING_KEY = "AddSkin.Status.Installing";

    private static final String INSTALLED_KEY = "AddSkin.Status.Installed";

    private static final String INSTALL_ERROR_KEY = "AddSkin.InstallError";

    private static final String SKIN_FILTER_KEY = "AddSkin.SkinFilter";


    // //////////////////////////////////////////////////////////////////////
    // //
    // AbstractAction Implementation Methods //
    // //////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent event) {
    	// actionPerformed returns at once, and the chooser and install run later on the event
    	// dispatch thread.
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
                File temp = new File(".");
                if ( chooser == null ) {
                    chooser = new JFileChooser(temp.getAbsolutePath());
                    chooser.setFileFilter(new ZipFilter(AddSkinAction.this));
                } 

                AbstractPepperProgram theProg = getProgram();

                // open the file selector to choose a skin jar to upload
                int returnVal = chooser.showOpenDialog(theProg.getMainFrame());
                // Cancel or a chooser error ends the action with no install and no status message.
                if ( returnVal != JFileChooser.APPROVE_OPTION ) {
                    return;
                }

                currentFile = chooser.getSelectedFile();

                try {
                    theProg.writeStatus(theProg.getMessage(INSTALLING_KEY));

                        // An exception from the URL conversion or the install skips the installed
                        // status. It is caught below, logged, and its message is shown in a dialog
                        // titled with the INSTALL_ERROR_KEY text.
                        ClientManager.getInstance()
                                    .getPackageInstaller()
                                    .installSkinpack(currentFile.toURL());

                    theProg.writeStatus(theProg.getMessage(INSTALLED_KEY));

                } catch (Exception e) {
                    log.error("Error installing skin", e);
                    JOptionPane.showMessageDialog(theProg.getMainFrame(), e.getMessage(), theProg
                            .getMessage(INSTALL_ERROR_KEY),
                            JOptionPane.ERROR_MESSAGE);
                }
                
            }
        });
    }


    // //////////////////////////////////////////////////////////////////////
    // //
    // Protected/Private Nested Classes //
    // //////////////////////////////////////////////////////////////////////

    static class ZipFilter extends FileFilter {
    	private final AddSkinAction addSkinAction;

		ZipFilter(AddSkinAction addSkinAction) {
			this.addSkinAction = addSkinAction;
		}

		public boolean accept(File f) {
            if ( f.isDirectory() ) { return true; }
            // The prefix check is case-sensitive, but the extension is lowercased. So
            // "skinpack-x.ZIP" is shown, while "Skinpack-x.zip" is not.
            if ( f.getName().startsWith("skinpack") ) {
                String extension = getExtension(f);
                if ( extension != null ) {
                    if ( extension.equals("zip") ) { return true; }
                }
                return false;
            }

            return false;
        }

        public String getDescription() {
            // The text is looked up through the owning action's program each time it is asked for.
            return addSkinAction.getProgram().getMessage(SKIN_FILTER_KEY);
        }

        /*
         * Get the extension of a file.
         */
        public String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            // Needs a dot that is neither first nor last. ".zip" gives null (dot at 0), "a." gives
            // null, and "a.Zip" gives "zip".
            if ( i > 0 && i < s.length() - 1 ) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }

    }
}
