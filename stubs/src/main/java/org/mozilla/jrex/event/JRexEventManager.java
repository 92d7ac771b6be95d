// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Keyboard actions that work inside every browser view. A key pressed in a canvas runs the
 * action registered for it here, unless the canvas's window already binds that key itself.
 */
public class JRexEventManager {

    private static Hashtable actions = new Hashtable();

    /**
     * Registers an action for a key stroke.
     *
     * @param keyStroke the key stroke
     * @param action the action
     */
    public static void addAction(KeyStroke keyStroke, ActionListener action) {
        if (keyStroke != null && action != null) {
            actions.put(keyStroke, action);
        }
    }

    /**
     * Runs the action registered for a key event from a canvas, if any, and consumes the event.
     * Used by the canvases.
     *
     * @param e the key event
     * @return true when an action ran
     */
    public static boolean processKey(KeyEvent e) {
        KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);
        ActionListener action = (ActionListener) actions.get(keyStroke);
        if (action == null) {
            return false;
        }
        JRootPane rootPane = SwingUtilities.getRootPane(e.getComponent());
        if (rootPane != null
                && rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(keyStroke) != null) {
            return false;
        }
        action.actionPerformed(new ActionEvent(e.getComponent(), ActionEvent.ACTION_PERFORMED,
                null, e.getWhen(), e.getModifiers()));
        e.consume();
        return true;
    }
}
