/*
 * Writes an HTTP/1.1 status line and headers to a Writer, plus an HTML body for a 404, then
 * flushes. send picks the headers by exact status text. "200 OK" adds Content-Type, an optional
 * Content-Length, Connection: close and Server. "404 Not Found" adds the fixed headers and a page
 * naming the escaped request path. Any other text sends only the status line. A 200 body is
 * streamed by the caller after send returns.
 */
package com.pelnono.platform.server;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Container class to hold the result of HttpRequest's sent to LocalServer's.
 */
class HttpResponse {

  private static final String NOT_FOUND_START =
    "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1>" +
    "The requested URL ";

  private static final String NOT_FOUND_END =
    " was not found on this server.</body></html>";

  private HttpRequest request = null;
  private long length = 0;
  private Map headers = null;
  private Writer out = null;
  private String type = null;
  private String contentType = null;

  HttpResponse(Writer out, HttpRequest request, String type, 
               String contentType, long length) {

    this.out = out;
    this.request = request;
    this.type = type;
    this.contentType = contentType;
    this.length = length;
  }

  HttpResponse(Writer out, HttpRequest request, String type) {

    this.out = out;
    this.request = request;
    this.type = type;
  }

  void send() throws IOException {

    String responseLine = "HTTP/1.1 " + type;
    sendLine(responseLine);

    if(type.equals("200 OK")){

      // With -1 no length is announced, so the client reads until the connection closes.
      if(length > -1){
        sendHeader("Content-Length: ", String.valueOf(length));
      }

      sendHeader("Content-Type: ", contentType);
      sendHeader("Connection: ", "close");
      sendHeader("Server: ", LocalServer.SERVER_VERSION);
      sendLine("");

    } else if(type.equals("404 Not Found")){

      sendHeader("Connection: ", "close");
      sendHeader("Content-Type: ", "text/html");
      sendHeader("Server: ", LocalServer.SERVER_VERSION);
      sendLine("");

      // Escaping keeps the path as text, so "/a<b" is written as "/a&lt;b".
      String doc = NOT_FOUND_START + escapeHtml(request.getPath()) + NOT_FOUND_END;
      out.write(doc, 0, doc.length());
    }

    // The flush puts the headers on the stream before the caller writes body bytes through the
    // underlying OutputStream instead of this Writer.
    out.flush();
  }

  /**
   * Returns "" for null and maps each of & < > " ' to its entity.
   */
  private static String escapeHtml(String text) {

    if(text == null){
      return "";
    }

    StringBuffer result = new StringBuffer(text.length());
    for(int i = 0; i < text.length(); i++){
      char c = text.charAt(i);
      switch(c){
        case '&': result.append("&amp;"); break;
        case '<': result.append("&lt;"); break;
        case '>': result.append("&gt;"); break;
        case '"': result.append("&quot;"); break;
        case '\'': result.append("&#39;"); break;
        default: result.append(c);
      }
    }

    return result.toString();
  }

  private void sendHeader(String name, String value) throws IOException {

    String result = name + value;
    sendLine(result);
  }

  private void sendLine(String line) throws IOException {

    // HTTP ends every header line with CRLF, and the empty line from sendLine("") ends the header
    // block.
    String tmpLine = line + "\r\n";
    out.write(tmpLine, 0, tmpLine.length());
  }

  public String toString() {

    StringBuffer result = new StringBuffer();
    result.append("HTTP Response type - ");
    result.append(type);
    result.append(" ");
    result.append(headers);

    return result.toString();
  }
}
