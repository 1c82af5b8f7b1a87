/*
 * Streams an X12 interchange to a Writer. Calls must follow this order: writeIsa,
 * writeFunctionalGroup, writeTransaction, then writeClaim any number of times. Starting a new
 * group or transaction first writes the trailers of the previous one, and close writes SE, GE and
 * IEA. Three counters feed the trailers: segCount for SE, tranCount for GE, and
 * functionalGroupCount for IEA. HL numbering restarts with each transaction.
 */
package hdi.edi.ediwriter;

import hdi.edi.EdiTransaction;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;
import hdi.edi.validation.ValidationIssue;
import hdi.license.CliLicenseReader;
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
		// The license is checked at construction, before anything is written.
		licenseReader.checkLicense();
	}

	public List<ValidationIssue> writeClaim(Claim claim) {
		// Without a prior writeTransaction this throws EdiWriterException, because the claim
		// mapping needs the transaction type.
		checkTransactionIsSet();
		writeSegs(claimToSegMapper.mapClaim(ediTransaction.transactionType(), claim, ediWritingLevels));

		return new ArrayList<>();
	}

	private void checkTransactionIsSet() {
		if (ediTransaction == null) throw new EdiWriterException("EDI Transaction is not defined. You must write transaction before writing other objects");
	}

	public void writeIsa(Isa isa) {
		this.isa = isa;
		// Separators are set before the ISA is serialized, so the ISA and everything after it use
		// the interchange's separators.
		serializer.separators(isa.ediSeparators());
		mapAndWriteSegs(isa, SegmentType.ISA);
	}

	public void writeFunctionalGroup(FunctionalGroup functionalGroup) {
		// An open group is closed by writing its last transaction's SE and then its GE.
		if (this.functionalGroup != null) {
			writeSe();
			writeGe();
		}

		// The control number generated below is assigned on this new instance.
		functionalGroup = new FunctionalGroup(functionalGroup);
		this.functionalGroup = functionalGroup;
		if (functionalGroup.controlNumber() == null)
			functionalGroup.controlNumber(UniqueIdGen.generatePseudoRandomIntId());

		mapAndWriteSegs(functionalGroup, SegmentType.GS);
		functionalGroupCount++;
		// Clearing the transaction stops the next writeTransaction from writing a second SE, and
		// tranCount restarts for this group's GE.
		ediTransaction = null;
		tranCount = 0;
	}

	public void writeTransaction(EdiTransaction ediTransaction) {
		if (this.ediTransaction != null) writeSe();
		// segCount is reset only after the previous SE has used it; the ST-level segments written
		// below then count toward the new SE.
		segCount = 0;
		ediTransaction = new EdiTransaction(ediTransaction);

		// The default control number is the one-based position within the group, so the third
		// transaction gets 3.
		if (ediTransaction.controlNumber() == null)
			ediTransaction.controlNumber(Integer.toString(tranCount + 1));

		if (ediTransaction.originatorApplicationTransactionId() == null)
			ediTransaction.originatorApplicationTransactionId(ediTransaction.id());
		this.ediTransaction = ediTransaction;

		List<EdiSeg> segs = objToSegMapper.createTransactionSegs(ediTransaction);
		writeSegs(segs);

		tranCount++;

		ediWritingLevels = new EdiWritingLevels();
	}

	@Override
	public void close() {
		// The Writer itself is neither flushed nor closed here. Any trailer whose header is
		// missing is skipped with a warning.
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
			// SE counts itself, so ST plus ten body segments gives 12.
			segCount++;
			Se se = new Se(segCount,ediTransaction.controlNumber());
			mapAndWriteSegs(se, SegmentType.SE);
		} else log.warn("Transaction not found, cannot write SE");
	}

	private void mapAndWriteSegs(Object obj,SegmentType ... segTypes) {
		// Envelope segments are mapped without a transaction type.
		List<EdiSeg> segs = objToSegMapper.createSegs(null,obj, segTypes);
		writeSegs(segs);
	}

	private void writeSegs(List<EdiSeg> segs) {
		int serializedCount = serializer.serialize(segs,writer);
		// Envelope segments also add to segCount, but only the count between ST and SE is used,
		// because writeTransaction resets it.
		segCount += serializedCount;
	}
}
