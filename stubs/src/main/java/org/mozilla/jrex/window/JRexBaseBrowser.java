// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.window;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.ui.JRexCanvas;

/**
 * A browser: keeps its windows (canvases) by peer id, and answers the engine's requests for new
 * windows, titles and sizes. Subclasses override the request methods to place windows their
 * own way.
 */
public class JRexBaseBrowser {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    /** Chrome flag: all the usual window parts. */
    public static final long CHROME_ALL = 0xffeL;
    /** Chrome flag: modal. */
    public static final long CHROME_MODAL = 0x20000000L;
    /** Chrome flag: a dialog. */
    public static final long CHROME_OPENAS_DIALOG = 0x40000000L;
    /** Chrome flag: a window made for the browser's own pages (a dialog here). */
    public static final long CHROME_OPENAS_CHROME = 0x80000000L;
    /** Chrome flag: centred on the screen. */
    public static final long CHROME_CENTER_SCREEN = 0x8000000L;

    /** Every window of every browser, by peer id. */
    private static Hashtable allWindows = new Hashtable();

    /**
     * This browser's windows: Integer peer id to JRexBrowserData.
     */
    protected Hashtable windowTable = new Hashtable();

    /**
     * The root container of the first window.
     */
    protected JComponent rootComponent;

    /**
     * The first window.
     */
    protected Window rootWindow;

    /**
     * The class name, for log lines.
     */
    protected String className = getClass().getName();

    /**
     * Creates a browser with no windows.
     */
    protected JRexBaseBrowser() {
    }

    /**
     * Finds a window of any browser.
     *
     * @param peer a canvas's peer id
     * @return its data, or null
     */
    public static JRexBrowserData findWindow(int peer) {
        return (JRexBrowserData) allWindows.get(Integer.valueOf(peer));
    }

    /**
     * Called once the browser is made.
     *
     * @param comp a root container, or null
     */
    public void init(JComponent comp) {
    }

