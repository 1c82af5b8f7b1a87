/*
 * Runs the EdiDictionary command line with -ia and -P to import a specification CSV into an
 * existing JSON dictionary, then loads the result and checks it. In the CSV a row with a Parent
 * value starts a segment and the rows below it with a blank Parent are that segment's elements.
 * The entry already in the JSON must survive the import unchanged.
 */
package hdi.edi.legacyparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdiDictionaryTest {
    @TempDir
    Path dir;

    @Test
    void importsSpecCsvIntoExistingDictionary() throws Exception {
        Path csv = dir.resolve("spec.csv");
        // Lines end in \r\n, including the last one.
        Files.writeString(csv, String.join("\r\n",
                "Parent,Tag,Name,Type,Min,Usage,Loop,Repeat,Max,Code,Segment,Notes,Example,Format,Index,Required,Error",
                "CLM__2300,REF,Prior Authorization,,,S,2300,1,,G1,Y,,,,,,",
                ",REF01,Reference Identification Qualifier,ID,2,R,,,3,,N,,,,1,Y,Missing qualifier",
                ",REF02,Prior Authorization Number,AN,1,R,,,50,,N,,,,2,Y,",
                "CLM__2300,AMT,Patient Amount Paid,,,S,2300,1,,F5,Y,,,,,,",
                ",AMT01,Amount Qualifier Code,ID,1,R,,,3,,N,,,,1,Y,",
                ",AMT02,Patient Amount Paid,R,1,R,,,18,,N,,,,2,Y,") + "\r\n");
        Path json = dir.resolve("dictionary.json");
        // an existing entry is kept by -ia (import-add)
        Files.writeString(json, "{\"profDictionary\":{\"AMT_F5_2300\":{\"tag\":\"AMT\",\"code\":\"F5\",\"loop\":\"2300\",\"jsonName\":\"old_amount\"}}}");

        // main ends with System.exit, so it runs in its own JVM
        Process proc = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), EdiDictionary.class.getName(),
                "-ia", "-P", csv.toString(), json.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // waitFor returns false if the process has not ended within two minutes, which fails the
        // test.
        assertTrue(proc.waitFor(2, TimeUnit.MINUTES));
        // Exit code 0 means the import succeeded.
        assertEquals(0, proc.exitValue());

        EdiDictionary dict = EdiDictionary.load(json.toString());
        // Keys are built from the Tag, Code and Loop columns: REF, G1 and 2300 give REF_G1_2300.
        SegmentDictionary ref = dict.getProfDictionary().get("REF_G1_2300");
        // The existing AMT entry stays first and the imported REF entry follows; the CSV's own AMT
        // row adds no second key.
        assertEquals(List.of("AMT_F5_2300", "REF_G1_2300"), List.copyOf(dict.getProfDictionary().keySet()));
        // The CSV names this segment Patient Amount Paid, yet the existing json name is kept.
        assertEquals("old_amount", dict.getProfDictionary().get("AMT_F5_2300").getJsonName());
        // Json names come from the Name column in lower case with spaces replaced by underscores.
        assertEquals("prior_authorization", ref.getJsonName());
        assertEquals(List.of("reference_identification_qualifier", "prior_authorization_number"),
                ref.getElements().stream().map(ElementDictionary::getJsonName).toList());
        ElementDictionary qualifier = ref.getElements().get(0);
        assertEquals("REF01", qualifier.getDesignator());
        // Length comes from the Max column (3), not Min (2).
        assertEquals(3, qualifier.getLength());
        assertTrue(qualifier.isRequired());
        // The Error column text becomes the element's missing-value error.
        assertEquals("Missing qualifier", qualifier.getMissingError());
    }
}
