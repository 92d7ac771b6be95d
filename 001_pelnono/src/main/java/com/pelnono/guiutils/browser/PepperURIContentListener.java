/*
 * Declares three callbacks, each taking a content event: a start notice, a check of whether
 * content can be handled, and a call that supplies a JRex stream listener for the content.
 */
package com.pelnono.guiutils.browser;

import org.mozilla.jrex.io.JRexStreamListener;

public interface PepperURIContentListener {
	boolean onStartContent(PepperURIContentEvent event);
	JRexStreamListener doContent(PepperURIContentEvent event);
	boolean canHandleContent(PepperURIContentEvent event);
}
