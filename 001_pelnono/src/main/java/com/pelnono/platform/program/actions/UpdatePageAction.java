/*
 * Writes a batch of path/value pairs into a page's XML document. The event must carry a parameter
 * array of alternating path and value entries. Each pair goes to
 * PageUpdateManager.updateDocIfDifferent, and the document is then stored back on the page, all
 * while holding the document's lock.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.PageUpdateManager;
import com.pelnono.platform.util.Roaster;

import java.awt.event.ActionEvent;

import org.jdom.Document;

/**
 * Update page data
 */

public class UpdatePageAction extends ProgramAbstractAction {
    private Page page;

    public UpdatePageAction(Page page){
        if(page == null){
            throw new IllegalArgumentException("Page must not be null");
        }
        this.page = page;
    }

    public void actionPerformed(ActionEvent event) {
        //
        // Alter the model using the supplied array of paths and values
        //
        if (event instanceof ActionEventWithParams == false) {
            log.error("ChangeMailSettingsAction requires an ActionEventWithParams");
            return;
        }
        
        ActionEventWithParams evt = (ActionEventWithParams) event;
        String[] params = evt.getParamArray();

        if(params == null){
            log.error("Param array must not be null");
            return;
        }
        // An odd length would leave a path without a value, so the whole batch is rejected. For
        // example, three entries log an error and change nothing.
        if(params.length % 2 != 0){
            log.error("Param array length must be a multiple of 2 (xpath, value tuples)");
            return;
        }

        Document doc = page.getPageData();

        try {
            synchronized(doc) {
                int i = 0;
                while (i < params.length) {
                    String path = params[i++];
                    String value = params[i++];

                    // Any path containing the substring "password" has its value passed through
                    // Roaster.roast before it is written.
                    if (path.indexOf("password") > -1)
                        value = Roaster.roast(value);

                    PageUpdateManager.updateDocIfDifferent(doc, path, value,
                            null, null);
                }

                page.setPageData(doc);
            }
        } catch (Exception e) {
            log.error("Error updating mail settings", e);
        }
    }
}
