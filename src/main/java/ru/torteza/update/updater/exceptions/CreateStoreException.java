/*
 * A plain checked Exception, not an UpdateException, so it carries no global-error flag; its four
 * constructors only forward the message and cause to Exception.
 */
package ru.torteza.update.updater.exceptions;

/**
 * Если список контрольных сумм отсутствует на клиенте
 */
public class CreateStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public  CreateStoreException(Throwable t) {
        super(t);
    }

    public  CreateStoreException(String message, Throwable t) {
        super(message, t);
    }

    public  CreateStoreException(String message) {
        super(message);
    }

    public  CreateStoreException() {
        super();
    }
}
