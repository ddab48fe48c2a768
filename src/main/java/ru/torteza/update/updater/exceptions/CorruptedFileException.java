/*
 * An UpdateException whose every constructor passes true as the global flag, so isGlobalError
 * returns true for all its instances.
 */
package ru.torteza.update.updater.exceptions;

public class CorruptedFileException extends UpdateException {
    private static final long serialVersionUID = 1L;
    
    public CorruptedFileException(String message, Throwable t) {
    	super (true, message, t);
    }
    
    public CorruptedFileException(String message) {
    	super (true, message);
    }

    public CorruptedFileException(Throwable t) {
        super (true, t);
    }
}
