/*
 * A lazily created singleton that listens on localhost port 6969 for text lines of the form
 * key:value, stores each as a Java system property and notifies PropertyChangeListeners. start
 * launches one server thread, which tries up to ten times to bind, showing an error dialog on the
 * Swing event thread if all attempts fail. After binding, it serves one client at a time and reads
 * lines until that client closes, then accepts the next. stop sets the stopped flag and closes the
 * server socket, which makes a blocked accept throw and ends the loop. Listeners are notified on a
 * new thread per message, not on the server thread or the Swing thread.
 */
package com.pelnono.platform.util;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.ClientManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemManager {
	private static SystemManager instance = null;
	private PropertyChangeSupport propChangeSupport = null;
	private static int PORT = 6969;
	/**
	 * Set by stop, or by the server loop once it sees the server socket closed; start never clears
	 * it.
	 */
	private boolean stopped = false;
	private Thread serverThread=null;
	private ServerSocket serverSocket=null;
    private Socket clientSocket=null;
    static Log log =LogFactory.getLog("com.pelnono.platform.util");


	private SystemManager() {
		propChangeSupport = new PropertyChangeSupport(this);
	}

	public static SystemManager getInstance() {
		if (instance == null) 
			instance = new SystemManager();

		return instance;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propChangeSupport.addPropertyChangeListener(listener);
	}
	public void addPropertyChangeListener(String propName, PropertyChangeListener listener) {
		propChangeSupport.addPropertyChangeListener(propName, listener);
	}

	   public void removePropertyChangeListener(PropertyChangeListener listener) {
	        propChangeSupport.removePropertyChangeListener(listener);
	    }

	    public void removePropertyChangeListener(String propName, PropertyChangeListener listener) {
	        propChangeSupport.removePropertyChangeListener(propName, listener);
	    }	
	    
	/**
	 * Returns at once while an earlier server thread is still alive; otherwise it starts a new
	 * one.
	 */
	public void start() throws Exception {
		if (serverThread!=null
			&& serverThread.isAlive()
		)
			return;
		
		serverThread = new Thread("SystemManagerThread") {
			public void run() {
				int retryCount = 0;
				while (true) {
					try {
						InetAddress host = InetAddress.getByName("localhost");
						log.debug("creating ServerSocket on host="+host+" port="+PORT);
						// Binds only the address that "localhost" resolves to, with a backlog of
						// five pending connections.
						serverSocket = new ServerSocket(PORT, 5 /* queue length */, host);
						log.info("SystemManager startup complete");
						// we ok
						break;
					}
                     catch (IOException e) {
						// Trace: failures 1 to 9 each sleep three seconds and retry; the 10th
						// failure makes retryCount 10 and the thread gives up, so there are ten
						// attempts in all.
						retryCount++;
                         if (retryCount<10) {
							try {
							log.warn("couldn't created ServerSocket on port "+PORT+" error="+e.getMessage()+" will retry count="+retryCount);
							// sleep 3 secs
							sleep(3000);
                             continue;
							} catch (Exception re) {
							log.error(re);
							return;
							}							
                             
						}
					else {
						log.error("SystemManager could not start up, giving up", e);
						// The dialog is posted with invokeLater because Swing components must be
						// used on the event thread; if the client manager, services provider or
						// main frame is not there yet, no dialog is shown.
						SwingUtilities.invokeLater(new Runnable() {
                              public void run() {
                                  ClientManager cm = ClientManager.getInstance();
                                  if (cm!=null) {
                                    GuiServicesProvider gsp = cm.getGuiServicesProvider();
									if (gsp!=null) {
									JFrame frame = gsp.getMainFrame();
									if (frame!=null
										) {
										JOptionPane.showMessageDialog(frame, 
																		"A system error occurred when starting the Keeper. Please reboot your Pad to fix the problem", 
																		"Startup Error", 
																		JOptionPane.ERROR_MESSAGE
																		);
										}
									}
								}
							}
							});  
                             // The thread ends here, serverSocket stays null, and no messages are
                             // ever served.
                             return;							
						}
						}
					}

					// The next accept happens only after the current client's stream ends, so
					// clients are served one after another, never at once.
					while (!stopped) {
						BufferedReader inputReader=null;
						try {
							log.debug("SystemManager now acception connections on "+PORT);
			 	            clientSocket=serverSocket.accept();
				            log.debug("SystemManager got connection = "+clientSocket);
                            inputReader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				            String str;
				            // readLine returns null once the client closes its side, which ends
				            // this connection. Each line is handled in arrival order.
				            while ((str = inputReader.readLine()) != null) {
    						parseMessage(str);
	    				    }                            
		        			} catch (SocketException se) {
				            log.info("SystemManager stopped: "+se.getMessage());
           		 			// Closing the server socket in stop makes accept throw a
           		 			// SocketException. Checking isClosed separates that case from a
           		 			// failure on a single client's socket, which leaves the loop running
           		 			// for the next connection.
           		 			if (serverSocket.isClosed()) stopped = true;
				            } catch (IOException ioe) {
				            log.error("SystemManager IO error", ioe	);
           		 			if (serverSocket.isClosed()) stopped = true;
                            } catch (Exception e) {
				            log.error("SystemManager exception", e);
			                if (serverSocket.isClosed()) stopped = true;
				            }  finally {
						try {
							// Per-client resources are closed whatever the outcome, so a failing
							// client does not keep its socket open.
							if (inputReader!=null) inputReader.close();
							if (clientSocket!=null) clientSocket.close();
						} catch (Exception ce) {
							log.error(ce);
						}
					}
				
			}						
                    
			// Covers a stop that ran while binding was still being retried: serverSocket was null
			// then, so stop could not close it, the accept loop is skipped, and the newly bound
			// socket is closed here.
			try {
			if (!serverSocket.isClosed())
						serverSocket.close();	
				}
            catch (IOException ssc) {}			 	
			}		// end of run			
		};	// end of anonymous Thread
        
		serverThread.start();						
	}
	
	private void parseMessage(String msg) {
		if (msg==null) {
			log.error("got null msg from client");
			return;
		}
		else {
			log.info("got message from client="+msg);	
			}
		
		
		// Splits at the first colon, so later colons belong to the value: "a:b:c" gives key "a"
		// and value "b:c". An index below 1 rejects both a missing colon and a leading one.
		int index = msg.indexOf(":");
		if (index<1) {
			log.error("message "+msg+" not formatted correctly, expecting key:value");
			return;
		}
		
		final String key = msg.substring(0, index);
		final String value = msg.substring(index+1);
		if (key.equals("")
			|| value.equals("")
		) {
			log.error("illegal value specified key="+key+" value="+value);	
			return;
		}
        
		
        log.debug("adding key="+key+" value="+value);
		// The old value is read before the update so listeners receive it. PropertyChangeSupport
		// fires nothing when the old and new values are equal and non-null, so resending the same
		// value notifies no one.
		final Object oldVal = System.getProperty(key);
        System.setProperty(key, value);
		
		// notify listeners of the change
		Thread t = new Thread() {
			public void run() {
				propChangeSupport.firePropertyChange(key, oldVal, value);  
			}
		};
		
		t.start();

	}

	/**
	 * Closing the server socket only unblocks accept; a client connection that is being read goes
	 * on until that client closes.
	 */
	public void stop() {
		stopped = true;
				
		if (serverSocket!=null
			&& !serverSocket.isClosed()
		)
		try {
			serverSocket.close();	
		}
		catch (Exception e) {
			log.error("error closing server socket", e);
		}
	}
    
    /**
     * Runs the listener on its own. The server thread is not a daemon, so the JVM keeps running
     * after main returns.
     */
    public static void main(String[] args) {
        try {
         SystemManager sm = SystemManager.getInstance();
         sm.start();   
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
