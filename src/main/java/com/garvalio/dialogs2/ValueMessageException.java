/*
 * An unchecked exception whose text is kept in its own field and read through getMessageText. The
 * inherited getMessage stays null because super() is called with no message.
 */
package com.garvalio.dialogs2;

public class ValueMessageException extends RuntimeException
{
	private final String message;

	public ValueMessageException(String _message) {
		super();
		message = _message;
	}

	public String getMessageText() {
		return message;
	}
}
