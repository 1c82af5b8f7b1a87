/*
 * Checks that the converter's output modes agree and that its directory, mixed-transaction,
 * unknown-segment and issue-limit paths behave. Tests build converters through
 * ConverterTestSupport, read the output back as one JSON array, and compare object types or text
 * at JSON pointers. Generated ids are stripped before modes are compared because they change
 * between runs. Every file a test writes goes under the JUnit temporary directory.
 */
package hdi.edi.converter;

import static hdi.edi.converter.ConverterTestSupport.assertAt;
import static hdi.edi.converter.ConverterTestSupport.convert;
import static hdi.edi.converter.ConverterTestSupport.converter;
import static hdi.edi.converter.ConverterTestSupport.ediFile;
import static hdi.edi.converter.ConverterTestSupport.objectTypes;
import static hdi.edi.converter.ConverterTestSupport.readObjects;
import static hdi.edi.converter.ConverterTestSupport.withoutIds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParserException;
import hdi.model.claim.Claim;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimConversionModesTest {

    /**
     * A fresh temporary directory per test; the directory and variant tests write their inputs and
     * outputs here.
     */
    @TempDir
    Path dir;

    @Test
    void everyModeGivesTheSameClaims() throws Exception {
        File ediFile = ediFile("837p.edi");
        JsonNode claims = withoutIds(convert(converter(OutputFormat.JSON, false), ediFile));
        assertEquals(List.of("CLAIM", "CLAIM"), objectTypes(claims));

        // Pretty printing changes only whitespace, so the parsed tree must equal the compact
        // baseline.
        assertEquals(claims, withoutIds(convert(converter(OutputFormat.JSON, false).isFormatJson(true), ediFile)));
        assertEquals(claims, withoutIds(convert(converter(OutputFormat.JSON, true), ediFile)));
        EdiFileConverter jsonLines = converter(OutputFormat.JSONL, true);
        // With chunkSize 1 the JSON-lines output must still read back, through readObjects, as the
        // same two claims.
        jsonLines.chunkSize(1);
        assertEquals(claims, withoutIds(convert(jsonLines, ediFile)));

        // Three calls to parse837 with 1 on one parser: the first two give the claims in file
        // order, and the third gives an empty list rather than failing.
        try (EdiParser parser = new EdiParser(ediFile)) {
            assertEquals(List.of("PCN1001"), pcns(parser.parse837(1)));
            assertEquals(List.of("PCN1002"), pcns(parser.parse837(1)));
            assertEquals(List.of(), parser.parse837(1));
        }
    }

    /**
     * Maps claims to their patient control numbers in order, so each batch compares as a list.
     */
    private static List<String> pcns(List<Claim> claims) {
        return claims.stream().map(Claim::patientControlNumber).toList();
    }

    @Test
    void outSegmentsGivesTheLoopAndSegmentTree() throws Exception {
        // With asSegments the output holds one node per transaction set, here one, with loops and
        // segments as snake_case fields.
        JsonNode trans = convert(converter(OutputFormat.JSON, false).asSegments(true), ediFile("837p.edi"));
        assertEquals(1, trans.size());
        JsonNode st = trans.get(0);
        assertAt("ST", st, "/segment_id");
        assertAt("MEM100200", st, "/subscriber_hierarchical_level/0/subscriber_information/subscriber_name/identification_code");
        assertAt("EMMA", st, "/patient_hierarchical_level/patient_information/patient_name/first_name");
        // Repeated loops such as claim information and service lines are arrays, while the patient
        // loop is a single object in this sample.
        JsonNode clm = st.at("/claim_information/0");
        assertAt("2300", clm, "/loop_id");
        assertAt("PCN1001", clm, "/patient_control_number");
        assertAt("M5450", clm, "/health_care_diagnosis_code/diagnosis_code/industry_code");
        // Index 1 is the second service line of the first claim.
        JsonNode lx = clm.at("/service_line_number/1");
        assertAt("2400", lx, "/loop_id");
        assertAt("59", lx, "/professional_service/composite_medical_procedure_identifier/procedure_modifier_2");
        assertAt("2024-01-11", lx, "/service_date/service_date_to");
        assertAt("2420A", lx, "/rendering_provider_name/loop_id");
    }

    @Test
    void convertsDirectoryIntoOneJsonFilePerInput() throws Exception {
        // Layout: a.edi at the top, b.edi one folder down, and a .txt file that the *.edi pattern
        // must skip.
        Path in = Files.createDirectories(dir.resolve("in/sub"));
        Files.copy(ediFile("837p.edi").toPath(), dir.resolve("in/a.edi"));
        Files.copy(ediFile("837p.edi").toPath(), in.resolve("b.edi"));
        Files.writeString(dir.resolve("in/notes.txt"), "not EDI");
        File out = Files.createDirectories(dir.resolve("out")).toFile();

        // b.json showing up proves the subfolder was searched with the true flag set, and both
        // outputs land flat in out, named after their inputs.
        converter(OutputFormat.JSON, false).csvConversionSchemaName("default")
                .convertFiles(dir.resolve("in").toFile(), "*.edi", true, out, null);

        // Sorted because File.list gives no set order.
        assertEquals(List.of("a.json", "b.json"), List.of(out.list()).stream().sorted().toList());
        for (String name : List.of("a.json", "b.json")) {
            JsonNode claims = readObjects(Files.readString(out.toPath().resolve(name)));
            assertEquals(List.of("CLAIM", "CLAIM"), objectTypes(claims), name);
        }
    }

    @Test
    void claimsAfterAnOpenEdiTransactionUseTheClaimDictionary() throws Exception {
        String enrollment = Files.readString(ediFile("834.edi").toPath());
        String claims = Files.readString(ediFile("837p.edi").toPath());
        // Joins the 834 interchange, cut before its IEA trailer, with the 837 from its GS*HC group
        // on, so claim groups follow the enrollment transaction within one interchange.
        File ediFile = Files.writeString(dir.resolve("834-837p.edi"), enrollment.substring(0, enrollment.indexOf("IEA*"))
                + claims.substring(claims.indexOf("GS*HC"))).toFile();

        JsonNode objs = convert(converter(OutputFormat.JSON, false), ediFile);

        // Two claims and then the two members; objs.get(2) being the first member shows the claims
        // were parsed with the claim dictionary.
        assertEquals(4, objs.size());
        assertAt("PCN1001", objs.get(0), "/patientControlNumber");
        assertAt("PCN1002", objs.get(1), "/patientControlNumber");
        assertAt("SUB100200300", objs.get(2), "/subscriberIdentifier");
    }

    @Test
    void unknownSegmentIsWrittenAsWarning() throws Exception {
        // Appends a ZZZ segment after each REF*D9*CLH0001 segment.
        File ediFile = variant("REF*D9*CLH0001~", "REF*D9*CLH0001~ZZZ*1~");

        JsonNode objs = convert(converter(OutputFormat.JSON, false), ediFile);

        // One unknown segment does not stop conversion: both claims are written, then a warning
        // naming the variant file.
        assertEquals(List.of("CLAIM", "CLAIM", "WARNING"), objectTypes(objs));
        assertTrue(objs.get(2).path("message").asText().contains("Unknown segment 'ZZZ'"));
        assertAt("837p-variant.edi", objs.get(2), "/fileName");
    }

    @Test
    void maxWarningsStopsTheFileWithError() throws Exception {
        // DMG02 is a typed date: a bad one is a counted parser warning
        File ediFile = variant("DMG*D8*19800214", "DMG*D8*19801399", "DMG*D8*19751103", "DMG*D8*19751135");
        EdiFileConverter converter = converter(OutputFormat.JSON, false).maxNumberOfIssues(1);
        StringWriter writer = new StringWriter();

        // Going over the limit throws, but what was written before the throw stays in the writer.
        assertThrows(EdiParserException.class, () -> converter.convertFile(ediFile, new NamedWriter(writer)));

        JsonNode objs = readObjects(writer.toString());
        List<String> types = objectTypes(objs);
        // Warnings are written but no claim, and an ERROR object closes the output.
        assertTrue(types.contains("WARNING") && !types.contains("CLAIM"), types::toString);
        JsonNode error = objs.get(objs.size() - 1);
        assertAt("ERROR", error, "/objectType");
        assertTrue(error.path("message").asText().contains("Too many EDI parsing issues or warnings"));
    }

    /** 837p.edi with each pair of strings replaced */
    private File variant(String... replacements) throws Exception {
        String edi = Files.readString(ediFile("837p.edi").toPath());
        // Strings are taken in pairs, old then new, so an odd count fails on replacements[i + 1].
        for (int i = 0; i < replacements.length; i += 2) {
            // Each searched string must exist, so a change to 837p.edi fails here instead of
            // quietly testing the unchanged file.
            assertTrue(edi.contains(replacements[i]), replacements[i]);
            edi = edi.replace(replacements[i], replacements[i + 1]);
        }
        // Every call writes the same file name, so a second call in one test overwrites the first.
        return Files.writeString(dir.resolve("837p-variant.edi"), edi).toFile();
    }
}
