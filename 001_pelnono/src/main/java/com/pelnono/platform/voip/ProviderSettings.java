/*
 * Holds the account settings a VoIP provider starts with, either passed field by field or read
 * from the voipAccount element of a Page's JDOM document. When the isp is not "other", the
 * identity and phone number are rewritten through SipURL. Values are read only through getters;
 * the canvas is the only one set afterwards.
 */
package com.pelnono.platform.voip;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.util.Roaster;

import java.awt.Canvas;

import org.jdom.Document;
import org.jdom.Element;

public class ProviderSettings {

  private int sipPort = 0;
  private int rtpPort = 0;
  private String identity = null;
  private String username = null;
  private String password = null;
  private String realm = null;
  private String registrar = null;
  private String stunServer = null;
  private String phonenumber = null;

  /**
   * No constructor fills this; it stays null until setCanvas is called.
   */
  private Canvas canvas = null;
  
  public ProviderSettings() {

  }

  
  public ProviderSettings(int sipPort, int rtpPort, String identity,
      String username, String phoneNumber, String password, String realm, String registrar, String stunServer) {
    this.sipPort = sipPort;
    this.rtpPort = rtpPort;
    this.identity = identity;
    this.username = username;
    this.password = password;
    this.realm = realm;
    this.phonenumber = phoneNumber;
    this.registrar = registrar;
    this.stunServer = stunServer;
  }

  /**
   * Walks root/user/voipAccount. The isp, identity, realm and password children are used without a
   * null check, so they must exist. The username, phonenumber, registrar and stunserver children
   * are optional.
   */
  public ProviderSettings(Page phonePage) throws Exception {
    Document doc = phonePage.getPageData();
    // Reading under the document's lock keeps these values consistent with other code that
    // synchronizes on the same Document.
    synchronized (doc) {
      boolean normalize = true;
      Element rootEl = doc.getRootElement();
      Element userEl = rootEl.getChild("user");
      Element voipAccount = userEl.getChild("voipAccount");
      String isp = voipAccount.getChild("isp").getText();
      if(isp.equalsIgnoreCase("other")) {
        normalize = false;
      }
      // A missing or non-numeric port is swallowed. If sipPort fails, both ports stay 0; if only
      // rtpPort fails, sipPort keeps its parsed value.
      try {
        sipPort = Integer.parseInt(voipAccount.getChild("sipPort").getText());
        rtpPort = Integer.parseInt(voipAccount.getChild("rtpPort").getText());
      } catch (Exception e) {
      }
      identity = voipAccount.getChild("identity").getText();
      if(normalize) {
        // Normalizing turns a numeric user part like 555-123-4567 into 15551234567 and rebuilds
        // the identity in SipURL.toString form.
        SipURL url = new SipURL(identity, true);
        identity = url.toString();
      }
      
      Element usernameEl = voipAccount.getChild("username");
      if (usernameEl != null) {
        username = usernameEl.getText();
      }
      Element phonenumberEl = voipAccount.getChild("phonenumber");
      if (phonenumberEl != null) {
        phonenumber = phonenumberEl.getText();
        if(normalize) {
          // Returns null for non-numeric text, so phonenumber can be null even when its element
          // exists.
          phonenumber = SipURL.normalizePhoneNumber(phonenumber);
        }
      }
      realm = voipAccount.getChild("realm").getText();
      Element registrarEl = voipAccount.getChild("registrar");
      if(registrarEl != null) {
        registrar = registrarEl.getText();
      } else {
        // With no registrar element, the realm is used as the registrar.
        registrar = realm;
      }
      Element stunEl = voipAccount.getChild("stunserver");
      if(stunEl != null) {
        stunServer = stunEl.getText();
      }
      password = Roaster.unRoast(voipAccount.getChild("password").getText());
    }
  }

  public void setCanvas(Canvas canvas) {
    this.canvas = canvas;
  }

  public Canvas getCanvas() {
    return this.canvas;
  }

  public int getSipPort() {
    return this.sipPort;
  }

  public int getRtpPort() {
    return this.rtpPort;
  }

  public String getIdentity() {
    return this.identity;
  }

  public String getUsername() {
    return this.username;
  }

  public String getPassword() {
    return this.password;
  }

  public String getPhonenumber() {
    return this.phonenumber;
  }

  public String getRealm() {
    return this.realm;
  }
  public String getRegistrar() {
    return this.registrar;
  }

  public String getStunServer() {
    return this.stunServer;
  }
  /**
   * A non-null password shows as **** so the string can be logged.
   */
  public String toString() {
    return new StringBuffer().append("sipPort=").append(getSipPort()).append(" rtpPort=").append(
        getRtpPort()).append(" identity=").append(getIdentity()).append(
        " username=").append(getUsername()).append(" phonenumber=").append(
        getPhonenumber()).append(" password=")
        .append(getPassword() == null ? "null" : "****").append(" realm=").append(getRealm()).append(" registrar=").append(this.registrar).append(" stunServer=").append(this.stunServer).toString();
  }
}
