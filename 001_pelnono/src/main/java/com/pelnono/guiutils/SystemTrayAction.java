package com.pelnono.guiutils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The action (including icon and display name) bound to a
 * system tray object.
 *
 * @see SystemTrayObject
 * @see SystemTray
 *
 */
public class SystemTrayAction extends AbstractAction {
	private SystemTrayObject theObject = null;

	public SystemTrayAction(SystemTrayObject object) {
		// the system tray object that's "bound" to this action
		theObject = object;
		// The icon takes precedence. NAME is set only when there is no default icon, so an icon
		// button shows no text.
		if (object.getDefaultIcon() != null) this.putValue(Action.SMALL_ICON, object.getDefaultIcon());
		else this.putValue(Action.NAME, object.getDisplayName());
		// The object id becomes the action command, so a shared listener can tell objects apart.
		this.putValue(Action.ACTION_COMMAND_KEY, object.getId());
	}

	/** Get the system tray object associated with this action. */
	public SystemTrayObject getSystemTrayObject() {
		return theObject;
	}

	// Invoked when the "execute" event happens; does nothing by default.
	public void actionPerformed(ActionEvent e) {
	}
	
}
