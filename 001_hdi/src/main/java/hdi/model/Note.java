/*
 * Builds a note from an NTE segment: the shared mapper copies NTE01 into code and NTE02 into text
 * by element position.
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
import lombok.ToString;
import lombok.experimental.Accessors;

@JsonAutoDetect(fieldVisibility=Visibility.ANY)
@EdiObj(seg="NTE")
public @Getter @ToString @Accessors(fluent=true) class Note implements EdiEntity {

	/**
	 * One static mapper instance serves every Note.
	 */
	private static final EdiObjectMapper<Note> mapper = new EdiObjectMapper<Note>();

	@EdiElt(pos=1)
	@Prop(edi="NTE01", desc="Code identifying the functional area or purpose of the note, such as ADD, CER, DCP, TPO")
	private String code;

	@EdiElt(pos=2)
	@Prop(edi="NTE02", isRequired = true)
	private String text;


	/**
	 * The parsing results argument is not used; every value comes from the segment itself.
	 */
	@Override
	public void populateFromSegInitial(EdiSeg seg, EdiParsingResults parsingResults) {
		mapper.populate(this, seg);
	}
}
