/*
 * Maps one claim to the ordered EDI segments that EdiWriter writes for it. It first emits HL
 * hierarchy segments for the billing provider, subscriber and optional patient, but only when that
 * level changed according to the EdiWritingLevels object shared across the claims of one
 * transaction. It then emits the claim's own segments and finally each service line preceded by an
 * LX counter. ObjToSegMapper builds most segments, while this class fixes their order, adds NTE
 * notes and builds the facility and frequency elements of CLM or CLP.
 */
package hdi.edi.ediwriter;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.model.ClaimOrPayment;
import hdi.model.ServiceLine;
import hdi.model.claim.Claim;

import java.util.ArrayList;
import java.util.List;

public class ClaimToSegMapper {
	/**
	 * Builds every segment except the HL, LX and NTE segments; it holds no per-claim state.
	 */
	private final ObjToSegMapper objToSegMapper = new ObjToSegMapper();

	public final static String DEFAULT_NOTE_QUALIFIER = "ADD";

	/**
	 * All segments of one claim as EdiWriter writes them, in order: HL levels that changed, the
	 * claim, then each line after its LX.
	 */
	List<EdiSeg> mapClaim(TransactionType tranType, Claim claim, EdiWritingLevels ediWritingLevels) {
		List<EdiSeg> segs = new ArrayList<>();

		// A claim without a billing provider cannot be placed in the hierarchy, so mapping stops
		// with EdiWriterException.
		if (claim.billingProvider() == null) throw new EdiWriterException("Billing provider is not defined for this claim:\n %s",claim);
		// Level 1 is the top; a changed billing provider clears levels 2 and 3, so the subscriber
		// and patient below it get new HL numbers.
		EdiWritingLevels.LevelStatus billingProviderLevelStatus = ediWritingLevels.updateLevelIfNeeded(1,claim.billingProvider());
		if (billingProviderLevelStatus.isNewLevel()) {
			// The top HL has no parent (null), and its child flag is true because a subscriber
			// level always follows.
			segs.add(EltCreator.createHl("20",billingProviderLevelStatus.levelHlCount(),null,true));
			objToSegMapper.mapOrgPersonSegs(segs,tranType,SegmentType.NM1,claim.billingProvider());
		}

		if (claim.subscriber() == null) throw new EdiWriterException("Subscriber/patient is not defined for claim: %s", claim);
		EdiWritingLevels.LevelStatus subscriberLevelStatus = ediWritingLevels.updateLevelIfNeeded(2,claim.subscriber());
		if (subscriberLevelStatus.isNewLevel()) {
			// The parent is the billing provider's HL number, which is returned even when that
			// level was not new. For example, a second claim for the same provider with a new
			// subscriber gets HL 3 under parent 1. The child flag is true only when the claim has
			// a patient.
			segs.add(EltCreator.createHl("22",subscriberLevelStatus.levelHlCount(),billingProviderLevelStatus.levelHlCount(),claim.patient()!=null));
			List<EdiSeg> subSegs = objToSegMapper.createPatSubSegs(tranType,claim.subscriber());
			segs.addAll(subSegs);
		}


		// The patient level is written only for claims that carry a patient, and it hangs under
		// the subscriber's HL number.
		if (claim.patient() != null) {
			EdiWritingLevels.LevelStatus patientLevelStatus = ediWritingLevels.updateLevelIfNeeded(3, claim.patient());
			if (patientLevelStatus.isNewLevel()) {
				segs.add(EltCreator.createHl("23", patientLevelStatus.levelHlCount(), subscriberLevelStatus.levelHlCount(), false));
				List<EdiSeg> subSegs = objToSegMapper.createPatSubSegs(tranType,claim.patient());
				segs.addAll(subSegs);
			}
		}

		List<EdiSeg> claimSegs = mapClaimOnly(tranType,claim);
		segs.addAll(claimSegs);

		// LX numbering restarts at 1 for each claim, and each LX precedes its line's segments.
		int i = 1;
		for (ServiceLine line : claim.lines()) {
			List<EdiSeg> lineSegs = mapLine(tranType,line);
			segs.add(EltCreator.createLx(i));
			segs.addAll(lineSegs);
			i++;
		}

		return segs;
	}

	/**
	 * Claim segments come in this order: CLM, DTP dates, CL1 (INST only), one PWK per attachment,
	 * AMT, REF, NTE notes, HI, then NM1 providers.
	 */
	List<EdiSeg> mapClaimOnly(TransactionType tranType, Claim claim) {
		List<EdiSeg> segs = new ArrayList<>();

		EdiSeg clmSeg = createClmClp(tranType, SegmentType.CLM, claim);
		segs.add(clmSeg);

		List<EdiSeg> dateSegs = objToSegMapper.createQualifierBasedSegs(tranType, SegmentType.DTP, claim);
		segs.addAll(dateSegs);

		if (tranType == TransactionType.INST) {
			objToSegMapper.mapSeg(segs, tranType, SegmentType.CL1, claim);
		}

		objToSegMapper.mapSegs(segs, tranType, SegmentType.PWK, claim.attachments());
		objToSegMapper.mapQualifierBasedSegs(segs,tranType,SegmentType.AMT,claim);
		objToSegMapper.mapQualifierBasedSegs(segs,tranType,SegmentType.REF,claim);

		mapClaimNotes(segs,tranType,claim);

		List<EdiSeg> hiSegs = objToSegMapper.createSegsFromContainedObjects(tranType, claim, SegmentType.HI);
		segs.addAll(hiSegs);

		List<EdiSeg> providerSegs = objToSegMapper.createOrgPersonSegs(tranType, SegmentType.NM1, claim.providers());
		segs.addAll(providerSegs);

		return segs;
	}

