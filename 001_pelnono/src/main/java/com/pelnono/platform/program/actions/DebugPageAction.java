/*
 * Prints the current page's JDOM document as text to standard output, on the Swing event thread
 * through invokeLater.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.PepperPage;
import com.pelnono.platform.xml.JDOMUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.jdom.Document;

public class DebugPageAction extends ProgramAbstractAction {
    public void actionPerformed(ActionEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    String result = null;

                    // If the current page is not a PepperPage, the cast fails and the catch below
                    // logs the error.
                    Document theDoc = ((PepperPage) getProgram()
                        .getCurrentPage()).getPageData();
                    // The text is built while holding the document's own lock, so code that locks
                    // the same document cannot change it mid-conversion.
                    synchronized (theDoc) {
                        result = JDOMUtils.docToString(theDoc);
                    }

                    System.out.println(result);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        });
    }
}
