// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.liveconnect;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

/**
 * The script of one loaded page, run by Mozilla Rhino in one scope per page: Rhino's standard
 * objects (Packages among them, through which page script reaches Java), the page's DOM as
 * <code>document</code> (Java objects), and <code>alert</code>, which logs its text. Scripts
 * run one at a time; their errors are logged.
 */
public class PageScript {

    private static Log log = LogFactory.getLog("org.mozilla.jrex");

    /** Hands Java strings, numbers and booleans to scripts as script values. */
    private static final WrapFactory WRAP = new WrapFactory();

    static {
        WRAP.setJavaPrimitiveWrap(false);
    }

    private HTMLDocument document;
    private String uri;
    private Scriptable scope;

    /**
     * Makes the scope of a page.
     *
     * @param document the page's DOM
     * @param uri the page's URI, named in the log
     */
    public PageScript(HTMLDocument document, String uri) {
        this.document = document;
        this.uri = uri;
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "document", Context.javaToJS(document, scope));
            ScriptableObject.putProperty(scope, "alert", new BaseFunction() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj,
                        Object[] args) {
                    log.info("alert: " + (args.length > 0 ? Context.toString(args[0]) : ""));
                    return Context.getUndefinedValue();
                }
            });
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setWrapFactory(WRAP);
        return cx;
    }

    /**
     * Runs the page's script elements in order, then the body's onload.
     */
    public void load() {
        NodeList scripts = document.getElementsByTagName("script");
        for (int i = 0; i < scripts.getLength(); i++) {
            run(scripts.item(i).getTextContent(), uri + " script " + (i + 1));
        }
        if (document.getBody() != null) {
            handle(document.getBody(), "onload");
        }
    }

    /**
     * Runs an element's handler attribute as a function whose <code>this</code> is the element.
     *
     * @param element the element
     * @param attribute the handler's attribute, such as onclick
     * @return false when the handler returns false (the default action is not to happen)
     */
    public synchronized boolean handle(Element element, String attribute) {
        String code = element.getAttribute(attribute);
        if (code == null || code.length() == 0) {
            return true;
        }
        Context cx = enter();
        try {
            Function f = cx.compileFunction(scope, "function " + attribute + "(event) {\n" + code
                    + "\n}", uri + " " + attribute, 0, null);
            return !Boolean.FALSE.equals(f.call(cx, scope,
                    (Scriptable) Context.javaToJS(element, scope), new Object[0]));
        } catch (RhinoException e) {
            log.warn("script error in " + uri + " " + attribute + ": " + e.getMessage());
            return true;
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs code in the page's scope.
     *
     * @param code the code
     * @param where what the code is, for the log
     * @return the code's value for Java, or null after an error
     */
    public synchronized Object run(String code, String where) {
        Context cx = enter();
        try {
            return toJava(cx.evaluateString(scope, code, where, 1, null));
        } catch (RhinoException e) {
            log.warn("script error in " + where + ": " + e.getMessage());
            return null;
        } finally {
            Context.exit();
        }
    }

    /**
     * @return the page's window object: the scope, as Java's view of a script object
     */
    public JSObject getWindow() {
        return new ScriptObject(scope);
    }

    /**
     * A script value as Java sees it: null for undefined, the Java object of a wrapped one, a
     * JSObject for a script object.
     */
    private Object toJava(Object value) {
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        } else if (value instanceof Scriptable) {
            return new ScriptObject((Scriptable) value);
        } else if (value instanceof CharSequence) {
            return value.toString();
        }
        return value == Undefined.instance ? null : value;
    }

    private Object toScript(Object value) {
        return value instanceof ScriptObject ? ((ScriptObject) value).object
                : Context.javaToJS(value, scope);
    }

    /**
     * A script object of this page, seen from Java. Errors are thrown as JSException.
     */
    class ScriptObject extends JSObject {

        private Scriptable object;

        ScriptObject(Scriptable object) {
            this.object = object;
        }

        public Object call(String methodName, Object[] args) {
            synchronized (PageScript.this) {
                Context cx = enter();
                try {
                    Object f = ScriptableObject.getProperty(object, methodName);
                    if (!(f instanceof Function)) {
                        throw new JSException(methodName + " is no function in " + uri);
                    }
                    Object[] jsArgs = new Object[args == null ? 0 : args.length];
                    for (int i = 0; i < jsArgs.length; i++) {
                        jsArgs[i] = toScript(args[i]);
                    }
                    return toJava(((Function) f).call(cx, scope, object, jsArgs));
                } catch (RhinoException e) {
                    throw new JSException(e.getMessage());
                } finally {
                    Context.exit();
                }
            }
        }

        public Object eval(String s) {
            synchronized (PageScript.this) {
                Context cx = enter();
                try {
                    return toJava(cx.evaluateString(scope, s, uri + " eval", 1, null));
                } catch (RhinoException e) {
                    throw new JSException(e.getMessage());
                } finally {
                    Context.exit();
                }
            }
        }

        public Object getMember(String name) {
            return get(name, 0);
        }

        public void setMember(String name, Object value) {
            put(name, 0, value);
        }

        public void removeMember(String name) {
            synchronized (PageScript.this) {
                ScriptableObject.deleteProperty(object, name);
            }
        }

        public Object getSlot(int index) {
            return get(null, index);
        }

        public void setSlot(int index, Object value) {
            put(null, index, value);
        }

        /** The member with a name, or else the slot with an index; null where there is none. */
        private Object get(String name, int index) {
            synchronized (PageScript.this) {
                enter();
                try {
                    Object value = name != null ? ScriptableObject.getProperty(object, name)
                            : ScriptableObject.getProperty(object, index);
                    return value == Scriptable.NOT_FOUND ? null : toJava(value);
                } finally {
                    Context.exit();
                }
            }
        }

        /** Sets the member with a name, or else the slot with an index. */
        private void put(String name, int index, Object value) {
            synchronized (PageScript.this) {
                enter();
                try {
                    if (name != null) {
                        ScriptableObject.putProperty(object, name, toScript(value));
                    } else {
                        ScriptableObject.putProperty(object, index, toScript(value));
                    }
                } finally {
                    Context.exit();
                }
            }
        }

        public String toString() {
            return "script object of " + uri;
        }
    }
}
