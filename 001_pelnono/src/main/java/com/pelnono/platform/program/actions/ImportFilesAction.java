/*
 * Swing action that asks the user for files and folders to import, then expands them into a flat
 * file list and hands that list to a FileImporter under a progress bar. On Windows it uses a
 * multi-select JFileChooser built inside a privileged action; on other platforms it uses
 * PepperImportDialog. An optional preview component is cleared before each dialog is shown. A
 * static flag shared by every instance stops a second dialog from opening while one is pending.
 * DoImport then expands each chosen directory recursively with the same filter types, sets the
 * importer's file list and runs it.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.ImagePreview;
import com.pelnono.guiutils.MusicPreview;
import com.pelnono.guiutils.PepperImportDialog;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.GenericFileFilter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

/**
 * Each instance holds one filter, importer and preview component, all fixed by the constructor.
 */
public class ImportFilesAction extends ProgramAbstractAction {

    // Description used for file filter
    private String filterDesc = null;

    private boolean preview = false;

    // List of File extensions to accept
    protected List filterTypes = null;

    // File importer that does the actual import
    protected FileImporter importer = null;

    // GUI Services Provider
    protected GuiServicesProvider gsp = null;

    protected String path = null;

    protected String error = null;

    /**
     * May be null. On the JFileChooser path it is also cast to PropertyChangeListener, so a
     * non-null previewer must implement that interface there.
     */
    protected JComponent previewer = null;

    /**
     * Passed to PepperImportDialog and to Env.getDefaultUserDirectory, which picks the chooser's
     * starting folder.
     */
    protected int importType = 0;

    /**
     * Static, so the guard covers all ImportFilesAction instances at once, not just this one.
     */
    private static boolean isDisplayed = false;

    /**
     * Constructor
     */
    public ImportFilesAction(AbstractPepperProgram program, List filterTypes, String filterDesc, FileImporter importer, JComponent previewer,
            int importType) {
        super();

        // Configure the import Filter
        this.filterTypes = filterTypes;
        this.filterDesc = filterDesc;

        // Set the importer
        this.importer = importer;

        this.previewer = previewer;

        // Get GSP
        this.gsp = program.getGSP();

        this.importType = importType;

    }

    /**
     * @see AbstractAction#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent ae) {
        // The flag is set before invokeLater, so a second click queued before the Runnable runs is
        // also ignored.
        if (isDisplayed) {
            return;
        }

        isDisplayed = true;

        // Ask user for file(s) to import...
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // List of files selected
                    List files = null;

                    // Non-Windows path: the custom dialog gets the previewer itself, so there is
                    // no accessory or listener wiring here.
                    if (!Env.isWindows()) {
                        // Use PepperImportDialog instead of JFileChooser
                        // Clear out old Image Previewer file
                        if (previewer != null) {
                            if (previewer instanceof ImagePreview) {
                                ((ImagePreview) previewer).clear();
                            } else if (previewer instanceof MusicPreview) {
                                ((MusicPreview) previewer).clear();
                            }
                        }

                        // Results are read right after show() returns. A cancel resets the guard
                        // and leaves without importing.
                        PepperImportDialog dialog = new PepperImportDialog(getProgram().getMainFrame(), getProgram().getMessage("ImportDialog.Title"), filterTypes, previewer, true, importType);
                        dialog.pack();
                        dialog.setLocationRelativeTo(getProgram().getMainFrame());
                        dialog.show();
                        if (dialog.wasCancelled()) {
                            isDisplayed = false;
                            return;
                        }
                        // Get Files to Add
                        files = dialog.getFilesToAdd();
                    } else {
                        // A null start directory makes the wrapper use the no-argument
                        // constructor. The real start folder is set a few lines below from
                        // importType.
                        JFileChooser chooser = (JFileChooser) AccessController.doPrivileged(new JFileChooserConstructorPrivAction(null));

                        GenericFileFilter filter = new GenericFileFilter(filterDesc, filterTypes);
                        chooser.setFileFilter(filter);
                        chooser.setFileHidingEnabled(true);
                        chooser.setDialogTitle(getProgram().getMessage("ImportDialog.Title"));

                        // Start at default user directory
                        chooser.setCurrentDirectory(new File(Env.getDefaultUserDirectory(importType)));
                        // Use OPEN Dialog Style
                        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                        // Set Approve Button Text
                        chooser.setApproveButtonText("Add");

                        // Directories can be chosen so that DoImport can expand them into the
                        // files they contain.
                        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

                        // Allow multiple File selection
                        chooser.setMultiSelectionEnabled(true);

                        // The preview is cleared first so a file from the previous dialog does not
                        // show. It then becomes the accessory and listens to the chooser's
                        // property changes to follow the selection.
                        if (previewer != null) {
                            // Clear out old Image Previewer file
                            if (previewer instanceof ImagePreview) {
                                ((ImagePreview) previewer).clear();
                            } else if (previewer instanceof MusicPreview) {
                                ((MusicPreview) previewer).clear();
                            }

                            // Set the Image preview
                            chooser.setAccessory(previewer);
                            // Add the ImagePreview component as a listener
                            chooser.addPropertyChangeListener((PropertyChangeListener) previewer);
                        }

                        // Show dialog
                        // Note Approve and Open Option are the same...
                        int returnVal = chooser.showOpenDialog(getProgram().getMainFrame());

                        // If file chosen, do something here
                        if (returnVal == JFileChooser.APPROVE_OPTION) {

                            // Approve with no selection returns here without resetting the flag
                            // directly; the finally block does that.
                            File[] selFiles = chooser.getSelectedFiles();
                            int size = selFiles.length;

                            if (size == 0) {
                                return;
                            }

                            // Get an ArrayList of Files
                            files = new ArrayList(size);
                            for (int i = 0; i < size; i++) {
                                files.add(selFiles[i]);
                            }
                        } else {
                            // Cancelled
                            isDisplayed = false;
                            return;
                        }
                    }

                    // We are done with FileChooser, allow it to be
                    // displayed again...
                    isDisplayed = false;

                    // Perform the import
                    gsp.showProgressBar(new DoImport(files), getProgram().getMessage("ImportFiles.ProgressTitle"), true, true);
                } finally {
                    // Runs on every exit, including early returns and exceptions from the dialogs,
                    // so the action can never stay locked.
                    isDisplayed = false;
                }
            }
        });
    }

    /**
     * Simple Runnable that does the actual import operation
     */
    class DoImport implements Runnable {

