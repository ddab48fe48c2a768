/*
 * Checked exception that adds a global-error flag to the usual message and cause; each constructor
 * takes the flag explicitly, and the final field keeps it fixed afterwards.
 */
package ru.torteza.update.updater.exceptions;

public class UpdateException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private final boolean globalError;

	public UpdateException(boolean isGlobal, String message, Throwable t) {
		super(message, t);
		globalError = isGlobal;
	}
	
	public UpdateException(boolean isGlobal, String message) {
		super(message);
		globalError = isGlobal;
	}

	public UpdateException(boolean isGlobal, Throwable t) {
		super(t);
		globalError = isGlobal;
	}
	
	public boolean isGlobalError () {
		return globalError;
	}

}
