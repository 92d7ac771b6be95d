/*
 * Adapts a JRex navigation HistoryEntry to the WebHistoryEntry interface, forwarding the URI,
 * title and sub-frame queries straight to the wrapped entry.
 */
package com.pelnono.guiutils.mozilla;

import com.pelnono.guiutils.browser.WebHistoryEntry;

import org.mozilla.jrex.navigation.HistoryEntry;

/**
 * 
 * Represents a mozilla history entry
 *  
 */
public class MozillaHistoryEntry implements WebHistoryEntry {

	private HistoryEntry jrexHistoryEntry;

   /**
    * The entry is stored without a null check, so each getter needs a non-null entry.
    */
   public MozillaHistoryEntry(HistoryEntry jrexHistoryEntry) {
      this.jrexHistoryEntry = jrexHistoryEntry;
   }

   /**
    * @see com.pelnono.guiutils.browser.WebHistoryEntry#getURI()
    */
   public String getURI() {
      return jrexHistoryEntry.getURI();
   }

   /**
    * @see com.pelnono.guiutils.browser.WebHistoryEntry#getTitle()
    */
   public String getTitle() {
      return jrexHistoryEntry.getTitle();
   }

   /**
    * @see com.pelnono.guiutils.browser.WebHistoryEntry#isSubFrame()
    */
   public boolean isSubFrame() {
      return jrexHistoryEntry.isSubFrame();
   }

}
