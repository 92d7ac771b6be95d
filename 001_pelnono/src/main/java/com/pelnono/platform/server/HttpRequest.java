package com.pelnono.platform.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Simple container class to hold a parsed HTTP request.
 *
 */
public class HttpRequest {

  private Map headers = null;
  private String type = null;
  private String path = null;
  private String version = null;

  HttpRequest(String request, List headers) throws BadHttpRequestException {

    // The request line must split on spaces into exactly three tokens: method, path and version,
    // e.g. "GET /a.html HTTP/1.1".
    StringTokenizer reqTk = new StringTokenizer(request, " ");

    if(reqTk.countTokens() != 3){
      throw new BadHttpRequestException("Bad HTTP request - " + request);
    }

    type = reqTk.nextToken();
    if(!type.equals("GET") && !type.equals("POST")){
      throw new BadHttpRequestException("Bad HTTP request type - " + request);
    }

    path = reqTk.nextToken();

    version = reqTk.nextToken();
    if(!version.equals("HTTP/1.0") && !version.equals("HTTP/1.1")){
      throw new BadHttpRequestException("Bad HTTP version - " + request);
    }

    // The header map is created only when at least one header line is passed.
    Iterator it = headers.iterator();
    int equalsIndex = -1;
    String headerLine = null;
    String headerName = null;
    String headerValue = null;
    while(it.hasNext()){

      if(this.headers == null){
        this.headers = new HashMap();
      }

      headerLine =(String) it.next();

      // The blank line that ends the headers stops parsing. Any lines after it are ignored.
      if(headerLine.length() == 0){
        break;
      }

      equalsIndex = headerLine.indexOf(":");
      if(equalsIndex== -1){
        throw new BadHttpRequestException("Bad HTTP header - " + headerLine);
      }

      // Splits at the first colon only. The value keeps its leading space and any later colons, so
      // "Host: a:80" gives name "Host" and value " a:80". A repeated name keeps the last value.
      headerName = headerLine.substring(0, equalsIndex);
      headerValue = headerLine.substring(equalsIndex + 1);
      this.headers.put(headerName, headerValue);
    }
  }

  /**
   * Returns value for the given HTTP header.
   *
   * @param headerName - Name of the HTTP header to retrieve.
   *
   * @return null if the requested header does not exist.
   */
  String getHeader(String headerName) {

    String result = null;
    if(headers != null && headers.containsKey(headerName)) {
      result =(String)headers.get(headerName);
    }

    return result;
  }

  /**
   * Returns HTTP request type, will be either 'GET' or 'POST'.
   */
  String getType() {

    return type;
  }

  /**
   * Returns server path for HTTP request.
   */
  String getPath() {

    return path;
  }

  /**
   * Returns HTTP version, will be either 'HTTP/1.0' or 'HTTP/1.1'.
   */
  String getVersion() {

    return version;
  }

  public String toString() {

    StringBuffer result = new StringBuffer();
    result.append("");

    return result.toString();
  }
}
