// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.liveconnect;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.jrex.ui.JRexCanvas;

/**
 * The stand-in runs no JavaScript: the window object it hands out logs each call and answers
 * null.
 */
public class JRexLiveConnectSessionImpl implements JRexLiveConnectSession {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    private JRexCanvas canvas;

    /**
     * Creates a session for a canvas.
     *
     * @param canvas the canvas
     */
    public JRexLiveConnectSessionImpl(JRexCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * @return a window object that runs nothing
     */
    public JSObject getJSWindow() {
        return new NoScriptObject("window of view " + canvas.getJRexPeer());
    }

    /**
     * Logs the request; there are no scripts to grant anything to.
     */
    public void grantBrowserAccessToJVM() {
        log.info("no JavaScript in this browser: access for view " + canvas.getJRexPeer()
                + " not needed");
    }

    /**
     * A script object that logs each call and answers null.
     */
    static class NoScriptObject extends JSObject {

        private String name;

        NoScriptObject(String name) {
            this.name = name;
        }

        private Object none(String what) {
            log.info("no JavaScript in this browser: " + name + "." + what + " not run");
            return null;
        }

        public Object call(String methodName, Object[] args) {
            StringBuffer b = new StringBuffer(methodName).append('(');
            for (int i = 0; args != null && i < args.length; i++) {
                b.append(i > 0 ? ", " : "").append(args[i]);
            }
            return none(b.append(')').toString());
        }

        public Object eval(String s) {
            return none("eval(" + s + ")");
        }

        public Object getMember(String member) {
            return none(member);
        }

        public void setMember(String member, Object value) {
            none(member + " = " + value);
        }

        public void removeMember(String member) {
            none("delete " + member);
        }

        public Object getSlot(int index) {
            return none("[" + index + "]");
        }

        public void setSlot(int index, Object value) {
            none("[" + index + "] = " + value);
        }

        public String toString() {
            return name;
        }
    }
}
