/*
 * Exception for an illegal transaction that passes its message, optional cause and trailing
 * arguments unchanged to GeneralException.
 */
package hdi.model;

import hdi.GeneralException;

public class IllegalTransactionException extends GeneralException {

    public IllegalTransactionException(String msg, Object... args) {
        super(msg, args);
    }

    public IllegalTransactionException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }
}
