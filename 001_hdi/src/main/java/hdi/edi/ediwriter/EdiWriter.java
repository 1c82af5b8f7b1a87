package hdi.edi.ediwriter;

import hdi.edi.EdiTransaction;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.edi.validation.ValidationIssue;
import hdi.license.CliLicenseReader;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;
import hdi.model.control.FunctionalGroup;
import hdi.model.control.Ge;
import hdi.model.control.Iea;
import hdi.model.control.Isa;
import hdi.model.control.Se;
import hdi.util.UniqueIdGen;

import java.io.Closeable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * Streams an interchange in order: ISA, then GS, then ST, then claims. Closing writes the pending
 * SE, GE and IEA trailers.
 */
@Slf4j @Accessors(fluent = true)
public class EdiWriter implements Closeable {
	@Getter private final ObjToSegMapper objToSegMapper = new ObjToSegMapper();
	@Getter private final ClaimToSegMapper claimToSegMapper = new ClaimToSegMapper();
	@Getter private final EdiSerializer serializer = new EdiSerializer();

	@Getter private Isa isa;
	@Getter private FunctionalGroup functionalGroup;
	@Getter private int functionalGroupCount = 0;
	@Getter private EdiTransaction ediTransaction;
	@Getter private int tranCount = 0;
	@Getter private int segCount = 0;
	@Getter private final Writer writer;
	@Getter private EdiWritingLevels ediWritingLevels = new EdiWritingLevels();
	@Getter private final CliLicenseReader licenseReader = new CliLicenseReader();

	public EdiWriter(Writer writer) {
		this.writer = writer;
		// The license is checked at construction, so a failed check stops the writer from being
		// created.
		licenseReader.checkLicense();
	}

	/**
	 * A transaction must be written first. The returned issue list is always empty.
	 */
	public List<ValidationIssue> writeClaim(Claim claim) {
		checkTransactionIsSet();
		TransactionType tranType = ediTransaction.transactionType();

		List<EdiSeg> segs = new ArrayList<>();

		if (claim.billingProvider() == null) throw new EdiWriterException("Billing provider is not defined for this claim:\n %s",claim);
		// An HL segment and its name segments are written only when the billing provider differs
		// by equals from the previous claim. Consecutive claims for the same provider share one
		// HL.
		EdiWritingLevels.LevelStatus billingProviderLevelStatus = ediWritingLevels.updateLevelIfNeeded(1,claim.billingProvider());
		if (billingProviderLevelStatus.isNewLevel()) {
			segs.add(EltCreator.createHl("20",billingProviderLevelStatus.levelHlCount(),null,true));
			objToSegMapper.mapOrgPersonSegs(segs,tranType,SegmentType.NM1,claim.billingProvider());
		}

		if (claim.subscriber() == null) throw new EdiWriterException("Subscriber/patient is not defined for claim: %s", claim);
		EdiWritingLevels.LevelStatus subscriberLevelStatus = ediWritingLevels.updateLevelIfNeeded(2,claim.subscriber());
		if (subscriberLevelStatus.isNewLevel()) {
			// The child flag is set only when a patient follows beneath the subscriber.
			segs.add(EltCreator.createHl("22",subscriberLevelStatus.levelHlCount(),billingProviderLevelStatus.levelHlCount(),claim.patient()!=null));
			List<EdiSeg> subSegs = objToSegMapper.createPatSubSegs(tranType,claim.subscriber());
			segs.addAll(subSegs);
		}


		if (claim.patient() != null) {
			EdiWritingLevels.LevelStatus patientLevelStatus = ediWritingLevels.updateLevelIfNeeded(3, claim.patient());
			if (patientLevelStatus.isNewLevel()) {
				segs.add(EltCreator.createHl("23", patientLevelStatus.levelHlCount(), subscriberLevelStatus.levelHlCount(), false));
				List<EdiSeg> subSegs = objToSegMapper.createPatSubSegs(tranType,claim.patient());
				segs.addAll(subSegs);
			}
		}

		List<EdiSeg> claimSegs = claimToSegMapper.mapClaimOnly(tranType,claim);
		segs.addAll(claimSegs);

		// LX numbering starts at 1 for each claim and goes before that line's segments.
		int i = 1;
		for (ServiceLine line : claim.lines()) {
			List<EdiSeg> lineSegs = claimToSegMapper.mapLine(tranType,line);
			segs.add(EltCreator.createLx(i));
			segs.addAll(lineSegs);
			i++;
		}

		writeSegs(segs);

		return new ArrayList<>();
	}

