/*
 * Holds the metadata for one field of an EDI mapping and renders it as an HTML table row for a
 * data dictionary, with cells for name, description, type and EDI location. The row cells are
 * built from the EDI element/qualifier pairs, the loop, the object type and a generated
 * code-lookup link. At parse time, setDesignatorAndQualifierIfMatches picks the pair for a given
 * segment type and stores its designator and qualifier, which pos and subPos then read. The
 * allowed-transaction and variant lists decide whether the field applies to a given transaction or
 * variant.
 */
package hdi.edi.dict;

import hdi.edi.dict.annotations.ObjType;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EltDesignator;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Data
@Accessors(fluent = true, chain=true)
public class DictField {
	private TransactionType   transactionType;
    private String            name;
    private DataType          type;
    private int               minWidth             = -1;          // required min length of the field.. 
	private int               maxWidth             = -1;
    private ObjType           objType;
    private String            typeName;
    private String            desc;
    private String            loop;
    private List<EdiAndQualifier> ediAndQualifiers = new ArrayList<>();
    private boolean           isDerived        = false;
    private String            codeLookupQuery;
	private Field             field;
	/**
	 * Stays null until setDesignatorAndQualifierIfMatches finds a matching segment, so pos and
	 * subPos return -1 before that.
	 */
	private EltDesignator     designator;
	private EdiQualifier      activeQualifier;
    private String            relatedFieldName;
    private boolean           ignoreForEdiGen;		// whether to ignore this field when generating EDI from POJO
	private boolean           isRequired;
    /**
     * Both lists default to empty and immutable, and an empty list means the field is allowed for
     * every type.
     */
    private List<TransactionType> allowedTransactionTypes = List.of();
    private List<VariantType>     variantTypes = List.of();
    
    public record EdiAndQualifier(String edi, EdiQualifier qualifier) {
    	@NotNull
    	@Override
        public String toString() {
    		// A blank edi with a qualifier still yields " *" plus the qualifier value, and with
    		// neither present the result is empty.
    		String s = "";
    		if (StringUtils.isNotBlank(edi)) {
    			s += edi;
    		}
    		if (qualifier != null) {
    			s += " *" + qualifier.ediValue();
    		}
    		return s;
    	}
    }

    public void addEdiAndQualifier(String edi, EdiQualifier qualifier) {
    	// Pairs with a blank edi and no qualifier are dropped, so every stored entry contributes
    	// text to getEdiStr.
    	if ( StringUtils.isNotBlank(edi) || qualifier != null) {
            ediAndQualifiers.add(new EdiAndQualifier(edi, qualifier));
    	}
    }
    
    
    
	/**
	 * Takes the first three characters of edi as the segment id and reports a match when that id
	 * appears, ignoring case, anywhere in the exclude string for this field's transaction type;
	 * with no entry the result is false.
	 */
	private boolean isExcludedForTransaction(String edi) {
		var seg = StringUtils.left(edi, 3);				// 3-letter segment portion of the "edi"
		var excludes = ediExcludes.get(transactionType);	// segments to skip
		return (excludes != null && StringUtils.containsIgnoreCase(excludes, seg));
	}

    /**
     * Replaces the getter Lombok would generate; an explicit query wins, otherwise one is derived
     * from the object type's code type, e.g. "type=" plus its enum name.
     */
    public String codeLookupQuery() {
		if (StringUtils.isNotBlank(codeLookupQuery)) { return codeLookupQuery; }
		else if (objType != ObjType.NONE && objType.codeType() != null) {
			return "type=" + objType.codeType().name();
		} else {
    		return null;
    	}
    }


    public String toDictRow() {
		var buf = new StringBuilder();
		appendToRow(buf, name, "name");
		appendToRow(buf, getDescriptionStr(), "desc");
		appendToRow(buf, typeDesc(), "type");
		appendToRow(buf, getEdiStr(), "edi");
		return wrapInRowTags(buf.toString());
	}


	public String getEdiStr()  { return getEdiStr(false);}
	/**
	 * Joins pairs with ", " and falls back to the object type's EDI text only when no pair exists;
	 * e.g. NM103 plus REF02 with qualifier EI and loop 2010AA gives "NM103, REF02 *EI<br/>Loop:
	 * 2010AA", or "; " instead of the break when single-line.
	 */
	public String getEdiStr(boolean isSingleLine) {
            var ediStrBuf = new StringBuilder();
            for (var ediAndQualifier : ediAndQualifiers) {
                if (!ediStrBuf.isEmpty()) {
                    ediStrBuf.append(", ");
                }
                ediStrBuf.append(ediAndQualifier.toString());
            }
            if (ediStrBuf.isEmpty() && objType != ObjType.NONE) {
                ediStrBuf.append(objType.edi());
            }
			if (StringUtils.isNotBlank(loop)) {
                if (!ediStrBuf.isEmpty()) {
                    ediStrBuf.append(isSingleLine ? "; " : "<br/>");
                }
				ediStrBuf.append("Loop: ").append(loop);
			}
		return ediStrBuf.toString();
	}


