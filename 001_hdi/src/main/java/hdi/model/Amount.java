/*
 * Models an AMT segment as an amount qualifier and a monetary value, filled from a parsed segment
 * by a shared static mapper. The qualifier code is kept beside its enum translation, summaryString
 * rounds the value to cents, and findAmountByType picks an amount of a given type from a list.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiElt.Exclude;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.AmountType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@EdiObj(seg="AMT")
public @Getter @ToString @Accessors(fluent=true) class Amount implements EdiEntity {

	private static final EdiObjectMapper<Amount> mapper = new EdiObjectMapper<Amount>();

	@Exclude
	@Prop(edi="AMT01", desc="Code specifying the type of amount (amount qualifier code)", isRequired = true)
	private String qualifierCode;

	// populated from qualifierCode
	@Exclude
	@Prop(edi="AMT01", desc="Type of amount; qualifier code translated to a mnemonic string constant (enum)", codeLookupQuery = "type=X12_AMOUNT_QUALIFIER_CODE")
	private AmountType type;

	@EdiElt(pos=2)
	@Prop(edi="AMT02", isRequired = true)
	private BigDecimal amount;


	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
		mapper.populate(this, seg);
	}

	@EdiElt(pos=1)
	public void qualifierCode(String code) {
		qualifierCode = code;
		type = AmountType.fromEdi(code);
	}

	@Override
	public String summaryString() {
		String s = "";
		if (amount != null) {
			// HALF_EVEN to two places: 12.345 becomes 12.34 and 12.355 becomes 12.36; a null
			// amount yields an empty string.
			BigDecimal a = amount.setScale(2, RoundingMode.HALF_EVEN);
			s = a.toString();
		}
		return s;
	}

	public static BigDecimal findAmountByType(List<Amount> amounts, AmountType type) {
		if (amounts != null) {
			for (Amount a : amounts) {
				// The first entry whose type matches wins; a null list or no match returns null.
				if (a.type() == type) return a.amount;
			}
		}
		return null;
	}
}
