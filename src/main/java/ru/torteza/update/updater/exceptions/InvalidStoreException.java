/*
 * An UpdateException that always marks itself global: every constructor hard-codes true for the
 * flag, so no instance can report isGlobalError as false.
 */
package ru.torteza.update.updater.exceptions;

/**
 * Если список контрольных сумм поврежден
 */
public class InvalidStoreException extends UpdateException {
    private static final long serialVersionUID = 1L;
    
    public InvalidStoreException(String message, Throwable t) {
    	super (true, message, t);
    }
    
    public InvalidStoreException(String message) {
    	super (true, message);
    }

    public InvalidStoreException(Throwable t) {
        super (true, t);
    }
}
