// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.events.EventImpl;
import org.mozilla.jrex.dom.JRexDocumentImpl;
import org.mozilla.jrex.event.JRexEventManager;
import org.mozilla.jrex.event.context.ContextMenuEvent;
import org.mozilla.jrex.event.context.ContextMenuEventConstants;
import org.mozilla.jrex.event.context.ContextMenuListener;
import org.mozilla.jrex.event.history.HistoryEvent;
import org.mozilla.jrex.event.history.HistoryListener;
import org.mozilla.jrex.event.progress.ProgressEvent;
import org.mozilla.jrex.event.progress.ProgressListener;
import org.mozilla.jrex.event.progress.StateChangeEventParam;
import org.mozilla.jrex.event.progress.StatusChangeEventParam;
import org.mozilla.jrex.event.uricontent.URIContentListener;
import org.mozilla.jrex.io.JRexInputStream;
import org.mozilla.jrex.io.JRexStreamListener;
import org.mozilla.jrex.liveconnect.PageScript;
import org.mozilla.jrex.navigation.WebNavigation;
import org.mozilla.jrex.selection.JRexSelection;
import org.mozilla.jrex.window.JRexBaseBrowser;
import org.mozilla.jrex.window.JRexBrowserData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A browser view: a component that shows pages in a Swing JEditorPane (HTML as Swing renders
 * it, no plug-ins; page script runs in Rhino, see PageScript), with its own navigator and
 * session history. Its listeners are told on the Swing event thread how loads go (progress),
 * how the history moves, about content the view does not show, and about context menu
 * requests. Links fire a DOM "click" on the page's DOM first; a listener that prevents its
 * default keeps the view where it is.
 */
public class JRexCanvas extends JPanel {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    private static int lastPeer = 0;

    /** The pane that shows the page. */
    JEditorPane pane;

    /** The HTML kit of the pane. */
    HTMLEditorKit kit;

    private JScrollPane scroller;
    private int peer;
    private Navigator navigator;
    private Vector historyListeners = new Vector();
    private Vector progressListeners = new Vector();
    private Vector contextMenuListeners = new Vector();
    private URIContentListener uriContentListener;
    private JRexFindConfig findConfig;