	private void checkTransactionIsSet() {
		if (ediTransaction == null) throw new EdiWriterException("EDI Transaction is not defined. You must write transaction before writing other objects");
	}

	public void writeIsa(Isa isa) {
		this.isa = isa;
		serializer.separators(isa.ediSeparators());
		mapAndWriteSegs(isa, SegmentType.ISA);
	}

	/**
	 * Starting another group first closes the open transaction and group. The argument is copied,
	 * so later changes by the caller are not written.
	 */
	public void writeFunctionalGroup(FunctionalGroup functionalGroup) {
		if (this.functionalGroup != null) {
			writeSe();
			writeGe();
		}

		functionalGroup = new FunctionalGroup(functionalGroup);
		this.functionalGroup = functionalGroup;
		if (functionalGroup.controlNumber() == null)
			functionalGroup.controlNumber(UniqueIdGen.generatePseudoRandomIntId());

		mapAndWriteSegs(functionalGroup, SegmentType.GS);
		functionalGroupCount++;
		// After a new group no transaction is open, so writing a claim before writing a
		// transaction throws.
		ediTransaction = null;
		tranCount = 0;
	}

	public void writeTransaction(EdiTransaction ediTransaction) {
		if (this.ediTransaction != null) writeSe();
		// The count is reset before ST is written, so the count includes ST.
		segCount = 0;
		ediTransaction = new EdiTransaction(ediTransaction);

		if (ediTransaction.controlNumber() == null)
			ediTransaction.controlNumber(Integer.toString(tranCount + 1));

		if (ediTransaction.originatorApplicationTransactionId() == null)
			ediTransaction.originatorApplicationTransactionId(ediTransaction.id());
		this.ediTransaction = ediTransaction;

		List<EdiSeg> segs = objToSegMapper.createTransactionSegs(ediTransaction);
		writeSegs(segs);

		tranCount++;

		// Fresh levels make the first claim of each transaction write its HL segments again, with
		// HL numbering back at 1.
		ediWritingLevels = new EdiWritingLevels();
	}

	@Override
	public void close() {
		writeSe();
		writeGe();
		writeIea();
	}

	private void writeIea() {
		if (isa != null) {
			Iea iea = new Iea(functionalGroupCount,isa.controlNumber());
			mapAndWriteSegs(iea, SegmentType.IEA);
		} else log.warn("No ISA found, cannot write IEA");
	}

	private void writeGe() {
		if (functionalGroup != null) {
			Ge ge = new Ge(tranCount,functionalGroup.controlNumber());
			mapAndWriteSegs(ge, SegmentType.GE);
		} else log.warn("Functional group not found, cannot write GE");
	}

	private void writeSe() {
		if (ediTransaction != null) {
			// Counted ahead so that the SE total includes the SE segment itself.
			segCount++;
			Se se = new Se(segCount,ediTransaction.controlNumber());
			mapAndWriteSegs(se, SegmentType.SE);
		} else log.warn("Transaction not found, cannot write SE");
	}

	private void mapAndWriteSegs(Object obj,SegmentType ... segTypes) {
		List<EdiSeg> segs = objToSegMapper.createSegs(null,obj, segTypes);
		writeSegs(segs);
	}

	private void writeSegs(List<EdiSeg> segs) {
		int serializedCount = serializer.serialize(segs,writer);
		// GS, GE and IEA also add to this count, but it is reset on the next transaction.
		segCount += serializedCount;
	}
}
