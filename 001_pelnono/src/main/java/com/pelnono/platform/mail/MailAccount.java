/*
 * Holds one mail account's settings (provider, account name, display name, address, an incoming
 * and an outgoing ServerInfo, and a leave-on-server flag) and converts them to and from a JDOM
 * emailAccount element. The Element constructor reads the children by name and throws when either
 * server element is missing, while toElement writes them back. The flat incoming and outgoing
 * getters and setters pass straight through to the two ServerInfo objects. validate gathers every
 * problem into one AccountValidationException before throwing it.
 */
package com.pelnono.platform.mail;

import com.pelnono.platform.util.StringUtils;

import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Class used to store mail account team preferences.
 *
 */

public class MailAccount {
  public static final String AOL_ISP = "AOL";
  public static final String AIM_ISP = "AIM";
  /**
   * CHOOSE_ISP is the placeholder provider value; validate treats it, like a null isp, as no
   * provider chosen.
   */
  public static final String CHOOSE_ISP = "ChooseISP";

  /**
   * Selectors for validate: isp and address are checked for any value, WHICH_ALL checks both
   * servers, WHICH_INCOMING and WHICH_OUTGOING check one each, and any other number checks
   * neither.
   */
  public static final int WHICH_ALL = 0;
  public static final int WHICH_INCOMING = 1;
  public static final int WHICH_OUTGOING = 2;

  // constant names for xml ids
  private static final String EMAIL_ACCOUNT_EL = "emailAccount";
  private static final String ISP_EL = "isp";
  private static final String ACCOUNT_NAME_EL = "accountName";
  private static final String DISPLAY_NAME_EL = "fullName";
  private static final String ADDRESS_EL = "mailAddress";
  private static final String OUTGOING_SERVER_EL = "outgoingServer";
  private static final String INCOMING_SERVER_EL = "incomingServer";
  /**
   * Unlike the other names here, this one names an attribute of the emailAccount element, not a
   * child element.
   */
  private static final String DEFAULT_ATTR = "defaultAccount";
  private static final String LEAVE_ON_SERVER_EL = "leaveOnServer";

  private String isp; // The type of account. 

  /**
   * Only the no-arg constructor keeps this default; the Element constructor always replaces it,
   * with the isp text when the name is blank.
   */
  private String accountName = "Untitled";

  private String displayName; // Full name.

  private String address; // e-mail address.

  private boolean isDefault = false; // Is the default account to use.

  // server parameters
  private ServerInfo incomingServer;
  private ServerInfo outgoingServer;
  /**
   * Stays true when the XML has no leaveOnServer element.
   */
  private boolean leaveOnServer = true;

  static Log log = LogFactory.getLog("com.pelnono.platform.mail");

  /**
   * Creating both servers here gives the forwarding getters and setters below a target on a new
   * account.
   */
  public MailAccount() {
      // 0 = incoming, 1 = outgoing
      incomingServer = new ServerInfo(0);
      outgoingServer = new ServerInfo(1);
  }


  /**
   * A missing text child leaves its field null, since JDOM's getChildText returns null for it. The
   * defaultAccount attribute counts only when it reads "true" in any letter case, because
   * Boolean.valueOf gives false for null or any other text.
   */
  public MailAccount(Element accountEl) {
    if (accountEl == null) {
    	throw new IllegalArgumentException("accountEl must not be null");
    }
 
    // get subelements
    isp = accountEl.getChildText(ISP_EL);
    accountName = accountEl.getChildText(ACCOUNT_NAME_EL);    
    // When the name is missing or judged blank by StringUtils.isBlank, the provider is used, so
    // isp AOL gives the name AOL; with no isp either, the name stays null.
    if (StringUtils.isBlank(accountName)) {
    	accountName = isp;
    }
    displayName = accountEl.getChildText(DISPLAY_NAME_EL);                                                                          
    address = accountEl.getChildText(ADDRESS_EL);
    isDefault = Boolean.valueOf(accountEl.getAttributeValue(DEFAULT_ATTR)).booleanValue();

    // servers										 
    Element elt = accountEl.getChild(INCOMING_SERVER_EL);
    // Both server elements are required: a missing one throws IllegalArgumentException and no
    // account is built.
    if (elt != null) {
    	incomingServer = new ServerInfo(elt, 0);
    } else {
      throw new IllegalArgumentException("no incoming server element found");
    }
    
    elt = accountEl.getChild(OUTGOING_SERVER_EL);    
	if (elt != null) {
		outgoingServer = new ServerInfo(elt, 1);
    } else {
    	throw new IllegalArgumentException("no outgoing server element found");
    }
    
    elt = accountEl.getChild(LEAVE_ON_SERVER_EL);
    if (elt != null) {
    	// Same parsing as the attribute: "true" or "TRUE" gives true, while "yes" or an empty
    	// element gives false.
    	leaveOnServer = Boolean.valueOf(elt.getText()).booleanValue();
    }
  }


