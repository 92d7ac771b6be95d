/*
 * Moves to the previous or next page based on the constructor's type; any value other than
 * TYPE_PREV, not only TYPE_NEXT, shows the next page.
 */
package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;

public class ViewNavAction extends ProgramAbstractAction {
    public static int TYPE_PREV = 0;
    public static int TYPE_NEXT = 1;

    private int m_type = TYPE_PREV;

    public ViewNavAction(int type) {
        m_type = type;
    }

    public void actionPerformed(ActionEvent e) {
        if(m_type == TYPE_PREV)
            getProgram().showPreviousPage();
        else
            getProgram().showNextPage();
    }
}
