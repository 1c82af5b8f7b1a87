/*
 * Checks that a value which cannot be converted to its field type is logged and skipped while the
 * rest of the claim is still mapped. The first service line's charge amount in the 837P sample is
 * changed to "12x". The test parses the text with a Logback ListAppender attached to
 * EdiObjectMapper's logger and checks the WARN message and the resulting objects.
 */
package hdi.edi.objmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hdi.TestFilesLocations;
import hdi.edi.parser.EdiParsingResults;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class EdiObjectMapperTest implements TestFilesLocations {

    @Test
    void failedConversionIsLoggedAndMappingGoesOn() throws Exception {
        String edi;
        // The sample is read from the test classpath.
        try (var in = getClass().getResourceAsStream("/edi/837p.edi")) {
            edi = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("SV1*HC:99214:25*150*", "SV1*HC:99214:25*12x*");
        }
        Logger logger = (Logger) LoggerFactory.getLogger(EdiObjectMapper.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // The appender must be started, or it records no events.
        appender.start();
        logger.addAppender(appender);
        EdiParsingResults results;
        try {
            // parseEdi comes from the TestFilesLocations interface.
            results = parseEdi(edi);
        }
        finally {
            // Detached in finally so the appender does not stay on the shared logger if parsing
            // throws.
            logger.detachAppender(appender);
        }

        String summary = "element 'charge_amount' mapped to field: 'chargeAmount' of '" + ServiceLine.class.getName() + "'";
        // The warning must name the bad value and the element-to-field mapping; the captured
        // events are the failure message.
        assertTrue(appender.list.stream().anyMatch(e -> e.getLevel() == Level.WARN
                && e.getFormattedMessage().contains("'12x'") && e.getFormattedMessage().contains(summary)), appender.list.toString());

        Claim claim = results.claims().get(0);
        assertEquals("PCN1001", claim.patientControlNumber());
        ServiceLine line = claim.lines().get(0);
        // The failed field is left null while the other fields of the same line are filled.
        assertNull(line.chargeAmount());
        assertEquals("99214", line.procedure().code());
        // compareTo ignores BigDecimal scale, so 1 and 1.0 both pass.
        assertEquals(0, BigDecimal.ONE.compareTo(line.unitCount()));
        assertEquals("LINE0001", line.sourceLineId());
        // The second line's charge amount is untouched by the change.
        assertEquals(0, new BigDecimal("100").compareTo(claim.lines().get(1).chargeAmount()));
    }
}
