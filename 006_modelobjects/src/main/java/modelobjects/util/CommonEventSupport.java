package modelobjects.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Delivers events to a list of listeners by invoking a named listener method
 * through reflection.
 * Subclass must expose addEventListener/removeEventListener and 
 * call fireEvent to actually cause the event.
 * The listener list is copied on write, so listeners may be added or removed
 * while an event is being delivered.
 */
public abstract class CommonEventSupport implements Serializable  {

    /**
     * Creates the support with a <code>null</code> event source.
     */
    protected CommonEventSupport( ) {
        // getEventSource then returns null.
        this( null ) ;
    }

    /**
     * Creates the support with the given event source.
     * @param sourceObject Source Object to supply to {@link java.util.EventObject}s as they are created.
     */
    protected CommonEventSupport( Object sourceObject ) {
        eventSource = sourceObject ;
        // The list stays null until the first add, and every reader treats null the same as empty.
        listeners = null ;
    }

    /**
     * Normally only called by this object or a subclass when it is ready to 
     * distribute an event.
     * @return Source object we're supplying.
     */
    protected Object getEventSource( ) {
        return eventSource ;
    }

    /**
     * Check to see if any registered listeners
     * @return <code>true</code> if any listeners are listed, <code>false</code> otherwise
     */
    public boolean anyListeners( ) {
        return (listeners != null) && (listeners.size() > 0) ;
    }


    /**
     * Add a listener to the registered listener list.
     *
     * @see         #removeEventListener
     * @param       listener the thing to add
     */
    protected synchronized void addEventListener( EventListener listener )  {

        // must clone the list (copy on write):
        Vector newList = listeners == null ? new Vector(2) : (Vector) listeners.clone() ;

        // A listener is registered at most once.
        if ( ! newList.contains( listener ) ) {
            // A duplicate leaves the field untouched, so the old list stays published.
            newList.addElement( listener ) ;
            // The new list is published only once it is complete, so a delivery already running
            // keeps iterating the list it read.
            listeners = newList ;
	}
    }

    /**
     * Remove a listener from the registered listener list.
     * @see         #addEventListener
     * @param       listener the thing to remove
     */
    protected synchronized void removeEventListener( EventListener listener ) {
	if ( ( listeners != null ) && listeners.contains( listener ) ) {
            // Remove also works on a copy, for the same reason. Removing an unregistered listener
            // does nothing.
            Vector newList = (Vector) listeners.clone() ;
            newList.removeElement( listener ) ;
	    listeners = newList ;
	}
    }

    /**
     * Delivers the event to all listeners by calling the named method of the
     * listener class. Any error is reported to System.err.
     *
     * @param fmt listener class declaring the method
     * @param method name of the listener method
     * @param evt event instance
     */
    protected void fireEvent( Class fmt, String method, EventObject evt ) {
	// With no listeners nothing is looked up, so a wrong method name goes unreported. The empty
	// expected-type array means no listener exception escapes; everything is printed.
	if ( (listeners != null) && (listeners.size() != 0) ) {
	    try {
		fireEvent( fmt, method, evt, noExpectedExceptions ) ;
	    } catch ( Throwable t ) {
		System.err.println ( "Error in EventListener method " +  method + ": " + t ) ;
	    }
	}
    }

    /* Similar as above, but rethrows the given exception type */
    protected void fireEvent( Class fmt, String method, EventObject evt, Class expectedException ) throws Throwable {
	if ( (listeners != null) && (listeners.size() != 0) ) {
		fireEvent( fmt, method, evt, new Class[] {expectedException} ) ;
	}
    }

    protected void fireEvent( Class fmt, String method, EventObject evt, Class[] expectedExceptions ) throws Throwable {
	if ( (listeners != null) && (listeners.size() != 0) ) {
	    Method m ;
	    try {
		// The parameter type is the event's runtime class; a listener method declared with that
		// class or one of its supertypes is accepted.
		m = lookupMethod( fmt , method, new Class[] {evt.getClass()} ) ;
	    } catch ( NoSuchMethodException ex ) {
		System.err.println ( "No such method: " + fmt.getName() + "." + method+ ": " + ex.getMessage() ) ;
		// A lookup failure is printed and swallowed, even when the caller expects exceptions.
		return ;
	    } 

	    try {
		fireEvent( m, evt, expectedExceptions ) ;
	    } catch ( Exception ex ) {
		// Expected types are rethrown. Errors that are not Exceptions pass straight through this
		// catch.
		for ( int i = 0 ; i < expectedExceptions.length ; i++ ) {
		    if ( expectedExceptions[i].isInstance( ex ) ) {
			throw ex ;
		    }
		}
		System.err.println ( "Error in EventListener method " + fmt.getName() + "." + method + ": " + ex ) ;
	    } 
	}
    }