    /**
     * Puts a canvas into a container of a window, closes the canvas with its window, registers
     * it and packs the window (without showing it).
     *
     * @param browserContainer the container for the canvas
     * @param rootContainer the root container
     * @param window the window
     * @param chromeFlags the chrome flags
     * @param browser the canvas
     * @return the window's data
     */
    public JRexBrowserData setupBrowser(JComponent browserContainer, JComponent rootContainer,
            Window window, long chromeFlags, JRexCanvas browser) {
        browserContainer.setLayout(new BorderLayout());
        browserContainer.add(browser, BorderLayout.CENTER);
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                Iterator itr = getBrowserForWindow(we.getWindow());
                if (itr.hasNext()) {
                    destroyWindow(((JRexCanvas) itr.next()).getJRexPeer());
                }
            }
        });
        JRexBrowserData data = addWindow(browser, browserContainer, rootContainer, window,
                chromeFlags);
        window.pack();
        return data;
    }

    /**
     * Registers a canvas as a window of this browser and tells the window listeners.
     *
     * @param browser the canvas
     * @param parent the container holding it
     * @param rootParent the root container
     * @param window the window
     * @param chromeFlags the chrome flags
     * @return the window's data
     */
    public JRexBrowserData addWindow(JRexCanvas browser, JComponent parent,
            JComponent rootParent, Window window, long chromeFlags) {
        JRexBrowserData data = new JRexBrowserData(this, browser, parent, rootParent, window,
                chromeFlags);
        Integer peer = Integer.valueOf(browser.getJRexPeer());
        windowTable.put(peer, data);
        allWindows.put(peer, data);
        JRexWindowManagerImpl.fireWindowCreated(browser.getJRexPeer());
        return data;
    }

    /**
     * @param window a window
     * @return the canvases of this browser in that window (JRexCanvas)
     */
    public Iterator getBrowserForWindow(Window window) {
        List result = new ArrayList();
        for (Iterator i = windowTable.values().iterator(); i.hasNext();) {
            JRexBrowserData data = (JRexBrowserData) i.next();
            if (data.getWindow() == window) {
                result.add(data.getBrowser());
            }
        }
        return result.iterator();
    }

    /**
     * Closes a window of this browser.
     *
     * @param peer its canvas's peer id
     */
    public void destroyWindow(int peer) {
        JRexBrowserData data = (JRexBrowserData) windowTable.get(Integer.valueOf(peer));
        if (data != null) {
            destroyWindowInternal(data.getWindow(), peer);
        }
    }

    /**
     * Removes and disposes a canvas, and disposes its window when no canvas is left in it
     * (except the first window).
     *
     * @param window the window
     * @param peer the canvas's peer id
     */
    protected void destroyWindowInternal(Window window, int peer) {
        JRexBrowserData data = (JRexBrowserData) windowTable.get(Integer.valueOf(peer));
        removeWindow(peer);
        if (data != null) {
            data.getBrowser().dispose();
        }
        if (window != rootWindow && !getBrowserForWindow(window).hasNext()) {
            window.dispose();
        }
    }

    /**
     * Unregisters a window, telling the window listeners.
     *
     * @param peer its canvas's peer id
     */
    public void removeWindow(int peer) {
        Integer key = Integer.valueOf(peer);
        if (windowTable.containsKey(key)) {
            JRexWindowManagerImpl.fireWindowDisposing(peer);
            windowTable.remove(key);
            allWindows.remove(key);
        }
    }

    /**
     * Makes a dialog holding a new canvas, owned by the parent's window; the engine loads it
     * and shows it.
     *
     * @param parentPeer the peer id of the canvas that asked
     * @param chromeFlags the chrome flags
     * @param isModal true for a modal dialog
     * @return the new canvas's peer id
     */
    protected int makeDialog(int parentPeer, long chromeFlags, boolean isModal) {
        JRexBrowserData parent = findWindow(parentPeer);
        Window owner = parent == null ? null : parent.getWindow();
        JDialog dialog = owner instanceof Dialog ? new JDialog((Dialog) owner)
                : new JDialog((Frame) (owner instanceof Frame ? owner : null));
        dialog.setModal(isModal);
        return makeWindow(dialog, chromeFlags);
    }

    private int makeWindow(Window window, long chromeFlags) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(600, 400));
        if (window instanceof JFrame) {
            ((JFrame) window).setContentPane(panel);
        } else {
            ((JDialog) window).setContentPane(panel);
        }
        JRexCanvas canvas = JRexCanvas.createBrowserComponent();
        JRexBrowserData data = setupBrowser(panel, panel, window, chromeFlags, canvas);
        dressUP(panel, data, 0);
        window.setLocationRelativeTo(window.getOwner());
        return canvas.getJRexPeer();
    }

    /**
     * A page asked for a new window: makes a dialog for chrome requests and a frame otherwise.
     * The engine loads it and shows it.
     *
     * @param parentPeer the peer id of the canvas that asked
     * @param chromeFlags the chrome flags
     * @return the new canvas's peer id, 0 for none
     */
    public int createWindow(int parentPeer, long chromeFlags) {
        if ((chromeFlags & CHROME_OPENAS_CHROME) != 0) {
            return makeDialog(parentPeer, chromeFlags, (chromeFlags & CHROME_MODAL) != 0);
        }
        return makeWindow(new JFrame(), chromeFlags);
    }

    /**
     * Opens a URI in a new window.
     *
     * @param parentPeer the peer id of the canvas that asked
     * @param uri the URI
     * @param loadFlags load flags
     */
    public void openNewWindow(int parentPeer, String uri, int loadFlags) {
        JRexBrowserData data = findWindow(createWindow(parentPeer, CHROME_ALL));
        if (data != null) {
            data.getBrowser().getNavigator().loadURI(uri, loadFlags, null, null, null);
            data.getWindow().setVisible(true);
        }
    }

    /**
     * Opens a URI in a new tab; this browser has no tabs, so in a new window.
     *
     * @param parentPeer the peer id of the canvas that asked
     * @param uri the URI
     * @param loadFlags load flags
     */
    public void openNewTab(int parentPeer, String uri, int loadFlags) {
        openNewWindow(parentPeer, uri, loadFlags);
    }

    /**
     * Adds tool, menu and status bars to a new window; none here.
     *
     * @param mainPanel the window's main container
     * @param browserData the window's data
     * @param mode the mode
     */
    protected void dressUP(JComponent mainPanel, JRexBrowserData browserData, int mode) {
    }

    /**
     * The page's title changed: shows it as the window title.
     *
     * @param browserPeer the canvas's peer id
     * @param title the title
     */
    public void setTitle(int browserPeer, String title) {
        JRexBrowserData data = findWindow(browserPeer);
        if (data == null || title == null) {
            return;
        }
        if (data.getWindow() instanceof Frame) {
            ((Frame) data.getWindow()).setTitle(title);
        } else if (data.getWindow() instanceof Dialog) {
            ((Dialog) data.getWindow()).setTitle(title);
        }
    }

    /**
     * A page asked for a size: sizes the canvas and packs its window.
     *
     * @param browserPeer the canvas's peer id
     * @param dim the size
     */
    public void setSize(int browserPeer, Dimension dim) {
        JRexBrowserData data = findWindow(browserPeer);
        if (data != null) {
            data.getBrowser().setPreferredSize(dim);
            data.getWindow().pack();
        }
    }
}
