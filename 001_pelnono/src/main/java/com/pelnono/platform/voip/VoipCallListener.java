/*
 * Receives call events through callEvent; VoipProvider.addCallListener registers these listeners.
 */
package com.pelnono.platform.voip;

public interface VoipCallListener {
  public void callEvent(CallEvent event);
}
