/*
 * Copies a set of files into a directory the user picks, showing a progress bar and asking before
 * overwriting existing files. A triggering event carries page ids, which the program, cast to
 * DataExporter, turns into files; doExport(List) receives the files themselves. doExport shows the
 * directory dialog on the event thread and hands a FileExporter to the GuiServicesProvider's
 * progress bar. FileExporter copies each file through a SecureCopy run under
 * AccessController.doPrivileged. The overwrite flags and numPhotos are instance fields shared by
 * the dialog step, the exporter and the copies, and they are reset at the start of each export.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.PepperImportDialog;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.DataExporter;
import com.pelnono.platform.util.CopyListener;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NumberFormatter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

public class ExportAction extends ProgramAbstractAction
{
    /**
     * File-type filters handed to the export dialog.
     */
    protected List filterTypes = null;
	protected GuiServicesProvider gsp = null;
    protected String path = null;
    protected String error = null;
    /**
     * Passed unchanged to PepperImportDialog.
     */
    protected int exportType=0;
    /**
     * Static, so while any ExportAction's dialog step is pending, actionPerformed on every
     * instance returns at once; it is cleared when the dialog step ends, before copying starts.
     */
    private static boolean isDisplayed = false;
    private AbstractPepperProgram program = null;
    /**
     * While true, each existing destination file triggers a prompt; Yes All or No All clears it
     * for the rest of the export.
     */
    private boolean promptForOverwrite = true;
    /**
     * Answer from the latest prompt, or the standing answer once Yes All or No All stopped
     * prompting; each SecureCopy reads it to decide whether to replace an existing file.
     */
    private boolean overwrite = false;
    /**
     * Count of items to export, set on the event thread and read by FileExporter for its first
     * status line.
     */
    private int numPhotos = 0;

    /**
     * Creates a new ExportAction object.
     */
    public ExportAction(AbstractPepperProgram program,List filterTypes,int exportType)
    {
        this.filterTypes=filterTypes;
        this.gsp = program.getGSP();
        this.exportType = exportType;
        this.program = program;
    }

	/**
	 * @see javax.swing.Action#actionPerformed(ActionEvent)
	 */
    public void actionPerformed(ActionEvent event)
    {
        // Ignores repeat triggers while an export dialog is already pending.
        if (isDisplayed)
        {
            return;
        }
        // Plain ActionEvents carry no page ids and do nothing here.
        if (event instanceof ActionEventWithParams)
        {
            ActionEventWithParams aep = (ActionEventWithParams)event;
            String[] pageIds = aep.getParamArray();
            // With no pages selected, the user gets an informational message instead of an empty
            // export.
            if (pageIds == null || pageIds.length == 0)
            {
                CommonActionHelper.showInfoMessage(program,program.getMessage("Export.message"),program.getMessage("Export.title"));
                return;
            }

            doExport(null,pageIds);

        }
    }
    public void doExport(List filesToExport)
    {
    	doExport(filesToExport,null);
    }
    /**
     * When filesToExport is null, pageIds must be non-null, because its length gives the count.
     * isDisplayed is set before queuing, so a second event arriving before the dialog opens is
     * already ignored.
     */
    private void doExport(final List filesToExport,final String[] pageIds) 
    {
        isDisplayed=true;
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            String title = null;
                            // For example, three page ids give numPhotos 3 and the plural title
                            // formatted with 3; a single item uses the singular title.
                            numPhotos = filesToExport==null ? pageIds.length : filesToExport.size();
                        	if (numPhotos > 1)
                            {
                                title = program.getMessageCatalog()
                                            .getMessage("ExportDialog.TitleMultiple",
                                                numPhotos);
                            }
                            else
                            {
                                title = program.getMessage("ExportDialog.TitleSingle");
                            }
                            // Reset so that a Yes All or No All from an earlier export does not
                            // carry over.
                            promptForOverwrite = true;
                            overwrite = false;

                            PepperImportDialog dialog = new PepperImportDialog(program.getMainFrame(),
                                                                        title, filterTypes, null, true,
                                                                        exportType, false);

                            dialog.pack();
                            dialog.setLocationRelativeTo(program.getMainFrame());
                            dialog.show();

                            // Cancelling ends the export without touching any files.
                            if (dialog.wasCancelled())
                            {
                                isDisplayed = false;
                                return;
                            }

                            File destDir = dialog.getExportDirectory();

                            isDisplayed=false;

                            // The file list is resolved inside FileExporter, so page ids become
                            // files only when the progress bar runs it.
                            gsp.showProgressBar(new FileExporter(destDir,filesToExport,pageIds),
                                                program.getMessage("ExportFiles.ProgressTitle"),
                                                true, true);
                        }
                        finally
                        {
                            // Clears the guard even if building or showing the dialog throws, so
                            // later events are not locked out.
                            isDisplayed = false;
                        }
                    }
                });
    }




    /**
     * Runnable driven by the progress bar: it resolves the files, then copies each one into
     * destDir under the source's own name, stopping on cancellation or at the first copy error.
     */
    class FileExporter implements Runnable
    {
        private File destDir = null;
        private String[] pageIds = null;
        private List filesToExport = null;

        public FileExporter(File destDir,List filesToExport,String[] pageIds)
        {
            this.destDir = destDir;
            this.pageIds = pageIds;
            this.filesToExport = filesToExport;
        }

        public void run()
        {
            program.getGSP().setProgressBarIndeterminate(false);
            program.getGSP().setProgressBarValue(0);
            program.getGSP()
                .writeStatus("Exporting " + numPhotos + " files...");
            int size=0;
            List theFiles=null;
            if (pageIds != null)
            {
                // For page-id exports the program must implement DataExporter, or this cast throws
                // ClassCastException.
                DataExporter exporter=(DataExporter)program;
                theFiles=exporter.getExportFiles(pageIds);
            }
            else
            {
                theFiles=filesToExport;
            }
            size = theFiles.size();
            File sourceFile = null;
            File destFile = null;
            GuiServicesProvider gsp=program.getGSP();
            int i = 0;
            if (theFiles != null && size > 0)
            {
                // Cancellation is checked before every file and again just before each copy.
                for(i = 0; i < size && !CancellableThread.isThreadCancelled(); i++)
                {
                    // The status shows a 1-based position; for example, the third of five files is
                    // reported with 3 and 5.
                    gsp.writeStatus(program.getMessageCatalog().getMessage("ExportDialog.Exporting",i+1,size),true,false);
                    try
                    {
                        sourceFile = (File)theFiles.get(i);
                        // Missing sources are skipped with a warning instead of aborting the
                        // export.
                        if (!sourceFile.exists())
                        {
                            log.warn("file does not exist:" + sourceFile.getPath());
                            continue;
                        }
                    }
                    catch(Exception e)
                    {
                        log.error("error creating file=" + (theFiles.get(i)));
                        continue;
                    }
                    try
                    {
                        // Files keep their names, so two sources with the same name map to one
                        // destination, and the second copy then meets the overwrite prompt.
                        destFile = new File(destDir,sourceFile.getName());
                        if (CancellableThread.isThreadCancelled()) return;
                        // SecureCopy reports failure by returning the exception instead of
                        // throwing it, so both failure paths end in handleException and skip the
                        // remaining files.
                        Object result=AccessController.doPrivileged(new SecureCopy(sourceFile,destFile,i+1,size));
                        if (result != null && result instanceof Exception)
                        {
                            Exception e = (Exception)result;
                            handleException(e);
                            return;
                        }
                    }
                    catch(Exception ef)
                    {
                        handleException(ef);
                        return;
                    }
                }
            }
        }
        /**
         * Logs on the calling thread, then shows the error dialog on the event thread; the message
         * is captured first because the anonymous Runnable can use only final locals.
         */
        private void handleException(Exception e)
        {
            log.error("error exporting",e);
            final String errMsg=e.getMessage();
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        JOptionPane.showMessageDialog(program.getMainFrame(),
                            program.getMessageCatalog().getMessage("Export.ErrorMsg",errMsg),
                            program.getMessage("Export.ErrorTitle"),
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            );

        }
    }
    /**
     * Copies one file, asking on the event thread whether to overwrite an existing destination,
     * and reports progress through the CopyListener callbacks.
     */
    class SecureCopy implements PrivilegedAction,CopyListener {
        private File source, dest;
        GuiServicesProvider gsp=null;
        int fileIndex=0,totalFiles=0;
        String filePrefixString=null;
        private String totalSizeString=null;
        int numChunks=0;
        int currentChunkCount=0;

        Object[] overwriteOptions=null;

        SecureCopy (File source, File dest,int fileIndex,int totalFiles) {
            this.source = source;
            this.dest=dest;
            this.gsp=program.getGSP();
            this.fileIndex=fileIndex;
            this.totalFiles=totalFiles;
            // The label and total size are computed once, at construction, and reused by every
            // progress callback.
            filePrefixString=program.getMessageCatalog().getMessage("ExportDialog.FileLabel",fileIndex,totalFiles);
            totalSizeString=NumberFormatter.formatBytes(source.length());

        }
        
        public Object run() {
            try{
                //create dest file if necessary
                if (dest.exists()) {

                    if (promptForOverwrite)
                    {
                        // invokeAndWait blocks this worker thread until the user answers, so
                        // overwrite is set before it is read below.
                        SwingUtilities.invokeAndWait(
                            new Runnable()
                            {
                                public void run()
                                {
                                    boolean multiple=false;
                                    overwrite=false;
                                    // A single-file export and the last file of a batch get plain
                                    // Yes/No; every other file also offers Yes All and No All.
                                    if ((totalFiles<=1) || (fileIndex==totalFiles))
                                    {
                                        multiple=false;
                                        overwriteOptions=new Object[] {"Yes","No"}; 
                                    }
                                    else
                                    {
                                        multiple=true;
                                        overwriteOptions=new Object[] {"Yes","Yes All","No","No All"}; 
                                    }
                                    // Returns the index of the chosen option, or -1 when the
                                    // dialog is closed; -1 leaves overwrite false, so closing
                                    // counts as No.
                                    int result=JOptionPane.showOptionDialog(
                                        program.getMainFrame(),
                                        new String[] {"File exists:",dest.getPath(),"Do you want to overwrite it?"},
                                        "File Exists",
                                        JOptionPane.DEFAULT_OPTION,
                                        JOptionPane.WARNING_MESSAGE,
                                        null,
                                        overwriteOptions,
                                        "No"
                                    ); 
                                    // Index 0 is Yes in both option sets; in the four-option set,
                                    // 1 is Yes All, 2 is No and 3 is No All, while in the
                                    // two-option set 1 is No.
                                    if (result==0) // Yes option
                                    {
                                        overwrite=true;
                                    }
                                    else
                                    {
                                        if (multiple)
                                        {
                                            if (result==1) // Yes All option
                                            {
                                                promptForOverwrite=false;
                                                overwrite=true;
                                            }
                                            else if (result==2) // No option
                                            {
                                              
                                                overwrite=false;
                                            }
                                            else if (result==3) // No All option
                                            {
                                                promptForOverwrite=false;
                                                overwrite=false;
                                            }

                                        }
                                        else // not multiple
                                        {
                                            if (result==1)
                                            {
                                                overwrite=false;
                                            }
                                        }
                                    }
                                }
                            }
                        );
                    }
                    // Also reached without a prompt once Yes All or No All has set
                    // promptForOverwrite to false, reusing that answer.
                    if (!overwrite)
                    {
                        log.debug("skipping file because it exists "+dest.getPath());
                        return null;
                    }
                    else
                    {
                        log.debug("overwriting file "+ dest.getPath());
                        // The existing file is deleted and recreated empty before copying.
                        dest.delete();
                        dest.createNewFile();
                    }
                }
                else
                {
                    dest.createNewFile();
                }

                // The progress maximum is the number of whole 64 KiB chunks; for example, a
                // 200000-byte file gives 3, because integer division drops the remainder.
                numChunks=(int)(source.length()/65536L);
                gsp.setProgressBarMax(numChunks);
                gsp.setProgressBarValue(0);

                // Copies in 65536-byte blocks, with this object as the listener.
                FileUtils.copyFile(source,new FileOutputStream(dest),65536,true,this);

                return null;
            }catch(Exception e){
                // Any failure, including one from the prompt or from file creation, is returned
                // for FileExporter to report.
                return e;
            }
        }
        public void copyStarted()
        {

        }
        public void bytesCopied(long bytesCopied)
        {
            gsp.writeStatus(filePrefixString+" wrote "+
                NumberFormatter.formatBytes(bytesCopied)+" of "+totalSizeString);
            // The bar advances by one per bytesCopied callback, measured against the chunk count
            // set in run.
            currentChunkCount++;
            gsp.setProgressBarValue(currentChunkCount);
            
        }
        public void copyComplete(int status)
        {
            gsp.writeStatus(filePrefixString +" "+
                program.getMessageCatalog().getMessage("ExportDialog.WriteComplete",totalSizeString));
        }
        /**
         * Always false, so copies are never stopped through the listener; cancellation is checked
         * only in FileExporter.
         */
        public boolean shouldStop()
        {
            return false;
        }
    }

}
