/*
 * Declares lookup by key, optionally with the triggering key event, and clearing.
 */
package com.pelnono.guiutils;

import java.awt.event.KeyEvent;
import java.util.Vector;

public interface Searchable
{
	public Vector find(String key);
	public Vector find(String key, KeyEvent event);
	public void clear();
}
