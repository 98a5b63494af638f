/*
 * A checked exception that carries only an integer code, with no message or cause.
 */
package com.garvalio.dialogs2;

public class ErrorCodeException extends Exception
{
	private final int code;

	public ErrorCodeException(int code) {
		super();
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
