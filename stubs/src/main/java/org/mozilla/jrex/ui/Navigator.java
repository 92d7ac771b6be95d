// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTMLDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.dom.JRexDocumentImpl;
import org.mozilla.jrex.event.history.HistoryEvent;
import org.mozilla.jrex.event.history.IntegerEventParam;
import org.mozilla.jrex.event.progress.ProgressChangeEventParam;
import org.mozilla.jrex.event.progress.ProgressEvent;
import org.mozilla.jrex.event.progress.StateChangeEventParam;
import org.mozilla.jrex.event.progress.StatusChangeEventParam;
import org.mozilla.jrex.event.uricontent.CanHandleEventParam;
import org.mozilla.jrex.event.uricontent.DoContentEventParam;
import org.mozilla.jrex.event.uricontent.URIContentEvent;
import org.mozilla.jrex.event.uricontent.URIContentEventRV;
import org.mozilla.jrex.event.uricontent.URIContentListener;
import org.mozilla.jrex.io.JRexStreamListener;
import org.mozilla.jrex.liveconnect.PageScript;
import org.mozilla.jrex.navigation.History;
import org.mozilla.jrex.navigation.HistoryEntry;
import org.mozilla.jrex.navigation.WebNavigation;
import org.w3c.dom.Document;

/**
 * Loads pages into a canvas and keeps its session history. Pages are read on a loading thread
 * through URL.openConnection (so URL handlers the program registered serve their schemes);
 * the events go out on the Swing event thread: start, progress, status, then history, location
 * and stop once the page shows. Content the view does not show (anything but text/html and
 * text/plain) is offered to the canvas's URI content listener.
 */
class Navigator implements WebNavigation {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    static final int NS_OK = 0;
    static final int NS_BINDING_ABORTED = 0x804B0002;
    static final int NS_ERROR_FAILURE = 0x80004005;
    static final int NS_ERROR_FILE_NOT_FOUND = 0x80520012;
    static final int NS_ERROR_UNKNOWN_HOST = 0x804B001E;

    /** The state flags of the page load as a whole. */
    private static final int DOCUMENT = StateChangeEventParam.STATE_IS_REQUEST
            | StateChangeEventParam.STATE_IS_DOCUMENT | StateChangeEventParam.STATE_IS_NETWORK;

    /** History modes of a load; an index of the history is a mode too. */
    private static final int NEW_ENTRY = -1;
    private static final int RELOAD = -2;
    private static final int NO_ENTRY = -3;

    private static final String VIEW_SOURCE = "view-source:";

    private static final Pattern META_CHARSET =
            Pattern.compile("(?i)<meta[^>]+charset\\s*=\\s*[\"']?([\\w.:-]+)");

    private JRexCanvas canvas;
    private SessionHistory history;
    private String currentURI = "about:blank";
    private JRexDocumentImpl dom;
    private PageScript script;
    private String source = "";
    private String sourceType = "text/html";
    private String charset = "UTF-8";
    private boolean fromStream;
    private Load loading;

    Navigator(JRexCanvas canvas) {
        this.canvas = canvas;
        this.history = new SessionHistory(canvas);
    }

    /**
     * The loadFlags argument is ignored in this stub. In Mozilla's nsIWebNavigation.loadURI, the
     * flags change the load, for example by bypassing the cache or by leaving no history entry.
     */
    public void loadURI(String uri, int loadFlags, String referURI, InputStream postData,
            InputStream headers) {
        Load load = new Load(fixup(uri), NEW_ENTRY);
        load.referer = referURI;
        load.postData = postData;
        load.headers = headers;
        start(load);
    }

    public void loadStream(InputStream stream, String uri, String contentType, String charset,
            int loadFlags, String referURI, Object owner, boolean inheritOwner, String target,
            InputStream postData, InputStream headers) {
        Load load = new Load(uri == null ? "about:blank" : uri, uri == null ? NO_ENTRY : NEW_ENTRY);
        load.stream = stream;
        load.streamType = contentType;
        load.streamCharset = charset;
        load.referer = referURI;
        start(load);
    }

