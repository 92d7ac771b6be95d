/*
 * Shows an About dialog: the page design/about.html is resolved against the program's templates
 * jar URL, loaded into an editor pane and shown in an information message box over the main frame.
 * Without a program nothing happens, and any failure while building the URL or loading the page is
 * logged instead of shown.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

/**
 * Show the About page
 */
public class AboutAction
    extends ProgramAbstractAction
{
    
    /**
     * Shows the about page from the templates jar in a message dialog.
     *
     * @param ae ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {

        if ((getProgram() != null) &&
            (getProgram() instanceof AbstractPepperProgram))
        {
            AbstractPepperProgram app = getProgram();
            try {
                URL jarURL = app.getTemplatesJarURL();
                URL aboutURL = new URL(jarURL, "design/about.html");
                // The JEditorPane(URL) constructor throws IOException when the page cannot be
                // read, so an absent page ends in the catch below with no dialog.
                JEditorPane pane = new JEditorPane(aboutURL);
                JOptionPane.showMessageDialog(app.getMainFrame(),
                                              pane,
                                              "About",
                                              JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception e) {
                log.error("Couldn't create URL for about page", e);
            }
            return;
        }
        else
        {
            return;
        }
    }
}
