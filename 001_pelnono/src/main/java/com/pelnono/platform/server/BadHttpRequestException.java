package com.pelnono.platform.server;

/**
 * Exception thrown when anomalies occur parsing request headers.
 *
 */
class BadHttpRequestException extends Exception {

	private BadHttpRequestException() {

	}

	/**
	 * The reason becomes the exception message, which the socket handler logs.
	 */
	BadHttpRequestException(String reason) {

		super(reason);
	}
}
