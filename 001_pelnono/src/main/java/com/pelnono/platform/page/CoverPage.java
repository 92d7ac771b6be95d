/*
 * A PepperPage subtype that passes both constructor arguments straight to PepperPage.
 */
package com.pelnono.platform.page;

public class CoverPage extends PepperPage {

  public CoverPage(String pageId, String packageId) {
    super(pageId,packageId);
  }
}
