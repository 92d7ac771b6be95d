package com.pelnono.guiutils.browser;

/**
 * The <code>WebProgressListener</code> interface specifies the methods called
 * on a JRexWebBrowser's listener when it moves through the stages of loading a page.
 *
 */
public interface PepperProgressListener
{

  /**
   * Called when the progress bar should be shown/hidden, as well as text on a status line
   * and UI (such as back/forward buttons) should be updated to reflect the browser's state.
   *
   * @param event
   * @return void
   */
  public void onStateChange(StateChangeEvent event);

  /**
   * Called when the progress bar should be updated on a per-request basis
   *
   * @param event
   * @return void
   */
  public void onProgressChange(PepperProgressEvent event);

  /**
   * Called when the location currently being loaded has changed.
   *
   * @param event
   * @return void
   */
  public void onLocationChange(PepperProgressEvent event);

  /**
   * Called when the status line should change.
   *
   * @param event
   * @return void
   */
  public void onStatusChange(StatusEvent event);

  /**
   * Called when page's security status has changed
   *
   * @param event
   * @return void
   */
  public void onSecurityChange(PepperProgressEvent event);

  /**
   * Called when the updating the status of an object rollover of a link within the window
   *
   * @param event
   * @return void
   */
  public void onLinkStatusChange(StatusEvent event);
}
