/*
 * Converts an 834 enrollment sample and checks the two member objects it yields: the subscriber
 * first, then a dependent. The subscriber object carries transaction data, sponsor, insurer and
 * TPA, its person details, reporting categories and a list of health coverages with their dates,
 * ID cards, providers and coordination of benefits entries. The exact size check also proves no
 * warning was written, since parsing issues are serialized.
 */
package hdi.edi.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.junit.jupiter.api.Test;

class Edi834ConversionTest {

    @Test
    void convertsMembersWithTheirCoverages() throws Exception {
        File ediFile = new File(getClass().getResource("/edi/834.edi").toURI());
        // Only parsing issues are switched on; other options keep their defaults, and the output
        // is read as one JSON array.
        String json = new EdiFileConverter(OutputFormat.JSON).isSerializeParsingIssues(true).convertFileToString(ediFile);
        JsonNode members = new ObjectMapper().readTree(json);
        // parsing warnings would follow the members as extra entries
        assertEquals(2, members.size());

        // The subscriber comes first with memberIndicator Y; the dependent below has N.
        JsonNode subscriber = members.get(0);
        assertEquals("Y", subscriber.path("memberIndicator").asText());
        assertEquals("SUB100200300", subscriber.path("subscriberIdentifier").asText());
        assertEquals("GRP555001", subscriber.path("memberPolicyNumber").asText());
        assertEquals("MEMBER_COVERAGE", subscriber.at("/transaction/transactionType").asText());
        // File effective dates are a list on the transaction node.
        assertEquals("2024-02-01", subscriber.at("/transaction/fileEffectiveDates/0/date").asText());
        assertEquals("SUNRISE MANUFACTURING", subscriber.at("/sponsor/lastNameOrOrgName").asText());
        assertEquals("ACME HEALTH PLAN", subscriber.at("/insurer/lastNameOrOrgName").asText());
        assertEquals("TPA778899", subscriber.at("/tpa/accountNumber").asText());

        JsonNode member = subscriber.path("member");
        assertEquals("DOE", member.path("lastNameOrOrgName").asText());
        assertEquals("JOHN", member.path("firstName").asText());
        assertEquals("123456789", member.path("identifier").asText());
        assertEquals("1980-01-15", member.path("birthDate").asText());
        assertEquals("MALE", member.path("gender").asText());
        assertEquals("2106-3", member.path("ethnicityCode").asText());
        // The residence address is under member, while the mailing address sits on the subscriber
        // object itself.
        assertEquals("100 MAIN STREET", member.at("/address/line").asText());
        assertEquals("62704", member.at("/address/zipCode").asText());
        // Contacts and their numbers are both lists; the first number of the first contact is
        // checked.
        assertEquals("5555550100", member.at("/contacts/0/contactNumbers/0/number").asText());
        assertEquals("es", member.at("/languageInfo/code").asText());
        assertEquals("PO BOX 900", subscriber.at("/mailingAddress/line").asText());

        // Each reporting category keeps its name, identifier and date together.
        JsonNode category = subscriber.at("/reportingCategories/0");
        assertEquals("COST CENTER", category.path("name").asText());
        assertEquals("CC100", category.path("identifier").asText());
        assertEquals("2024-02-01", category.path("date").asText());

        JsonNode coverages = subscriber.path("healthCoverages");
        // Two coverages: HLT at index 0 and DEN at index 1.
        assertEquals(2, coverages.size());
        JsonNode health = coverages.get(0);
        assertEquals("HLT", health.path("insuranceLineCode").asText());
        assertEquals("FAM", health.path("coverageLevelCode").asText());
        assertEquals("2024-02-01", health.at("/coverageDates/0/date").asText());
        assertEquals("H", health.at("/idCards/0/idCardTypeCode").asText());
        // Coverage providers carry their maintenance reason under changeReason.
        assertEquals("1234567893", health.at("/providers/0/identifier").asText());
        assertEquals("AI", health.at("/providers/0/changeReason/maintenanceReasonCode").asText());
        // Coordination of benefits entries belong to a coverage and name the other insurer with
        // its address.
        JsonNode cob = health.at("/cobs/0");
        assertEquals("PRIMARY", cob.path("payerResponsibility").asText());
        assertEquals("POL778899", cob.path("memberGroupOrPolicyNumber").asText());
        assertEquals("2024-01-01", cob.path("dateFrom").asText());
        assertEquals("OTHER INSURANCE CO", cob.at("/insurer/lastNameOrOrgName").asText());
        assertEquals("CHICAGO", cob.at("/insurer/address/city").asText());
        assertEquals("DEN", coverages.get(1).path("insuranceLineCode").asText());

        // The dependent has relationship code 19, its own disability diagnosis and two coverages
        // of its own.
        JsonNode dependent = members.get(1);
        assertEquals("N", dependent.path("memberIndicator").asText());
        assertEquals("19", dependent.path("individualRelationshipCode").asText());
        assertEquals("EMMA", dependent.at("/member/firstName").asText());
        assertEquals("2012-06-10", dependent.at("/member/birthDate").asText());
        assertEquals("FEMALE", dependent.at("/member/gender").asText());
        assertEquals("Q909", dependent.at("/disabilities/0/diagnosisCode").asText());
        assertEquals(2, dependent.path("healthCoverages").size());
    }
}
