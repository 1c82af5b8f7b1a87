/*
 * Fills SVD elements 1, 2, 5 and 6 into fields by position. The fields marked excluded get their
 * values from two overrides instead. populateFromChildSeg takes grouped CAS adjustments, the
 * claim-paid date and the owed amount from child entities. addCodeEntityForSeg keeps the procedure
 * or revenue code entity handed to it. Jackson serializes the fields directly because field
 * visibility is ANY.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.TransactionType;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.payment.Adjustment;
import hdi.model.payment.GroupedAdjustments;
import hdi.util.CollectionUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How a prior payer adjudicated one service line of an 837 claim (loop 2430): the SVD segment with
 * its CAS adjustments, DTP 573 date and AMT remaining patient liability.
 */
@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@EdiObj(seg="SVD", loop="2430", desc="Line adjudication information from another payer")
public @Getter @ToString @Accessors(fluent=true) class LineAdjudication extends BaseEdiEntity {

	@EdiElt(pos=1, seg="SVD", isRequired = true, desc="Other payer primary identifier")
	private String payerIdentifier;

	@EdiElt(pos=2, seg="SVD", isRequired = true)
	private BigDecimal paidAmount;

	/**
	 * Positional mapping skips this field; only addCodeEntityForSeg sets it, when the code
	 * entity's subtype is a ProcType.
	 */
	@EdiElt.Exclude
	@Prop(edi="SVD03", objType = ObjType.PROCEDURE, desc="Adjudicated procedure code")
	private CodeEntity procedure;

	/**
	 * Applies to institutional transactions and is set only by addCodeEntityForSeg, for a
	 * REVENUE_CODE subtype.
	 */
	@EdiElt.Exclude
	@Prop(edi="SVD04", objType = ObjType.REV_CODE, tran = TransactionType.INST)
	private CodeEntity revenueCode;

	@EdiElt(pos=5, seg="SVD", isRequired = true)
	private BigDecimal paidUnitCount;

	@EdiElt(pos=6, seg="SVD")
	private Integer bundledLineNumber;

	@EdiElt.Exclude
	@Prop(desc="Line adjustments", edi="CAS", objType = ObjType.ADJUSTMENT)
	private List<Adjustment> adjustments;

	@EdiElt.Exclude
	@Prop(dateType = DateType.CLAIM_PAID, desc="Line check or remittance date", isRequired = true)
	private LocalDate paidDate;

	@EdiElt.Exclude
	@Prop(amtType = AmountType.OWED)
	private BigDecimal remainingPatientLiabilityAmount;


	@Override
	protected void populateFromChildSeg(EdiSeg seg, EdiEntity segEnt) {
		// Each grouped CAS entity passes its adjustments, with the current list, to
		// addAllWithInit, and the returned list replaces the field.
		if (segEnt instanceof GroupedAdjustments groupedAdjs) {
			adjustments = CollectionUtils.addAllWithInit(adjustments, groupedAdjs.adjustments());
		} else if (segEnt instanceof DateTimePeriod dt && dt.type() == DateType.CLAIM_PAID) {
			paidDate = dt.date();
		} else if (segEnt instanceof Amount amt && amt.type() == AmountType.OWED) {
			remainingPatientLiabilityAmount = amt.amount();
		}
	}

	/**
	 * Keeps the procedure (SVD03) and revenue code (SVD04); the procedure's modifiers stay on it.
	 */
	@Override
	public void addCodeEntityForSeg(CodeEntity codeEntity) {
		// A later entity of the same kind overwrites the earlier one, and subtypes that are
		// neither ProcType nor REVENUE_CODE are dropped.
		if (codeEntity.subType() instanceof ProcType) {
			procedure = codeEntity;
		} else if (codeEntity.subType() == UbCodeType.REVENUE_CODE) {
			revenueCode = codeEntity;
		}
	}
}
