package com.pelnono.platform.voip;

import com.pelnono.platform.SIP.SIPStack;

/**
 * Singleton holding the VoIP provider backed by the SIP stack.
 */

public class VoipManager {
  //---------------------------------singleton support
  private static VoipManager instance = null;
  private boolean inited = false;
  private VoipProvider provider = null;

  private VoipManager() {
    // The provider is the SIP stack, fixed when the manager is constructed.
    provider = SIPStack.getSIPStack();
  }

  /**
   * Created on the first call; later calls return the same manager.
   */
  public static VoipManager getInstance() {
    if (instance == null) {
      instance = new VoipManager();
    }
    return instance;
  }

  /**
   * Starts the provider with the given settings.
   *
   * @param settings ProviderSettings
   * @throws Exception if the provider fails to start
   */
  public void initialize(ProviderSettings settings) throws Exception {
    if (inited) {
      return; // no need to reinitialize
    }
    provider.startup(settings);
    inited = true;
  }

  /**
   * Processes the shutdown request.
   */
  public void shutdown() {
    if (provider != null) {
      provider.shutdown();
    }
    inited = false;
  }

  public VoipProvider getProvider() {
    return provider;
  }
  /**
   * Returns the text between the first '<' and the first '>'. "Bob <sip:bob@host>" gives
   * "sip:bob@host". Without '<' the string is returned unchanged, and null gives null.
   */
  public static String cleanName(String theString) {
    String result = null;
    if(theString == null) {
      return null;
    }
    int startPos = theString.indexOf("<");
    if(startPos != -1) {
      int endPos = theString.indexOf(">");
      if(endPos != -1) {
        result = theString.substring(startPos + 1, endPos);
      } else {
        result = theString.substring(startPos + 1);
      }
    } else {
      result = theString;
    }
    return result;
  }
}