    /**
     * Creates a view with a new peer id, showing nothing.
     */
    protected JRexCanvas() {
        super(new BorderLayout());
        synchronized (JRexCanvas.class) {
            peer = ++lastPeer;
        }
        kit = new HTMLEditorKit();
        kit.setAutoFormSubmission(false);
        pane = new JEditorPane();
        pane.setEditable(false);
        pane.setEditorKit(kit);
        pane.addHyperlinkListener(new Links());
        pane.addMouseListener(new ContextMenus());
        pane.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                JRexEventManager.processKey(e);
            }
        });
        scroller = new JScrollPane(pane);
        add(scroller, BorderLayout.CENTER);
        setBackground(Color.white);
        navigator = new Navigator(this);
    }

    /**
     * @return a new view
     */
    public static JRexCanvas createBrowserComponent() {
        return new JRexCanvas();
    }

    /**
     * @return the view's id, unique among all views
     */
    public int getJRexPeer() {
        return peer;
    }

    /**
     * @return the navigator that loads pages into this view
     */
    public WebNavigation getNavigator() {
        return navigator;
    }

    /**
     * @return the script of the page shown
     */
    public PageScript getPageScript() {
        return navigator.getScript();
    }

    /**
     * Gives the page the keyboard focus, or lets it go.
     *
     * @param focus true to take the focus
     */
    public void SetFocusPeer(boolean focus) {
        if (focus) {
            pane.requestFocusInWindow();
        }
    }

    /**
     * Gives the page the keyboard focus.
     */
    public void requestFocus() {
        pane.requestFocus();
    }

    /**
     * Moves the mouse pointer to the middle of the view.
     *
     * @param force move it even when the view is not showing
     * @throws AWTException if the pointer cannot be moved here
     */
    public void MovePointer(boolean force) throws AWTException {
        if (force || isShowing()) {
            Point p = getLocationOnScreen();
            new Robot().mouseMove(p.x + getWidth() / 2, p.y + getHeight() / 2);
        }
    }

    /**
     * Reads a URL on a new thread and hands its bytes to a listener: onStartRequest with the
     * headers, onDataAvailable for each chunk, then onStopRequest (0 on success).
     *
     * @param url the URL
     * @param listener the listener
     */
    public void asyncOpen(final String url, final JRexStreamListener listener) {
        String current = navigator.getCurrentURI();
        final String referer = current.startsWith("about:") ? null : current;
        new Thread("JRex asyncOpen " + peer) {
            public void run() {
                URLConnection conn;
                InputStream in;
                try {
                    conn = open(new URL(url), referer, null, null);
                    in = conn.getInputStream();
                } catch (IOException e) {
                    log.info("cannot open " + url + ": " + e);
                    listener.onStopRequest(url, Navigator.NS_ERROR_FAILURE, false, null,
                            Navigator.NS_ERROR_FAILURE);
                    return;
                }
                stream(conn, in, listener, conn.getURL().toString(), referer);
            }
        }.start();
    }

    /**
     * Prints the page.
     *
     * @param showPrintDialog let the user choose the printer first
     * @param showProgress show a dialog while printing
     * @throws PrinterException if printing fails
     */
    public void print(boolean showPrintDialog, boolean showProgress) throws PrinterException {
        pane.print(null, null, showPrintDialog, null, null, showPrintDialog || showProgress);
    }

    /**
     * Finds text in the page from the selection on, and selects it.
     *
     * @param config what to find, and how
     * @return true when found
     */
    public boolean find(JRexFindConfig config) {
        findConfig = config;
        return findNext();
    }

    /**
     * Finds the text of the last find again.
     *
     * @return true when found
     */
    public boolean findAgain() {
        return findConfig != null && findNext();
    }

    /**
     * @return the last find's configuration, or null
     */
    public JRexFindConfig getFindConfig() {
        return findConfig;
    }

    private boolean findNext() {
        String needle = findConfig.getSearchString();
        javax.swing.text.Document doc = pane.getDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return false;
        }
        if (needle == null || needle.length() == 0) {
            return false;
        }
        boolean back = findConfig.isFindBackwards();
        int found = search(text, needle, back ? pane.getSelectionStart() - 1 : pane.getSelectionEnd());
        if (found < 0 && findConfig.isWrapFind()) {
            found = search(text, needle, back ? text.length() : 0);
        }
        if (found < 0) {
            return false;
        }
        pane.select(found, found + needle.length());
        pane.getCaret().setSelectionVisible(true);
        try {
            Rectangle r = pane.modelToView(found);
            if (r != null) {
                pane.scrollRectToVisible(r);
            }
        } catch (BadLocationException e) {
            log.debug("find: cannot scroll to " + found);
        }
        return true;
    }

    private int search(String text, String needle, int from) {
        int n = needle.length();
        int step = findConfig.isFindBackwards() ? -1 : 1;
        for (int i = Math.min(from, text.length() - n); i >= 0 && i <= text.length() - n; i += step) {
            if (text.regionMatches(!findConfig.isMatchCase(), i, needle, 0, n)
                    && (!findConfig.isEntireWord()
                            || ((i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                            && (i + n == text.length() || !Character.isLetterOrDigit(text.charAt(i + n)))))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text component edit commands act on: the form field of the page that had the focus
     * last (as Swing's own text actions see it, so a menu button taking the focus keeps it),
     * else the page.
     */
    private JTextComponent editTarget() {
        Component f = LAST_FOCUSED.get();
        return f != null && SwingUtilities.isDescendingFrom(f, this) ? (JTextComponent) f : pane;
    }

    /** Swing's last focused text component. */
    private static final LastFocused LAST_FOCUSED = new LastFocused();

    private static class LastFocused extends TextAction {
        LastFocused() {
            super("last-focused");
        }

        JTextComponent get() {
            return getFocusedComponent();
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
        }
    }

    /**
     * @return true when text is selected
     */
    public boolean canCopy() {
        JTextComponent t = editTarget();
        return t.getSelectionStart() != t.getSelectionEnd();
    }

    /**
     * Copies the selected text to the clipboard.
     */
    public void copy() {
        editTarget().copy();
    }

    /**
     * @return true when text is selected in an editable field
     */
    public boolean canCut() {
        JTextComponent t = editTarget();
        return t.isEditable() && t.getSelectionStart() != t.getSelectionEnd();
    }

    /**
     * Moves the selected text of a field to the clipboard.
     */
    public void cut() {
        editTarget().cut();
    }

    /**
     * @return true when an editable field has the focus and the clipboard holds text
     */
    public boolean canPaste() {
        if (!editTarget().isEditable()) {
            return false;
        }
        try {
            return getToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pastes the clipboard's text into the focused field.
     */
    public void paste() {
        editTarget().paste();
    }

    /**
     * Selects all text.
     */
    public void selectAll() {
        JTextComponent t = editTarget();
        t.selectAll();
        t.getCaret().setSelectionVisible(true);
    }

    /**
     * Clears the selection.
     */
    public void selectNone() {
        JTextComponent t = editTarget();
        t.select(t.getSelectionEnd(), t.getSelectionEnd());
    }

    /**
     * @return the selection
     */
    public JRexSelection getSelection() {
        return new JRexSelection(pane.getSelectedText());
    }

    /**
     * Saves the page to a file: the source as it was loaded for "text/html", the page's text
     * for "text/plain". The listener is told of the start and the stop (status 0 when saved).
     *
     * @param fileName the file
     * @param dataPath the folder for the page's files, made if missing
     * @param outputContentType "text/html" or "text/plain"
     * @param encodingFlags unused
     * @param wrapColumn unused
     * @param listener told of the start and the stop, or null
     */
    public void saveCurrentDocument(String fileName, String dataPath, String outputContentType,
            int encodingFlags, int wrapColumn, final ProgressListener listener) {
        final String uri = new File(fileName).toURI().toString();
        tellSave(listener, uri, StateChangeEventParam.STATE_START, Navigator.NS_OK);
        int status = Navigator.NS_OK;
        try {
            String[] source = navigator.getSource();
            String text = "text/plain".equalsIgnoreCase(outputContentType)
                    ? navigator.getContentString("text/plain", 0) : source[0];
            File file = new File(fileName);
            if (dataPath != null) {
                new File(dataPath).mkdirs();
            }
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(file), source[2]);
            try {
                out.write(text);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            log.error("cannot save the page to " + fileName, e);
            status = Navigator.NS_ERROR_FAILURE;
        }
        tellSave(listener, uri, StateChangeEventParam.STATE_STOP, status);
    }

    private void tellSave(final ProgressListener listener, final String uri, final int state,
            final int status) {
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            public void run() {
                listener.onStateChange(new ProgressEvent(peer, ProgressEvent.STATE_CHANGE,
                        new StateChangeEventParam(state | StateChangeEventParam.STATE_IS_REQUEST
                                | StateChangeEventParam.STATE_IS_NETWORK, status), false, uri,
                        status, state == StateChangeEventParam.STATE_START));
            }
        });
    }

    /**
     * Stops loading and drops the view's listeners.
     */
    public void dispose() {
        navigator.stop(WebNavigation.STOP_ALL);
        historyListeners.clear();
        progressListeners.clear();
        contextMenuListeners.clear();
        uriContentListener = null;
    }

    /**
     * @param listener told how the session history moves
     */
    public void addHistoryListener(HistoryListener listener) {
        historyListeners.add(listener);
    }

    /**
     * @param listener a history listener to drop
     */
    public void removeHistoryListener(HistoryListener listener) {
        historyListeners.remove(listener);
    }

    /**
     * @param listener told how page loads go
     */
    public void addProgressListener(ProgressListener listener) {
        progressListeners.add(listener);
    }

    /**
     * @param listener a progress listener to drop
     */
    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Sets the one listener asked about content, replacing any earlier one.
     *
     * @param listener the listener
     */
    public void addURIContentListener(URIContentListener listener) {
        uriContentListener = listener;
    }

    /**
     * Drops the content listener.
     */
    public void removeURIContentListener() {
        uriContentListener = null;
    }

    /**
     * @param listener told of context menu requests
     */
    public void addContextMenuListener(ContextMenuListener listener) {
        contextMenuListeners.add(listener);
    }

    /**
     * @param listener a context menu listener to drop
     */
    public void removeContextMenuListener(ContextMenuListener listener) {
        contextMenuListeners.remove(listener);
    }

    /**
     * Adds a listener for blocked pop-up windows. Page script here opens no windows, so
     * nothing keeps or calls it.
     *
     * @param listener the listener
     */
    public void AddPopupBlockedListener(EventListener listener) {
    }

    URIContentListener getURIContentListener() {
        return uriContentListener;
    }

    void post(Runnable r) {
        EventQueue.invokeLater(r);
    }

    void callOnEventThread(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            try {
                EventQueue.invokeAndWait(r);
            } catch (Exception e) {
                log.error("event thread call failed", e);
            }
        }
    }

    void fireProgress(ProgressEvent e) {
        Object[] all = progressListeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ProgressListener l = (ProgressListener) all[i];
            try {
                switch (e.getEventType()) {
                case ProgressEvent.STATE_CHANGE:
                    l.onStateChange(e);
                    break;
                case ProgressEvent.PROGRESS_CHANGE:
                    l.onProgressChange(e);
                    break;
                case ProgressEvent.LOCATION_CHANGE:
                    l.onLocationChange(e);
                    break;
                case ProgressEvent.STATUS_CHANGE:
                    l.onStatusChange(e);
                    break;
                default:
                    l.onLinkStatusChange(e);
                }
            } catch (RuntimeException ex) {
                log.error("progress listener failed on " + e, ex);
            }
        }
    }

    /**
     * Tells the history listeners; false when one of them refuses.
     */
    boolean fireHistory(int type, Object param) {
        HistoryEvent e = new HistoryEvent(peer, type, param);
        boolean go = true;
        Object[] all = historyListeners.toArray();
        for (int i = 0; i < all.length; i++) {
            HistoryListener l = (HistoryListener) all[i];
            try {
                switch (type) {
                case HistoryEvent.ADD_ENTRY:
                    l.addEntry(e);
                    break;
                case HistoryEvent.GO_BACK:
                    go &= l.goBack(e);
                    break;
                case HistoryEvent.GO_FORWARD:
                    go &= l.goForward(e);
                    break;
                case HistoryEvent.RELOAD:
                    go &= l.reload(e);
                    break;
                case HistoryEvent.GO_TO_INDEX:
                    go &= l.goToIndex(e);
                    break;
                default:
                    go &= l.purge(e);
                }
            } catch (RuntimeException ex) {
                log.error("history listener failed on " + e, ex);
            }
        }
        return go;
    }

    /**
     * Opens a connection; jar: files are read uncached, so changed jars show at once.
     */
    URLConnection open(URL url, String referer, InputStream postData, InputStream headers)
            throws IOException {
        URLConnection conn = url.openConnection();
        if ("jar".equals(url.getProtocol())) {
            conn.setUseCaches(false);
        }
        if (referer != null && conn instanceof HttpURLConnection) {
            conn.setRequestProperty("Referer", referer);
        }
        if (headers != null) {
            BufferedReader lines = new BufferedReader(new InputStreamReader(headers, "ISO-8859-1"));
            String line;
            while ((line = lines.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    conn.setRequestProperty(line.substring(0, colon).trim(),
                            line.substring(colon + 1).trim());
                }
            }
        }
        if (postData != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = postData.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.close();
        }
        return conn;
    }

    /**
     * Hands a response to a stream listener, on the calling thread.
     */
    void stream(URLConnection conn, InputStream in, JRexStreamListener listener, String uri,
            String referer) {
        int status = Navigator.NS_OK;
        try {
            Hashtable info = new Hashtable();
            Map fields = conn.getHeaderFields();
            for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
                Map.Entry field = (Map.Entry) i.next();
                if (field.getKey() != null && field.getValue() != null) {
                    StringBuffer value = new StringBuffer();
                    for (Iterator v = ((List) field.getValue()).iterator(); v.hasNext();) {
                        value.append(value.length() > 0 ? ", " : "").append(v.next());
                    }
                    info.put(field.getKey(), value.toString());
                }
            }
            if (!info.containsKey("Content-Type") && conn.getContentType() != null) {
                info.put("Content-Type", conn.getContentType());
            }
            if (!info.containsKey("Content-Length") && conn.getContentLength() >= 0) {
                info.put("Content-Length", String.valueOf(conn.getContentLength()));
            }
            if (referer != null) {
                info.put("Referer", referer);
            }
            if (!listener.onStartRequest(uri, Navigator.NS_OK, true, null, info)) {
                status = Navigator.NS_BINDING_ABORTED;
            } else {
                byte[] buf = new byte[8192];
                int off = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (!listener.onDataAvailable(uri, Navigator.NS_OK, true, null,
                            new JRexInputStream(buf, n), off, n)) {
                        status = Navigator.NS_BINDING_ABORTED;
                        break;
                    }
                    off += n;
                }
            }
        } catch (IOException e) {
            log.info("reading " + uri + " failed: " + e);
            status = Navigator.NS_ERROR_FAILURE;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                log.debug("closing " + uri, e);
            }
        }
        listener.onStopRequest(uri, status, false, null, status);
    }

    /**
     * Builds the Swing document of an HTML page (off the event thread).
     */
    HTMLDocument newHTMLDocument(String uri, String html) throws IOException {
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            doc.setBase(new URL(uri));
        } catch (MalformedURLException e) {
            log.debug("no base for " + uri);
        }
        try {
            kit.read(new StringReader(html), doc, 0);
        } catch (BadLocationException e) {
            throw new IOException(e.getMessage());
        }
        return doc;
    }

    /**
     * Shows a page: an HTML document, or plain text when view is null.
     */
    void show(HTMLDocument view, String text, String uri) {
        if (view != null) {
            if (pane.getEditorKit() != kit) {
                pane.setEditorKit(kit);
            }
            pane.setDocument(view);
        } else {
            pane.setContentType("text/plain");
            pane.setText(text);
        }
        final int hash = uri.indexOf('#');
        final String ref = hash < 0 ? null : uri.substring(hash + 1);
        post(new Runnable() {
            public void run() {
                scroller.getViewport().setViewPosition(new Point(0, 0));
                if (ref != null) {
                    pane.scrollToReference(ref);
                }
            }
        });
    }

    /**
     * Shows why a page could not be loaded.
     */
    void showError(String uri, String message) {
        if (pane.getEditorKit() != kit) {
            pane.setEditorKit(kit);
        }
        pane.setText("<html><body><h3>Cannot load this page</h3><p>" + Navigator.escape(uri)
                + "</p><p>" + Navigator.escape(message) + "</p></body></html>");
    }

    /**
     * Tells the browser that manages this view the page's title.
     */
    void titleChanged(String title) {
        JRexBrowserData data = JRexBaseBrowser.findWindow(peer);
        if (data != null) {
            try {
                data.getBaseBrowser().setTitle(peer, title);
            } catch (RuntimeException e) {
                log.error("setTitle failed for view " + peer, e);
            }
        }
    }

    /**
     * Asks this view's browser for a new window, then loads the URI into it and shows it.
     */
    void openInNewWindow(String uri, long chromeFlags, String referer, Dimension size) {
        JRexBrowserData mine = JRexBaseBrowser.findWindow(peer);
        if (mine == null) {
            navigator.loadURI(uri, 0, referer, null, null);
            return;
        }
        int newPeer = mine.getBaseBrowser().createWindow(peer, chromeFlags);
        JRexBrowserData data = JRexBaseBrowser.findWindow(newPeer);
        if (data == null) {
            log.error("no window made for " + uri);
            return;
        }
        // without a size from the opener, the engine sizes the window to its content
        data.getBaseBrowser().setSize(newPeer, size != null ? size : new Dimension(600, 400));
        data.getBrowser().getNavigator().loadURI(uri, 0, referer, null, null);
        if (!data.getWindow().isVisible()) {
            data.getWindow().setVisible(true);
        }
    }

    private String resolve(Object href) {
        try {
            return new URL(((HTMLDocument) pane.getDocument()).getBase(), href.toString()).toString();
        } catch (Exception e) {
            return href.toString();
        }
    }

    private Node findNode(String tag, String attr, Object value, Node otherwise) {
        NodeList nodes = navigator.getDocument().getElementsByTagName(tag);
        for (int i = 0; value != null && i < nodes.getLength(); i++) {
            if (value.toString().equals(((Element) nodes.item(i)).getAttribute(attr))) {
                return nodes.item(i);
            }
        }
        return otherwise;
    }

    /**
     * Follows links, hands form submissions to the navigator and reports the link under the
     * pointer.
     */
    class Links implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e instanceof FormSubmitEvent) {
                submit((FormSubmitEvent) e);
                return;
            }
            String uri = e.getURL() != null ? e.getURL().toString() : e.getDescription();
            if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                linkStatus(uri);
            } else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                linkStatus("");
            } else if (uri != null) {
                follow(e, uri);
            }
        }

        private void linkStatus(String uri) {
            fireProgress(new ProgressEvent(peer, ProgressEvent.LINK_STATUS_CHANGE,
                    new StatusChangeEventParam(uri), false, uri, Navigator.NS_OK, false));
        }

        private void submit(FormSubmitEvent e) {
            String action = e.getURL().toString();
            String referer = navigator.getCurrentURI();
            if (e.getMethod() == FormSubmitEvent.MethodType.GET) {
                int q = action.indexOf('?');
                navigator.loadURI((q < 0 ? action : action.substring(0, q)) + "?" + e.getData(), 0,
                        referer, null, null);
            } else {
                navigator.loadURI(action, 0, referer, new ByteArrayInputStream(e.getData()
                        .getBytes()), new ByteArrayInputStream(
                        "Content-Type: application/x-www-form-urlencoded".getBytes()));
            }
        }

        private void follow(HyperlinkEvent e, String uri) {
            String href = e.getDescription();
            Node anchor = findNode("a", "href", href, null);
            if (anchor != null && !getPageScript().handle((Element) anchor, "onclick")) {
                return;
            }
            if (href != null && href.startsWith("#")) {
                pane.scrollToReference(href.substring(1));
                return;
            }
            if (uri.startsWith("javascript:")) {
                try {
                    String code = uri.substring("javascript:".length()).replaceAll("\\+", "%2B");
                    getPageScript().run(URLDecoder.decode(code, "UTF-8"), uri);
                } catch (UnsupportedEncodingException ex) {
                    log.error("no UTF-8", ex);
                }
                return;
            }
            InputEvent input = e.getInputEvent();
            if (anchor != null) {
                Event click = ((JRexDocumentImpl) navigator.getDocument()).createEvent("Events");
                click.initEvent("click", true, true);
                ((EventTarget) anchor).dispatchEvent(click);
                if (((EventImpl) click).preventDefault) {
                    return;
                }
            }
            String target = anchor == null ? "" : ((Element) anchor).getAttribute("target");
            String referer = navigator.getCurrentURI();
            JRexBrowserData mine = JRexBaseBrowser.findWindow(peer);
            if (mine != null && input != null && (input.isControlDown() || input.isMetaDown())) {
                mine.getBaseBrowser().openNewTab(peer, uri, 0);
            } else if (mine != null && input != null && input.isShiftDown()) {
                mine.getBaseBrowser().openNewWindow(peer, uri, 0);
            } else if ("_blank".equalsIgnoreCase(target) || "_new".equalsIgnoreCase(target)) {
                openInNewWindow(uri, JRexBaseBrowser.CHROME_ALL, referer, null);
            } else {
                navigator.loadURI(uri, 0, referer, null, null);
            }
        }
    }

    /**
     * Tells the context menu listeners what is under the pointer when the user asks for a menu,
     * and runs the onclick of a clicked element that is no link (links run theirs when followed).
     */
    class ContextMenus extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            javax.swing.text.Element el = SwingUtilities.isLeftMouseButton(e)
                    ? elementAt(e.getPoint()) : null;
            if (el == null || el.getAttributes().getAttribute(HTML.Tag.A) != null) {
                return;
            }
            for (; el != null; el = el.getParentElement()) {
                AttributeSet a = el.getAttributes();
                for (Enumeration names = a.getAttributeNames(); names.hasMoreElements();) {
                    Object name = names.nextElement();
                    if (name instanceof HTML.Tag && a.getAttribute(name) instanceof AttributeSet
                            && onclick(name, (AttributeSet) a.getAttribute(name))) {
                        return;
                    }
                }
                if (onclick(a.getAttribute(StyleConstants.NameAttribute), a)) {
                    return;
                }
            }
        }

        /** Runs the onclick of the page's element with the tag and attributes, if it has one. */
        private boolean onclick(Object tag, AttributeSet a) {
            Object code = a.getAttribute("onclick");
            Node node = code == null ? null : findNode(tag.toString(), "onclick", code, null);
            if (node != null) {
                getPageScript().handle((Element) node, "onclick");
            }
            return node != null;
        }

        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                show(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                show(e);
            }
        }

        private void show(MouseEvent e) {
            int flags = ContextMenuEventConstants.CONTEXT_DOCUMENT;
            String link = null;
            String image = null;
            Node target = ((JRexDocumentImpl) navigator.getDocument()).getBody();
            javax.swing.text.Element el = elementAt(e.getPoint());
            if (el != null) {
                AttributeSet a = el.getAttributes();
                AttributeSet anchor = (AttributeSet) a.getAttribute(HTML.Tag.A);
                Object href = anchor == null ? null : anchor.getAttribute(HTML.Attribute.HREF);
                if (a.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG) {
                    Object src = a.getAttribute(HTML.Attribute.SRC);
                    image = src == null ? null : resolve(src);
                    flags = ContextMenuEventConstants.CONTEXT_IMAGE;
                    target = findNode("img", "src", src, target);
                }
                if (href != null) {
                    link = resolve(href);
                    flags = (image != null ? flags : 0) | ContextMenuEventConstants.CONTEXT_LINK;
                    if (image == null) {
                        target = findNode("a", "href", href, target);
                    }
                }
            }
            ContextMenuEvent event = new ContextMenuEvent(peer, flags, e.getX(), e.getY(),
                    e.getXOnScreen(), e.getYOnScreen(), target, link, image);
            Object[] all = contextMenuListeners.toArray();
            for (int i = 0; i < all.length; i++) {
                try {
                    ((ContextMenuListener) all[i]).showContextMenu(event);
                } catch (RuntimeException ex) {
                    log.error("context menu listener failed on " + event, ex);
                }
            }
        }

        /**
         * The element of the page's Swing document under a point, if the point is on it.
         */
        private javax.swing.text.Element elementAt(Point p) {
            if (!(pane.getDocument() instanceof HTMLDocument)) {
                return null;
            }
            HTMLDocument doc = (HTMLDocument) pane.getDocument();
            int pos = pane.viewToModel(p);
            for (int i = pos; i >= 0 && i >= pos - 1; i--) {
                javax.swing.text.Element el = doc.getCharacterElement(i);
                try {
                    Rectangle start = pane.modelToView(el.getStartOffset());
                    Rectangle end = pane.modelToView(el.getEndOffset());
                    if (start != null && end != null && start.union(end).contains(p)) {
                        return el;
                    }
                } catch (BadLocationException ex) {
                    log.debug("no element at " + i);
                }
            }
            return null;
        }
    }
}
