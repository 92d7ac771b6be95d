package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Execute a "Choose Color" command
 * Let the user pick a color and store it in the given element of the current page
 */
public class ChooseColorAction
    extends ProgramAbstractAction
{
    private static final String CHOOSE_COLOR_TITLE = "ChooseColor.Title";

    /**
     * Name of the child of the page root element that stores the color.
     */
    String elementName = null;

    public ChooseColorAction(String elementName) {
        this.elementName = elementName;
    }
    /**
     *
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae)
    {

        AbstractPepperProgram prog = getProgram();

        // the result is ignored, the color is chosen in any case
        if (!prog.saveDataHandleErrors()) {
        }
             
        // need to synchronize on the page object since it may be changed elsewhere
        Page page = prog.getCurrentPage();
        Document theDoc = page.getPageData();
        Color currentColor = null;
        Color newColor = null;

        // Locking the document keeps the read, the dialog and the write of the color element
        // together against other code that synchronizes on the same document.
        synchronized(theDoc) {

            Element rootEl = theDoc.getRootElement();
            Element colorEl = rootEl.getChild(elementName);

            currentColor = Color.BLACK;
            if (colorEl != null) {
                try {
                    // The text is read as hex RGB, so "ff0000" gives red; text that fails to parse
                    // is logged and black is used.
                    currentColor = new Color(Integer.parseInt(colorEl.getText(), 16));
                }
                catch(Exception e) {
                    log.error("Invalid color value "+colorEl.getText()+
                              " in page element "+elementName);
                }
            }
            else {
                // A missing element is created and attached before the dialog, so it remains,
                // empty, even if the user cancels.
                colorEl = new Element(elementName);
                rootEl.addContent(colorEl);
            }
            newColor = JColorChooser.showDialog(prog.getMainFrame(),
                                                prog.getMessage(CHOOSE_COLOR_TITLE),
                                                currentColor);
            if (newColor != null) {
                // getRGB includes alpha, so an opaque red gives "ffff0000"; substring(2) drops the
                // alpha byte and stores "ff0000".
                colorEl.setText(Integer.toHexString(newColor.getRGB()).substring(2));
            }
        } // synchronized

        // A cancelled dialog returns null, so nothing is saved or refreshed.
        if (newColor != null) {
            if (!prog.saveDataHandleErrors()) {
                return;
            }
            prog.refreshCurrentPage();
        }
    }
}
