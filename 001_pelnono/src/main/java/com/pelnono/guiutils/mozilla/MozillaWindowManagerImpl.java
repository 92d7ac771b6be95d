/*
 * Builds a MozillaTabbedBrowser for chrome mask 2; any other mask goes to the inherited create and
 * yields null.
 */
package com.pelnono.guiutils.mozilla;

import org.mozilla.jrex.window.JRexWindowManagerImpl;

public class MozillaWindowManagerImpl extends  JRexWindowManagerImpl {


	public MozillaTabbedBrowser createTheBrowser(int chromeMask) {
		if(chromeMask==2){
			this.browser=new MozillaTabbedBrowser();
			return (MozillaTabbedBrowser)browser;
		}
		super.create(chromeMask);
		return null;
	}
	
}
