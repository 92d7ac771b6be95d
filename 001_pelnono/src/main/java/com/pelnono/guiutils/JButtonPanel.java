package com.pelnono.guiutils;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A row (or column) of buttons made from actions. Glue added with {@link #addRemainder()} takes
 * up the space left over, e.g. on both sides to center the buttons. A button, and its action,
 * can be found again by one of the action's values, such as its name.
 */
public class JButtonPanel extends JPanel {

	private boolean vertical;

	/**
	 * Creates an empty panel.
	 *
	 * @param vertical true to stack the buttons top to bottom, false to line them up left to right
	 */
	public JButtonPanel(boolean vertical) {
		this.vertical = vertical;
		setLayout(new BoxLayout(this, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
	}

	/**
	 * Adds glue that takes up the space left over.
	 */
	public void addRemainder() {
		add(vertical ? Box.createVerticalGlue() : Box.createHorizontalGlue());
	}

	/**
	 * Adds a button for the action.
	 *
	 * @return the new button
	 */
	public JButton addButton(Action action) {
		JButton button = new JButton(action);
		add(button);
		return button;
	}

	/**
	 * Returns the first button whose action holds this value under this key, e.g.
	 * (Action.NAME, "OK"), or null.
	 */
	public JButton getButton(String key, Object value) {
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof JButton) {
				Action action = ((JButton) comps[i]).getAction();
				if (action != null && value != null && value.equals(action.getValue(key))) {
					return (JButton) comps[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the action of the first button whose action holds this value under this key, or
	 * null.
	 */
	public Action getAction(String key, Object value) {
		JButton button = getButton(key, value);
		return (button == null) ? null : button.getAction();
	}
}
