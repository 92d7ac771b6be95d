package com.pelnono.platform.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LightweightEventSupport {

    /**
     * Shared by all instances and keyed by method name alone.
     */
    private static Hashtable methodCache = null;

    private Object owner;
    /**
     * add and remove install a fresh copy instead of changing this Vector, so a reference already
     * taken by fireEvent is unaffected. removeAllListeners, by contrast, empties it in place.
     */
    private transient Vector listeners;

    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    /**
     * Create a LightweightEventSupport object. A list of listeners is maintained within
     * this object and can be fired upon request.  This allows you to encapsulate the handling
     * of listener maintenance and firing to a helper object, and let your data structure hold
     * on to a single instance rather than populating your class interface with many methods
     * to deal with events.  The owner is null.
     *
     * @see LightweightEventSupport(Object)
     */
    public LightweightEventSupport() {
        this(null);
    }

    /**
     * Create a LightweightEventSupport object. A list of listeners is maintained within
     * this object and can be fired upon request.  This allows you to encapsulate the handling
     * of listener maintenance and firing to a helper object, and let your data structure hold
     * on to a single instance rather than populating your class interface with many methods
     * to deal with events.
     *
     * @param owner The creating object, returned by getOwner()
     */
    public LightweightEventSupport(Object owner) {
        this.owner = owner;
        this.listeners = null;
    }

    /**
     * Returns the live internal Vector. It is null before any add and after removeAllListeners.
     */
    public Vector getListeners() {
        return this.listeners;
    }

    public boolean anyListeners() {
        return this.listeners != null && this.listeners.size() > 0;
    }

    public int getNumListeners() {
        return this.listeners == null ? 0 : this.listeners.size();
    }

    public Object getOwner() {
        return this.owner;
    }

    /**
     * Add an event listener.
     *
     * @param listener The listener to add which must be non-null
     */
    public synchronized void addEventListener(EventListener listener) {
        // A duplicate, by equals, is ignored, and then the list is not replaced.
        Vector v = this.listeners == null ? new Vector(2) : (Vector) this.listeners.clone();
        if (!v.contains(listener)) {
            v.addElement(listener);
            this.listeners = v;
        }
    }

    /**
     * Remove an event listener.
     *
     * @param listener The listener to remove which must be non-null
     */
    public synchronized void removeEventListener(EventListener listener) {
        if (this.listeners != null && this.listeners.contains(listener)) {
            Vector v = (Vector) this.listeners.clone();
            v.removeElement(listener);
            this.listeners = v;
        }
    }

    /**
     * Remove all listeners - be careful with this as you don't know who else may be using this instance!
     */
    public synchronized void removeAllListeners() {
        if (this.listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * Fire an event to all listeners.
     *
     * @param listenerInterface The interface type for the listener
     * @param listenerMethodName The name of the method to invoked
     * @param evt The event object to pass into the listener method
     */
    public void fireEvent(Class listenerInterface, String listenerMethodName, EventObject evt) {
        fireEvent(listenerInterface, listenerMethodName, evt, false);
    }

    /**
     * Fire an event to all listeners.
     *
     * @param listenerInterface The interface type for the listener
     * @param listenerMethodName The name of the method to invoked
     * @param evt The event object to pass into the listener method
     * @param useSuperClass true if the parameter to listener method should be the superclass of the event
     */
    public void fireEvent(Class listenerInterface, String listenerMethodName, EventObject evt,
            boolean useSuperClass) {
        // The field is read once so the whole dispatch uses one list even if listeners change
        // meanwhile.
        Vector listeners = this.listeners;
        // Returning here before evt is touched means a null event is accepted when nobody listens.
        if (listeners == null || listeners.size() == 0) return;

        // getMethod needs an exact parameter type: the event's own class, or its direct superclass
        // when useSuperClass is set. A method taking a more distant supertype is not found, and
        // the NoSuchMethodException is logged.
        Class[] paramTypes = { useSuperClass ? evt.getClass().getSuperclass() : evt.getClass() };

        try {
            Method listenerMethod = lookupMethod(listenerInterface, listenerMethodName, paramTypes);
            fireEvent(listeners, listenerMethod, evt);
        }
        catch (NoSuchMethodException noSuchMethod) {
            log.error("NoSuchMethodException while firing event: " + noSuchMethod.getMessage(),
                    noSuchMethod);
        }
    }

    private Method lookupMethod(Class listenerInterface, String listenerMethodName,
            Class[] paramTypes) throws NoSuchMethodException {
        if (methodCache == null) {
            methodCache = new Hashtable();
        }
        Method m = (Method) methodCache.get(listenerMethodName);
        // A cached method is reused only if it is declared by listenerInterface itself and takes
        // exactly paramTypes. Interfaces sharing a method name replace each other's
        // entry.
        if (m == null || m.getDeclaringClass() != listenerInterface
                || !Arrays.equals(m.getParameterTypes(), paramTypes)) {
            log.debug("listenerInterface:" + listenerInterface);
            log.debug("methodName:" + listenerMethodName + " paramTypes=" + paramTypes);
            m = listenerInterface.getMethod(listenerMethodName, paramTypes);
            methodCache.put(listenerMethodName, m);
        }
        return m;
    }

    /**
     * An exception from one listener is logged, and the rest are still called.
     */
    private void fireEvent(Vector listeners, Method listenerMethod, EventObject evt) {
        final Object[] args = { evt };
        Vector theListeners = (Vector) listeners.clone();
        for (int i = 0, n = theListeners.size(); i < n; i++) {
            try {
                listenerMethod.invoke(theListeners.elementAt(i), args);
            }
            catch (IllegalAccessException e1) {
                log.error("IllegalAccessException while firing event: " + e1.getMessage(), e1);
            }
            catch (InvocationTargetException e2) {
                log.error("InvocationTargetException while firing event: " + e2.getMessage(), e2);
            }
        }
    }
}
