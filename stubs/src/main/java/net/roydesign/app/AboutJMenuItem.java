/*
 * Stand-in for MRJAdapter's AboutJMenuItem (net.roydesign), which no registry serves: a plain Swing
 * menu item, as there is no Mac application menu here.
 */
package net.roydesign.app;

import javax.swing.JMenuItem;

/**
 * The "About" item of the application menu.
 */
public class AboutJMenuItem extends JMenuItem {

    /**
     * Creates the item.
     */
    public AboutJMenuItem() {
        super("About");
    }

    /**
     * Tells whether the system shows this item by itself.
     *
     * @return false: there is no Mac application menu here
     */
    public static boolean isAutomaticallyPresent() {
        return false;
    }
}
