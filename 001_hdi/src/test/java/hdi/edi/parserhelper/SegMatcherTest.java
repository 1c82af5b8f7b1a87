/*
 * Checks EdiParserHelper's segment filters against the 837P sample. Filtering on CLM segments
 * returns both claims of the 2300 loop, and parseGetFirst returns the first match. After a 2400
 * loop filter is also added the result is empty, so a segment must pass both filters.
 */
package hdi.edi.parserhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class SegMatcherTest {

    @Test
    void findsTheClaimSegments() {
        File edi = new File("src/test/resources/edi/837p.edi");
        EdiParserHelper helper = new EdiParserHelper();
        helper.filterMeta().inclSegTypes(SegmentType.CLM);

        List<EdiSeg> clms = helper.parse(edi);

        // Element values are looked up by their dictionary name.
        assertEquals(List.of("PCN1001", "PCN1002"), clms.stream().map(s -> s.eltVal("patient_control_number")).toList());
        assertEquals(List.of("2300", "2300"), clms.stream().map(EdiSeg::loop).toList());
        assertEquals("PCN1001", helper.parseGetFirst(edi).eltVal("patient_control_number"));
        // The filter keeps the CLM segment type, so a segment must now be a CLM in loop 2400.
        helper.filterMeta().inclLoopNumbers("2400");
        assertEquals(List.of(), helper.parse(edi));
    }
}
