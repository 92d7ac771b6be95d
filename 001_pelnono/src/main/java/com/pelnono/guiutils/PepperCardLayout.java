package com.pelnono.guiutils;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A {@link CardLayout} that keeps its cards by name, so a card can be looked up, renamed and
 * removed by its name, and the card on show can be asked for. The card on show is the one
 * visible component, as in CardLayout.
 *
 * @see PepperCardPanel
 */
public class PepperCardLayout extends CardLayout {

	/**
	 * Card name to component.
	 */
	private Map cards = new HashMap();

	/**
	 * Component to the key it has in CardLayout. The key never changes, so renaming a card, or
	 * reusing a name, leaves CardLayout's own list of cards intact.
	 */
	private Map keys = new HashMap();
	private int nextKey = 0;

	/**
	 * Adds a card under the name given as constraints; a second card under the same name
	 * replaces the first.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof String) {
			cards.put(constraints, comp);
		}
		String key = (String) keys.get(comp);
		if (key == null) {
			key = Integer.toString(nextKey++);
			keys.put(comp, key);
		}
		super.addLayoutComponent(comp, key);
	}

	/**
	 * Forgets the component and its names.
	 */
	public void removeLayoutComponent(Component comp) {
		cards.values().remove(comp);
		keys.remove(comp);
		super.removeLayoutComponent(comp);
	}

	/**
	 * Forgets the card with this name; the caller removes the returned component from the
	 * container.
	 *
	 * @return the card's component, or null when no card has this name
	 */
	public Component removeByName(String name) {
		return (Component) cards.remove(name);
	}

	/**
	 * Returns the number of named cards.
	 */
	public int getCardCount() {
		return cards.size();
	}

	/**
	 * Gives a card a new name; nothing happens when no card has the old name.
	 */
	public void changeCardName(String oldName, String newName) {
		Component comp = (Component) cards.remove(oldName);
		if (comp != null) {
			cards.put(newName, comp);
		}
	}

	/**
	 * Shows the card with this name; nothing happens when no card has it.
	 */
	public void show(Container parent, String name) {
		synchronized (parent.getTreeLock()) {
			Component next = (Component) cards.get(name);
			if (next == null || next.isVisible()) {
				return;
			}
			int count = parent.getComponentCount();
			for (int i = 0; i < count; i++) {
				Component comp = parent.getComponent(i);
				if (comp.isVisible()) {
					comp.setVisible(false);
					break;
				}
			}
			next.setVisible(true);
			parent.validate();
		}
	}

	/**
	 * Returns the card on show, or null.
	 */
	public Component getCurrentComponent() {
		Iterator it = cards.values().iterator();
		while (it.hasNext()) {
			Component comp = (Component) it.next();
			if (comp.isVisible()) {
				return comp;
			}
		}
		return null;
	}

	/**
	 * Returns the name of the card on show, or null.
	 */
	public String getCurrentCardName() {
		Iterator it = cards.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (((Component) entry.getValue()).isVisible()) {
				return (String) entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Returns the card with this name, or null.
	 */
	public Component getComponentByName(String name) {
		return (Component) cards.get(name);
	}

	/**
	 * Tells whether the component is one of the cards.
	 */
	public boolean containsComponent(Component comp) {
		return cards.containsValue(comp);
	}
}
