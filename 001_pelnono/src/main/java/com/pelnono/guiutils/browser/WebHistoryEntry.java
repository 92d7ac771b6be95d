/*
 * Read-only view of one history entry: its URI, its title and whether it belongs to a subframe.
 */
package com.pelnono.guiutils.browser;

public interface WebHistoryEntry {
	String getURI();

	String getTitle();

	boolean isSubFrame();
}
