package com.pelnono.component;

import com.pelnono.platform.program.ClientManager;

import javax.swing.JTextField;

/**
 * Performs type-ahead for an address combo box, using the client's address cache from
 * ClientManager.
 */
public class AddressComboBox extends TypeAheadCombo {

	public AddressComboBox() {
		super(new Object[0], ClientManager.getInstance().getAddressCache());
		setEditable(true);
	}
	
	public JTextField getTextField() {
		// Assumes the combo's editor component is a JTextField; any other editor would fail this
		// cast with a ClassCastException.
		return (JTextField) getEditor().getEditorComponent();
	}

	public String getComponentValue() {
		return getTextField().getText();
	}
}
