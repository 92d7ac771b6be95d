package com.pelnono.platform.server;

import com.pelnono.platform.util.InetUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for handling local HTTP requests on a certain port
 * adding an InputStream to this server, and mapping it to a path, enables that
 * InputStream to be read by any local web browser, or application, via an HTTP
 * GET. Other paths can also be registered with this LocalServer so that HTTP
 * POST's will not be handled but a interested listener.
 *
 */
public final class LocalServer {

	public static final String SERVER_VERSION = "Pepper Keeper/2.0";

	/**
	 * Accepted range for the port property is 0 to 65535. Values below 1024 are allowed but logged
	 * as needing root.
	 */
	private static final int FIRST_WELL_KNOWN_PORT = 0;
	private static final int FIRST_RESERVED_PORT = 1024; // root privileges
	private static final int LAST_PORT = 65535;

	private static final int DEFAULT_PORT = 2112;
	private static final int DEFAULT_RETRY = 5;
	private static final String LATIN_1_CHARSET = "8859_1";
	private static final String LOG_NAME = "com.pelnono.platform.server";

	private static final int OFFLINE_STATE = 0;
	private static final int ONLINE_STATE = 1;

	private static final String PORT = "platform.server.port";
	private static final String PORT_RETRY = "platform.server.portRetry";

	private static final String TEST_FILE_PATH
			= "/home/user/pepper/runtime/test.html";
	private static final String TEST_URL_PATH = "/test.html";

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static LocalServer localServer = null;
	private static Log log = LogFactory.getLog(LOG_NAME);
	private static Thread dispatcherThread = null;

	/**
	 * Both maps are created by init and set to null by shutdown, so the path and handler methods
	 * need init to have run.
	 */
	private Map pathFileMap = null;
	private Map socketHandlerMap = null;
	private ServerSocket serverSocket = null;
	private DownloadListener downloadListener = null;
	/**
	 * Only one POST path and listener are held at a time.
	 */
	private String socketPath = null;
	private SocketListener socketListener = null;

	private int port = 0;
	private int portRetryCount = 0;
	private int state = OFFLINE_STATE;


	private LocalServer() {

  }

	public static LocalServer getInstance() {

		if(localServer == null) {
			localServer = new LocalServer();
		}

		return localServer;
	}

	public void addPathFileMap(String urlPath, String contentType,
														 File file) {

		addPathFileMap(urlPath, contentType, file, false);
	}

	public void addPathFileMap(String urlPath, String contentType,
														 File file, boolean autoRemove) {

		// The POST path cannot also serve a file. This is checked against the currently registered
		// path only.
		if(urlPath.equals(socketPath)){
			throw new IllegalArgumentException("Reserved path.");
		}

		// A duplicate path is rejected rather than replaced; remove it first to remap it.
		synchronized(pathFileMap){
			if(pathFileMap.containsKey(urlPath)) {
				throw new IllegalArgumentException("PathFileMap already" +
						" contains key - " + urlPath);
			}

			pathFileMap.put(urlPath, new FileMap(contentType, file,
					autoRemove));
    }
  }

  public void addPathFileMap(String urlPath, String contentType,
														 InputStream instr, boolean autoRemove, long contentLength) {

    if(urlPath.equals(socketPath)){
      throw new IllegalArgumentException("Reserved path.");
    }

    synchronized(pathFileMap){
      if(pathFileMap.containsKey(urlPath)){
        throw new IllegalArgumentException("PathFileMap already" +
          " contains key - " + urlPath);
      }

      pathFileMap.put(urlPath, new FileMap(contentType, instr,
        autoRemove, contentLength));
    }
  }

	/**
	 * Returns the FileMap instance at the given path.
	 *
	 * @param path for the requested FileMap instance.
	 * @return the FileMap, or null if none is mapped to the path.
	 */
	public FileMap getPathFileMap(String path) {

		FileMap fileMap = null;

		synchronized(pathFileMap) {
			fileMap = (FileMap)pathFileMap.get(path);
		}

		return fileMap;
	}

	public int getPort() {

		return port;
	}

	/**
	 * Returns the SocketHandler Thread serving the given path.
	 */
	public CancellableThread getCancellableThread(String path) {

		CancellableThread thread = null;

		synchronized(socketHandlerMap) {
			thread = (CancellableThread) socketHandlerMap.get(path);
		}

		return thread;
	}

