/*
 * Callbacks MediaContainer invokes when a container's selection begins and completes.
 */
package com.pelnono.platform.media.sources;

public interface ContainerSelectedListener
{
	public void containerSelected(MediaContainer container);
	public void containerSelectionStart(MediaContainer container);
}
