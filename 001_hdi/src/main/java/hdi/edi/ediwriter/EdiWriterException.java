/*
 * An unchecked exception whose message is a String.format pattern filled with the given arguments.
 */
package hdi.edi.ediwriter;

public class EdiWriterException extends RuntimeException {
	public EdiWriterException(String msg,Object ... args) {
		super(makeMessage(msg,args));
	}

	public EdiWriterException(Throwable e) {
		super(e);
	}

	public EdiWriterException(String msg, Throwable e,Object ... args) {
		super(makeMessage(msg,args), e);
	}

	protected static String makeMessage(String message, Object... args) {
		// Without arguments the message is used verbatim, so a stray % cannot break formatting.
		if (args.length == 0) {
			return message;
		}
		return String.format(message, args);
	}
}