  /**
   * The Element constructor finds each child by name, so it does not depend on the order the
   * children are added in below.
   */
  public Element toElement() {
    Element emailAccount = new Element(EMAIL_ACCOUNT_EL);
    // The attribute is written only when true; an absent attribute reads back as false, so a round
    // trip keeps the flag.
    if (isDefault) {
    	emailAccount.setAttribute(DEFAULT_ATTR, "true");
    }
    Element isp = new Element(ISP_EL);
    isp.setText(getIsp());

    Element accountName = new Element(ACCOUNT_NAME_EL);
    accountName.setText(getAccountName());

    Element displayName = new Element(DISPLAY_NAME_EL);
    displayName.setText(getDisplayName());

    Element address = new Element(ADDRESS_EL);
    address.setText(getAddress());

    // Both servers must be non-null here, since each is asked to serialize itself.
    Element incomingEl = getIncomingServer().toElement();
    Element outgoingEl = getOutgoingServer().toElement();
    
    Element leaveOnServerEl = new Element(LEAVE_ON_SERVER_EL);
    leaveOnServerEl.setText(String.valueOf(getLeaveOnServer()));

    emailAccount.addContent(isp);
    emailAccount.addContent(accountName);
    emailAccount.addContent(displayName);
    emailAccount.addContent(address);
    emailAccount.addContent(incomingEl);
    emailAccount.addContent(outgoingEl);
    emailAccount.addContent(leaveOnServerEl);
    
    return emailAccount;
  }

  public String getAccountName() {
  	return accountName;
  }
  
  public String getAddress() {
    return address;
  }

  public String  getDisplayName() {
    return displayName;
  }
  
  public String getIsp() {
	return this.isp;
  }
  
  public boolean isDefault() {
  	return isDefault;
  }
  
  public boolean getIsDefault() {
  	return isDefault;
  }

  public void setAccountName(String accountName) {
  	this.accountName = accountName;
  }
    
