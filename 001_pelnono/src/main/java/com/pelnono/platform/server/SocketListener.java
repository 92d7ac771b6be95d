package com.pelnono.platform.server;

import java.io.BufferedReader;
import java.io.Writer;
import java.net.Socket;
import java.util.EventListener;

/**
 * SocketListener's get called when an HTTP request is made to the LocalServer
 * that they are registered on.
 *
 */
public interface SocketListener extends EventListener {

  /**
   * Called on the request's handler thread. The socket, reader and writer are closed after this
   * returns.
   */
  public void newSocket(Socket socket, BufferedReader in, Writer out);
}