    /**
     * Of the window features, this stub reads only width, height, chrome, dialog, modal and
     * centerscreen. Gecko's window features also honour others, such as left, top, resizable,
     * scrollbars, toolbar and status, which are dropped here.
     */
    public void openWindow(short type, String uri, String referrer, String windowName,
            String features) {
        long chrome = 0;
        int width = 0;
        int height = 0;
        StringTokenizer t = new StringTokenizer(features == null ? "" : features, ",");
        while (t.hasMoreTokens()) {
            String f = t.nextToken().trim().toLowerCase(Locale.ENGLISH);
            String value = f.indexOf('=') < 0 ? "yes" : f.substring(f.indexOf('=') + 1).trim();
            String name = f.indexOf('=') < 0 ? f : f.substring(0, f.indexOf('=')).trim();
            boolean on = !(value.equals("no") || value.equals("0") || value.equals("false"));
            if (name.equals("width") || name.equals("height")) {
                try {
                    if (name.equals("width")) {
                        width = Integer.parseInt(value);
                    } else {
                        height = Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {
                    log.debug("bad window feature " + f);
                }
            } else if (on && name.equals("chrome")) {
                chrome |= 0x80000000L;
            } else if (on && name.equals("dialog")) {
                chrome |= 0x40000000L;
            } else if (on && name.equals("modal")) {
                chrome |= 0x20000000L;
            } else if (on && name.equals("centerscreen")) {
                chrome |= 0x8000000L;
            }
        }
        canvas.openInNewWindow(fixup(uri), chrome | 0xffeL, referrer,
                width > 0 && height > 0 ? new java.awt.Dimension(width, height) : null);
    }

    /**
     * The stopFlags argument is ignored in this stub, and any value cancels the current load. In
     * nsIWebNavigation.stop, STOP_NETWORK and STOP_CONTENT stop different things, and only
     * STOP_ALL stops both.
     */
    public void stop(int stopFlags) {
        final Load load;
        synchronized (this) {
            load = loading;
            loading = null;
        }
        if (load != null) {
            canvas.post(new Runnable() {
                public void run() {
                    fireState(load.uri, StateChangeEventParam.STATE_STOP | DOCUMENT,
                            NS_BINDING_ABORTED, false);
                }
            });
        }
    }

    /**
     * The reloadFlags argument is ignored in this stub. In nsIWebNavigation.reload, the flags
     * choose whether the cache and proxy are bypassed.
     */
    public void reload(int reloadFlags) {
        canvas.post(new Runnable() {
            public void run() {
                // a reload asked while a page loads reloads that load, not the page shown
                Load under;
                synchronized (Navigator.this) {
                    under = loading;
                }
                String uri = under != null ? under.uri : getCurrentURI();
                if (!canvas.fireHistory(HistoryEvent.RELOAD, uri)) {
                    return;
                }
                Load load = new Load(uri, under != null ? under.mode : RELOAD);
                synchronized (Navigator.this) {
                    if (under != null) {
                        load.referer = under.referer;
                        load.streamOf = under.stream != null ? under : under.streamOf;
                        load.streamType = under.streamType;
                        load.streamCharset = under.streamCharset;
                    } else if (fromStream) {
                        load.stream = new ByteArrayInputStream(
                                source.getBytes(Charset.forName(charset)));
                        load.streamType = sourceType;
                        load.streamCharset = charset;
                    }
                }
                start(load);
            }
        });
    }

    public boolean canGoBack() {
        return history.getSelectedIndex() > 0;
    }

    public boolean canGoForward() {
        return history.getSelectedIndex() < history.getCount() - 1;
    }

    public void goBack() {
        goTo(history.getSelectedIndex() - 1, HistoryEvent.GO_BACK);
    }

    public void goForward() {
        goTo(history.getSelectedIndex() + 1, HistoryEvent.GO_FORWARD);
    }

    public void goToIndex(int index) {
        goTo(index, HistoryEvent.GO_TO_INDEX);
    }

    private void goTo(final int index, final int eventType) {
        canvas.post(new Runnable() {
            public void run() {
                HistoryEntry entry = history.getEntryAtIndex(index, false);
                if (entry == null) {
                    return;
                }
                Object param = eventType == HistoryEvent.GO_TO_INDEX
                        ? (Object) new IntegerEventParam(index, entry.getURI()) : entry.getURI();
                if (canvas.fireHistory(eventType, param)) {
                    start(new Load(entry.getURI(), index));
                }
            }
        });
    }

    public synchronized String getCurrentURI() {
        return currentURI;
    }

    public synchronized Document getDocument() {
        if (dom == null) {
            try {
                dom = JRexDocumentImpl.parse("<html><head></head><body></body></html>", null);
            } catch (IOException e) {
                log.error("cannot make an empty document", e);
            }
        }
        return dom;
    }

    /**
     * @return the script of the page shown
     */
    synchronized PageScript getScript() {
        if (script == null) {
            script = new PageScript((JRexDocumentImpl) getDocument(), currentURI);
        }
        return script;
    }

    public String getContentString(String contentType, int outputFlags) {
        boolean html = "text/html".equalsIgnoreCase(contentType);
        if ((outputFlags & 1) == 0) {
            synchronized (this) {
                if (html || !"text/html".equals(sourceType)) {
                    return source;
                }
            }
            javax.swing.text.Document text = canvas.pane.getDocument();
            try {
                return text.getText(0, text.getLength());
            } catch (javax.swing.text.BadLocationException e) {
                return "";
            }
        }
        int start = canvas.pane.getSelectionStart();
        int end = canvas.pane.getSelectionEnd();
        if (start == end) {
            return "";
        }
        if (html && canvas.pane.getDocument() instanceof HTMLDocument) {
            try {
                StringWriter out = new StringWriter();
                canvas.kit.write(out, canvas.pane.getDocument(), start, end - start);
                String s = out.toString();
                int b = s.toLowerCase(Locale.ENGLISH).indexOf("<body");
                int e = s.toLowerCase(Locale.ENGLISH).lastIndexOf("</body>");
                return b >= 0 && e > b ? s.substring(s.indexOf('>', b) + 1, e).trim() : s;
            } catch (Exception ex) {
                log.error("cannot write the selection as HTML", ex);
            }
        }
        return canvas.pane.getSelectedText();
    }

    public History getSessionHistory() {
        return history;
    }

    public void setSessionHistory(History newHistory) {
        history = newHistory instanceof SessionHistory ? (SessionHistory) newHistory
                : new SessionHistory(canvas);
    }

    /**
     * @return the page's source, its type and character set, for saving
     */
    synchronized String[] getSource() {
        return new String[] {source, sourceType, charset};
    }

    private void start(final Load load) {
        stop(STOP_ALL);
        synchronized (this) {
            loading = load;
        }
        canvas.post(new Runnable() {
            public void run() {
                if (!isCurrent(load)) {
                    return;
                }
                URIContentListener content = canvas.getURIContentListener();
                if (content != null && content.onStartContent(new URIContentEvent(load.uri))) {
                    end(load);
                    return;
                }
                fireState(load.uri, StateChangeEventParam.STATE_START | DOCUMENT, NS_OK, true);
                new Thread(load, "JRex load " + canvas.getJRexPeer()).start();
            }
        });
    }

    private synchronized boolean isCurrent(Load load) {
        return loading == load;
    }

    private synchronized boolean end(Load load) {
        if (loading != load) {
            return false;
        }
        loading = null;
        return true;
    }

    void fireState(String uri, int flags, int status, boolean loadingDocument) {
        canvas.fireProgress(new ProgressEvent(canvas.getJRexPeer(), ProgressEvent.STATE_CHANGE,
                new StateChangeEventParam(flags, status), loadingDocument, uri, status,
                (flags & StateChangeEventParam.STATE_START) != 0));
    }

    private void fireStatus(String uri, String message) {
        canvas.fireProgress(new ProgressEvent(canvas.getJRexPeer(), ProgressEvent.STATUS_CHANGE,
                new StatusChangeEventParam(message), true, uri, NS_OK, true));
    }

    /**
     * A URI as typed: one without a scheme is a file path or an http host.
     */
    static String fixup(String uri) {
        if (uri == null || uri.trim().length() == 0) {
            return "about:blank";
        }
        uri = uri.trim();
        if (uri.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
            return uri;
        }
        try {
            return new URL(uri).toString();
        } catch (MalformedURLException e) {
            File f = new File(uri);
            return f.isAbsolute() || f.exists() ? f.toURI().toString() : "http://" + uri;
        }
    }

    static String mimeType(String contentType, String uri) {
        String type = contentType;
        if (type == null || type.startsWith("content/unknown")) {
            type = URLConnection.guessContentTypeFromName(uri.split("[?#]")[0]);
        }
        if (type == null) {
            return "application/octet-stream";
        }
        int semi = type.indexOf(';');
        return (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase(Locale.ENGLISH);
    }

    static String charsetOf(String contentType) {
        int i = contentType == null ? -1 : contentType.toLowerCase(Locale.ENGLISH).indexOf("charset=");
        if (i < 0) {
            return null;
        }
        String cs = contentType.substring(i + 8).trim().replaceAll("^[\"']", "");
        return cs.replaceAll("[\"';\\s].*", "");
    }

    static String escape(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }

    /**
     * One page load, run on its own thread.
     */
    class Load implements Runnable {
        String uri;
        int mode;
        String referer;
        InputStream postData;
        InputStream headers;
        InputStream stream;
        String streamType;
        String streamCharset;
        /** The load whose stream this reload reads again */
        Load streamOf;
        private byte[] streamBytes;

        Load(String uri, int mode) {
            this.uri = uri;
            this.mode = mode;
        }

        public void run() {
            try {
                String type;
                String cs = null;
                byte[] body;
                if (stream != null || streamOf != null) {
                    type = streamType == null ? "text/html" : mimeType(streamType, uri);
                    cs = streamCharset;
                    body = (streamOf != null ? streamOf : this).streamBytes();
                } else if (uri.startsWith("about:")) {
                    type = "text/html";
                    body = new byte[0];
                } else {
                    // view-source: shows the source of the page it names as text
                    boolean source = uri.startsWith(VIEW_SOURCE);
                    URL url = new URL(source ? uri.substring(VIEW_SOURCE.length()) : uri);
                    URLConnection conn = canvas.open(url, referer, postData, headers);
                    String host = conn.getURL().getHost();
                    if (host != null && host.length() > 0) {
                        status("Waiting for " + host + "...");
                    }
                    InputStream in;
                    try {
                        in = conn.getInputStream();
                    } catch (IOException e) {
                        in = conn instanceof HttpURLConnection
                                ? ((HttpURLConnection) conn).getErrorStream() : null;
                        if (in == null) {
                            throw e;
                        }
                    }
                    if (in == null) {
                        // the handler has nothing to show (a pepper: launch link): the view
                        // stays as it is
                        stopped();
                        return;
                    }
                    uri = (source ? VIEW_SOURCE : "") + conn.getURL().toString();
                    type = source ? "text/plain" : mimeType(conn.getContentType(), uri);
                    cs = charsetOf(conn.getContentType());
                    // Gecko lays out many more types itself, such as images and XML documents. In
                    // this stub, only text/html and text/plain reach the view, and every other
                    // type goes to handOff.
                    if (!type.equals("text/html") && !type.equals("text/plain")) {
                        handOff(conn, in, type);
                        return;
                    }
                    body = read(in, conn.getContentLength());
                }
                show(type, decode(body, cs, type));
            } catch (final Throwable e) {
                if (!isCurrent(this)) {
                    return;
                }
                log.info("cannot load " + uri + ": " + e);
                canvas.post(new Runnable() {
                    public void run() {
                        fail(e);
                    }
                });
            }
        }

        private void stopped() {
            canvas.post(new Runnable() {
                public void run() {
                    if (end(Load.this)) {
                        fireState(uri, StateChangeEventParam.STATE_STOP | DOCUMENT,
                                NS_BINDING_ABORTED, false);
                    }
                }
            });
        }

        private void status(final String message) {
            canvas.post(new Runnable() {
                public void run() {
                    if (isCurrent(Load.this)) {
                        fireStatus(uri, message);
                    }
                }
            });
        }

        /**
         * @return the bytes of the stream the load was given, read once
         */
        synchronized byte[] streamBytes() throws IOException {
            if (streamBytes == null) {
                streamBytes = read(stream, -1);
            }
            return streamBytes;
        }

        private byte[] read(InputStream in, final int length) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 8192);
            byte[] buf = new byte[8192];
            int reported = 0;
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    // a given stream is read to its end: a reload may read its bytes again
                    if (in != stream && !isCurrent(this)) {
                        throw new InterruptedIOException("stopped");
                    }
                    out.write(buf, 0, n);
                    if (out.size() - reported >= 32768) {
                        reported = out.size();
                        progress(reported, length);
                    }
                }
            } finally {
                in.close();
            }
            progress(out.size(), length > 0 ? length : out.size());
            return out.toByteArray();
        }