  public void setAddress(String address) {
    this.address = address;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setIsp(String isp) {
  	this.isp = isp;
  }
  
  public void setIsDefault(boolean isDefault) {
  	this.isDefault = isDefault;
  }

  public ServerInfo getIncomingServer() {
    return incomingServer;
  }
  
  public void setIncomingServer(ServerInfo incomingServer) {
  	this.incomingServer = incomingServer;
  }
  
  public ServerInfo getOutgoingServer() {
  	return outgoingServer;
  }
  
  public void setOutgoingServer(ServerInfo outgoingServer) {
  	this.outgoingServer = outgoingServer;
  }
  
  public boolean getLeaveOnServer() {
    return leaveOnServer;
  }

  /**
   * These flat accessors act on whatever ServerInfo objects the account currently holds, including
   * ones passed to setIncomingServer or setOutgoingServer.
   */
  public String getIncomingServerType() {
    return incomingServer.getType();
  }
  
  public String getIncomingServerHost() {
    return incomingServer.getHost();
  }
  
  public int getIncomingServerPort() {
    return incomingServer.getPort();
  }
  
  public String getIncomingServerUsername() {
    return incomingServer.getUsername();
  }
  
  public String getIncomingServerPassword() {
    return incomingServer.getPassword();
  }
  
  public String getIncomingServerAuth() {
    return incomingServer.getAuth();
  }
  
  public void setIncomingServerType(String type) {
    incomingServer.setType(type);
  }
  
  public void setIncomingServerHost(String host) {
    incomingServer.setHost(host);
  }
  
  public void setIncomingServerPort(int port) {
    incomingServer.setPort(port);
  }
  
  public void setIncomingServerUsername(String username) {
    incomingServer.setUsername(username);
  }
  
  public void setIncomingServerPassword(String password) {
    incomingServer.setPassword(password);
  }
  
  public void setIncomingServerAuth(String auth) {
    incomingServer.setAuth(auth);
  }
 
  public String getOutgoingServerType() {
    return outgoingServer.getType();
  }
  
  public String getOutgoingServerHost() {
    return outgoingServer.getHost();
  }
  
  public int getOutgoingServerPort() {
    return outgoingServer.getPort();
  }
  
  public String getOutgoingServerUsername() {
    return outgoingServer.getUsername();
  }
  
  public String getOutgoingServerPassword() {
    return outgoingServer.getPassword();
  }
  
  public String getOutgoingServerAuth() {
    return outgoingServer.getAuth();
  }
  
  public void setOutgoingServerType(String type) {
    outgoingServer.setType(type);
  }
  
  public void setOutgoingServerHost(String host) {
    outgoingServer.setHost(host);
  }
  
  public void setOutgoingServerPort(int port) {
    outgoingServer.setPort(port);
  }
  
  public void setOutgoingServerUsername(String username) {
    outgoingServer.setUsername(username);
  }
  
  public void setOutgoingServerPassword(String password) {
    outgoingServer.setPassword(password);
  }
  
  public void setOutgoingServerAuth(String auth) {
    outgoingServer.setAuth(auth);
  }
  

  /**
   * A caller sees the isp, address and server failures together, because the exception is thrown
   * only at the end. Server failures are attached as whole exceptions rather than error codes, so
   * needToThrow is tracked apart from getErrorCodes.
   */
  public void validate(int which) throws AccountValidationException {

    AccountValidationException ave = new AccountValidationException();
    boolean needToThrow = false;
    
    // A null isp (no-arg constructor, or the XML constructor when the isp element is missing)
    // counts as no provider selected.
    if (this.isp == null || this.isp.equals(CHOOSE_ISP)) {
      ave.addError("Mail.NoISPSelected");
    }

    // check address    
    try {
      // A PepperAddressException supplies its own error key; any other AddressException is logged
      // and mapped to the generic key.
      MailUtils.validateAddress(address);
    } catch (PepperAddressException e) {
      ave.addError(e.getKey());
    } catch (AddressException e) {
      // an address error not reported as a PepperAddressException
      log.error("Got AddressException validate didn't understand", e);
      ave.addError("Mail.AVE.GenericAddressError");
    }
        
    // validate server info
    if (which == WHICH_ALL || which == WHICH_INCOMING) {      
      // The constructors always set a server, but the setter accepts null, so this branch reports
      // a null server as an error code.
      if (incomingServer == null) {
        ave.addError("Mail.AVE.NoIncomingServer");
      } else {
        try {
          incomingServer.validate();
        } catch (ServerInfoValidationException sive) {
          ave.setIncomingValidation(sive);
          needToThrow = true;
        }
      }
    }
      
      // For example, validate(WHICH_OUTGOING) on an account with a broken incoming server and a
      // good outgoing one throws only if the isp or address check fails.
      if (which == WHICH_ALL || which == WHICH_OUTGOING) {      
        if (outgoingServer == null) {
          ave.addError("Mail.AVE.NoOutgoingServer");
        } else {
          try {
            outgoingServer.validate();
          } catch (ServerInfoValidationException sive) {
            ave.setOutgoingValidation(sive);
            needToThrow = true;
          }
        }
      }
    
    if (ave.getErrorCodes().size() > 0 || needToThrow) {
      throw ave;
    }
    
  }

  /**
   * Returns the account name, which is null when the XML had neither accountName nor isp.
   */
  public String toString() {
  	return this.getAccountName();
  }
}
