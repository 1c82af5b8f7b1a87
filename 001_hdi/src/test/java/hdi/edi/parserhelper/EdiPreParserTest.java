/*
 * Checks that EdiPreParser reads the separators from the ISA segment and rewrites one-line EDI
 * with each segment on its own line. It also checks the segment count and that text without an ISA
 * header is marked invalid.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EdiPreParserTest {

    @Test
    void splitsOneLineEdiIntoSegmentLines() {
        String isa = "ISA|00|          |00|          |ZZ|SUBMITTER01    |ZZ|RECEIVER01     |240115|1230|^|00501|000000101|0|T|:~";
        // The input has leading spaces, a space after a terminator and a trailing newline.
        var results = new EdiPreParser().preParseEdi("  " + isa + "GS|HC|SUBMITTER01|RECEIVER01|20240115|1230|101|X|005010X222A1~ ST|837|0001~SE|2|0001~\n");

        assertTrue(results.isEdiValid());
        // Output puts a newline after each terminator, drops the leading and in-between spaces,
        // and ends without a newline.
        assertEquals(isa + "\nGS|HC|SUBMITTER01|RECEIVER01|20240115|1230|101|X|005010X222A1~\nST|837|0001~\nSE|2|0001~",
                results.sanitizedEdiString());
        // Four segments: ISA, GS, ST and SE.
        assertEquals(4, results.segmentCount());
        assertEquals("|", results.ediSeparators().elementSeparator());
        assertEquals("~", results.ediSeparators().segmentTerminator());
        assertFalse(new EdiPreParser().preParseEdi("Dear provider, this is not EDI.").isEdiValid());
    }
}