        private void progress(final int done, final int max) {
            canvas.post(new Runnable() {
                public void run() {
                    if (isCurrent(Load.this)) {
                        canvas.fireProgress(new ProgressEvent(canvas.getJRexPeer(),
                                ProgressEvent.PROGRESS_CHANGE,
                                new ProgressChangeEventParam(done, max, done, max), true, uri,
                                NS_OK, true));
                    }
                }
            });
        }

        private String decode(byte[] body, String cs, String type) {
            if (cs == null && type.equals("text/html")) {
                // If neither the Content-Type header nor a meta tag in the first 2048 bytes names
                // a character set, this stub decodes as UTF-8 and falls back to Latin-1 on bad
                // bytes. Gecko instead chooses a fallback encoding from the locale.
                Matcher m = META_CHARSET.matcher(new String(body, 0, Math.min(body.length, 2048)));
                cs = m.find() ? m.group(1) : null;
            }
            try {
                Charset set = Charset.forName(cs == null ? "UTF-8" : cs);
                String text = set.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(body)).toString();
                streamCharset = set.name();
                return text;
            } catch (Exception e) {
                // an unknown character set, or bytes not in it: read them as Latin-1
                streamCharset = "ISO-8859-1";
                return new String(body, Charset.forName(streamCharset));
            }
        }

        /**
         * Builds the page's views off the event thread, then shows it on the event thread.
         */
        private void show(final String type, final String text) throws IOException {
            final boolean html = type.equals("text/html");
            // The page's DOM and view are built by this stub's JRexDocumentImpl parser and Swing's
            // HTMLDocument, not by Gecko's layout engine. Swing's HTML support covers far less
            // HTML and CSS than Gecko does.
            final JRexDocumentImpl newDom = JRexDocumentImpl.parse(html ? text
                    : "<html><head><title></title></head><body><pre>" + escape(text)
                            + "</pre></body></html>", uri);
            final HTMLDocument view = html ? canvas.newHTMLDocument(uri, text) : null;
            final PageScript newScript = new PageScript(newDom, uri);
            if (view != null) {
                newDom.bindForms(view);
            }
            final String cs = streamCharset;
            canvas.post(new Runnable() {
                public void run() {
                    if (!end(Load.this)) {
                        return;
                    }
                    if (mode == NEW_ENTRY) {
                        history.add(uri);
                    } else if (mode >= 0) {
                        history.setIndex(mode);
                    }
                    synchronized (Navigator.this) {
                        currentURI = uri;
                        dom = newDom;
                        script = newScript;
                        source = text;
                        sourceType = type;
                        charset = cs;
                        fromStream = stream != null || streamOf != null;
                    }
                    canvas.show(view, text, uri);
                    canvas.fireProgress(new ProgressEvent(canvas.getJRexPeer(),
                            ProgressEvent.LOCATION_CHANGE, uri, false, uri, NS_OK, false));
                    String title = newDom.getTitle() == null ? "" : newDom.getTitle().trim();
                    if (mode != NO_ENTRY) {
                        history.setTitle(title);
                    }
                    canvas.titleChanged(title);
                    if (html) {
                        newScript.load();
                    }
                    fireState(uri, StateChangeEventParam.STATE_STOP | DOCUMENT, NS_OK, false);
                }
            });
        }

        private void fail(Throwable e) {
            if (!end(this)) {
                return;
            }
            int status = e instanceof FileNotFoundException ? NS_ERROR_FILE_NOT_FOUND
                    : e instanceof UnknownHostException ? NS_ERROR_UNKNOWN_HOST : NS_ERROR_FAILURE;
            String message = "Cannot load " + uri + ": " + e.getMessage();
            fireStatus(uri, message);
            canvas.showError(uri, String.valueOf(e.getMessage()));
            fireState(uri, StateChangeEventParam.STATE_STOP | DOCUMENT, status, false);
        }

        /**
         * Offers content the view does not show to the URI content listener, ends the page load,
         * and streams the content to the stream listener it names, if any.
         */
        private void handOff(URLConnection conn, InputStream in, final String type) {
            final boolean[] handled = new boolean[1];
            final URIContentEventRV[] answer = new URIContentEventRV[1];
            canvas.callOnEventThread(new Runnable() {
                public void run() {
                    URIContentListener content = canvas.getURIContentListener();
                    if (!isCurrent(Load.this) || content == null) {
                        return;
                    }
                    handled[0] = content.canHandleContent(new URIContentEvent(
                            new CanHandleEventParam(type))) != null;
                    if (handled[0]) {
                        answer[0] = content.doContent(new URIContentEvent(
                                new DoContentEventParam(type, uri)));
                    }
                }
            });
            canvas.post(new Runnable() {
                public void run() {
                    if (end(Load.this)) {
                        if (!handled[0]) {
                            fireStatus(uri, "No program takes " + type + " content (" + uri + ")");
                        }
                        fireState(uri, StateChangeEventParam.STATE_STOP | DOCUMENT,
                                handled[0] ? NS_OK : NS_ERROR_FAILURE, false);
                    }
                }
            });
            if (answer[0] != null && answer[0].getObjectRV() instanceof JRexStreamListener) {
                canvas.stream(conn, in, (JRexStreamListener) answer[0].getObjectRV(), uri, referer);
            } else {
                try {
                    in.close();
                } catch (IOException e) {
                    log.debug("closing " + uri, e);
                }
            }
        }
    }
}
