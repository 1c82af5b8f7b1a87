/*
 * Unchecked exception whose message is built by makeMessage.
 */
package hdi.edi.parser;

/**
 *  <p>Description: Thrown when an EDI document is incorrect (often parsing errors).</p>
 */
public class InvalidEdiException extends RuntimeException {

    public InvalidEdiException(String msg, Object ... args) {
        super(makeMessage(msg, args));
    }

    public InvalidEdiException(Throwable e) {
        super(e);
    }    
    
    public InvalidEdiException(String msg, Throwable e, Object ... args) {
        super(makeMessage(msg, args), e);
    }

    /**
     * With no arguments the message is returned as is, so a literal % needs no escaping; with
     * arguments it is treated as a String.format pattern.
     */
    protected static String makeMessage(String message, Object ... args) {
        if (args.length == 0) {
            return message;
        } else {
            return String.format(message, args);
        }
    }
}
