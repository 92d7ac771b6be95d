/*
 * Swing frame that installs its own root pane when constructed, so key bindings registered on that
 * root pane reach both Swing and JRex.
 */
package com.pelnono.platform.program;

import java.awt.Robot;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.event.JRexEventManager;

/**
 * Custom frame class for Pepper program GUI interfaces. Its root pane
 * also registers every keyboard action with the JRex event manager.
 * 
 */
public class KeeperFrame extends JFrame {

    static Log log = LogFactory.getLog("com.pelnono.platform.program");
    Robot robot = null;

    public KeeperFrame(String title) {
        super(title);
        KeeperRootPane rp = new KeeperRootPane();
        setRootPane(rp);
    }

    public class KeeperRootPane extends JRootPane {

        public void registerKeyboardAction(ActionListener action,
                String command, KeyStroke keyStroke, int condition) {
            // The Swing binding is made first; the keystroke and listener are then added to JRex,
            // and the command and condition are not passed on.
            super.registerKeyboardAction(action, command, keyStroke, condition);
            JRexEventManager.addAction(keyStroke, action);
        }

        public void registerKeyboardAction(ActionListener action,
                KeyStroke keyStroke, int condition) {
            // Delegates with a null command, so the JRex registration happens only in the
            // four-argument overload.
            registerKeyboardAction(action, null, keyStroke, condition);
        }
    }
}
