/*
 * Reports command-line errors as a message pattern with its arguments and an optional cause;
 * PrintExceptionMessageHandler prints only the message.
 */
package hdi.edi.cli;

import hdi.GeneralException;

public class CliException extends GeneralException {

    public CliException(String msg, Object... args) {
        super(msg, args);
    }

    public CliException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }
}
