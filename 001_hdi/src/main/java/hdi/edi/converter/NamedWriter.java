package hdi.edi.converter;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A java.io.Writer together with a name - the name decides how the writer is released on close
 *
 * @param name
 * @param writer
 */
public record NamedWriter(String name, Writer writer) implements Closeable {
	public static final String STD_OUT_NAME = "StdOut";
	public static final String API_RESPONSE_NAME = "API Response";

	NamedWriter(Writer writer) {
		this("Writer", writer);
	}

	/**
	 * API responses are left open, StdOut is only flushed, any other writer is closed
	 *
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		// API response writers belong to the caller and are left open.
		if (isApiResponse()) {
			return;
		}

		if (!isStdOut()) {
			writer.close();
		} else {
			// Closing the standard output wrapper would close System.out, so it is only flushed.
			writer.flush();
		}
	}

	public boolean isStdOut() {
		return STD_OUT_NAME.equals(name);
	}

	public boolean isApiResponse(){
		return API_RESPONSE_NAME.equals(name);
	}

	public static NamedWriter stdOut() {
		return new NamedWriter(STD_OUT_NAME, new OutputStreamWriter(System.out));
	}
}
