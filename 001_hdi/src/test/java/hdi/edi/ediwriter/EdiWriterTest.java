/*
 * Tests the EDI writing path: ObjToSegMapper and ClaimToSegMapper build segments from model
 * objects, and EdiSerializer writes them as EDI text. The main test writes an envelope and the
 * claims of a sample file, parses the text again and expects the same claim values. Other tests
 * cover the licence check on EdiWriter, refusal of claims without billing provider or subscriber,
 * hierarchical level numbering in EdiWritingLevels, fixed-width ISA padding, and the 999
 * acknowledgment built from parsing results. The mappers and serializer are used directly, without
 * an EdiWriter.
 */
package hdi.edi.ediwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import hdi.edi.EdiTransaction;
import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.license.LicenseException;
import hdi.model.RootObjContainer;
import hdi.model.claim.Claim;
import hdi.model.control.FunctionalGroup;
import hdi.model.control.Ge;
import hdi.model.control.Iea;
import hdi.model.control.Isa;
import hdi.model.control.Se;
import hdi.model.patientsubscriber.PatientSubscriber;

import java.io.File;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EdiWriterTest {
	private static final String EDI_DIR = "src/test/resources/edi/";
	/**
	 * Jackson mapper with Java time support; empty beans serialize as empty objects and do not
	 * fail.
	 */
	private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule())
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private final ObjToSegMapper objToSegMapper = new ObjToSegMapper();
	private final ClaimToSegMapper claimToSegMapper = new ClaimToSegMapper();
	private final EdiSerializer serializer = new EdiSerializer();

	@Test
	void writerRefusesWithoutLicence() {
		// The test expects EdiWriter construction to throw LicenseException in this environment.
		assertThrows(LicenseException.class, () -> new EdiWriter(new StringWriter()));
	}

	/**
	 * Writes the file's claims with EdiWriter's steps (ISA, GS, ST with writeTransaction's segments,
	 * writeClaim's segments, SE, GE, IEA) and parses the result again.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"837p.edi", "837i.edi"})
	void writtenClaimsParseBackToTheSameValues(String fileName) {
		EdiParsingResults parsed = parse(new FileInfo(new File(EDI_DIR + fileName)));
		EdiTransaction tran = parsed.ediTransactions().get(0);
		StringWriter out = new StringWriter();
		// Fresh interchange header; the ISA control number is read back later for the IEA.
		Isa isa = new Isa("ZZ", "SUBMITTER01", "ZZ", "RECEIVER01");
		serializer.serialize(objToSegMapper.createSegs(null, isa, SegmentType.ISA), out);
		FunctionalGroup group = new FunctionalGroup(tran.transactionType(), "SUBMITTER01", "RECEIVER01")
				.controlNumber(Integer.valueOf(tran.groupControlNumber()));
		serializer.serialize(objToSegMapper.createSegs(null, group, SegmentType.GS), out);
		// serialize returns the number of segments it wrote, so segCount starts with the
		// transaction header segments.
		int segCount = serializer.serialize(objToSegMapper.createTransactionSegs(tran), out);
		EdiWritingLevels levels = new EdiWritingLevels();
		for (Claim claim : parsed.claims()) {
			// One EdiWritingLevels instance spans all claims, so hierarchy levels are shared
			// across claims.
			segCount += serializer.serialize(claimToSegMapper.mapClaim(tran.transactionType(), claim, levels), out);
		}
		// The SE count includes the SE segment itself, hence segCount + 1.
		serializer.serialize(objToSegMapper.createSegs(null, new Se(segCount + 1, tran.controlNumber()), SegmentType.SE), out);
		// One transaction in the group, and below, one group in the interchange.
		serializer.serialize(objToSegMapper.createSegs(null, new Ge(1, group.controlNumber()), SegmentType.GE), out);
		serializer.serialize(objToSegMapper.createSegs(null, new Iea(1, isa.controlNumber()), SegmentType.IEA), out);

		// The written text is parsed again from a string instead of a file.
		EdiParsingResults reparsed = parse(new FileInfo(out.toString()));
		assertEquals(List.of(), reparsed.parsingIssues());
		// Ensures the comparison below is not between two empty lists.
		assertFalse(parsed.claims().isEmpty());
		assertEquals(values(parsed.claims()), values(reparsed.claims()));
	}

	@Test
	void claimWithoutBillingProviderOrSubscriberIsRefused() {
		List<Claim> claims = parse(new FileInfo(new File(EDI_DIR + "837p.edi"))).claims();
		// Each claim has one of the two required parts removed; mapping either one must throw.
		claims.get(0).billingProvider(null);
		claims.get(1).subscriber(null);
		for (Claim claim : claims) {
			assertThrows(EdiWriterException.class, () -> claimToSegMapper.mapClaim(TransactionType.PROF, claim, new EdiWritingLevels()));
		}
	}

	@Test
	void newBillingProviderLevelStartsNewSubscriberLevel() {
		EdiWritingLevels levels = new EdiWritingLevels();
		// Level 1 gets HL 1 (provider A) and level 2 gets HL 2 (subscriber).
		levels.updateLevelIfNeeded(1, "provider A");
		levels.updateLevelIfNeeded(2, "subscriber");
		// The same value at the same level under the same parent is not a new level.
		assertFalse(levels.updateLevelIfNeeded(2, "subscriber").isNewLevel());
		levels.updateLevelIfNeeded(1, "provider B");
		// A new provider (HL 3) forces a new subscriber level even for the same value, numbered 4.
		assertEquals(new EdiWritingLevels.LevelStatus(true, 4), levels.updateLevelIfNeeded(2, "subscriber"));
	}

	@Test
	void textIsPaddedAfterTheValueAndCodesKeepTheirWidth() {
		Isa isa = new Isa("ZZ", "SUBMITTER01", "ZZ", "RECEIVER01");
		// ISA fields are padded after the value to their fixed width: SUBMITTER01 (11 characters)
		// gets 4 spaces and RECEIVER01 (10 characters) gets 5, making 15 each.
		assertTrue(serializer.serialize(objToSegMapper.createSeg(SegmentType.ISA, isa)).contains("*ZZ*SUBMITTER01    *ZZ*RECEIVER01     *"));
		PatientSubscriber patient = new PatientSubscriber();
		patient.patientRelationshipCode("01");
		// Only the relationship code is set, and the segment ends right after it with no empty
		// trailing elements.
		assertEquals("PAT*01~", serializer.serialize(objToSegMapper.createSeg(TransactionType.INST, SegmentType.PAT, patient)));
	}

	@Test
	void ackNamesGroupTransactionAndCounts() {
		RootObjContainer container = RootObjContainer.fromParsingResults(parse(new FileInfo(new File(EDI_DIR + "837p.edi"))), false);
		container.genAckEdi();
		// The 999 has 6 segments from ST to SE, as SE*6 states. The AK1 and AK2 identifiers come
		// from the parsed group and transaction; IK5*A and AK9*A mark acceptance, with 1
		// transaction included, received and accepted.
		assertEquals(List.of("ST*999*0000*005010X231A1~", "AK1*HC*101*005010X222A1~", "AK2*837*0001*005010X222A1~",
				"IK5*A~", "AK9*A*1*1*1~", "SE*6*0000~"), container.ackEdi().lines().toList());
	}

	private static EdiParsingResults parse(FileInfo fileInfo) {
		// try-with-resources closes the parser once parsing returns.
		try (EdiParser parser = new EdiParser(fileInfo)) {
			return parser.parse();
		}
	}

	/**
	 * The claims as JSON, less what the writer does not write (other subscribers, line
	 * adjudications, PRV taxonomies, CLM11) and the transaction's id and file.
	 */
	private static JsonNode values(List<Claim> claims) {
		JsonNode json = JSON.valueToTree(claims);
		for (String name : List.of("otherSubscribers", "adjudications", "providerTaxonomy", "accidentState", "id", "fileInfo")) {
			// findParents finds every object at any depth that holds the field, so each occurrence
			// is removed.
			json.findParents(name).forEach(parent -> ((ObjectNode) parent).remove(name));
		}
		return json;
	}
}
