/*
 * Parses a sip: or sips: URI into protocol, user, password, host, port, semicolon-separated
 * parameters and ampersand-separated headers, and toString rebuilds a URI from those parts. With
 * normalize set, a user part that reads as a phone number is replaced by its digit-only form,
 * using the static normalizePhoneNumber that ProviderSettings also calls. The string constructor
 * parses once, while the five-argument constructor sets the parts directly. Helper methods
 * classify and format the user part as a phone number, and print and main log the result.
 */
package com.pelnono.platform.voip;

import com.pelnono.platform.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SipURL {
  private String urlString = null;
  private String host = null;
  private String port = null;
  private String userName = null;
  private String password = null;
  private String protocol = "sip";
  private String uriParams = null;
  private String headers = null;
  private HashMap paramsMap = null;
  private HashMap headerMap = null;
  /**
   * Decides whether parse and the five-argument constructor rewrite userName, and which test
   * isPhoneNumber uses.
   */
  private boolean normalize = false;
  static Log log = LogFactory.getLog("com.pelnono.platform.voip");
  public SipURL(String url) {
    this(url, true);
  }

  /**
   * The normalize flag must be assigned before parse runs, because parse reads it.
   */
  public SipURL(String url, boolean normalize) {
    urlString = url;
    this.normalize = normalize;
    parse();
  }

  /**
   * Never parses, so paramsMap and headerMap stay null and protocol stays sip. With normalize, 555
   * 123 4567 is stored as 15551234567, while a non-numeric username is kept as given.
   */
  public SipURL(String username, String password, String host,
                String port,boolean normalize) {
    userName = username;
    this.normalize = normalize;
    if(normalize) {
      String normNumber = this.getNormalizedPhoneNumber();
      if(normNumber != null) {
        userName = normNumber;
      }
    }
    this.password = password;
    this.host = host;
    this.port = port;
  }

  /**
   * Worked case: sip:user:pw@host:5060;transport=udp?h=v gives a start offset of 4, user "user",
   * password "pw", hostPort host:5060, uriParams transport=udp and headers h=v.
   */
  private void parse() {
    int sipPos = urlString.indexOf("sips:");
    int startPos = 0;
    if(sipPos == -1) { // not secure sip
      sipPos = urlString.indexOf("sip:");
      startPos = sipPos + 4;
      protocol = "sip";
    } else { // secure sip
       protocol = "sips";
       startPos = sipPos + 5;
    }
    // A string with neither prefix leaves every part null and protocol at sip.
    if (sipPos == -1) {
      return; // invalid sip url
    }

    // Only an @ after the scheme marks a user part; without one, the host starts right after the
    // scheme.
    int atPos = urlString.indexOf("@", startPos);
    int hostStartPos = 0;
    if (atPos != -1) {
      hostStartPos = atPos + 1;
      String userPass = urlString.substring(startPos, atPos);
      int colonPos = userPass.indexOf(":");
      if (colonPos == -1) {
        userName = userPass;
      } else {
        userName = userPass.substring(0, colonPos);
        password = userPass.substring(colonPos + 1);
      }
    } else { // no @
      hostStartPos = startPos;
    }
    // normalizePhoneNumber returns null for a non-numeric user, so a name like "user" is kept
    // unchanged.
    if(userName != null && normalize) { 
      String normNumber = this.getNormalizedPhoneNumber();
      if(normNumber != null) {
        userName = normNumber;
      }
    }
    String afterAtString = urlString.substring(hostStartPos);
    int semiColPos = afterAtString.indexOf(";");
    int questionMarkPos = afterAtString.indexOf("?");
    String hostPort = null;
    if (semiColPos != -1) {
      hostPort = afterAtString.substring(0, semiColPos);
      // If the question mark comes before the semicolon, or is absent, everything after the
      // semicolon goes into uriParams and headers stay null.
      if (questionMarkPos > semiColPos) {
        uriParams = afterAtString.substring(semiColPos + 1, questionMarkPos);
        headers = afterAtString.substring(questionMarkPos + 1);
      } else {
        uriParams = afterAtString.substring(semiColPos + 1);
      }
    } else if (questionMarkPos != -1) {
      hostPort = afterAtString.substring(0, questionMarkPos);
      headers = afterAtString.substring(questionMarkPos + 1);
    } else { // no params, or header
      hostPort = afterAtString;
    }
    // Cuts a closing angle bracket, so <sip:user@host> yields host "host".
    int arrowPos = hostPort.indexOf(">");
    if(arrowPos != -1) {
      hostPort = hostPort.substring(0, arrowPos);
    }
    int colPos = hostPort.indexOf(":");
    if (colPos == -1) {
      host = hostPort;
    } else {
      host = hostPort.substring(0, colPos);
      port = hostPort.substring(colPos + 1);
    }
    // Pairs without = are dropped, and a repeated name keeps its last value because put replaces
    // the earlier entry.
    if (uriParams != null) {
      uriParams = StringUtils.replace(uriParams, ">", "");
      StringTokenizer tokenizer = new StringTokenizer(uriParams, ";");
      paramsMap = new HashMap();
      while (tokenizer.hasMoreTokens()) {
        String nvPair = tokenizer.nextToken();
        int equalsIndex = nvPair.indexOf("=");
        if (equalsIndex != -1) {
          String name = nvPair.substring(0, equalsIndex);
          String value = nvPair.substring(equalsIndex + 1);
          paramsMap.put(name, value);
        }
      }
    }
    if (headers != null) {
      headers = StringUtils.replace(headers, ">", "");
      StringTokenizer tokenizer = new StringTokenizer(headers, "&");
      headerMap = new HashMap();
      while (tokenizer.hasMoreTokens()) {
        String nvPair = tokenizer.nextToken();
        int equalsIndex = nvPair.indexOf("=");
        if (equalsIndex != -1) {
          String name = nvPair.substring(0, equalsIndex);
          String value = nvPair.substring(equalsIndex + 1);
          headerMap.put(name, value);
        }
      }
    }
  }

  public String getUsername() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getHost() {
    return host;
  }

  public String getPort() {
    return port;
  }

  public HashMap getParams() {
    return paramsMap;
  }

  public String getParam(String paramName) {
    if (paramsMap != null) {
      return (String) paramsMap.get(paramName);
    } else {
      return null;
    }
  }

  public HashMap getHeaders() {
    return headerMap;
  }

  public String getHeader(String headerName) {
    if (headerMap != null) {
      return (String) headerMap.get(headerName);
    } else {
      return null;
    }
  }

  /**
   * Parameters and headers come out in HashMap iteration order, which need not match the input,
   * and pairs dropped during parsing are not restored.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(new StringBuffer().append(protocol).append(":").toString());
    if (userName != null) {
      buffer.append(userName);
      if (password != null) {
        buffer.append(new StringBuffer().append(":").append(password).toString());
      }
      buffer.append("@");
    }
    buffer.append(host);
    if (port != null) {
      buffer.append(new StringBuffer().append(":").append(port).toString());
    }
    if (paramsMap != null) {
      int size = paramsMap.size();
      if (size > 0) {
        buffer.append(";");
        Iterator iter = paramsMap.keySet().iterator();
        int count = 0;
        while (iter.hasNext()) {
          String name = (String) iter.next();
          String value = (String) paramsMap.get(name);
          buffer.append(name);
          buffer.append("=");
          buffer.append(value);
          if (++count < size) {
            buffer.append(";");
          }
        }
      }
    }
    if (headerMap != null) {
      int size = headerMap.size();
      if (size > 0) {
        buffer.append("?");
        Iterator iter = headerMap.keySet().iterator();
        int count = 0;
        while (iter.hasNext()) {
          String name = (String) iter.next();
          String value = (String) headerMap.get(name);
          buffer.append(name);
          buffer.append("=");
          buffer.append(value);
          if (++count < size) {
            buffer.append("&");
          }
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Works on the current user part, so any normalization already applied carries through.
   */
  public String getNormalizedPhoneNumber() {
    // does it appear to be a US phone number
    String userName = getUsername();
    return normalizePhoneNumber(userName);
  }

  /**
   * Worked case: 555-123-4567 becomes 5551234567, which has ten digits and no leading 1, so
   * 15551234567 is returned. Anything Long.parseLong rejects, such as empty, alphabetic or
   * too-long text, returns null.
   */
  public static String normalizePhoneNumber(String phoneNumber) {
    if(phoneNumber == null) {
      return null;
    }
    String userName = StringUtils.replace(phoneNumber, "+", "");
    userName = StringUtils.replace(userName, "-", "");
    userName = StringUtils.replace(userName, " ", "");
    if (userName.length() == 10 && !userName.startsWith("1")) {
      userName = new StringBuffer().append("1").append(userName).toString();
    }
    // is it digits?
    try {
      Long.parseLong(userName);
    } catch (NumberFormatException e) {
      return null;
    }
    return userName;
  }

  /**
   * With normalize on, the user part was already rewritten, so a plain parse check is enough; a
   * null user gives false. Otherwise it runs the full normalization and checks for a non-null
   * result.
   */
  public boolean isPhoneNumber() {
    if(normalize) {
      try {
        Long.parseLong(this.getUsername());
      } catch (NumberFormatException e) {
        return false;
      }
      return true;
    } else {
      String phoneNum = getNormalizedPhoneNumber();
      return phoneNum != null;
    }
  }

  /**
   * True only when the pointone parameter exists and starts with the fixed prefix.
   */
  public boolean fromLandLine() {
    String param = getParam("pointone");
    if(param != null) {
      if(param.startsWith("SIPVLOINSIDE")) {
        return true;
      }
    }
    return false;
  }
    
  /**
   * Numeric users of ten or eleven digits become three-three-four groups, with the eleven-digit
   * case dropping its first digit: 15551234567 gives 555-123-4567. Any other user is returned
   * unchanged; the user must be non-null.
   */
  public String getFormattedUsername() {
    String phoneNumber = getUsername();
    int len = phoneNumber.length();
    if(len == 10 || len == 11) {
      try {
        Long.parseLong(phoneNumber);
      } catch (NumberFormatException e) {
        return phoneNumber;
      }
      StringBuffer buffer = new StringBuffer();
      if(len == 11) {
        buffer.append(phoneNumber.substring(1,4));
        buffer.append("-");
        buffer.append(phoneNumber.substring(4, 7));
        buffer.append("-");
        buffer.append(phoneNumber.substring(7));
      } else {
        buffer.append(phoneNumber.substring(0,3));
        buffer.append("-");
        buffer.append(phoneNumber.substring(3, 6));
        buffer.append("-");
        buffer.append(phoneNumber.substring(6));
      }
      return buffer.toString();
    } else {
      return phoneNumber;
    }
  }

  /**
   * Logs the parts with the password masked, then the phone-number views, computing the formatted
   * name only for a non-null user.
   */
  public void print() {
    log.info(new StringBuffer().append("protocol=").append(protocol).
                          append(" username=").append(userName).
                          append(" password=").append(password == null ? null : "****").
                          append(" host=").append(host).
                          append(" port=").append(port).
                          append(" uriParams=").append(paramsMap).
                          append(" headers=").append(headerMap).toString());
    log.info(new StringBuffer().append("userName=").append(this.getUsername()).append(" formattedUserName=").append(this.getUsername() == null ? null : this.getFormattedUsername())
                          .append(" isPhoneNumber=").append(isPhoneNumber()).append(" normalizedPhoneNumber=").append(getNormalizedPhoneNumber()).toString());

  }

  /**
   * Expects the URI as the first argument, parses it with normalization on, and logs the parts and
   * the rebuilt string.
   */
  public static void main(String args[]) {
    SipURL url = new SipURL(args[0]);
    url.print();
    log.info(url.toString());
  }
}
