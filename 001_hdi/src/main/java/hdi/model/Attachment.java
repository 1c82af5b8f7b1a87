/*
 * Models a PWK segment, holding the report type code, report transmission code and control number
 * taken from element positions 1, 2 and 6; elements 3 to 5 have no field here. Lombok supplies
 * fluent getters and setters, and populateFromSegInitial hands the segment to a shared static
 * mapper to fill the fields.
 */
package hdi.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.edient.EdiEntity;
import hdi.edi.objmapper.EdiObjectMapper;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@EdiObj(seg="PWK")
public @Getter @Setter @ToString @Accessors(fluent=true) class Attachment implements EdiEntity {

	private static final EdiObjectMapper<Attachment> mapper = new EdiObjectMapper<Attachment>();

	@EdiElt(pos=1)
	@Prop(edi="PWK01", isRequired = true)
	private String reportTypeCode;

	@EdiElt(pos=2)
	@Prop(edi="PWK02", isRequired = true)
	// not translated
	private String reportTransmissionCode;

	@EdiElt(pos=6)
	@Prop(edi="PWK06")
	private String controlNumber;


	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
		mapper.populate(this, seg);
	}
}
