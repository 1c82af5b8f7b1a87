package hdi.codeent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.EltSet;
import hdi.edi.qualifier.EdiQualifier;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.annotation.Transient;

/**
 * Identity is id, index, type, subType and code; descriptions, dates and the element set do not
 * affect equals or hashCode.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
@EdiObj(desc = "Code and description")

@Slf4j
public class CodeDesc {
	public static final String TYPE_NAME = "type";
	public static final String SUB_TYPE_NAME = "subType";

	@EdiElt.Exclude @JsonIgnore
	@EqualsAndHashCode.Include
	private String id;
	/**
	 * Index is part of equality but is neither persisted nor serialized, so after a reload or JSON
	 * round trip equal codes can compare unequal.
	 */
	@EdiElt.Exclude
	@Transient @JsonIgnore
	@EqualsAndHashCode.Include
	private int index;
	@Transient @JsonIgnore
	private EltSet eltSet;
	@EdiElt.Exclude
	private String enumName;
	/**
	 * Protected so subclasses such as Procedure set their own primary type in the constructor.
	 */
	@EdiElt.Exclude
	@EqualsAndHashCode.Include
	protected PrimaryCodeType type;

	/**
	 * Marked as STRING in the dictionary although the field is a qualifier object.
	 */
	@EdiElt.Exclude
	@Prop(desc = "Healthcare code subtype, such as CPT, HCPCS, ICD_10, NDC", objType = ObjType.STRING)
	@EqualsAndHashCode.Include
	private EdiQualifier subType;
	@EdiElt.Exclude
	@Prop(desc = "Healthcare code", isRequired = true)
	@EqualsAndHashCode.Include
	private String code;
	@EdiElt.Exclude
	@Prop(desc = "Code description ")
	private String desc;
	/**
	 * Derived text; keep it in step with desc, formattedCode and the category description.
	 */
	@EdiElt.Exclude
	private String fullDesc;         // used for indexing and search. desc + formattedCode + category.desc
	@EdiElt.Exclude
	private String instructionDesc; // special instructions for the code
	@EdiElt.Exclude
	private String shortDesc;  // hint: use cps.shortDesc(), which is more accurate. CodeDesc used for dynamically generated code info-only
	@EdiElt.Exclude @JsonIgnore
	private String category;   // for categorization in MultiValueMap, for sorting revenue codes in UI, mostly append to the desc

	@EdiElt.Exclude
	private LocalDate startDate;
	@EdiElt.Exclude
	private LocalDate endDate;

	@EdiElt.Exclude
	private String formattedCode;

}// end class CodeDesc
