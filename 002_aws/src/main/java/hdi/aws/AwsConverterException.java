/*
 * Request error whose message is a format template, filled from the arguments by GeneralException.
 */
package hdi.aws;

import hdi.GeneralException;

public class AwsConverterException extends GeneralException {
    public AwsConverterException(String msg, Object... args) {
        super(msg, args);
    }

    public AwsConverterException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }
}
