package com.pelnono.guiutils.mozilla;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.guiutils.browser.FindConfig;
import com.pelnono.guiutils.browser.FormElementManager;
import com.pelnono.guiutils.browser.HyperlinkManager;
import com.pelnono.guiutils.browser.PepperContextMenuEvent;
import com.pelnono.guiutils.browser.PepperContextMenuListener;
import com.pelnono.guiutils.browser.PepperHistoryEvent;
import com.pelnono.guiutils.browser.PepperHistoryListener;
import com.pelnono.guiutils.browser.PepperProgressEvent;
import com.pelnono.guiutils.browser.PepperProgressListener;
import com.pelnono.guiutils.browser.PepperURIContentEvent;
import com.pelnono.guiutils.browser.PepperURIContentListener;
import com.pelnono.guiutils.browser.StateChangeEvent;
import com.pelnono.guiutils.browser.StatusEvent;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.browser.WebHistory;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.event.context.ContextMenuEvent;
import org.mozilla.jrex.event.context.ContextMenuListener;
import org.mozilla.jrex.event.history.HistoryEvent;
import org.mozilla.jrex.event.history.HistoryListener;
import org.mozilla.jrex.event.history.IntegerEventParam;
import org.mozilla.jrex.event.progress.ProgressEvent;
import org.mozilla.jrex.event.progress.ProgressListener;
import org.mozilla.jrex.event.progress.StateChangeEventParam;
import org.mozilla.jrex.event.progress.StatusChangeEventParam;
import org.mozilla.jrex.event.uricontent.CanHandleEventParam;
import org.mozilla.jrex.event.uricontent.DoContentEventParam;
import org.mozilla.jrex.event.uricontent.URIContentEvent;
import org.mozilla.jrex.event.uricontent.URIContentEventRV;
import org.mozilla.jrex.event.uricontent.URIContentListener;
import org.mozilla.jrex.io.JRexStreamListener;
import org.mozilla.jrex.liveconnect.JRexLiveConnectSession;
import org.mozilla.jrex.liveconnect.JRexLiveConnectSessionImpl;
import org.mozilla.jrex.navigation.WebNavigation;
import org.mozilla.jrex.selection.JRexSelection;
import org.mozilla.jrex.ui.JRexCanvas;
import org.mozilla.jrex.ui.JRexFindConfig;
import org.mozilla.jrex.xpcom.JRexXPCOMImpl;
import org.w3c.dom.Document;

/**
 * One view is bound to one canvas peer id and one package id for its whole life; both are fixed by
 * the constructor.
 */
public class MozillaBrowserView implements WebBrowserView {

    static Log log = LogFactory.getLog("com.pelnono.guiutils.mozilla");

    /**
     * Key used with the window manager to fetch the canvas and its parent component, and compared
     * against the peer id carried by incoming progress events.
     */
    private int jrexCanvasId = 0;

    /**
     * Only stored and returned here; the navigation methods neither read nor update it.
     */
    private int selectedHistIndex = 0;

    /**
     * Holds the wrapper created for each registered Pepper listener, so removal can find the
     * wrapper by listener identity and unregister it from the canvas.
     */
    private List historyAdapters;

    private List progressAdapters;

    private List contextMenuAdapters;

    /**
     * At most one URI content adapter exists at a time; adding a new listener replaces the
     * previous one in this field.
     */
    private URIContentAdapter uriContentAdapter;

    private static final String VIEW_SOURCE_PREFIX = "view-source:";

    private JRexLiveConnectSession lcSession = null;

    private FormElementManager elementMgr = null;

    private HyperlinkManager linkMgr = null;

    private GuiServicesProvider gsp = null;

    /**
     * Localised prefix taken from the common strings; load methods write it, followed by the URI,
     * to the status line.
     */
    private String loadingString = null;

    private String packageId = null;

    /**
     * Resolved once in the constructor. The progress adapter compares it with the provider's
     * visible program to decide whether events are forwarded.
     */
    private AbstractPepperProgram theProg = null;

    /**
     * Most recently started stop-handling thread. The next stop event joins it first, so
     * completion handling for successive loads never overlaps.
     */
    private Thread pageLoadCompleteThread = null;

    /**
     * Starts true; this class only stores and returns it.
     */
    private boolean newlyCreated = true;

    /**
     * Set by destroy before the canvas is disposed, so the progress callbacks arriving during
     * teardown return early.
     */
    private boolean isDeleting = false;

    private SystemTrayObject trayObject = null;

