package hdi.codeent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.dict.VariantType;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.DataType;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.ServiceLine;
import hdi.model.enumtype.ModifierType;
import hdi.util.SearchWordsPrefix;
import hdi.util.SearchWordsUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Transient;

/**
 * A medical or X12 code found in a claim. CodeDesc mirrors the core fields for the dictionary; the
 * variant fields below are documented for the object types that map to this class (DIAG,
 * INST_DIAGNOSIS, CODE_AND_DATE, CODE_AND_AMOUNT, CONDITION).
 * Identity is index, type, subType and code (the id is derived from subType and code).
 */
@Getter
@Setter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY)
@EdiObj(desc = "Code and description")
public class CodeEntity {
	public static final String TYPE_NAME = "type";
	public static final String SUB_TYPE_NAME = "subType";

	/**
	 * X12 composites (C003) hold at most four procedure modifiers right after the code.
	 */
	private static final int MAX_MODIFIERS = 4;

	/**
	 * Index is part of equality, so the same code at two positions of a claim makes two unequal
	 * entities.
	 */
	@EdiElt.Exclude
	@Transient @JsonIgnore
	@EqualsAndHashCode.Include
	private int index;
	@EdiElt.Exclude
	@Transient @JsonIgnore @ToString.Exclude
	private EltSet eltSet;
	@EdiElt.Exclude
	private String enumName;
	@EdiElt.Exclude
	@EqualsAndHashCode.Include
	private PrimaryCodeType type;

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
	@EdiElt.Exclude
	private String fullDesc;         // used for indexing and search. desc + formattedCode + category.desc
	@EdiElt.Exclude
	private String instructionDesc; // special instructions for the code
	@EdiElt.Exclude
	private String shortDesc;
	@EdiElt.Exclude @JsonIgnore
	private String category;

	@EdiElt.Exclude
	private LocalDate startDate;
	@EdiElt.Exclude
	private LocalDate endDate;

	@EdiElt.Exclude
	private String formattedCode;

	@EdiElt.Exclude
	private List<CodeEntity> categories;
	@EdiElt.Exclude
	private List<CodeEntity> modifiers;

	// SV101-7 and the like; written back by ObjToSegMapper under the same name
	@EdiElt("description")
	private String descFromClaim;

	@Prop(desc = "Present on admission indicator", edi = "HI01-9", tran = TransactionType.INST,
		variantTypes = VariantType.INST_DIAGNOSIS)
	private String presentOnAdmissionIndicator;

	@Prop(desc = "Date of the occurrence or procedure, or the first date of the occurrence span", edi = "HI01-4",
		tran = TransactionType.INST, variantTypes = VariantType.CODE_DATE, relatedFieldName = "occurrenceEndDate")
	private LocalDate occurrenceDate;

	@Prop(desc = "Last date of the occurrence span", edi = "HI01-4",
		tran = TransactionType.INST, variantTypes = VariantType.CODE_DATE)
	@EdiElt({"occurrence_end_date", "occurrence_date_to"})
	private LocalDate occurrenceEndDate;

	@Prop(desc = "Amount for the value code", edi = "HI01-5", tran = TransactionType.INST,
		variantTypes = VariantType.CODE_AMOUNT, isRequired = true)
	private BigDecimal amount;

	// ServiceLine holds its codes too, so the back reference stays out of JSON, toString and equals
	@EdiElt.Exclude
	@Transient @JsonIgnore @ToString.Exclude
	private ServiceLine line;

	@EdiElt.Exclude
	@JsonIgnore
	@Getter(onMethod_ = @JsonIgnore)
	private boolean isModifiersAllowed;

	public CodeEntity(PrimaryCodeType type) {
		this.type = type;
	}

	public CodeEntity(EdiQualifier subType, String code) {
		this.subType = subType;
		this.code = code;
	}

	public CodeEntity(PrimaryCodeType type, EdiQualifier subType, String code) {
		this(subType, code);
		this.type = type;
	}

	/**
	 * Shallow copy: the lists, eltSet and line are shared, so adding a modifier to one copy's list
	 * also adds it to the other.
	 */
	public CodeEntity(CodeEntity other) {
		index = other.index;
		eltSet = other.eltSet;
		enumName = other.enumName;
		type = other.type;
		subType = other.subType;
		code = other.code;
		desc = other.desc;
		fullDesc = other.fullDesc;
		instructionDesc = other.instructionDesc;
		shortDesc = other.shortDesc;
		category = other.category;
		startDate = other.startDate;
		endDate = other.endDate;
		formattedCode = other.formattedCode;
		categories = other.categories;
		modifiers = other.modifiers;
		descFromClaim = other.descFromClaim;
		presentOnAdmissionIndicator = other.presentOnAdmissionIndicator;
		occurrenceDate = other.occurrenceDate;
		occurrenceEndDate = other.occurrenceEndDate;
		amount = other.amount;
		line = other.line;
		isModifiersAllowed = other.isModifiersAllowed;
	}

