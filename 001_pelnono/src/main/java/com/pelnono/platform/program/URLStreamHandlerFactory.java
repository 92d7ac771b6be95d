package com.pelnono.platform.program;

import com.pelnono.platform.util.Env;

import java.net.URLStreamHandler;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * URLStreamHandlerFactory for applications. Used to create concrete classes for handling URLs. Used to dynamically
 * allocate and install stream handler classes for supported protocol types.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory
{
	/**
	 * Only "https" and "pepper" are ever put into the handler table; any protocol not in the table
	 * falls back to the JDK's built-in handlers.
	 */
	private static final String HTTP_PROTOCOL   = "http";
	private static final String HTTPS_PROTOCOL  = "https";
	private static final String PEPPER_PROTOCOL = "pepper";

	// List of registered stream handers
	private static final Hashtable handlers = new Hashtable();

	// The log instance
	static Log log;

	// Static initialization
	static
	{
        // If it is a Pad 2, install the dummy https handler
        if ( Env.isPad2() )
                addStreamHandler(HTTPS_PROTOCOL, "com.pelnono.platform.program.DummyHttpsStreamHandler");

        // The pepper handler is registered on every platform. The https override is added only
        // when Env.isPad2() is true.
        addStreamHandler( PEPPER_PROTOCOL, "com.pelnono.platform.program.PepperURLStreamHandler");

		// The log is assigned last in the static block. This is fine because addStreamHandler
		// never logs, and createURLStreamHandler can only run on an instance, which exists only
		// after class initialization has finished.
		log = LogFactory.getLog("com.pelnono.platform.program");
	}

	/************************************************************************************************/
   /*                                                                                              */
	/* METHOD:  createURLStreamHandler                                                              */
   /*                                                                                              */
   /* DESCRIPTION:                                                                                 */
   /*                                                                                              */
   /*   This method is called when, a handler for a protocol is needed. It creates an instance of  */
   /*   the protocol handler, for the requested protocol.  An object whose class implements the    */
   /*   URLStreamHandler interface is returned, or null if the factory does not know how to create */
   /*   a stream handler for the specified protocol, or if an instantiation error occurs.          */
   /*                                                                                              */
	/************************************************************************************************/
	public URLStreamHandler createURLStreamHandler( String protocol )
	{
      // Returning null tells java.net.URL that this factory does not handle the protocol, so the
      // URL falls back to its default handler lookup.
      URLStreamHandler result = null;

	   // Hashtable rejects null keys, so a null protocol throws NullPointerException here instead
	   // of returning null.
	   String className = (String) handlers.get( protocol );

      if ( className != null )
      {
         // A new handler instance is created on each call. If the registered class loads but does
         // not extend URLStreamHandler, this cast throws ClassCastException.
         result = (URLStreamHandler) newClassInstance( className );

         // A handler that could not be loaded or instantiated is reported only at debug level.
         // Otherwise the URL just falls back silently.
         if ( log.isDebugEnabled() && result == null )
         {
			   log.debug("Error: can not find " + className + " to handle " + protocol);
         }
      }

      return result;
	}

	/************************************************************************************************/
   /*                                                                                              */
	/* METHOD:  addStreamHandler                                                                    */
   /*                                                                                              */
   /* DESCRIPTION:                                                                                 */
   /*                                                                                              */
   /*   Install a class for handling a given protocol. The class must have a public default        */
   /*   constructor with no arguments.                                                             */
   /*                                                                                              */
	/************************************************************************************************/
	public static void addStreamHandler( String protocolName, String className )
	{
	    // Registering a protocol again replaces its class name. Null names or class names throw
	    // NullPointerException. java.net.URL caches a handler once a protocol has been resolved,
	    // so a change made after first use may have no effect.
	    handlers.put( protocolName, className );
	}

	/************************************************************************************************/
   /*                                                                                              */
	/* METHOD:  removeStreamHandler                                                                 */
   /*                                                                                              */
   /* DESCRIPTION:                                                                                 */
   /*                                                                                              */
   /*   Remove an handler for a protocol.                                                          */
   /*                                                                                              */
	/************************************************************************************************/
	public static void removeStreamHandler(String protocol)
	{
		// Removing a protocol that was never registered does nothing.
		handlers.remove(protocol);
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* METHOD:  newClassInstance                                                                    */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   A generic constructor that create a class instance, given the class.                       */
	/*                                                                                              */
	/************************************************************************************************/
	private static Object newClassInstance( Class cl )
	{
		// Class.newInstance needs an accessible no-argument constructor. Only the listed failures
		// are turned into null. An exception thrown by the constructor itself still propagates to
		// the caller.
		try
		{
			return cl.newInstance();
		}
		catch ( IllegalAccessException ex )
		{
		}
		catch ( InstantiationException ex )
		{
		}
		catch ( LinkageError ex )
		{
		}
		catch ( SecurityException ex )
		{
		}
		return null;
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* METHOD:  newClassInstance                                                                    */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   A generic constructor that create a class instance, given the class name.                  */
	/*                                                                                              */
	/************************************************************************************************/
	private static Object newClassInstance( String className )
	{
		// A null class here means the name could not be loaded, and this is passed on as null.
		Class cl = getClass( className );
		return cl == null ? null : newClassInstance( cl );
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* METHOD:  getClass                                                                            */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   Loads a class given its name, or returns null if it can not be loaded.                     */
	/*                                                                                              */
	/************************************************************************************************/
	private static Class getClass( String className )
	{
		try
		{
			// Class.forName uses the loader of this factory's class and initializes the class, so
			// handler classes must be visible to that loader.
			return Class.forName( className );
		}
		catch ( ClassNotFoundException ex )
		{
		}
		catch ( SecurityException c )
		{
		}
		return null;
	}
}
