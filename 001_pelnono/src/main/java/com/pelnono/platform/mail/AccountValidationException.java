/*
 * Collects account validation failures as a list of error keys, kept in the order they were added,
 * alongside optional incoming and outgoing server validation results.
 */
package com.pelnono.platform.mail;

import java.util.ArrayList;
import java.util.List;

public class AccountValidationException extends MailException {
	private List errors = new ArrayList();

	private ServerInfoValidationException incoming;

	private ServerInfoValidationException outgoing;

	public void addError(String errorKey) {
		errors.add(errorKey);
	}

	/**
	 * @return List of error keys
	 */
	public List getErrorCodes() {
		// Returns the held list itself rather than a copy, so changes the caller makes to it
		// affect this exception.
		return errors;
	}

	public void setIncomingValidation(ServerInfoValidationException e) {
		incoming = e;
	}

	public ServerInfoValidationException getIncomingValidation() {
		// Stays null until setIncomingValidation is called.
		return incoming;
	}

	public void setOutgoingValidation(ServerInfoValidationException e) {
		outgoing = e;
	}

	public ServerInfoValidationException getOutgoingValidation() {
		return outgoing;
	}
}
