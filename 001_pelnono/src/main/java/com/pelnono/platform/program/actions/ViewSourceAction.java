/*
 * Shows the source of the active page by opening a new browser view on the active view's URL,
 * prefixed with view-source:. The work is queued on the Swing event thread. Any failure is printed
 * and dropped, such as no active view or a view that is not a MozillaBrowserView.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * View the source of the active page
 */
public class ViewSourceAction extends ProgramAbstractAction {

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */    
    public void actionPerformed(ActionEvent e) {
    	
        Runnable sourceViewer = new Runnable(){
            public void run(){
                try{
                    WebBrowserContainer browserContainer = getProgram().getBrowserContainer();
                    WebBrowserView activeView = browserContainer.getActiveView();
                    String url = activeView.getCurrentURL();

                    // transform URL for Mozilla view source
                    url = "view-source:" + url;

                    WebBrowserView theView = browserContainer.createView(null, 1);

                    ((MozillaBrowserView) theView).loadURI(url);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
            
        // invokeLater returns at once; the view is created later on the event dispatch thread.
        SwingUtilities.invokeLater(sourceViewer);   
    }
}