    /**
     * Fetches the program and the GUI services provider from their singletons. The canvas itself
     * is not touched here, so construction works before the window manager knows the peer id.
     */
    protected MozillaBrowserView(String packageId, int peerId) {
        this.packageId = packageId;
        this.theProg = ProcessMgr.getInstance().getPackage(packageId);
        this.jrexCanvasId = peerId;
        historyAdapters = new ArrayList();
        progressAdapters = new ArrayList();
        contextMenuAdapters = new ArrayList();
        uriContentAdapter = null;
        elementMgr = new FormElementManager(this);
        linkMgr = new HyperlinkManager(this);
        gsp = ClientManager.getInstance().getGuiServicesProvider();
        // Fetched once, so a later change to the common strings does not affect this view's status
        // text.
        loadingString = AbstractPepperProgram.getCommonStrings().getString(
                "Browser.loadprefix.status");

    }

    /**
     * The peer id in decimal, for example peer 7 gives "7"; converted events use the same form for
     * their view id.
     */
    public String getViewId() {
        return Integer.toString(jrexCanvasId);
    }

    public void setPopupBlockedTrayObject(SystemTrayObject trayObject) {
        this.trayObject = trayObject;
    }

    public SystemTrayObject getPopupBlockedTrayObject() {
        return this.trayObject;
    }

    /**
     * Moves the pointer into the canvas only on a pad OS with no mouse present and only when the
     * canvas exists and is on screen. Otherwise it logs which conditions failed and does nothing;
     * MovePointer is called with false here.
     */
    public void requestPointer() {
        JRexCanvas canvas = getCanvas();
        // we can only do this on pad environments that are not mouse enabled
        if (Env.isPadOS() && !JRexXPCOMImpl.isMouseIn() && canvas != null && canvas.isShowing()) {
            try {
                log.debug("in requestPointer for " + getViewId());
                canvas.MovePointer(false);
            } catch (Exception e) {
                log.error(e);
            }
        } else {
            log.debug("in requestPointer criteria not met isMouseIn=" + JRexXPCOMImpl.isMouseIn()
                    + " isPad3=" + Env.isPad3() + " canvas null=" + (canvas == null)
                    + " canvas showing=" + (canvas != null && canvas.isShowing()));
        }
    }

    /**
     * Same gate as requestPointer() except that the canvas need not be showing, and the caller's
     * force flag is handed straight to MovePointer.
     */
    public void requestPointer(boolean force) {
        JRexCanvas canvas = getCanvas();
        // we can only do this on pad environments that are not mouse enabled
        if (Env.isPadOS() && !JRexXPCOMImpl.isMouseIn() && canvas != null) {
            try {
                log.debug("in requestPointer(force) for " + getViewId());
                canvas.MovePointer(force);
            } catch (Exception e) {
                log.error(e);
            }
        } else {
            log.debug("in requestPointer(force) criteria not met isMouseIn="
                    + JRexXPCOMImpl.isMouseIn() + " isPad3=" + Env.isPad3() + " canvas null="
                    + (canvas == null) + " canvas showing=" + (canvas != null && canvas.isShowing()));
        }
    }

    public void requestFocus() {
        getCanvas().requestFocus();
    }