	private static void appendToRow(StringBuilder buf, Object value, String className) {
		appendToRowWithTags(buf, value, "<td>", "</td>", className);
	}
	private static void appendToRowWithTags(StringBuilder buf, Object value, 
													String openTag, String closeTag, String className) {
		if (className != null) {
			// Inserts the class attribute before each ">" in the tag, so "<td>" with class "name"
			// becomes "<td class='name'>".
			openTag = StringUtils.replace(openTag, ">", " class='"+ className + "'>");
		}
		buf.append(openTag);
		if (value != null) {
			buf.append(value);
		}
		buf.append(closeTag);
	}


	/**
	 * Header order must match the cell order appended in toDictRow: name, description, type, EDI.
	 */
	public static List<String> HEADERS = List.of("Name", "Description", "Type", "EDI Element"); 
	public static String genTableHeader() {
		var buf = new StringBuilder();
		for(var header : HEADERS) {
            appendToRowWithTags(buf, header, "<th>", "</th>", null);
        }
		return wrapInRowTags(buf.toString());
	}
	
	public static String wrapInRowTags(String row) {
		return "<tr>" + row + "</tr>\n";
	}


	public String typeDesc() {
		var desc = "";
		if (type == DataType.STR) { desc = "String"; }
		else if (type == DataType.INT) { desc = "Integer"; }
		else if (type == DataType.BIG_DEC) { desc = "Number"; }
		else if (type == DataType.DATE) { desc = "Date"; }
		else if (type == DataType.DATE_TIME) { desc = "Date and Time"; }
		else if (type == DataType.TIME) { desc = "Time"; }
		else if (type == DataType.LIST) { desc = "List"; } 
        else if (type != null) { desc = StringUtils.capitalize(type.name().toLowerCase()); }
        
        // A set object type overrides the field's own typeName and supplies an optional link for
        // it.
        String typeName = this.typeName;
        String link = null;
        if (objType != ObjType.NONE) {
            typeName = objType.typeName();
            link = objType.link();
        }

        if (StringUtils.isNotBlank(typeName)) {
        	String typeNameStr = typeName;
        	if (StringUtils.isNotBlank(link)) {
        		typeNameStr = "<a href='" + link + "'>" + typeName + "</a>";
        	}
        	// For lists the element type is appended, e.g. "List of Address"; for other types the
        	// type name replaces the base description entirely.
        	if (type == DataType.LIST) { desc += " of " + typeNameStr; }
        	else { desc = typeNameStr; }
        }

	if (isRequired) {
		desc += "<br/>" + "Required";
	}

		return desc;
	}

    // reformat terse annotation name to a more readable description
    public static String createDescriptionFromName(String name) 
    {
        // Splits camel case and lowercases it before capitalizing the first letter, e.g.
        // "billingProviderName" becomes "Billing provider name".
        return StringUtils.isBlank(name) ? "" :
            name.replaceAll("([a-z])([A-Z])", "$1 $2")
                .toLowerCase()
                .transform(StringUtils::capitalize);
    }

	public String getDescriptionStr() {
		var descStr = desc;
		if (StringUtils.isBlank(descStr)) {
            descStr = createDescriptionFromName(name);
		}
		// The lookup link is appended under the description only when codeLookupQuery yields a
		// non-blank query.
		String codeLookupUrl = createCodeLookupUrl();
		if (StringUtils.isNotBlank(codeLookupUrl)) {
			descStr += "<br/>" + codeLookupUrl;
		}
		return descStr;
	}


	private String createCodeLookupUrl() {
		var query = codeLookupQuery();
		if (StringUtils.isNotBlank(query)) {
			return "<a href='https://codes.example/code-lookup/?" + query + "' target='_blank'>View codes and descriptions</a>";
		}
		return null;
	}

	public boolean setDesignatorAndQualifierIfMatches(SegmentType segType) {
		// The first pair whose designator segment equals segType wins; later pairs for the same
		// segment are never chosen.
		for (var ediAndQualifier : ediAndQualifiers) {
			var designator = EltDesignator.fromString(ediAndQualifier.edi);
			if (segType == designator.segType()) {
				this.designator = designator;
				this.activeQualifier = ediAndQualifier.qualifier;
				return true;
			}
		}
		return false;
	}

	public int pos() { return (designator != null) ? designator.pos() : -1; }
	public int subPos() { return (designator != null) ? designator.subPos() : -1; }

	public boolean isAllowedForTranType(TransactionType tranType) {
		return allowedTransactionTypes.isEmpty() ||				// if list is empty, include for all
			   allowedTransactionTypes.contains(tranType) ||	// if list contained the tranType, then include
			   allowedTransactionTypes.contains(TransactionType.ALL);
	}

	public boolean isAllowedForVariantType(VariantType variantType) {
		// A NONE entry or an empty list admits every variant, including a null one; otherwise the
		// variant must be listed.
		return  variantTypes.contains(VariantType.NONE) ||				// if list contained NONE, then include
			    variantTypes.isEmpty() ||								// if list is empty (so not specified), then include
			   (variantType != null && variantTypes.contains(variantType));		// if list contained the variantType, then include
	}



    private static Map<TransactionType, String> ediExcludes = new HashMap<>();
}
