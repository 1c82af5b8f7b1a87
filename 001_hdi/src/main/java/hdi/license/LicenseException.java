package hdi.license;

import hdi.GeneralException;

/**
 * A licence check failed. PrintExceptionMessageHandler shows the message without a stack trace.
 */
public class LicenseException extends GeneralException {

    public LicenseException(String msg, Object... args) {
        super(msg, args);
    }

    /**
     * The cause comes before the format arguments, so it is never taken as one of them.
     */
    public LicenseException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }
}