	/**
	 * Inits this instance to start listening for requests.
	 */
	public boolean init() throws IOException {

		// The maps are created before the socket thread starts, so handlers see them already set.
		pathFileMap = new HashMap();
		socketHandlerMap = new HashMap();

		if(!startSocketThread()) {
			return false;
		}

		log.info("Listening on port - " + port);

		return true;
	}

	/**
	 * Returns true if this instance is ready to accept more requests.
	 */
	public boolean isRunning() {

		// State turns ONLINE when the dispatcher thread begins running, not when init returns.
		synchronized(this) {
			if(state == OFFLINE_STATE) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Registers a SocketListener that is notified in the following instance:<br>
	 *
	 * An HTTP POST to the path given in the registerSocketListener
	 * call is received.
	 *
	 * @param path - path that is pointing to this SocketListener, a POST to
	 *				   this path will call newSocket on the listener.
	 * @param listener - instance of SocketListener that is registered on the
	 *                   given path.
	 */
	public void registerSocketListener(String path, SocketListener listener) {

		// Replaces any earlier registration. After this, addPathFileMap rejects this path.
		socketPath = path;
		socketListener = listener;
	}

	/**
	 * Removes a FileMap instance.
	 *
	 * @param urlPath to remove the FileMap for.
	 */
	public void removePathFileMap(String urlPath) {

		synchronized(pathFileMap){

			if(pathFileMap.containsKey(urlPath)){
				pathFileMap.remove(urlPath);
			}
		}
	}

	/**
	 * Removes the given SocketListener if it is the registered one.
	 */
	public void removeSocketListener(SocketListener listener) {

		// Clears only if this same instance is still registered, so an old listener cannot remove
		// a newer one.
		if(socketListener == listener) {
			socketPath = null;
			socketListener = null;
		}
	}

	/**
	 * Registers a DownloadListener with this instance.
	 */
	public void registerDownloadListener(DownloadListener listener) {

		downloadListener = listener;
	}

	/**
	 * Marks this instance offline, drops the path maps and closes the
	 * ServerSocket.
	 */
	public void shutdown() {

		log.info("Shutting down.");

		synchronized(this) {
			state = OFFLINE_STATE;
		}

		pathFileMap = null;
		socketHandlerMap = null;

		try {
			// Closing the ServerSocket makes a blocked accept throw, which ends the dispatcher
			// loop.
			serverSocket.close();
		} catch(IOException e) {
			log.error("IOException thrown closing LocalServer's ServerSocket" +
					" - " + e);
		}
	}

	private boolean startSocketThread() {

		log.debug("Starting socket thread.");

		boolean result = false;

		// A missing, non-numeric or out-of-range property falls back to port 2112.
		String tmpProp = System.getProperty(PORT);
		if(tmpProp != null) {
			try {
				int tmpPort = Integer.parseInt(tmpProp);
				if(tmpPort >= FIRST_WELL_KNOWN_PORT && tmpPort <= LAST_PORT) {
					if(tmpPort < FIRST_RESERVED_PORT) {
						log.warn("Port " + tmpPort + " is a well-known port;" +
										" binding to it may require root access"
						);
					}

					port = tmpPort;

				} else {
					log.error("Value of system property: " + PORT +
							" must be between " + FIRST_WELL_KNOWN_PORT + " and " +
							LAST_PORT + " (was " + tmpPort + ")"
					);

					port = DEFAULT_PORT;
				}

			} catch(NumberFormatException e) {
				log.error("Value of system property: " + PORT +
						" is not a number - " + tmpProp);

				port = DEFAULT_PORT;
			}

		} else {
			port = DEFAULT_PORT;
		}

		// A retry count of 0 or less means no bind is attempted, and init returns false.
		tmpProp = System.getProperty(PORT_RETRY);
		if( tmpProp != null ) {
			try {
				portRetryCount = Integer.parseInt(tmpProp);

			} catch(NumberFormatException e) {
				log.error("Value of system property: " + PORT_RETRY +
						" is not a number - " + tmpProp);

				portRetryCount = DEFAULT_RETRY;
			}

		} else {
			portRetryCount = DEFAULT_RETRY;
		}

		// Each BindException moves on by 101. With the defaults the ports tried are 2112, 2213,
		// 2314, 2415 and 2516. Other exceptions retry the same port. On success, port holds the
		// bound port.
		while(portRetryCount-- > 0) {
			try {
				log.info("Trying port - " + port + " retryCount is - " + portRetryCount);

				// A backlog of 0 lets ServerSocket use its default queue length.
				serverSocket = new ServerSocket(port, 0,
						InetUtils.getLocalHost());
				result = true;
				port = serverSocket.getLocalPort();
				break;

			} catch(BindException e) {
				port = port + 101;
				continue;

			} catch(Exception e) {
				log.error("Exception thrown - " + e);
				result = false;
			}
		}

		if(!result) {
			log.error("Couldn't create a ServerSocket.");
			return false;
		}

		// set up thread that accepts connections
		Dispatcher dispatcher = new Dispatcher();
		dispatcherThread=
				new Thread(dispatcher,"ServerSocket Thread");
		dispatcherThread.start();

		return true;
	}

	/**
	 * Class that dispatches incoming HTTP requests to handlers.
	 */
	class Dispatcher implements Runnable {

    private boolean keepGoing;

		/**
		 * Accept loop: each connection is handled on its own CancellableThread. Any exception ends
		 * the loop, including the one accept throws after the socket is closed.
		 */
		public void run() {

			synchronized(LocalServer.this) {
				state = ONLINE_STATE;
			}

			keepGoing = true;
			SocketHandler socketHandler = null;
			Socket socket = null;
			CancellableThread newThread = null;

			try {
        while (keepGoing) {

					socket = serverSocket.accept();

					socketHandler = new SocketHandler(socket);

					newThread = new CancellableThread(socketHandler,
							"SocketHandler Thread");

					newThread.start();
				}

			} catch(Exception e) {
				log.error("Exception thrown - " + e);

			} finally {
				// Any failure in accept takes the whole server offline.
				shutdown();
			}
		}

    public void stopServer() {
      keepGoing = false;
      shutdown();
    }
	}

	/**
	 * Class that handles a single incoming HTTP request.
	 */
	class SocketHandler implements Runnable {

		/**
		 * 64 KiB, used for both the read buffer and the buffered streams.
		 */
		private static final int BUFFER_SIZE = 65536;

		private HttpRequest request = null;
		private HttpResponse response = null;
		private OutputStream out = null;
		private OutputStreamWriter writer = null;
		private BufferedReader in = null;
		private Socket socket = null;

		SocketHandler(Socket socket) {

			this.socket = socket;
		}

		public void run() {

			String requestPath = null;
			String requestType = null;

			// Latin-1 maps each byte to one char, so header bytes pass through unchanged.
			try {
				in = new BufferedReader(
						new InputStreamReader(
								socket.getInputStream(), LATIN_1_CHARSET));

				out = socket.getOutputStream();
				writer = new OutputStreamWriter(out, LATIN_1_CHARSET);

				// reads control line, stuff up until the first '\r\n'
				String reqLine = in.readLine();

				if(reqLine == null || reqLine.length() == 0) {
					log.error("Invalid request received - " + reqLine);
					return;
				}

				if(log.isDebugEnabled()){
					log.debug("HTTP Request: " + reqLine);
				}

				// read headers, stuff up until the next empty '\r\n'
				ArrayList headers = new ArrayList();
				String headerLine = null;
				while((headerLine = in.readLine()) != null){

					if(log.isDebugEnabled()) {
						log.debug("HTTP Header: " + headerLine);
					}

					headers.add(headerLine);

					if(headerLine.length() == 0){
						break;
					}
				}

				request = new HttpRequest(reqLine, headers);

				requestPath = request.getPath();
				requestType = request.getType();

				// Keyed by path so getCancellableThread can find a running download. A second
				// request to the same path replaces the entry, and whichever finishes first
				// removes it.
				synchronized(socketHandlerMap){
					socketHandlerMap.put(requestPath,
							Thread.currentThread());
				}

				if(requestType.equals("POST")){

					if(requestPath.equals(socketPath)){
						// The listener gets the live socket and reader. The finally block closes
						// them once newSocket returns, so the listener must do its work within
						// that call.
						socketListener.newSocket(socket, in, writer);

					}else{
						//no listeners on this path
						sendHttpNotFound();
					}

				}else if(requestType.equals("GET")){

					FileMap fileMap = getPathFileMap(requestPath);

					if(fileMap != null) {

						File file = fileMap.getFile();
						if(file == null) {
							InputStream instr = fileMap.getInputStream();
							if(instr == null) {
								sendHttpNotFound();

							} else {
								// Stream maps send their stated length; -1 leaves out
								// Content-Length.
								sendHttpOKResponse(fileMap.getContentType(),
										fileMap.getContentLength());

								sendStream(requestPath, instr, fileMap);
							}

						} else {
							// Existence is checked at request time, so a file deleted after
							// mapping gets a 404.
							if(file.exists()){
								sendHttpOKResponse(fileMap.getContentType(),
										file.length());

								sendFile(requestPath, file, fileMap);

							} else {
								sendHttpNotFound();
							}
						}

					}else{
						//there are no files associated with this path
						sendHttpNotFound();
					}

				}else{
					log.error("Invalid HTTP request type - " + reqLine);
				}

			} catch(BadHttpRequestException e) {
				log.error("Bad HTTP Request - " + e);

			} catch(IOException e) {
				log.error("Socket IOException occurred - " + e);

			} finally {
				// requestPath is still null if parsing failed, and removing a null key from a
				// HashMap is a no-op. The writer is flushed before out because it wraps out.
				try {
					Map handlerMap = socketHandlerMap;
					if(handlerMap != null) {
						synchronized(handlerMap) {
							handlerMap.remove(requestPath);
						}
					}

					writer.flush();
					out.flush();
					in.close();
					writer.close();
					out.close();

				} catch(IOException e) {
					log.error("Problem closing server socket." + e);

				} finally {
					try {
						socket.close();
					} catch(IOException e) {
						log.error("Problem closing server socket." + e);
					}
				}
			}
		}

		private void sendFile(String requestPath, File file,
													FileMap fileMap) throws IOException {

			// This stream is closed here whether or not the copy completes.
			InputStream instr = new FileInputStream(file);


			try {
				sendStream(requestPath, instr, fileMap);
			} finally {
				instr.close();
			}
		}

		private void sendStream(String requestPath, InputStream instr,
														FileMap fileMap) throws IOException {

			int b = 0;
			byte[] tmpBuffer = new byte[BUFFER_SIZE];

			BufferedInputStream bin =
					new BufferedInputStream(instr, BUFFER_SIZE);
			BufferedOutputStream bout =
					new BufferedOutputStream(out, BUFFER_SIZE);

			if(downloadListener != null) {
				downloadListener.downloadStarted(requestPath);
			}

			boolean error = false;

			try {
				long bytesCopied = 0;
				// Cancellation is checked after each read, so at most one 64 KiB buffer is written
				// after a cancel.
				while (((b = bin.read(tmpBuffer)) != -1) &&
						!CancellableThread.isThreadCancelled()) {

					bout.write(tmpBuffer, 0, b);

					if(downloadListener != null) {
						// Bytes are counted only when a listener is present; totals are
						// cumulative, e.g. 65536 then 131072.
						bytesCopied += b;
						downloadListener.bytesCopied(requestPath, bytesCopied);
					}
				}

				// bout is never closed here, so it must be flushed or up to 64 KiB stays in its
				// buffer.
				bout.flush();
				bin.close();

			} catch(IOException e) {
				error = true;
				throw e;

			} finally {
				// Cancellation is reported ahead of error, and the listener always gets exactly
				// one downloadStopped call.
				if(downloadListener != null) {
					if(CancellableThread.isThreadCancelled()) {
						downloadListener.downloadStopped(requestPath,
								DownloadListener.DOWNLOAD_CANCELLED);

					} else if(error) {
						downloadListener.downloadStopped(requestPath,
								DownloadListener.DOWNLOAD_ERROR);

					} else {
						downloadListener.downloadStopped(requestPath,
								DownloadListener.DOWNLOAD_FINISHED);
					}
				}
			}

			// Reached only if the copy did not throw, so a cancelled copy is also auto-removed.
			if(fileMap.getAutoRemove()) {
				removePathFileMap(requestPath);
			}
		}

		private void sendHttpOKResponse(String contentType, long len)
				throws IOException {

			if(log.isDebugEnabled()){
				log.debug("Sending HTTP response - " + contentType + " len - " +
						len);
			}

			response = new HttpResponse(writer, request, "200 OK",
					contentType, len);

			response.send();
		}

		private void sendHttpNotFound() throws IOException {

			log.debug("Sending HTTP 404 - Not Found.");

			response = new HttpResponse(writer, request, "404 Not Found");
			response.send();
		}
	}
}
