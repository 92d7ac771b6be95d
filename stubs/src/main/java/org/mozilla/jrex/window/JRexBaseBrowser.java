// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.window;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.mozilla.jrex.ui.JRexCanvas;

/**
 * A browser: keeps its windows (canvases) by peer id. The engine asks it for new windows, tabs,
 * titles and sizes; a subclass answers those requests, and here they do nothing.
 */
public class JRexBaseBrowser {

    /** Chrome flag: all the usual window parts. */
    public static final long CHROME_ALL = 0xffeL;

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
        JDialog dialog = new JDialog(parent == null ? null : parent.getWindow());
        dialog.setModal(isModal);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(600, 400));
        dialog.setContentPane(panel);
        JRexCanvas canvas = JRexCanvas.createBrowserComponent();
        JRexBrowserData data = setupBrowser(panel, panel, dialog, chromeFlags, canvas);
        dressUP(panel, data, 0);
        dialog.setLocationRelativeTo(dialog.getOwner());
        return canvas.getJRexPeer();
    }

    /**
     * A page asked for a new window, which the engine then loads and shows; none is made here.
     *
     * @param parentPeer the peer id of the canvas that asked
     * @param chromeFlags the chrome flags
     * @return the new canvas's peer id, 0 for none
     */
    public int createWindow(int parentPeer, long chromeFlags) {
        return 0;
    }

    /**
     * Opens a URI in a new window; nothing here.
     *
     * @param parentPeer the peer id of the canvas that asked
     * @param uri the URI
     * @param loadFlags load flags
     */
    public void openNewWindow(int parentPeer, String uri, int loadFlags) {
    }

    /**
     * Opens a URI in a new tab; nothing here.
     *
     * @param parentPeer the peer id of the canvas that asked
     * @param uri the URI
     * @param loadFlags load flags
     */
    public void openNewTab(int parentPeer, String uri, int loadFlags) {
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
     * The page's title changed; nothing here.
     *
     * @param browserPeer the canvas's peer id
     * @param title the title
     */
    public void setTitle(int browserPeer, String title) {
    }

    /**
     * A page asked for a size; nothing here.
     *
     * @param browserPeer the canvas's peer id
     * @param dim the size
     */
    public void setSize(int browserPeer, Dimension dim) {
    }
}
