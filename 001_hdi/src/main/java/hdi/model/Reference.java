/*
 * Holds one REF segment as its qualifier code, the reference type derived from it, and the
 * identification. The shared mapper fills the fields from the segment by element position. REF01
 * goes through the qualifierCode setter rather than straight into the field, so the code and its
 * enum are always set together.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiElt.Exclude;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;
import hdi.model.enumtype.ReferenceType;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@EdiObj(seg="REF")
public @Getter @ToString @Accessors(fluent=true) class Reference implements EdiEntity {

	/**
	 * Static, so one mapper serves every Reference instance.
	 */
	private static final EdiObjectMapper<Reference> mapper = new EdiObjectMapper<Reference>();

	/**
	 * Kept out of field-level mapping; the setter at position 1 assigns it.
	 */
	@Exclude
	@Prop(edi="REF01", desc="Code qualifying the reference identification", isRequired = true)
	private String qualifierCode;

	// populated from qualifierCode
	@Exclude
	@JsonIgnore
	@Prop(edi="REF01", desc="Type of reference; qualifier code translated to a mnemonic string constant (enum)", codeLookupQuery = "type=X12_REFERENCE_IDENTIFICATION_QUALIFIER_CODE")
	private ReferenceType type;

	/**
	 * REF02, mapped straight into the field.
	 */
	@EdiElt(pos=2)
	@Prop(edi="REF02", isRequired = true)
	private String identification;


	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
		// Only the mapper runs here; the results are not used.
		mapper.populate(this, seg);
	}

	@EdiElt(pos=1)
	public void qualifierCode(String code) {
		qualifierCode = code;
		// Recomputed on every set, so type never lags behind the code; without this line it would
		// stay null.
		type = ReferenceType.fromEdi(code);
	}
}