        /**
         * Mix of plain files and directories exactly as the user chose them.
         */
        private List theFiles = null;

        public DoImport(List theFiles) {
            this.theFiles = theFiles;
        }

        /**
         * Runs through gsp.showProgressBar and checks CancellableThread before each entry and once
         * more before importing, so a cancel stops it without touching the importer.
         */
        public void run() {

            gsp.writeStatus(getProgram().getMessage("ImportFiles.Searching"));

            final ArrayList results = new ArrayList();

            int size = theFiles.size();
            File file = null;
            List files = null;
            for (int i = 0; i < size; i++) {
                // Check for cancelled
                if (CancellableThread.isThreadCancelled()) {
                    return;
                }

                file = (File) theFiles.get(i);
                // Directories go through FileUtils with filterTypes. Plain files are added as
                // chosen, without re-checking the filter here.
                if (file.isDirectory()) {
                    // Search this directory
                    files = FileUtils.getRecursiveDirListing(file, filterTypes);

                    // A null or empty listing adds nothing. For example, one chosen file plus a
                    // folder holding three matching files gives four results.
                    if (files != null && files.size() > 0) {
                        results.addAll(files);
                    }

                } else {
                    // Add this file to results
                    results.add(file);
                }
            }

            // Check for cancelled
            if (CancellableThread.isThreadCancelled()) {
                return;
            }

            // If there are files to import run the importer or just write
            // status
            if (results != null && results.size() > 0) {
                // The importer receives the whole expanded list and runs on this same thread,
                // after the progress bar is switched to a determinate bar starting at zero.
                importer.setFileList(results);

                gsp.setProgressBarIndeterminate(false);
                gsp.setProgressBarValue(0);

                // Continuing the example above, the status line reads "Found 4 to add".
                gsp.writeStatus("Found " + results.size() + " to add");
                importer.run();
            } else {
                gsp.writeStatus("No files found");
            }
        }
    }

    // Wrapper classes that construct and show a JFileChooser
    // inside a privileged action
    static final class JFileChooserConstructorPrivAction implements PrivilegedAction {

        /**
         * Starting folder for the chooser, or null for the default.
         */
        private String sdir;

        public JFileChooserConstructorPrivAction(String startingDir) {
            this.sdir = startingDir;
        }

        /**
         * Runs inside AccessController.doPrivileged, so the chooser is built with this code's own
         * permissions.
         */
        public Object run() {
            if (sdir != null) {
                return new JFileChooser(sdir);
            } else {
                return new JFileChooser();
            }
        }
    }

    /**
     * Shows an existing chooser inside a privileged action and boxes the dialog's return code as
     * an Integer.
     */
    static final class JFileChooserShowDialogPrivAction implements PrivilegedAction {

        private JFileChooser chooser;
        private Component parent;
        private String buttonText;

        public JFileChooserShowDialogPrivAction(JFileChooser chooser, Component parent, String buttonText) {
            this.chooser = chooser;
            this.parent = parent;
            this.buttonText = buttonText;
        }

        public Object run() {
            // With no button text it shows a standard open dialog; otherwise showDialog uses the
            // text as the approve button label.
            if (buttonText == null) {
                return new Integer(chooser.showOpenDialog(parent));
            } else {
                return new Integer(chooser.showDialog(parent, buttonText));
            }
        }
    }
}
