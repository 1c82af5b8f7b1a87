/*
 * Builds a quantity from a QTY segment. The static mapper copies QTY02 into quantity and passes
 * QTY01 to the qualifierCode setter annotated for position 1. That setter stores the raw code and
 * derives the type enum from it, so both fields come from one element. Jackson reads the fields
 * directly.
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
import hdi.model.enumtype.QuantityType;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@EdiObj(seg="QTY")
public @Getter @ToString @Accessors(fluent=true) class Quantity implements EdiEntity {

	private static final EdiObjectMapper<Quantity> mapper = new EdiObjectMapper<Quantity>();

	/**
	 * Excluded from field mapping so that QTY01 arrives only through the setter below, which keeps
	 * the raw code and type in step.
	 */
	@Exclude
	@Prop(edi="QTY01", desc="Code specifying the type of quantity (quantity qualifier code)", isRequired = true)
	private String qualifierCode;

	// populated from qualifierCode
	@Exclude
	@Prop(edi="QTY01", desc="Type of quantity; qualifier code translated to a mnemonic string constant (enum)", codeLookupQuery = "type=X12_QUANTITY_QUALIFIER_CODE")
	private QuantityType type;

	@EdiElt(pos=2)
	@Prop(edi="QTY02", isRequired = true)
	private BigDecimal quantity;


	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
		mapper.populate(this, seg);
	}

	/**
	 * Type becomes whatever QuantityType.fromEdi returns for the code, assigned in the same call
	 * as the raw code.
	 */
	@EdiElt(pos=1)
	public void qualifierCode(String code) {
		qualifierCode = code;
		type = QuantityType.fromEdi(code);
	}
}
