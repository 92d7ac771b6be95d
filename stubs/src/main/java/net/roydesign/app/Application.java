/*
 * Stand-in for MRJAdapter's Application (net.roydesign), which no registry serves. There is no
 * Mac application menu or Mac application event here: the menu items are plain Swing items and
 * the listeners are never called.
 */
package net.roydesign.app;

import java.awt.event.ActionListener;

/**
 * The running application as the Mac sees it: its application menu items and events.
 */
public class Application {

    private static Application instance;

    private final AboutJMenuItem aboutItem = new AboutJMenuItem();
    private final PreferencesJMenuItem preferencesItem = new PreferencesJMenuItem();
    private final QuitJMenuItem quitItem = new QuitJMenuItem();

    private Application() {
    }

    /**
     * @return the one application object
     */
    public static synchronized Application getInstance() {
        if (instance == null) {
            instance = new Application();
        }
        return instance;
    }

    /**
     * Adds a listener for the Mac's "open application" event, which is never sent here.
     *
     * @param listener the listener
     */
    public void addOpenApplicationListener(ActionListener listener) {
    }

    /**
     * Adds a listener for the Mac's "open document" event, which is never sent here.
     *
     * @param listener the listener
     */
    public void addOpenDocumentListener(ActionListener listener) {
    }

    /**
     * Adds a listener for the Mac's "print document" event, which is never sent here.
     *
     * @param listener the listener
     */
    public void addPrintDocumentListener(ActionListener listener) {
    }

    /**
     * @return the "About" menu item
     */
    public AboutJMenuItem getAboutJMenuItem() {
        return aboutItem;
    }

    /**
     * @return the "Preferences" menu item
     */
    public PreferencesJMenuItem getPreferencesJMenuItem() {
        return preferencesItem;
    }

    /**
     * @return the "Quit" menu item
     */
    public QuitJMenuItem getQuitJMenuItem() {
        return quitItem;
    }
}
