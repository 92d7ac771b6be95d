/*
 * Starts a download of a stored URL when the action fires, running the transfer on a new thread so
 * the calling thread returns at once. The URL is either set directly or taken from an HTML
 * anchor's href. The package type and the download-page flag are passed unchanged to
 * DownloadContentHandler. A failure is logged and reported in an error dialog whose texts come
 * from the program's message catalog.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.DownloadContentHandler;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.w3c.dom.html.HTMLAnchorElement;

public class DownloadTargetAction extends DelegatedAction
{
    private String targetURL;
    private static final String SRC_ATTR = "src";
    private String packageType;
    /**
     * Defaults to true, so the download page is shown unless setShowDownloadPage(false) is called
     * first.
     */
    private boolean showDownloadPage = true;
    private static final String DOWNLOAD_ERROR_KEY = "DownloadTarget.error";
    private static final String DOWNLOAD_ERROR_TITLE_KEY = "DownloadTarget.error.title";

    public DownloadTargetAction()
    {
        // Leaves packageType null until setPackageType supplies one.
        this(null);
    }

    public DownloadTargetAction(String packageType)
    {
        this.packageType = packageType;
        putValue(NAME, AbstractPepperProgram.getCommonStrings().getString("DownloadMusic"));
    }

    public void setShowDownloadPage(boolean show)
    {
        showDownloadPage = show;
    }

    public void setPackageType(String packageType)
    {
        this.packageType = packageType;
    }

    public void setTargetURL(String targetURL)
    {
        this.targetURL = targetURL;
    }

    public void setAnchorElement(HTMLAnchorElement anchorElement)
    {
        targetURL = anchorElement.getHref();
    }

    public void actionPerformed(ActionEvent event)
    {
        if (targetURL == null)
        {
            // No target to download
            return;
        }
        // A new handler is made for each action event, so two downloads started one after the
        // other do not share one.
        final DownloadContentHandler handler = new DownloadContentHandler();

        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    // targetURL is read when the thread runs, not when the event fired.
                    handler.downloadTarget("*", targetURL, showDownloadPage, packageType);
                }
                catch (Exception e)
                {
                    log.error("Couldn't download target url "
                            + targetURL, e);
                    JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                            getProgram().getMessage(DOWNLOAD_ERROR_KEY),
                            getProgram().getMessage(DOWNLOAD_ERROR_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        //Invoke in a new thread so we don't block the UI thread
        thread.start();
    }
}
