/*
 * Procedure is a CodeDesc whose constructor fixes type to PROCEDURE, so it never equals a CodeDesc
 * of another type with the same code. Its modifiers are CodeDesc entries mapped from positions 3
 * to 6 of the SV1, SV2 and SVC composites in 837P, 837I, 835 and 277.
 */
package hdi.codeent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.annotations.EdiElt;

import java.util.List;

@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
@EdiObj(seg = "HI,SV1,SV2,SV3,SVC", desc = "Procedure code with description and optional modifiers")
public class Procedure extends CodeDesc {
	@EdiElt.Exclude
	@Prop(edi = {"837P:SV101-3-6", "837I:SV201-3-6", "835:SVC01-3-6", "277:SVC01-3-6"},
		objType = ObjType.CODE)
	private List<CodeDesc> modifiers;

	public Procedure() { type = PrimaryCodeType.PROCEDURE; }
}
