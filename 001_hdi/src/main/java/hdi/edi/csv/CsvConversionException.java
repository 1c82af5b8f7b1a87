/*
 * Reports CSV conversion failures, passing a format message, its arguments and an optional cause
 * on to GeneralException.
 */
package hdi.edi.csv;

import hdi.GeneralException;

public class CsvConversionException extends GeneralException {
    public CsvConversionException(String msg, Object... args) {
        super(msg, args);
    }

    public CsvConversionException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }
}
