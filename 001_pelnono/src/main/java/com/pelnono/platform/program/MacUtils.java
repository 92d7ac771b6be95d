/*
 * Sets macOS-specific Swing system properties and registers handlers with the net.roydesign
 * Application singleton. An open-document event hands its file to ClientManager for processing,
 * and the Quit menu item exits the JVM. The Preferences and About items open the "data/Settings"
 * and "data/Help" binder pages. The open-application and print-document events are only logged.
 */
package com.pelnono.platform.program;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import net.roydesign.app.AboutJMenuItem;
import net.roydesign.app.Application;
import net.roydesign.app.PreferencesJMenuItem;
import net.roydesign.app.QuitJMenuItem;
import net.roydesign.event.ApplicationEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MacUtils {


    /**
     * Static because the anonymous listeners below log through it; its category is the package
     * name rather than the class.
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.program");


    /**
     * Each call registers a fresh set of listeners on the shared Application instance.
     */
    public static void initOSXHooks() {



        // use the menubar in the upper left of the screen, except on OSX 10.2
        if (!System.getProperty("os.version").startsWith("10.2")) {
            // The screen menu bar is skipped when os.version starts with "10.2", for example
            // "10.2.8", and enabled for a value such as "10.4.11".
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }
        System.setProperty("apple.awt.showGrowBox", "true");


        Application app = Application.getInstance();

        //
        // add OSX application listeners
        //
        app.addOpenApplicationListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.info("got open application event: " + e);
            }
        });
        app.addOpenDocumentListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.debug("got open document event: " + e);
                // The cast assumes the library delivers an ApplicationEvent here; any other
                // ActionEvent would throw ClassCastException outside the try block.
                ApplicationEvent evt = (ApplicationEvent)e;
                File file = evt.getFile();
                file.getName();
                try {

                    // Any exception from processing is logged together with the file, so a bad
                    // document does not propagate out of the event handler.
                    ClientManager.getInstance()
                                 .processInputFile(file);


                } catch (Exception ee) {
                    log.error("Couldn't process input file " + file, ee);
                }
            }
        });
        app.addPrintDocumentListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.info("got print document event: " + e);
            }
        });
        QuitJMenuItem quit = app.getQuitJMenuItem();
        quit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                log.debug("got quit event from menu item");
                // Quitting ends the JVM at once with status 0, and this code runs no further
                // cleanup.
                System.exit(0);
            }
        });
        if (!QuitJMenuItem.isAutomaticallyPresent()) {
        }

        PreferencesJMenuItem prefs = app.getPreferencesJMenuItem();
        // A handler is attached only when the library reports the item as automatically present in
        // the application menu; otherwise no Preferences action is registered here.
        if (PreferencesJMenuItem.isAutomaticallyPresent()) {
            prefs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    ClientManager m = ClientManager.getInstance();
                    m.showBinderPage("data/Settings");
                }
            });
        }
        AboutJMenuItem about = app.getAboutJMenuItem();
        // The same presence rule as Preferences applies: without an automatically present About
        // item, Help is not wired up.
        if (AboutJMenuItem.isAutomaticallyPresent()) {
            about.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    ClientManager m = ClientManager.getInstance();
                    m.showBinderPage("data/Help");
                }
            });
        }
    }


}
