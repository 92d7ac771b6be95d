/*
 * Runs a Windows DDE server under the service name "Pepper" that only accepts the "System" topic.
 * initWindowsHooks creates the server, registers a connection listener that rejects other topics
 * and a transaction listener, and then starts it. The execute handler pulls a file name written
 * between (" and ") out of the command data and passes it to ClientManager.processInputFile. stop
 * needs initWindowsHooks to have been called first, because ddeServer is null until then.
 */
package com.pelnono.platform.program;

import com.neva.DdeServer;
import com.neva.DdeServerConnectionEvent;
import com.neva.DdeServerConnectionEventAdaptor;
import com.neva.DdeServerConnectionRejectedException;
import com.neva.DdeServerTransactionEvent;
import com.neva.DdeServerTransactionEventAdaptor;
import com.neva.DdeServerTransactionRejectedException;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Windows DDE hooks: accepts execute requests on the System topic and processes the file they name.
 *
 */
public class WinUtils
{
	// Module's log instance
	static Log log = LogFactory.getLog( "com.pelnono.platform.program" );

	// DDE server stuff
	private static final String DDE_SERVICE_NAME     = "Pepper";
	/**
	 * Connections and execute requests for any other topic are rejected; the comparison uses
	 * equals, so it is case-sensitive.
	 */
	private static final String DDE_SYSTEM_TOPIC_NAME = "System";

	// DDE server object.
	private static DdeServer ddeServer = null;

	/************************************************************************************************/
	/*                                                                                              */
	/* METHOD:  stop                                                                                */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   Stops the DDE server.                                                                      */
	/*                                                                                              */
	/************************************************************************************************/
	public static void stop()
	{
		// Stops whichever server the latest initWindowsHooks call created.
		ddeServer.stop();
	}

   /************************************************************************************************/
   /*                                                                                              */
   /*                                    START THE DDE SERVER                                      */
   /*                                                                                              */
   /************************************************************************************************/
   public static void initWindowsHooks()
	{
      // Any exception while creating, configuring or starting the server is logged and swallowed,
      // so the caller carries on without DDE hooks.
      try
		{
			ddeServer = new DdeServer();
			ddeServer.setService(DDE_SERVICE_NAME);

			ddeServer.addDdeServerConnectionEventListener(new DdeServerConnectionEventAdaptor()
			{
				public void onConnect(DdeServerConnectionEvent e) throws DdeServerConnectionRejectedException
				{
					printEvent(e, "onConnect");

					if (!e.getTopic().equals(DDE_SYSTEM_TOPIC_NAME))
					{
						log.error( "rejecting connection because topic is wrong");
						// Throwing this exception refuses the conversation.
						throw new DdeServerConnectionRejectedException();
					}
				}
			});

			ddeServer.addDdeServerTransactionEventListener(new DdeServerTransactionEventAdaptor()
			{
				public void onException(DdeServerTransactionEvent e)
				{
					// Logs the transaction's last exception when there is one; a null one is
					// ignored.
					Exception ex = e.getLastException();

					if (ex != null)
						log.error( "DDE Exception", ex);
				}

				public void onExecute(DdeServerTransactionEvent e) throws DdeServerTransactionRejectedException
				{
					printTxEvent(e, "onExecute");

					// The topic is checked again for each execute request.
					if (!e.getTopic().equals(DDE_SYSTEM_TOPIC_NAME))
					{
						throw new DdeServerTransactionRejectedException();
					}

					// The file name is enclosed in ("...") in the command data
					String data = new String(e.getDdeData());
					String filename = null;
					String startCmd = "(\"";
					String stopCmd = "\")";
					int openIndex = data.indexOf(startCmd);
					// Example: for data open("C:\x.txt"), openIndex is 4, startIndex is 6 and
					// stopIndex is 14, giving C:\x.txt. The closing search starts after the
					// opening marker, so the two cannot overlap, and only the first pair is used.
					// An empty ("") yields an empty name, which passes the null check.
					int startIndex = openIndex < 0 ? -1 : openIndex + startCmd.length();
					int stopIndex = startIndex < 0 ? -1 : data.indexOf(stopCmd, startIndex);

					if (startIndex > -1 && stopIndex > -1)
						filename = data.substring(startIndex, stopIndex);

					if (filename == null)
					{
						// Missing markers reject the transaction.
						log.error("rejecting execute request because no file name is given");
						throw new DdeServerTransactionRejectedException();
					}

					log.info("filename: " + filename);
					File file = new File(filename);

               try
					{
						// Failures while processing are logged and not rethrown, so the DDE
						// transaction still counts as accepted.
						ClientManager.getInstance().processInputFile(file);
					}
					catch (Exception ex)
					{
						log.error("Couldn't process input file " + file, ex);
					}
				}
			});

			// Both listeners are registered before start, so they are in place when the first
			// request arrives.
			ddeServer.start();

			log.debug( "Dde server started.");
		}
		catch (Exception e)
		{
			log.error("Couldn't start DDE Server", e);
		}
	}

	/************************************************************************************************/
	/*                                                                                              */
	/*                                    PRIVATE METHODS                                           */
	/*                                                                                              */
	/************************************************************************************************/
	private static void printEvent(DdeServerConnectionEvent e, String caller)
	{
		// Details go to debug level, but a last exception is also logged at error level.
		log.debug( "");
		log.debug( caller + ": " + e);
		log.debug( "convhandle: " + e.getConvHandle());
		log.debug( "service: " + e.getService());
		log.debug( "topic: " + e.getTopic());
		log.debug( "exception: " + e.getLastException());

		if (e.getLastException() != null)
			log.error( "Last exception", e.getLastException());

		log.debug( "");
	}

	private static void printTxEvent(DdeServerTransactionEvent e, String caller)
	{
		log.debug("");
		log.debug(caller + ": " + e);
		log.debug("convhandle: " + e.getConvHandle());
		log.debug("topic: " + e.getTopic());
		log.debug("item: " + e.getItem());
		log.debug("format: " + e.getFormat());
		// The data bytes are decoded with the platform default charset, the same way onExecute
		// decodes them.
		log.debug("DdeData: " + new String(e.getDdeData()));
		log.debug("requestedData: " + e.getRequestedData());
		log.debug("exception: " + e.getLastException());

		if (e.getLastException() != null)
		{
			log.error("Last exception", e.getLastException());
		}

		log.debug("");
	}
}
