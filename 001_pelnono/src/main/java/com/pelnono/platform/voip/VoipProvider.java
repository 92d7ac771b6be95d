package com.pelnono.platform.voip;

public interface VoipProvider {
  public void startup(ProviderSettings settings) throws Exception;

  public void shutdown();

  /**
   * use call return number from this method to answer, hang up the call
   *
   * @param number number to call
   * @return call number for answerCall and shutdownCall
   */
  public int placeCall(String number);

  /**
   * same as place call, but an audio/video call if provider supports that
   *
   * @param number number to call
   * @return call number for answerCall and shutdownCall
   */
  public int placeVideoCall(String number);

  /**
   * callReturn is the value placeCall or placeVideoCall returned for that call.
   */
  public void answerCall(int callReturn);

  public void shutdownCall(int callReturn);

  public void DTMF(String digits);

  /**
   * Registered listeners receive this provider's call events through callEvent.
   */
  public void addCallListener(VoipCallListener listener);

  public void playFile(String fileURL);
}