	/**
	 * SV1, SV2 and SV3 are all requested, and ObjToSegMapper decides which ones this line
	 * produces. PWK, DTP, QTY, REF, AMT, NTE and NM1 follow in that order.
	 */
	List<EdiSeg> mapLine(TransactionType tranType, ServiceLine serviceLine) {
		List<EdiSeg> segs = new ArrayList<>(objToSegMapper.createSegs(tranType, serviceLine,
			SegmentType.SV1,SegmentType.SV2, SegmentType.SV3));

		List<EdiSeg> pwkSegs = objToSegMapper.createSegs(tranType, SegmentType.PWK, serviceLine.attachments());
		segs.addAll(pwkSegs);
		List<EdiSeg> dateSegs = objToSegMapper.createQualifierBasedSegs(tranType, SegmentType.DTP, serviceLine);
		segs.addAll(dateSegs);
		List<EdiSeg> qtySegs = objToSegMapper.createQualifierBasedSegs(tranType, SegmentType.QTY, serviceLine);
		segs.addAll(qtySegs);
		List<EdiSeg> refSegs = objToSegMapper.createQualifierBasedSegs(tranType, SegmentType.REF, serviceLine);
		segs.addAll(refSegs);
		List<EdiSeg> amtSegs = objToSegMapper.createQualifierBasedSegs(tranType, SegmentType.AMT, serviceLine);
		segs.addAll(amtSegs);

		mapLineNotes(segs,serviceLine);

		List<EdiSeg> providerSegs = objToSegMapper.createOrgPersonSegs(tranType, SegmentType.NM1, serviceLine.providers());
		segs.addAll(providerSegs);

		return segs;
	}

	void mapClaimNotes(List<EdiSeg> segs,TransactionType tranType,Claim claim) {
		// Only the claim note's qualifier depends on the transaction type; the billing note always
		// uses ADD.
		String qualifier =  (tranType == TransactionType.INST)?"DGN":DEFAULT_NOTE_QUALIFIER;

		mapQualifierSeg(segs, SegmentType.NTE, qualifier, claim.claimNote());
		mapQualifierSeg(segs, SegmentType.NTE, DEFAULT_NOTE_QUALIFIER, claim.billingNote());
	}

	private void mapLineNotes(List<EdiSeg> segs,ServiceLine serviceLine) {
		mapQualifierSeg(segs, SegmentType.NTE, DEFAULT_NOTE_QUALIFIER, serviceLine.lineNote());
		// The line note uses ADD and the third-party note uses TPO; each NTE is written only when
		// its text is non-null.
		mapQualifierSeg(segs, SegmentType.NTE, "TPO", serviceLine.thirdPartyNote());
	}

	/**
	 * A null value adds nothing, but an empty string still produces a segment.
	 */
	public void mapQualifierSeg(List<EdiSeg> segs, SegmentType segType, String qualifier,String val) {
		if (val != null) {
			EdiSeg seg = objToSegMapper.createSegFromValues(segType, qualifier, val);
			segs.add(seg);
		}
	}

	EdiSeg createClmClp(TransactionType transactionType, SegmentType segType, ClaimOrPayment claimOrPayment) {
		EdiSeg seg = objToSegMapper.createSeg(transactionType, segType, claimOrPayment);

		// The pos counter gives the first present code position 1 and the second position 2. Every
		// branch below overrides these positions except the facility code's 1 in the claim branch.
		int pos = 1;
		Elt facilityCodeElt = null;
		Elt frequencyCodeElt = null;
		if (claimOrPayment.facilityCode() != null)
			facilityCodeElt = EltCreator.createElt("facility_code", claimOrPayment.facilityCode().code(), pos++);
		if (claimOrPayment.frequencyCode() != null)
			frequencyCodeElt = EltCreator.createElt("frequency_code", claimOrPayment.frequencyCode().code(), pos++);

		// For claims, the codes form one composite at element 5 with fixed components: facility
		// code 1, qualifier 2 and frequency code 3. For example, facility 11 and frequency 1 on a
		// non-INST claim give 11, B and 1 as its three components. Because the positions are
		// fixed, a missing facility code leaves the first components empty.
		if (transactionType.isClaim()) {
			EltSet tobEltSet = new EltSet();
			if (facilityCodeElt != null) {
				tobEltSet.add(facilityCodeElt);
				String qualifier = (transactionType == TransactionType.INST)?"A":"B";
				tobEltSet.add(EltCreator.createElt("facility_code_qualifier", qualifier, 2));
			}
			if (frequencyCodeElt != null) {
				tobEltSet.add(frequencyCodeElt);
				frequencyCodeElt.position(3);
			}
			seg.eltSet().add(Elt.fromEltSet("tob",tobEltSet).position(5));
		} else if (transactionType == TransactionType.PAYMENT) {
			if (facilityCodeElt != null) {
				facilityCodeElt.position(8);
				seg.eltSet().add(facilityCodeElt);
			}
			if (frequencyCodeElt != null) {
				frequencyCodeElt.position(9);
				seg.eltSet().add(frequencyCodeElt);
			}
		}

		return seg;
	}

}
