/*
 * Opens a find dialog on the event thread when the action fires. The dialog is created and centred
 * on the main frame the first time, then kept and reused afterwards.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.FindDialog;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class FindDialogAction extends ProgramAbstractAction
{
    /**
     * Created lazily on first use and kept, so later opens are not recentred.
     */
    private FindDialog dialog;

    public void actionPerformed(ActionEvent event)
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    AbstractPepperProgram prog = getProgram();
                    if (dialog==null) {
                         // Create the dialog once, owned by the program's main frame
                         dialog = new FindDialog(prog.getMainFrame(),prog.getMessage("Find.title"),
                                        true, prog.getMessageCatalog());
                         dialog.pack();
                         dialog.setLocationRelativeTo(prog.getMainFrame());
                     } else {
                         // On reuse, the dialog is reinitialised and its text is selected instead
                         // of being rebuilt.
                         dialog.reInit();
                         dialog.selectAllText();
                     }
                     dialog.show();
                }
            }
        );
    }
}
