/*
 * Rewrites the 837P sample with other separators and checks that EdiTextRenderer reads them from
 * the file. The rendered text shows each segment and then one line per element with its name,
 * type, position, raw value and converted value.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdiTextRendererTest {
    @TempDir
    Path dir;

    @Test
    void rendersWithTheFilesOwnSeparators() throws Exception {
        // '|' elements, '^' components, '!' repetitions, newline terminator; the ISA keeps its width
        String edi = Files.readString(Path.of("src/test/resources/edi/837p.edi"))
                .replace("~\n", "\n").replace('*', '|').replace('^', '!').replace(':', '^');
        Path file = dir.resolve("837p-pipes.edi");
        Files.writeString(file, edi);

        String text = EdiTextRenderer.render(file.toFile());

        assertTrue(text.contains("ST|837|0001|005010X222A1\n"), text);
        // Segments print with the file's own separators, including '^' between components of
        // CLM05.
        assertTrue(text.contains("CLM|PCN1001|250|||11^B^1|Y|A|Y|Y|P|AA^^^IL\n"));
        assertTrue(text.contains("patient_control_number (String) (1) [PCN1001]: PCN1001"));
        // A Double element shows its raw text 250 and its converted value 250.0.
        assertTrue(text.contains("total_claim_charge_amount (Double) (2) [250]: 250.0"));
        assertTrue(text.contains("facility_type_code (String) (1) [11]: 11"));
        // None of the original element separators or terminators are left in the output.
        assertFalse(text.contains("*") || text.contains("~"));
    }
}
