/*
 * Fixes the global flag to true in all three constructors, so callers choose only the message and
 * cause; isGlobalError then always returns true.
 */
package ru.torteza.update.updater.exceptions;

public class RemoteFileNotFoundException extends UpdateException {
    private static final long serialVersionUID = 1L;
    
    public RemoteFileNotFoundException(String message, Throwable t) {
    	super (true, message, t);
    }
    
    public RemoteFileNotFoundException(String message) {
    	super (true, message);
    }

    public RemoteFileNotFoundException(Throwable t) {
        super (true, t);
    }	
}
