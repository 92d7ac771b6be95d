/*
 * Receives chat messages and presence changes, where presence is one of the six constants declared
 * here, from available 0 through offline 5.
 */
package com.pelnono.platform.voip;

public interface VoipChatListener {
  public static final int PRESENCE_AVAILABLE = 0;
  public static final int PRESENCE_AWAY = 1;
  public static final int PRESENCE_DO_NOT_DISTURB = 2;
  public static final int PRESENCE_INVISIBLE = 3;
  public static final int PRESENCE_ONLINE = 4;
  public static final int PRESENCE_OFFLINE = 5;

  public void messageReceived(String from, String to, String message);
  public void presenceChange(String user, int presence);

}