	/**
	 * Null qualifier or code is allowed; both become part of the id as "null".
	 */
	public static String createId(EdiQualifier subType, String code) {
		// Example: a null qualifier with code "99213" gives "null:99213".
		String qualifierId = subType != null ? subType.qualifierShortType() + "." + subType.name() : null;
		return qualifierId + ":" + code;
	}

	public String id() {
		return createId(subType, code);
	}

	/**
	 * Same qualifier and same code; descriptions, dates and other attributes are ignored.
	 */
	public static boolean isSameCode(CodeEntity codeEnt1, CodeEntity codeEnt2) {
		if (codeEnt1 == null || codeEnt2 == null) {
			return false;
		}
		// Two null qualifiers match, as do two null codes.
		return Objects.equals(codeEnt1.subType, codeEnt2.subType) && StringUtils.equals(codeEnt1.code, codeEnt2.code);
	}

	public String codeAndType() {
		String subTypeName = subType != null ? subType.name() : null;
		// A missing type or subType is written as "null".
		return code + ":" + type + ":" + subTypeName;
	}

	public boolean containsCategory(CodeEntity categoryCodeEnt) {
		if (categories == null) {
			return false;
		}
		for (CodeEntity cat : categories) {
			if (isSameCode(cat, categoryCodeEnt)) {
				return true;
			}
		}
		return false;
	}

	public List<String> modifierCodes() {
		// Null, not an empty list, when no modifiers were ever mapped.
		if (modifiers == null) {
			return null;
		}
		List<String> codes = new ArrayList<>();
		for (CodeEntity modifier : modifiers) {
			codes.add(modifier.code());
		}
		return codes;
	}

	/**
	 * Takes the modifiers that follow this code in a composite: string elements within the four
	 * positions after the code element. The code element is the one linked to this entity, or else
	 * the first one holding this code.
	 */
	public void mapFromEdi(List<Elt> elts) {
		int codeIndex = -1;
		// Matching by identity comes first, so a code repeated in the composite resolves to the
		// element parsed for this entity.
		for (int i = 0; i < elts.size(); i++) {
			if (elts.get(i).codeEntity() == this) {
				codeIndex = i;
				break;
			}
		}
		if (codeIndex < 0) {
			for (int i = 0; i < elts.size(); i++) {
				// The fallback ignores surrounding blanks in the element value.
				if (elts.get(i).dataType() == DataType.STR && StringUtils.equals(StringUtils.strip(elts.get(i).stringVal()), code)) {
					codeIndex = i;
					break;
				}
			}
		}
		if (codeIndex < 0) {
			return;
		}

		// The window is measured by element position, not list index, so absent elements still
		// take up slots. Example: code at position 2 allows modifiers at positions 3 to 6. The
		// early break assumes the elements are ordered by position.
		int codePos = elts.get(codeIndex).position();
		for (int i = codeIndex + 1; i < elts.size(); i++) {
			Elt elt = elts.get(i);
			if (elt.position() > codePos + MAX_MODIFIERS) {
				break;
			}
			String modifierCode = StringUtils.strip(elt.stringVal());
			// Non-string or blank elements are skipped but do not end the scan.
			if (elt.dataType() == DataType.STR && StringUtils.isNotEmpty(modifierCode)) {
				CodeEntity modifier = new CodeEntity(PrimaryCodeType.MODIFIER, ModifierType.HCPCS_MODIFIER, modifierCode);
				// Links the element to its modifier entity, as the code element is linked to this
				// one.
				elt.codeEntity(modifier);
				// Modifiers are appended, so mapping the same composite twice adds them twice.
				if (modifiers == null) {
					modifiers = new ArrayList<>();
				}
				modifiers.add(modifier);
			}
		}
	}

	/**
	 * Returns a new mutable set on every call; callers add to it.
	 */
	public Set<String> prepSearchWords() {
		Set<String> words = SearchWordsUtils.tokenizeTextFields(code, formattedCode, desc, shortDesc);
		SearchWordsUtils.addWordWithPrefix(words, SearchWordsPrefix.CODE, code);
		if (subType != null) {
			SearchWordsUtils.addWordWithPrefix(words, SearchWordsPrefix.SUBTYPE, subType.name());
		}
		SearchWordsUtils.addWordWithPrefix(words, SearchWordsPrefix.CODEDATE, occurrenceDate);
		SearchWordsUtils.addWordWithPrefix(words, SearchWordsPrefix.CODEDATE, occurrenceEndDate);
		if (categories != null) {
			List<String> catCodes = new ArrayList<>();
			for (CodeEntity cat : categories) {
				// Categories without a code add no CAT word.
				if (cat.code() != null) {
					catCodes.add(cat.code());
				}
			}
			SearchWordsUtils.addWordsWithPrefix(words, SearchWordsPrefix.CAT, catCodes);
		}
		return words;
	}

	/**
	 * Drops the reference data that API output does not need.
	 */
	public void trimNiceToHave() {
		// Code, descriptions and categories stay, so the entity still identifies and describes
		// itself.
		fullDesc = null;
		instructionDesc = null;
		startDate = null;
		endDate = null;
	}
}
