/*
 * Checked exception reporting that a string argument value was rejected, with an optional
 * underlying cause.
 */
package com.calvitro.egui.mpd.service;

public class ArgumentValueException extends Exception {
	private static final long serialVersionUID = 5845468812399370972L;

	/**
	 * @param message
	 * @param cause
	 */
	public ArgumentValueException(String message, Throwable cause) {
		super(message, cause);

	}

	/**
	 * @param message
	 */
	public ArgumentValueException(String message) {
		super(message);

	}

}
