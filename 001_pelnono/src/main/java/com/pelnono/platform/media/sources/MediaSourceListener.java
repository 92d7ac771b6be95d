/*
 * Notified when a media source is added or removed.
 */
package com.pelnono.platform.media.sources;

public interface MediaSourceListener
{
	public void mediaSourceAdded(MediaSource source);
	public void mediaSourceRemoved(MediaSource source);
	
}
