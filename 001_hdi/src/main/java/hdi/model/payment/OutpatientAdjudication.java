/*
 * Maps one MOA segment onto an entity. Annotated decimal fields take elements 1, 2, 8 and 9, while
 * populateFromSegInitial reads positions 3 through 7 into RARC code entities that are also
 * registered with the parsing results. Element 1 is bound through a fluent setter that normalizes
 * the value.
 */
package hdi.model.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.codeent.CodeEntity;
import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.BaseEdiEntity;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.model.enumtype.CarcRarcType;
import hdi.util.NumbersUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@EdiObj(seg = "MOA", desc = "Contains Remittance Advice Remark Codes at the claim level and/or" +
		" Medicare or Medicaid-specific amounts for outpatient claims")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(fluent = true)
@ToString @EqualsAndHashCode
public class OutpatientAdjudication extends BaseEdiEntity {

	@Prop(edi = "MOA01")
	@Getter
	BigDecimal reimbursementRate;

	@EdiElt(pos = 2, seg = "MOA", desc = "Claim HCPCS Payable Amount")
	@Getter
	BigDecimal hcpcsPayableAmount;

	@EdiElt(pos = 8, seg = "MOA")
	@Getter
	BigDecimal esrdPaymentAmount;

	@EdiElt(pos = 9, seg = "MOA", desc = "Nonpayable Professional Component Amount")
	@Getter
	BigDecimal nonPayableProfessionalComponentAmount;

	@Prop(desc = "Remark codes", edi = "MOA3:7", codeLookupQuery = "type=carc_rarc&search=cat:rarc", objType = ObjType.CODE)
	List<CodeEntity> remarks;

	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults results) {
		super.populateFromSegInitial(seg, results);

		// 3 – 7: Remittance Advice Remark Codes
		int startPos = 3;
		int lastPos = 7;

		// Positions 3 through 7 of the MOA segment hold remark codes.
		for (int pos = startPos; pos <= lastPos; pos++) {
			Elt remarkCode = seg.eltByPosition(pos);
			// Absent positions are skipped, so codes only at 3 and 5 give a two-item list in
			// position order.
			if (remarkCode != null) {
				// The list is created lazily, so a segment with no remark codes leaves it null.
				if (this.remarks == null) {
					this.remarks = new ArrayList<>();
				}
				CodeEntity remark = new CodeEntity(PrimaryCodeType.CARC_RARC, CarcRarcType.RARC, remarkCode.stringVal());
				this.remarks.add(remark);
				// The same instance is kept here and registered in the shared results.
				results.addCodeEntity(remark);
			}
		}
	}

	public List<CodeEntity> remarks() {
		// Callers get an empty immutable list instead of null; otherwise the internal list itself
		// is returned, so changes through it alter this entity.
		return remarks == null ? List.of() : remarks;
	}

	@EdiElt(pos = 1, seg = "MOA")
	public OutpatientAdjudication reimbursementRate(BigDecimal num) {
		// The rate is stored as normalized by NumbersUtils, not as passed, and returning this
		// allows chaining.
		this.reimbursementRate = NumbersUtils.removeTrailingZerosUpToDecimal(num);
		return this;
	}

}