    /**
     * Returns the window object of the current LiveConnect session, or null when no pepper page
     * has completed yet or the session lookup throws.
     */
    public JSObject getJSObject() {

        if (lcSession != null) {
            try {
                return lcSession.getJSWindow();
            } catch (Exception e) {
                log.error(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Looked up on every call rather than cached, so the result follows whatever the window
     * manager currently holds for this peer id.
     */
    public Component getUIComponent() {
        return MozillaContainer.getWindowManager().getBrowserParent(jrexCanvasId);
    }

    public void setIsDeleting(boolean state) {
        isDeleting = state;
    }

    public boolean isDeleting() {
        return isDeleting;
    }

    /**
     * Delegates to the parent component, not to the canvas itself.
     */
    public boolean isVisible() {
        return getUIComponent().isVisible();
    }

    public void asyncOpen(String url, JRexStreamListener listener) throws Exception {
        getCanvas().asyncOpen(url, listener);
    }

    /**
     * Can return null once the window manager no longer has this peer id; some callers check for
     * that, others rely on their catch block.
     */
    public JRexCanvas getCanvas() {
        return MozillaContainer.getWindowManager().getBrowser(jrexCanvasId);
    }

    public void loadPage(URL pageURL) {
        loadURI(pageURL.toString(), WebNavigation.LOAD_FLAGS_NONE);
    }

    public void loadURI(String uri) {
        loadURI(uri, WebNavigation.LOAD_FLAGS_NONE);
    }

    /**
     * Delegates with no referrer, post data or extra headers.
     */
    public void loadURI(String uri, int loadFlags) {
        loadURI(uri, loadFlags, null, null, null);
    }

    public void loadURI(String uri, int loadFlags, String referURI, InputStream postData,
            InputStream headers) {
        try {
            if (!uri.startsWith("pepper://")) {
                gsp.writeStatus(loadingString + " " + uri);
            }

            JRexCanvas canvas = getCanvas();
            if (canvas != null) {
                WebNavigation nav = canvas.getNavigator();
                nav.stop(WebNavigation.STOP_ALL); // stop any existing load request
                log.debug("loading uri=" + uri);
                nav.loadURI(uri, loadFlags, referURI, postData, headers);
            } else {
                log.info("Canvas is null");
            }
        } catch (Exception e) {
            log.error("Couldn't load URI " + uri, e);
        }
    }

    /**
     * When animate is true, starts the busy animation and progress bar before asking the navigator
     * to open the window. If opening throws, both are switched off again and the exception is
     * rethrown to the caller. The success path leaves them running.
     */
    public void openWindow(short type, String uri, String referer, String windowName,
            String features, boolean animate) throws Exception {

        try {
            if (animate) {
                gsp.animate(true);
                gsp.showProgressBar("Loading " + windowName + "...", true);
            }
            JRexCanvas canvas = getCanvas();
            if (canvas != null) {
                log.debug("opening window uri=" + uri + " features=" + features);
                WebNavigation nav = canvas.getNavigator();
                nav.openWindow(type, uri, referer, windowName, features);
            } else {
                log.info("Canvas is null");
            }
        } catch (Exception e) {
            gsp.animate(false);
            gsp.hideProgressBar();
            throw e;
        }
    }

    /**
     * Encodes the markup as UTF-8 and loads it as a stream with a null URI, so no status line is
     * written for it.
     */
    public void loadPage(String theContent) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(theContent.getBytes("UTF-8"));
            loadPage(stream, null);
        } catch (Exception e) {
            log.error(e);
        }
    }

    public void loadPage(InputStream inputStream, String uri) {
        try {
            log.debug("InputStream=" + inputStream + " URI: " + uri);
            if (uri != null && !uri.startsWith("pepper://")) {
                gsp.writeStatus(loadingString + " " + uri);
            }
            JRexCanvas canvas = getCanvas();
            if (canvas != null) {
                WebNavigation nav = canvas.getNavigator();
                nav.loadStream(inputStream, uri, "text/html", null, 0,
                        null, this, false, null, null, null);
            } else {
                log.info("Canvas is null");
            }
        } catch (Exception e) {
            log.error("Couldn't load stream", e);
        }
    }

    /**
     * Any failure, including a missing canvas, answers false rather than throwing.
     */
    public boolean canGoBack() {

        try {
            return getCanvas().getNavigator().canGoBack();
        } catch (Exception e) {
            log.error("", e);
            return false;
        }

    }
    public void print(boolean showPrintDialog) {
        try {
            getCanvas().print(showPrintDialog, false);
        } catch (Exception e) {
            log.error(e);
        }
    }
    /**
     * Converts the Pepper find settings field by field into the JRex form, and returns false on
     * any exception.
     */
    public boolean find(FindConfig findConfig) {
        try {
            return getCanvas().find(findConfigToNative(findConfig));
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }
    public boolean findAgain() {
        try {
            return getCanvas().findAgain();
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }
    /**
     * Returns null both when the canvas has no find configuration and when the lookup throws.
     */
    public FindConfig getFindConfig() {
        try {
            JRexFindConfig jrexConfig = getCanvas().getFindConfig();
            if (jrexConfig == null) {
                return null;
            }
            return nativeToFindConfig(jrexConfig);
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Copies the same six settings in the same order as nativeToFindConfig, so a round trip
     * through both methods preserves every field.
     */
    private JRexFindConfig findConfigToNative(FindConfig findConfig) {
        return new JRexFindConfig(findConfig.getSearchString(), findConfig.isFindBackwards(),
                findConfig.isWrapFind(), findConfig.isEntireWord(), findConfig.isMatchCase(),
                findConfig.isSearchFrames());
    }

    private FindConfig nativeToFindConfig(JRexFindConfig findConfig) {
        return new FindConfig(findConfig.getSearchString(), findConfig.isFindBackwards(),
                findConfig.isWrapFind(), findConfig.isEntireWord(), findConfig.isMatchCase(),
                findConfig.isSearchFrames());
    }

    public boolean canGoForward() {

        try {
            return getCanvas().getNavigator().canGoForward();
        } catch (Exception e) {
            log.error("", e);
            return false;
        }

    }

    /**
     * After navigating, asks for the pointer, which only takes effect under requestPointer's pad
     * conditions.
     */
    public void goBack() {
        try {
            getCanvas().getNavigator().goBack();
            requestPointer();
        } catch (Exception e) {
            log.error("Couldn't go back", e);
        }

    }

    public void goForward() {

        try {
            getCanvas().getNavigator().goForward();
            requestPointer();
        } catch (Exception e) {
            log.error("Couldn't go forward", e);
        }

    }

    public void goToIndex(int index) {
        try {
            getCanvas().getNavigator().goToIndex(index);
            requestPointer();
        } catch (Exception e) {
            log.error("Couldn't go to index", e);
        }
    }

    public void reload() {
        try {
            String currentURL = this.getCurrentURL();
            log.debug("reload - currentURL = " + currentURL);
            if (currentURL != null && currentURL.startsWith("pepper://")) {
                gsp.animate(true, true);
            } else {
                gsp.animate(true, false);
            }

            getCanvas().getNavigator().reload(WebNavigation.LOAD_FLAGS_NONE);
        } catch (Exception e) {
            log.error("Couldn't reload", e);
        }

    }

    public boolean canCopy() {
        try {
            return getCanvas().canCopy();
        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }

    public void copy() {
        try {
            getCanvas().copy();
        } catch (Exception e) {
            log.error(e);
        }
    }

    public boolean canPaste() {
        try {
            return getCanvas().canPaste();
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }

    public void paste() {
        try {
            getCanvas().paste();
        } catch (Exception e) {
            log.error(e);
        }
    }

    public boolean canCut() {
        try {
            return getCanvas().canCut();
        } catch (Exception e) {
            log.error(e);
        }
        return false;
    }

    public void cut() {
        try {
            getCanvas().cut();
        } catch (Exception e) {
            log.error(e);
        }
    }

    public void selectAll() {
        try {
            getCanvas().selectAll();
        } catch (Exception e) {
            log.error(e);
        }
    }

    public void selectNone() {
        try {
            getCanvas().selectNone();
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Returns null if the navigator throws or the canvas is missing.
     */
    public String getContentString(String contentType, int outputOptions) {
        try {
            return getCanvas().getNavigator().getContentString(contentType, outputOptions);
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Unlike most methods here, exceptions from saving are not caught and propagate to the caller.
     */
    public void saveDocument(String fileName, String dataPath, String outputContentType,
            int encodingFlags, int wrapColumn, ProgressListener listener) throws Exception {
        log.debug("Calling saveCurrentDocument fileName=" + fileName + " dataPath=" + dataPath
                + " outputContentType=" + outputContentType + " encodingFlags=" + encodingFlags
                + " wrapColumn=" + wrapColumn + " listener=" + listener);
        getCanvas().saveCurrentDocument(fileName, dataPath, outputContentType, encodingFlags,
                wrapColumn, listener);

    }

    public void refresh() {

    }

    public void stopLoading() {
        try {
            getCanvas().getNavigator().stop(WebNavigation.STOP_ALL);
        } catch (Exception e) {
            log.error("Couldn't stop loading page", e);
        }

    }
    
    /**
     * The deleting flag is raised before disposal, so progress callbacks fired during teardown are
     * dropped. Afterwards the adapter lists and helper objects are released. If disposal throws,
     * the flag is reset to false and the references are left in place.
     */
    public void destroy() {

        try {
            setIsDeleting(true);
            JRexCanvas canvas = getCanvas();
            if (canvas != null) {
                log.debug("calling canvas.dispose() for viewId=" + getViewId());
                canvas.dispose();
            }
            contextMenuAdapters = null;
            progressAdapters = null;
            historyAdapters = null;
            uriContentAdapter = null;
            lcSession = null;
            linkMgr = null;
            elementMgr = null;
            theProg = null;
            trayObject = null;
        } catch (Exception e) {
            log.error("Error destroying view " + getViewId(), e);
            setIsDeleting(false);
        }

    }

    public Document getDOM() {

        try {
            return getCanvas().getNavigator().getDocument();
        } catch (Exception e) {
            log.error("Couldn't get DOM", e);
            return null;
        }
    }

    public FormElementManager getElementManager() {
        return elementMgr;
    }

    public JRexSelection getSelection() {
        return getCanvas().getSelection();
    }

    /**
     * Returns null when there is no canvas or no current URI, since either throws inside the try.
     */
    public String getCurrentURL() {
        try {
            return getCanvas().getNavigator().getCurrentURI().toString();
        } catch (Exception e) {
            log.error("Couldn't get current URL", e);
        }
        return null;
    }

    public boolean getNewlyCreated() {
        return newlyCreated;
    }

    public void setNewlyCreated(boolean state) {
        newlyCreated = state;
    }
    
    /**
     * Wraps the navigator's session history in a new MozillaWebHistory on each call; returns null
     * on failure.
     */
    public WebHistory getHistory() {
        try {
            return new MozillaWebHistory(getCanvas().getNavigator().getSessionHistory());
        } catch (Exception e) {
            log.error("Couldn't get history", e);
            return null;
        }
    }

    /**
     * Clears the history by handing the navigator a null session history.
     */
    public void clearHistory() {
        try {
            getCanvas().getNavigator().setSessionHistory(null);
        } catch (Exception e) {
            log.error("error clearing history", e);
        }
    }

    public int getSelectedHistoryIndex() {
        return selectedHistIndex;
    }

    public void setSelectedHistoryIndex(int index) {
        selectedHistIndex = index;
    }

    /**
     * The adapter is kept in the list and registered with the canvas. Adding the same listener
     * twice creates two adapters, and each delivers events.
     */
    public void addHistoryListener(PepperHistoryListener listener) {
        HistoryAdapter adapter = new HistoryAdapter(listener);
        historyAdapters.add(adapter);
        getCanvas().addHistoryListener(adapter);
    }

    /**
     * Matches adapters by listener identity and removes only the first match, so a listener added
     * twice needs two removals. The canvas is unregistered inside the loop, but the list entry is
     * removed only after the loop, so the list is not changed while it is being iterated.
     */
    public void removeHistoryListener(PepperHistoryListener listener) {

        Iterator iter = historyAdapters.iterator();
        HistoryAdapter foundAdapter = null;
        while (iter.hasNext()) {
            HistoryAdapter adapter = (HistoryAdapter) iter.next();
            if (adapter.pepperListener == listener) {
                foundAdapter = adapter;
                getCanvas().removeHistoryListener(foundAdapter);
                break;
            }
        }
        if (foundAdapter != null) {
            historyAdapters.remove(foundAdapter);
        }
    }

    /**
     * Forwards each JRex history callback to one Pepper listener. For the callbacks that return a
     * boolean, the Pepper listener's answer is passed back to the browser.
     */
    class HistoryAdapter implements HistoryListener {

        PepperHistoryListener pepperListener;

        HistoryAdapter(PepperHistoryListener pepperListener) {
            this.pepperListener = pepperListener;
        }

        public void addEntry(HistoryEvent event) {
            PepperHistoryEvent pepperEvent = convertEvent(event);
            pepperListener.addEntry(pepperEvent);
        }

        public boolean goBack(HistoryEvent event) {
            PepperHistoryEvent pepperEvent = convertEvent(event);
            return pepperListener.goBack(pepperEvent);
        }

        public boolean goForward(HistoryEvent event) {
            PepperHistoryEvent pepperEvent = convertEvent(event);
            return pepperListener.goForward(pepperEvent);
        }

        public boolean reload(HistoryEvent event) {
            PepperHistoryEvent pepperEvent = convertEvent(event);
            return pepperListener.reload(pepperEvent);
        }

        public boolean goToIndex(HistoryEvent event) {
            PepperHistoryEvent pepperEvent = convertEvent(event);
            return pepperListener.goToIndex(pepperEvent);
        }

        public boolean purge(HistoryEvent event) {
            PepperHistoryEvent pepperEvent = convertEvent(event);
            return pepperListener.purge(pepperEvent);
        }

        /**
         * An integer parameter supplies the URL from its string data; any other parameter is cast
         * directly to the URL string. Every event type other than go-to-index and purge keeps
         * INVALID_INDEX. For example, a purge event whose int data is 3 converts to index 3, while
         * a go-back event with the same data keeps INVALID_INDEX.
         */
        PepperHistoryEvent convertEvent(HistoryEvent event) {
            Object param = event.getEventParam();
            int index = PepperHistoryEvent.INVALID_INDEX;
            String url = null;
            if (param instanceof IntegerEventParam) {
                IntegerEventParam intParam = (IntegerEventParam) param;
                // only go-to-index (4) and purge (5) events carry an index
                if (event.getEventType() == HistoryEvent.GO_TO_INDEX
                        || event.getEventType() == HistoryEvent.PURGE) {
                    index = intParam.getIntData();
                }
                url = intParam.getStringData();
            } else {
                url = (String) param;
            }
            PepperHistoryEvent pepperEvent = new PepperHistoryEvent(Integer.toString(event
                    .getJRexPeer()), event.getEventType(), url, index);
            return pepperEvent;
        }
    }


    /**
     * Same registration pattern as the history listeners: one adapter per call, kept for
     * identity-based removal.
     */
    public void addProgressListener(PepperProgressListener listener) {
        ProgressAdapter adapter = new ProgressAdapter(listener);
        progressAdapters.add(adapter);
        getCanvas().addProgressListener(adapter);
    }

    public void removeProgressListener(PepperProgressListener listener) {

        Iterator iter = progressAdapters.iterator();
        ProgressAdapter foundAdapter = null;
        while (iter.hasNext()) {
            ProgressAdapter adapter = (ProgressAdapter) iter.next();
            if (adapter.pepperListener == listener) {
                foundAdapter = adapter;
                getCanvas().removeProgressListener(foundAdapter);
                break;
            }
        }
        if (foundAdapter != null) {
            progressAdapters.remove(foundAdapter);
        }
    }
    /**
     * Unregisters a raw JRex listener directly from the canvas; the Pepper adapter list is left
     * unchanged.
     */
    public void removeProgressListener(ProgressListener listener) {

        getCanvas().removeProgressListener(listener);
    }
    /**
     * Filters progress callbacks before converting them. Events are dropped while the view is
     * being deleted or its program is stopping, and most callback kinds are also dropped while
     * another program is visible.
     */
    class ProgressAdapter implements ProgressListener {

        PepperProgressListener pepperListener;

        ProgressAdapter(PepperProgressListener pepperListener) {
            this.pepperListener = pepperListener;
        }

        /**
         * The program is looked up again by package id rather than taken from theProg. Events
         * whose peer id differs from this view's canvas are logged and ignored.
         */
        public void onStateChange(ProgressEvent event) {
            StateChangeEventParam scep = (StateChangeEventParam) event.getEventTypeParam();

            if (isDeleting()) {
                return;
            }

            AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageId);
            if (prog.isStopping()) {
                return;
            }

            int viewId = event.getJRexPeer();
            if (viewId != jrexCanvasId) {
                log.error("got a progress event for viewId=" + viewId + " in view=" + jrexCanvasId
                        + " so returning..");
                return;
            }

            int theStatus = scep.getStatus();
            int statusFlag = scep.getStateFlags();
            // state flag bits: start, document, redirecting, request, stop, network, transferring
            boolean isStart = (statusFlag & 1) != 0;
            boolean isDoc = (statusFlag & 0x20000) != 0;
            boolean isRedir = (statusFlag & 2) != 0;
            boolean isRequest = (statusFlag & 0x10000) != 0;
            boolean isStop = (statusFlag & 0x10) != 0;
            boolean isNetwork = (statusFlag & 0x40000) != 0;
            boolean isTransfer = (statusFlag & 4) != 0;
            boolean isLoadingDoc = event.isLoadingDocument();

            String eventViewId = Integer.toString(viewId);
            if (isStart && isNetwork) {
                log.debug("start event requestName=" + event.getRequestName() + " isDoc=" + isDoc
                        + " isLoadingDoc=" + isLoadingDoc + " isRequest=" + isRequest
                        + " isRedir=" + isRedir);
                int eventType = 1;
                StateChangeEvent evt = new StateChangeEvent(eventViewId, eventType, event
                        .getRequestName());
                pepperListener.onStateChange(evt);
            } else if (isStop && isNetwork) {
                
                String uri = event.getRequestName();
                log.debug("stop event requestName=" + uri + " isDoc=" + isDoc
                        + " isLoadingDoc=" + isLoadingDoc + " isRequest=" + isRequest
                        + " isRedir=" + isRedir + " theStatus=" + theStatus);

                // Waiting for the previous completion thread keeps completions in load order, at
                // the cost of blocking this callback until that thread ends.
                if (pageLoadCompleteThread != null) {
                    try {
                        pageLoadCompleteThread.join();
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
                // Completion runs on its own thread, so this callback returns without waiting for
                // the bridge setup. Because time passes before the thread runs, it checks the
                // stopping and deleting state again. The stop event is still reported even when
                // bridge setup is skipped.
                pageLoadCompleteThread = new Thread("PageLoadCompleteThread") {

                    public void run() {
                        
                        boolean quitInProgress = prog.isStopping();
                        boolean isPepper = uri != null && uri.startsWith("pepper://");
                        if (!quitInProgress && !isDeleting()) {
                            boolean inFrame = uri != null && uri.indexOf("inFrame=true") != -1;
                            // we only do this if we're a pepper page..
                            if (!isLoadingDoc && theStatus >= 0 && uri != null && isPepper
                                    && !inFrame) {
                                onPageLoadComplete();
                            }

                            int eventType = 16;
                            StateChangeEvent evt = new StateChangeEvent(eventViewId, eventType,
                                    uri, quitInProgress ? false : canGoBack(), quitInProgress ? false
                                            : canGoForward());
                            pepperListener.onStateChange(evt);
                        } else {
                            log.info("pageLoadComplete, bailing cause quitting..");
                        }
                    }
                };
                pageLoadCompleteThread.start();
            }
        }

        /**
         * The form element manager is initialised from the DOM even when the canvas is hidden. The
         * LiveConnect session is built only for a visible canvas; access is granted to the JVM
         * before the page's initBridge function is called, because the page script can only reach
         * the JVM once access is granted. Any failure is logged and leaves whatever session was
         * already assigned.
         */
        private void onPageLoadComplete() {
            try {
                Document doc = getDOM();
                log.debug("initing formelement manager");
                elementMgr.init(doc);
                JRexCanvas canvas = getCanvas();
                if (canvas == null || !canvas.isVisible()) {
                    log.debug("canvas is null or not visible so returning");
                    return;
                }

                log.debug("initing liveconnect");
                // hook up our liveconnect session
                lcSession = new JRexLiveConnectSessionImpl(canvas);
                log.debug("granting liveconnect access to vm");
                // grant page access to our jvm
                lcSession.grantBrowserAccessToJVM();
                log.debug("calling initBridge() javascript method");
                // call the init method of the js framework to set up the
                // bridge
                JSObject jsObj = lcSession.getJSWindow();
                log.debug("pageLoadComplete jsObj=" + jsObj.hashCode() + " " + jsObj);
                jsObj.call("initBridge");
                log.debug("liveconnect initialized");
            } catch (Exception e) {
                log.error("Error during onPageLoadComplete", e);
            }

        }

        /**
         * Forwarded only while this view's program is the visible one and is neither deleting nor
         * stopping; otherwise the event is logged and dropped.
         */
        public void onProgressChange(ProgressEvent event) {

            if (theProg == gsp.getVisibleProgram() && !isDeleting() && !theProg.isStopping()) {
                log.debug("progress change:" + event);
                PepperProgressEvent pepperEvent = convertProgressEvent(event);
                pepperListener.onProgressChange(pepperEvent);
            } else {
                log.debug("ignoring progressEvent for " + packageId
                        + " because we're not visible or are stopping or deleting");
            }
        }

        public void onLocationChange(ProgressEvent event) {

            log.debug("location change:" + event);

            if (theProg != gsp.getVisibleProgram() || isDeleting() || theProg.isStopping()) {
                log.debug("ignoring onLocationChange for " + packageId
                        + " because we're not visible");
                return;
            }

            PepperProgressEvent pepperEvent = convertProgressEvent(event);
            pepperListener.onLocationChange(pepperEvent);

        }

        public void onStatusChange(ProgressEvent event) {

            log.debug("statusChange:" + event);
            if (theProg != gsp.getVisibleProgram() || isDeleting() || theProg.isStopping()) {
                log.debug("ignoring onStatusChange for " + packageId
                        + " because we're not visible");
                return;
            }

            StatusEvent pepperEvent = convertStatusEvent(event);
            pepperListener.onStatusChange(pepperEvent);

        }

        public void onSecurityChange(ProgressEvent event) {

            log.debug("securityChange:" + event);
            if (theProg != gsp.getVisibleProgram() || isDeleting() || theProg.isStopping()) {
                log.debug("ignoring securityChange for " + packageId
                        + " because we're not visible");
                return;
            }
            PepperProgressEvent pepperEvent = convertProgressEvent(event);
            pepperListener.onSecurityChange(pepperEvent);
        }

        /**
         * Unlike the other progress callbacks, this one does not require the program to be
         * visible; it only checks the deleting and stopping state.
         */
        public void onLinkStatusChange(ProgressEvent event) {

            log.debug("linkStatusChange:" + event);

            if (isDeleting() || theProg.isStopping()) {
                return;
            }
            StatusEvent pepperEvent = convertStatusEvent(event);
            pepperListener.onLinkStatusChange(pepperEvent);

        }

        /**
         * Copies the JRex event's fields into a Pepper event. The type parameter is passed through
         * unconverted, and the peer id becomes a decimal string.
         */
        PepperProgressEvent convertProgressEvent(ProgressEvent event) {

            PepperProgressEvent pepperEvent = new PepperProgressEvent(Integer.toString(event
                    .getJRexPeer()), event.getEventType(), event.getEventTypeParam(), event
                    .isLoadingDocument(), event.getRequestName(), event.getRequestStatus(), event
                    .isRequestPending());
            return pepperEvent;
        }

        /**
         * Assumes the event parameter is a status-change parameter; both status changes and link
         * status changes are converted through here.
         */
        StatusEvent convertStatusEvent(ProgressEvent event) {

            StatusChangeEventParam scep = (StatusChangeEventParam) event.getEventTypeParam();
            StatusEvent pepperEvent = new StatusEvent(Integer.toString(event.getJRexPeer()), scep
                    .getStatusMessage());
            return pepperEvent;
        }

    }


    /**
     * Replaces any previous URI content adapter in the field and registers the new one with the
     * canvas.
     */
    public void addURIContentListener(PepperURIContentListener listener) {
        URIContentAdapter adapter = new URIContentAdapter(listener);
        uriContentAdapter = adapter;
        getCanvas().addURIContentListener(adapter);
    }

    /**
     * The canvas listener is removed only when the stored adapter wraps this exact listener, but
     * the field is cleared in every case.
     */
    public void removeURIContentListener(PepperURIContentListener listener) {

        if (uriContentAdapter != null && uriContentAdapter.pepperListener == listener) {
            getCanvas().removeURIContentListener();
        }
        uriContentAdapter = null;
    }

    class URIContentAdapter implements URIContentListener {

        PepperURIContentListener pepperListener;

        URIContentAdapter(PepperURIContentListener pepperListener) {
            this.pepperListener = pepperListener;
        }

        /**
         * The start-content parameter is the URL string; the Pepper event carries no MIME type
         * here.
         */
        public boolean onStartContent(URIContentEvent event) {
            String theURL = (String) event.getEventParam();
            PepperURIContentEvent pepperEvent = new PepperURIContentEvent(getViewId(), null,
                    theURL);
            return pepperListener.onStartContent(pepperEvent);
        }

        /**
         * If the Pepper listener supplies a stream listener, it is returned with false; otherwise
         * the result is true with no stream listener.
         */
        public URIContentEventRV doContent(URIContentEvent event) {

            DoContentEventParam param = (DoContentEventParam) event.getEventParam();
            String mimeType = param.getContentType();
            String theURL = param.getRequestName();
            PepperURIContentEvent pepperEvent = new PepperURIContentEvent(getViewId(), mimeType,
                    theURL);
            JRexStreamListener listener = pepperListener.doContent(pepperEvent);
            if (listener != null) {
                return new URIContentEventRV(false, listener);
            }
            return new URIContentEventRV(true, null);
        }

        /**
         * The parameter is the MIME type string itself. When the listener accepts it, the same
         * type is returned; a null result means it is not accepted.
         */
        public URIContentEventRV isContentPreferred(URIContentEvent event) {
            // If we can handle the mime-type, return the mime-type.
            String mimeType = (String) event.getEventParam();
            PepperURIContentEvent pepperEvent = new PepperURIContentEvent(getViewId(), mimeType);
            if (pepperListener.canHandleContent(pepperEvent)) {
                return new URIContentEventRV(false, mimeType);
            }

            // Else return null indicating we cannot handle the mime type..
            return null;
        }

        /**
         * Same decision as isContentPreferred, but the MIME type is read from a
         * CanHandleEventParam.
         */
        public URIContentEventRV canHandleContent(URIContentEvent event) {
            // If we can handle the mime-type, return the mime-type.
            CanHandleEventParam param = (CanHandleEventParam) event.getEventParam();
            String mimeType = param.getContentType();
            PepperURIContentEvent pepperEvent = new PepperURIContentEvent(getViewId(), mimeType);
            if (pepperListener.canHandleContent(pepperEvent)) {
                return new URIContentEventRV(false, mimeType);
            }

            // Else return null indicating we cannot handle the mime type..
            return null;
        }

    }

    /**
     * Same registration pattern as the other listeners: one adapter per call, kept for
     * identity-based removal.
     */
    public void addContextMenuListener(PepperContextMenuListener listener) {
        ContextMenuAdapter adapter = new ContextMenuAdapter(listener);
        contextMenuAdapters.add(adapter);
        getCanvas().addContextMenuListener(adapter);
    }

    public void removeContextMenuListener(PepperContextMenuListener listener) {

        Iterator iter = contextMenuAdapters.iterator();
        ContextMenuAdapter foundAdapter = null;
        while (iter.hasNext()) {
            ContextMenuAdapter adapter = (ContextMenuAdapter) iter.next();
            if (adapter.pepperListener == listener) {
                foundAdapter = adapter;
                getCanvas().removeContextMenuListener(foundAdapter);
                break;
            }
        }
        if (foundAdapter != null) {
            contextMenuAdapters.remove(foundAdapter);
        }
    }

    class ContextMenuAdapter implements ContextMenuListener {

        PepperContextMenuListener pepperListener;

        ContextMenuAdapter(PepperContextMenuListener pepperListener) {
            this.pepperListener = pepperListener;
        }

        public void showContextMenu(ContextMenuEvent event) {
            PepperContextMenuEvent pepperEvent = convertEvent(event);
            pepperListener.showContextMenu(pepperEvent);
        }

        /**
         * Copies the context flags, client and screen coordinates, target node, node type, page
         * URI and image URI into the Pepper event; the peer id becomes a decimal string.
         */
        PepperContextMenuEvent convertEvent(ContextMenuEvent event) {
            PepperContextMenuEvent pepperEvent = new PepperContextMenuEvent(Integer.toString(event
                    .getJRexPeer()), event.getContextFlags(), event.getClientX(), event
                    .getClientY(), event.getScreenX(), event.getScreenY(), event.getTargetNode(),
                    event.getNodeType(), event.getURI(), event.getImageURI());
            return pepperEvent;
        }
    }
}
