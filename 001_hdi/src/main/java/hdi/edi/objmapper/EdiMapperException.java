/*
 * Exception for object-mapping errors; each constructor passes its message, arguments and cause
 * unchanged to GeneralException.
 */
package hdi.edi.objmapper;

import hdi.GeneralException;

public class EdiMapperException extends GeneralException {

    public EdiMapperException(String msg, Object... args) {
        super(msg, args);
    }

    public EdiMapperException(Throwable e) {
        super(e);
    }

    public EdiMapperException(String msg, Throwable e, Object... args) {
        super(msg, e, args);
    }
}
