/*
 * A checked exception that extends Exception directly, so unlike the UpdateException family it
 * carries no global-error flag; every constructor just forwards to Exception.
 */
package ru.torteza.update.updater.exceptions;

/**
 * Если список контрольных сумм изменен
 */
public class ChangeStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public ChangeStoreException(Throwable t) {
        super(t);
    }

    public ChangeStoreException(String message, Throwable t) {
        super(message, t);
    }

    public ChangeStoreException(String message) {
        super(message);
    }

    public ChangeStoreException() {
        super();
    }
}
