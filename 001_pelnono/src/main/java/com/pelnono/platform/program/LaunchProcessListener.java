/*
 * Waits for the program of one package id to start, then has it create a page from a file or a set
 * of files and reports the outcome to DownloadManager for the download task. The setters are meant
 * to run before the process starts. processStarted takes the matching program as creator, calls
 * createPage and then removes itself from ProcessMgr. Because this listener is passed to
 * createPage, pageCreated and errorOccurred report how page creation ended.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.Env;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LaunchProcessListener implements ProcessListener,    
PageChangeListener {
    
    private File                file;
    private File[]                    fileList;
    private List                    metadata;
    private String                    packageId;
    private PackageInstance        creator;
    private AbstractPepperProgram    creatorProgram;
    /**
     * Optional; when it is null, page creation and errors are not reported to DownloadManager.
     */
    private DownloadManager.DownloadTask     downloadTask = null;
    private static Log    log = LogFactory.getLog("com.pelnono.platform.program");
    
    
    public LaunchProcessListener(String packageId) {
        this.packageId = packageId;
    }
    
    public void setFile(File file) {
        this.file = file;
    }
    
    public void setFileList(File[] files) {
        this.fileList = files;
    }
    
    public void setMetadata(List metadata) {
        this.metadata = metadata;
    }
    
        public void setDownloadtask(DownloadManager.DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }
    
    /**
     * The creator must also be an AbstractPepperProgram, or the cast fails; DownloadManager
     * receives this cast reference.
     */
    public void setCreator(PackageInstance creator) {
        this.creator = creator;
        this.creatorProgram = (AbstractPepperProgram)creator;
    }
    
    public void createPage() {
        try {
            if (creator != null) {
                // A file list takes precedence over a single file; if neither is set, or there is
                // no creator, nothing is created.
                if (fileList != null) {
                    creator.createPage(fileList, metadata, this);
                } else if (file != null) {
                    creator.createPage(file, metadata, this);
                }
            }
        } catch (Exception e) {
            log.error("Couldn't create page", e);
            handleError(e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.process.ProcessListener#processStarted(com.pelnono.platform.process.ProcessEvent)
     */
    public void processStarted(ProcessEvent event) {
        AbstractPepperProgram theProg = ((PepperProgramProcess)event
                .getProcess()).getProgram();
        // Start events for other packages are ignored and leave this listener registered.
        if (theProg.getPackageId().equals(packageId)) {
            setCreator(theProg);
            createPage();
            try {
                // Unregistering keeps later start events for the same package from creating a
                // second page; a failure to unregister is only logged.
                ProcessMgr.getInstance().removeProcessListener(this);
            } catch (Exception e) {
                log.error(e);
            }
        } 
    }
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.process.ProcessListener#processStopped(com.pelnono.platform.process.ProcessEvent)
     */
    public void processStopped(ProcessEvent event) {
        
    }
    
    public void errorOccurred(Exception e) {
    	handleError(e);
    }

	private void handleError(Exception e) {
		if (downloadTask != null) {
        	DownloadManager.getInstance().pageCreationError(downloadTask, e, creatorProgram);
        }
	}
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.program.PageChangeListener#pageCreated(com.pelnono.platform.program.PageChangeEvent)
     */
    public void pageCreated(PageChangeEvent event) {

    	String pageId = event.getPageId();
        String sectionId = event.getSectionId();
        // Quiet download tasks get no page-created report; an event with neither a page id nor a
        // section id is reported with no URL and no ids.
        if (downloadTask != null && !downloadTask.isQuietMode()) { // if is not quietMode
            if (pageId == null && sectionId == null) {
                DownloadManager.getInstance().pageCreated(downloadTask, null, null, null, null, creatorProgram);
            } else {
                String url = event.getPageUrl();
                // An event URL that is missing or uses the pepper scheme is replaced by one built
                // from the page id, the section id and the creator's package id.
                if (url == null || url.startsWith("pepper://")) {
                    url = Env.makePepperURL(pageId, sectionId, creatorProgram.getPackageId(), true);
                }
                DownloadManager.getInstance().pageCreated(downloadTask, url, pageId, sectionId, event.getPageArg(), creatorProgram);
            }
        } 
    }
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.program.PageChangeListener#pageModified(com.pelnono.platform.program.PageChangeEvent)
     */
    public void pageModified(PageChangeEvent event) {
    }
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.program.PageChangeListener#pageRemoved(com.pelnono.platform.program.PageChangeEvent)
     */
    public void pageRemoved(PageChangeEvent event) {
    }
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.program.PageChangeListener#pageMoved(com.pelnono.platform.program.PageChangeEvent)
     */
    public void pageMoved(PageChangeEvent event) {
    }
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.program.PageChangeListener#pageDisplayed(com.pelnono.platform.program.PageChangeEvent)
     */
    public void pageDisplayed(PageChangeEvent event) {
    }
    
    /* (non-Javadoc)
     * @see com.pelnono.platform.program.PageChangeListener#pageReordered(com.pelnono.platform.program.PageChangeEvent)
     */
    public void pageReordered(PageChangeEvent event) {
    }
    
}