    /**
     * Finds the Method object for the specified method. This routine maintains
     * a cache of most recently used methods, keyed by method name.<p>
     *
     * Note that this routine may throw the various reflection-based exceptions
     * which the caller must handle.
     *
     * @param cls class containing method
     * @param method name of the method
     * @param args type for method argument to lookup
     */
    protected Method lookupMethod( Class cls, String method, Class[] args ) throws NoSuchMethodException	{

        if ( methodCache == null ) {
            methodCache = new Hashtable() ;
        }

	// The cache is keyed by method name alone and shared by all instances. A cached Method is
	// reused only while its declaring class is cls and its parameter types equal args; otherwise
	// it is looked up again and replaces the entry.
	Method m = (Method) methodCache.get( method ) ;
	// Look the method up again if the cached one belongs to another class or other parameter types
	if ( (m == null) || (m.getDeclaringClass() != cls) || !Arrays.equals( m.getParameterTypes(), args ) ) {
	    m = findMethod( cls, method, args ) ;
	    methodCache.put( method, m ) ;
	}

	return m ;
    }

    private static Method findMethod( Class cls, String method, Class[] args ) throws NoSuchMethodException {
        try {
            return cls.getMethod( method, args ) ;
        } catch ( NoSuchMethodException ex ) {
            Method[] all = cls.getMethods() ;
            for ( int i = 0 ; i < all.length ; i++ ) {
                Class[] p = all[i].getParameterTypes() ;
                if ( all[i].getName().equals( method ) && p.length == args.length ) {
                    boolean ok = true ;
                    for ( int j = 0 ; j < p.length ; j++ ) {
                        ok = ok && p[j].isAssignableFrom( args[j] ) ;
                    }
                    if ( ok ) {
                        return all[i] ;
                    }
                }
            }
            throw ex ;
        }
    }

    /**
     * Given a Method object, deliver the event to all registered listeners.
     * 
     * Exceptions of the expected types thrown by a listener are rethrown;
     * any other failure is reported to System.err and stops the delivery.
     *
     * @param meth method object to fire
     * @param evt instance
     * @param expectedExceptions exception types to rethrow
     */
    protected void fireEvent( Method meth, EventObject evt, Class[] expectedExceptions ) throws Throwable {

        // This is a local snapshot. Add and remove swap the field, so this loop sees a fixed list,
        // and a listener added now first hears the next event.
        Vector l = listeners ;

	if ( (l != null) && (l.size() != 0) ) {

            Object[] args = new Object[1] ;
            args[0] = evt ;
	    Throwable errorThrown = null ;

	    for ( int i = 0 ; i < l.size() ; i++ ) {

		try {
                    // Each listener must be an instance of the declaring class. Otherwise invoke
                    // throws IllegalArgumentException, which the RuntimeException branch below
                    // handles by ending delivery.
                    meth.invoke( l.elementAt( i ), args ) ;

		} 
                catch ( IllegalAccessException iae ) {
		    errorThrown = iae ;
		}
                catch ( InvocationTargetException ite ) {

                    Throwable cause = ite.getTargetException() ;

                    // If this is an exception we are expecting, throw it and we're outta here!
                    for ( int j = 0 ; j < expectedExceptions.length ; j++ ) {
                        if ( expectedExceptions[j].isInstance( cause ) ) {
                            // The listener's own exception is rethrown unwrapped, and later
                            // listeners do not receive the event.
                            throw cause ;
                        }
                    }

		    errorThrown = ite ;
		    System.err.println( "Event in EventListener method " + meth.getName() + ": " + cause.getMessage() ) ; 
		    cause.printStackTrace( System.err ) ;
		}
                catch ( RuntimeException rex ) {
			System.err.println( "Error in EventListener method " + meth.getName() + ": " + rex ) ;
		    return ;
		}


		// Stop delivering to the remaining listeners after an error
		if ( errorThrown != null ) {
		    System.err.println( "Event listener error in method " + meth.getName() + ": " + errorThrown.getMessage() ) ; 
		    return ;
		}
	    }
	}
    }

    // For serialization
    private void writeObject (ObjectOutputStream s) throws IOException {
        // Writes the serializable listeners, followed by a null terminator:
        s.defaultWriteObject();

	// Find the serializable ones:
	Vector live = null ;
	synchronized( this ) {
	    if ( listeners != null ) {
		// The list is copied under the lock, then written outside it.
		live = (Vector) listeners.clone() ;
	    }
	}
        int count = live == null ? 0 : live.size() ;
        for ( int i = 0 ; i < count ; i++ ) {
            Object v = live.elementAt( i ) ;
            // Non-serializable listeners are dropped silently and are not registered after
            // reading.
            if ( v instanceof Serializable ) {
                s.writeObject( v ) ;
            }
        }
        // The null marks the end; readObject reads until it meets it.
        s.writeObject( null ) ;
    }


    // For serialization
    private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException  {
        s.defaultReadObject();
        Object v = null ;
        for ( v = s.readObject() ; v != null ; v = s.readObject() ) {
            // If no listeners were written, the field stays null, as in a new instance.
            if ( listeners == null ) {
                listeners = new Vector(2) ;
            }
            listeners.addElement( v ) ;
        }
    }

////////////////////////////////////////////////////////////
    // Finally, we come to the fields:
    // The listener list (or null):
    private transient volatile Vector listeners ;

    /**
     * This field is static, so it is not serialized; lookupMethod fills it lazily.
     */
    private static Hashtable methodCache ;

    /**
     * Written by defaultWriteObject, so the source must itself be serializable.
     */
    private Object eventSource ;

    // Helpers:
    private static final Class[] noExpectedExceptions = new Class[0] ;
////////////////////////////////////////////////////////////

}
