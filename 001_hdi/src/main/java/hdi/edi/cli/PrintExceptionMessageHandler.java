/*
 * Turns exceptions thrown from CliMain.call() into console output and an exit code. Known types
 * print just their message, or a full stack trace for IOException, in the error color on picocli's
 * error stream. Any other type is wrapped in a CliException and rethrown.
 */
package hdi.edi.cli;

import hdi.edi.csv.CsvConversionException;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.InvalidEdiException;
import hdi.license.LicenseException;
import hdi.model.IllegalTransactionException;

import java.io.IOException;

import org.apache.commons.lang3.exception.ExceptionUtils;

import picocli.CommandLine;

class PrintExceptionMessageHandler implements CommandLine.IExecutionExceptionHandler {
    public int handleExecutionException(Exception ex, CommandLine cmd, CommandLine.ParseResult parseResult) {
        if (ex instanceof CliException ||
            ex instanceof EdiParserException ||
            ex instanceof InvalidEdiException ||
            ex instanceof LicenseException ||
            ex instanceof IllegalTransactionException ||
            ex instanceof CsvConversionException ||
            ex instanceof IOException) { // only show the message for the known exceptions (or the stack trace for IOException)
                String msg = ex.getMessage();
                if (ex instanceof IOException) {
                    // An IOException message alone often lacks context, so the trace with its
                    // causes is printed instead.
                    msg = ExceptionUtils.getStackTrace(ex); // the stack trace shows the underlying cause
                }
                cmd.getErr().println(cmd.getColorScheme().errorText(msg));
            } else {
                throw new CliException("Unexpected error, please contact support", ex);
            }
            // CliMain sets no exit code mapper, so the spec's code for execution exceptions is
            // used; picocli's default for it is 1.
            return cmd.getExitCodeExceptionMapper() != null
                    ? cmd.getExitCodeExceptionMapper().getExitCode(ex)
                    : cmd.getCommandSpec().exitCodeOnExecutionException();
    }
}
