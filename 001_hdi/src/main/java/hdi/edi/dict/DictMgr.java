/*
 * Builds data-dictionary entries (DictField lists) and HTML class descriptions by reading @Prop,
 * @EdiObj and @EdiElt annotations from model classes through reflection. getPropAnnForField
 * resolves each field's @Prop, possibly from a master class. Fields are then filtered by
 * transaction type, variant and primary code type, and converted by dictFieldFromPropAnn or
 * dictFieldFromEdiEltAnn. Annotation strings may carry a "PREFIX: text" transaction prefix, which
 * getStringForTransaction strips for the requested transaction or rejects for any other. All
 * members are static and share no state.
 */
package hdi.edi.dict;

import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.annotations.EdiObj;
import hdi.edi.dict.annotations.ObjType;
import hdi.edi.dict.annotations.Prop;
import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiFormattingUtils;
import hdi.edi.parser.SegmentType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.util.FilesUtils;
import hdi.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DictMgr {

	public static final String INTERACTIVE_EXAMPLES_ROOT = "https://examples.example/edi/";
	public static final String CONVERTED_EXAMPLES_ROOT = "https://examples.example/converted_files";
	public static final String OPEN_API_SCHEMA_ROOT = "https://examples.example/openapi/components/schemas/model/";

	public static List<String> getExcludedFieldsForTransaction(Class<?> clazz, TransactionType transactionType, String prefix) {
		List<Field> fields = ReflectionUtils.getFields(clazz, true);
		List<String> excludedFields = new ArrayList<>();
		for (Field field : fields) {
			Prop prop = getPropAnnForField(field);
			if (prop != null && !matchesTranType(prop, transactionType)) {
				String name = field.getName();
				if (prefix != null) {
					name = prefix + name;
				}
				excludedFields.add(name);
			}
		}
		return excludedFields;
	}

	public static String genClassDesc(Class<?> clazz, TransactionType transactionType, String typeName, ObjType baseObjType) {
		EdiObj ediObjAnnotation = clazz.getAnnotation(EdiObj.class);
		StringBuilder buf = new StringBuilder();
		StringBuilder loopSeg = new StringBuilder();
		if (ediObjAnnotation != null) {
			String desc = getDescForTran(ediObjAnnotation.desc(), transactionType);
			if (StringUtils.isNotBlank(desc)) {
				buf.append("<div class='obj-desc'>").append(StringUtils.trim(desc)).append("</div>").append(System.lineSeparator());
			}
			addLabelAndValForObjDesc(loopSeg, "Loop", ediObjAnnotation.loop(), transactionType);
			addLabelAndValForObjDesc(loopSeg, "Segment", ediObjAnnotation.seg(), transactionType);
			addLabelAndValForExample(loopSeg, "JSON Example", ediObjAnnotation.jsonExample(), transactionType, CONVERTED_EXAMPLES_ROOT, "json");
			addLabelAndValForExample(loopSeg, "CSV Example", ediObjAnnotation.csvExample(), transactionType, CONVERTED_EXAMPLES_ROOT, "csv");
			addLabelAndValForExample(loopSeg, "Interactive Example", ediObjAnnotation.interactiveExample(), transactionType, INTERACTIVE_EXAMPLES_ROOT, null);
		}
		addOpenApiSchemaLink(loopSeg, typeName);
		// The wrapper div is written only if at least one label or link was appended, so a class
		// with nothing to show gets no empty block.
		if (!loopSeg.isEmpty()) {
			buf.append("<div class='obj-edi-examples'>").append(loopSeg).append("</div>").append(System.lineSeparator());
		}
		if (baseObjType != null) {
			String link = baseObjType.link();
			buf.append("<div class='obj-desc'>").append("Extends: ").append("<a href='").append(link).append("'>").append(baseObjType.typeName()).append("</a>").append("</div>").append(System.lineSeparator());
		}
		return buf.toString();
	}

	private static void addOpenApiSchemaLink(StringBuilder buf, String typeName) {
		if (typeName != null) {
			genExampleLink(buf, "Open API Schema", typeName, OPEN_API_SCHEMA_ROOT, "yaml");
		}
	}


	/**
	 * Starts from every variant (null variant) but only fields whose codeTypeFieldFilter is NONE
	 * (null primary code type). It keeps a field for each segment type where
	 * setDesignatorAndQualifierIfMatches returns true. A field matching two of the given segment
	 * types is therefore added twice. If no segment types are passed, the result is empty.
	 */
	public static List<DictField> getDictFields(Class<?> clazz, TransactionType transactionType, SegmentType... segmentTypes) {
		List<DictField> allDictFields = createDictFieldsFromAnnotation(clazz, transactionType, null, null);
		List<DictField> dictFieldsForSegment = new ArrayList<>();
		for (DictField df : allDictFields) {
			for (SegmentType st : segmentTypes) {
				if (df.setDesignatorAndQualifierIfMatches(st)) {
					dictFieldsForSegment.add(df);
				}
			}
		}
		return dictFieldsForSegment;
	}

	public static List<DictField> createDictFieldsFromAnnotation(Class<?> clazz, TransactionType transactionType, PrimaryCodeType primaryCodeType) {
		return createDictFieldsFromAnnotation(clazz, transactionType, null, primaryCodeType);
	}

	public static List<DictField> createDictFieldsFromAnnotation(Class<?> clazz, TransactionType transactionType, VariantType variantType, PrimaryCodeType primaryCodeType) {
		return createDictFieldsFromAnnotation(clazz, transactionType, variantType, primaryCodeType, true);
	}

	public static List<DictField> createDictFieldsFromAnnotation(Class<?> clazz, TransactionType transactionType, VariantType variantType, PrimaryCodeType primaryCodeType, boolean includeSuperClassFields) {
		List<Field> fields = ReflectionUtils.getFields(clazz, includeSuperClassFields);
		List<DictField> dictFields = new ArrayList<>();
		for (Field field : fields) {
			Prop prop = getPropAnnForField(field);
			if (prop != null) {
				if (!matchesVariant(prop, variantType)) {
					continue;
				}
				if (prop.isIgnored()) {
					continue;
				}
				if (!matchesTranType(prop, transactionType)) {
					continue;
				}
				// With no primary code type, only fields filtered to NONE pass. With code type X,
				// fields filtered to X or to NONE pass. For example, a field filtered to Y is
				// dropped when X is requested and also when none is requested.
				if ((primaryCodeType == null && prop.codeTypeFieldFilter() == PrimaryCodeType.NONE) ||
						(primaryCodeType != null && (prop.codeTypeFieldFilter() == primaryCodeType
								|| prop.codeTypeFieldFilter() == PrimaryCodeType.NONE))) {
					DictField dictField = dictFieldFromPropAnn(field, prop, transactionType);
					dictFields.add(dictField);
				}
			} else {
				// The @EdiElt fallback needs a positive position and a non-blank segment. Without
				// both, no EDI designator could be built, so the field is skipped.
				EdiElt ediElt = field.getAnnotation(EdiElt.class);
				if (ediElt != null && ediElt.pos() > 0 &&
						StringUtils.isNotBlank(ediElt.seg()) && matchesTranType(ediElt.tran(), transactionType)) {
					DictField dictField = dictFieldFromEdiEltAnn(field, ediElt, transactionType);
					dictFields.add(dictField);
				}
			}
		}
		return dictFields;
	}

	/**
	 * Unlike createDictFieldsFromAnnotation, this applies no transaction, variant, ignored or
	 * code-type filtering. primaryTranType is only used to resolve transaction-prefixed annotation
	 * strings.
	 */
	public static List<DictField> getAllDictFields(Class<?> clazz, TransactionType primaryTranType) {
		List<Field> fields = ReflectionUtils.getFields(clazz, true);
		List<DictField> dictFields = new ArrayList<>();
		for (Field field : fields) {
			Prop prop = getPropAnnForField(field);
			if (prop != null) {
				DictField dictField = dictFieldFromPropAnn(field, prop, primaryTranType);
				dictFields.add(dictField);
			} else {
				EdiElt ediElt = field.getAnnotation(EdiElt.class);
				if (ediElt != null && ediElt.pos() > 0 &&
						StringUtils.isNotBlank(ediElt.seg())) {
					DictField dictField = dictFieldFromEdiEltAnn(field, ediElt, primaryTranType);
					dictFields.add(dictField);
				}
			}
		}
		return dictFields;
	}

	@Nullable
	private static Prop getPropAnnForField(Field field) {
		Prop prop = field.getAnnotation(Prop.class);
		if (prop == null) {
			Class<?> owningClass = field.getDeclaringClass();
			EdiObj ediObjAnn = owningClass.getAnnotation(EdiObj.class);
			if (ediObjAnn != null && !ediObjAnn.masterClass().equals(Void.class)) {
				prop = getPropAnnFromMasterClass(field, ediObjAnn.masterClass(), null);
			}
		} else {
			if (prop.masterClass() != null && !prop.masterClass().equals(Void.class)) {
				prop = getPropAnnFromMasterClass(field, prop.masterClass(), prop.fieldName());
			}
		}
		return prop;
	}


	private static boolean matchesTranType(Prop prop, TransactionType transactionType) {
		return matchesTranType(prop.tran(), transactionType);
	}

	/**
	 * An UNKNOWN or ALL entry matches every request. Otherwise exact equality is required, so a
	 * null request matches only UNKNOWN or ALL entries. An empty array never matches.
	 */
	private static boolean matchesTranType(TransactionType[] transTypes, TransactionType transactionType) {
		for (TransactionType tran : transTypes) {
			if (tran == TransactionType.UNKNOWN || tran == TransactionType.ALL || tran == transactionType) {
				return true;
			}
		}
		return false;
	}


	private static void addLabelAndValForExample(StringBuilder buf, String label, String[] vals, TransactionType transactionType, String urlRoot, String extension) {
		String fileName = getDescForTran(vals, transactionType);
		genExampleLink(buf, label, fileName, urlRoot, extension);
	}

	/**
	 * Blank file names produce no link. When an extension is given it replaces the file's own, so
	 * a "json" request turns "x.txt" into an "x.json" link. Consecutive links are separated by one
	 * space.
	 */
	private static void genExampleLink(StringBuilder buf, String label, String fileName, String urlRoot, String extension) {
		if (StringUtils.isBlank(fileName)) {
			return;
		}
		if (StringUtils.isNotBlank(extension)) {
			fileName = FilesUtils.replaceExt(fileName, extension);
		}
		String url = genClassHeaderLink(label, urlRoot, fileName);
		if (!buf.isEmpty()) {
			buf.append(" ");
		}
		buf.append(url);
	}

	/**
	 * Ensures exactly one slash joins root and file name when the root lacks a trailing one. For
	 * example, root "a/b" and "x.yaml" give href "a/b/x.yaml".
	 */
	@NotNull
	public static String genClassHeaderLink(String label, String urlRoot, String fileName) {
		if (!StringUtils.endsWith(urlRoot, "/")) {
			urlRoot = urlRoot + "/";
		}
		String href = urlRoot + fileName;
		return "<a class='file-example-link' href='" + href + "' target='_blank'>" + label + "</a>";
	}

	/**
	 * Writes "label: value" only when the value resolves to non-blank text for this transaction.
	 * Earlier entries are separated by ", ".
	 */
	private static void addLabelAndValForObjDesc(StringBuilder buf, String label, String[] vals, TransactionType transactionType) {
		String s;
		s = getDescForTran(vals, transactionType);
		if (StringUtils.isBlank(s)) {
			return;
		}
		s = label + ": " + s;
		if (!buf.isEmpty()) {
			buf.append(", ");
		}
		buf.append(s);
	}

	/**
	 * A null variant accepts every field. A field tagged NONE matches any variant whose
	 * isOnlyMatched is false. Otherwise the variant must be listed exactly. For example, a field
	 * tagged only NONE is kept for MEMBER but skipped for PROVIDER, because PROVIDER is
	 * only-matched.
	 */
	private static boolean matchesVariant(Prop prop, VariantType variantType) {
		if (variantType == null) {
			return true;
		}
		for (VariantType vt : prop.variantTypes()) {
			if (vt == VariantType.NONE && !variantType.isOnlyMatched()) {
				return true;
			}
			if (vt == variantType) {
				return true;
			}
		}
		return false;
	}

	private static DictField dictFieldFromEdiEltAnn(Field field, EdiElt ediEltAnn, TransactionType transactionType) {
		DictField dictField = new DictField();
		dictField
				.field(field)
				.transactionType(transactionType)
				.name(field.getName())
				.objType(ObjType.NONE)
				.desc(ediEltAnn.desc())
				.isRequired(ediEltAnn.isRequired())
				.allowedTransactionTypes(List.of(ediEltAnn.tran()))
				.type(DataType.fromClass(field.getType()));
		// The designator is the segment id followed by the formatted position. No qualifier is
		// attached to @EdiElt fields.
		String edi = ediEltAnn.seg() + EdiFormattingUtils.formatEltPos(ediEltAnn.pos());
		dictField.addEdiAndQualifier(edi, null);
		return dictField;
	}

	@NotNull
	private static DictField dictFieldFromPropAnn(Field field, Prop prop, TransactionType transactionType) {
		DictField dictField = new DictField();
		dictField
				.field(field)
				.transactionType(transactionType)
				.name(field.getName())
				.type(DataType.fromClass(field.getType()))
				.typeName(prop.typeName())
				.minWidth(prop.minWidth())
				.maxWidth(prop.maxWidth())
				.objType(prop.objType())
				.isDerived(prop.isDerived())
				.relatedFieldName(getStringForTransaction(prop.relatedFieldName(), transactionType))
				.ignoreForEdiGen(prop.ignoreForEdiGen())
				.isRequired(prop.isRequired())
				.variantTypes(List.of(prop.variantTypes()))
				.allowedTransactionTypes(List.of(prop.tran()))
				.codeLookupQuery(prop.codeLookupQuery());
		// A non-blank name in @Prop overrides the Java field name set in the builder chain above.
		if (StringUtils.isNotBlank(prop.name())) {
			dictField.name(prop.name());
		}
		String loop = getDescForTran(prop.loop(), transactionType);
		dictField.loop(loop);
		// Only a concrete object type is re-resolved per transaction. NONE stays NONE.
		if (prop.objType() != ObjType.NONE) {
			ObjType objType = prop.objType().getTypeForTran(transactionType);
			dictField.objType(objType);
		}
		String desc = getDescForTran(prop.desc(), transactionType);
		dictField.desc(desc);
		// Qualifier-based designators take precedence. The plain edi entries are added with a null
		// qualifier only when no qualifier kind populated the field. Entries prefixed for another
		// transaction resolve to null and are dropped.
		if (!populateBasedOnQualifier(dictField, prop, transactionType)) {
			for (String ediElt : prop.edi()) {
				String ediWithoutTran = getStringForTransaction(ediElt, transactionType);
				if (ediWithoutTran != null) {
					dictField.addEdiAndQualifier(ediWithoutTran, null);
				}
			}
		}
		// isRequired() from the annotation wins. Otherwise any required entry resolving to "Y"
		// (case-insensitive) for this transaction marks the field required.
		if (!dictField.isRequired()) {
			for (String required : prop.required()) {
				String requiredIndicator = getStringForTransaction(required, transactionType);
				if (StringUtils.equalsIgnoreCase(requiredIndicator, "Y")) {
					dictField.isRequired(true);
				}
			}
		}
		return dictField;
	}

	/**
	 * Joins the entries that apply to the transaction with "<br/>". For example, {"A: x", "y"}
	 * gives "x<br/>y" for transaction A but just "y" for B. An empty array gives "".
	 */
	private static String getDescForTran(String[] descItems, TransactionType transactionType) {
		StringBuilder buf = new StringBuilder();
		for (String desc : descItems) {
			String descWithoutTran = getStringForTransaction(desc, transactionType);
			if (descWithoutTran != null) {
				if (!buf.isEmpty()) {
					buf.append("<br/>");
				}
				buf.append(descWithoutTran);
			}
		}
		return buf.toString();
	}

	/**
	 * Throws instead of returning null, so a field that declares a master class but has no
	 * counterpart there stops dictionary generation.
	 */
	@NotNull
	private static Prop getPropAnnFromMasterClass(Field field, Class<?> masterClass, String fieldNameOverride) {
		String fieldName = field.getName();
		if (StringUtils.isNotBlank(fieldNameOverride)) {
			fieldName = fieldNameOverride;
		}
		Prop prop = findAnnotationForField(masterClass, fieldName);
		if (prop == null) {
			throw new RuntimeException("Cannot find annotation for master class " + masterClass.getName() + " for field " + field.getName());
		}
		return prop;
	}

	/**
	 * With a null or UNKNOWN transaction the string is returned as is, not trimmed. The string is
	 * split at the first colon only, so "A: b: c" gives prefix "A" and value "b: c". Text without
	 * a colon is trimmed and applies to every transaction. The prefix must equal the transaction's
	 * ediCode or its first three characters, ignoring case, otherwise the result is null.
	 */
	private static String getStringForTransaction(String s, TransactionType transactionType) {
		if (transactionType == TransactionType.UNKNOWN || transactionType == null) {
			return s;
		}
		String[] parts = StringUtils.split(s, ":", 2);
		if (parts == null || parts.length < 2) {
			return StringUtils.trim(s);
		}
		String tranPrefix = StringUtils.trim(parts[0]);
		if (StringUtils.equalsIgnoreCase(tranPrefix, transactionType.ediCode()) ||
				StringUtils.equalsIgnoreCase(tranPrefix, StringUtils.left(transactionType.ediCode(), 3))) {
			s = StringUtils.trim(parts[1]);
			return s;
		}
		return null;
	}

	private static Prop findAnnotationForField(Class<?> clazz, String fieldName) {
		List<Field> fields = FieldUtils.getFieldsListWithAnnotation(clazz, Prop.class);
		for (Field field : fields) {
			Prop prop = field.getAnnotation(Prop.class);
			if (prop != null) {
				if (field.getName().equals(fieldName)) {
					return prop;
				}
			}
		}
		return null;
	}

	/**
	 * Tries the qualifier kinds in a fixed order and stops at the first one that populates the
	 * field. amtType and entityRole are single values; the other kinds are arrays.
	 */
	private static boolean populateBasedOnQualifier(DictField dictField, Prop prop, TransactionType transactionType) {
		boolean isPopulated = populateQualifiers(dictField, prop.dateType(), prop, transactionType);
		if (!isPopulated) {
			isPopulated = populateQualifier(dictField, prop.amtType(), prop, transactionType);
		}
		if (!isPopulated) {
			isPopulated = populateQualifiers(dictField, prop.quantityType(), prop, transactionType);
		}
		if (!isPopulated) {
			isPopulated = populateQualifiers(dictField, prop.refType(), prop, transactionType);
		}
		if (!isPopulated) {
			isPopulated = populateQualifier(dictField, prop.entityRole(), prop, transactionType);
		}
		if (!isPopulated) {
			isPopulated = populateQualifiers(dictField, prop.diagType(), prop, transactionType);
		}
		if (!isPopulated) {
			isPopulated = populateQualifiers(dictField, prop.procType(), prop, transactionType);
		}
		if (!isPopulated) {
			isPopulated = populateQualifiers(dictField, prop.ubType(), prop, transactionType);
		}
		return isPopulated;
	}

	/**
	 * Finds the requested transaction's index in prop.tran(). When prop lists several transactions
	 * and the qualifier array is long enough, only the qualifier at that index is used, treating
	 * the two arrays as parallel. For example, tran {A,B} with qualifiers {Q1,Q2} uses only Q2 for
	 * B. For a transaction C that is not listed, the index is 2, so both Q1 and Q2 are applied.
	 */
	private static boolean populateQualifiers(DictField dictField, EdiQualifier[] ediQualifiers, Prop prop, TransactionType transactionType) {
		boolean isPopulated = false;
		int tranI = 0;
		for (TransactionType tranType : prop.tran()) {
			if (tranType == transactionType) {
				break;
			}
			tranI++;
		}
		if (ediQualifiers.length > tranI && prop.tran().length > 1) {
			EdiQualifier q = ediQualifiers[tranI];
			if (populateQualifier(dictField, q, prop, transactionType)) {
				isPopulated = true;
			}
		} else {
			for (EdiQualifier q : ediQualifiers) {
				if (populateQualifier(dictField, q, prop, transactionType)) {
					isPopulated = true;
				}
			}
		}
		return isPopulated;
	}

	/**
	 * Ignores null qualifiers and constants named NONE. prop.edi() must have at least one element,
	 * since index 0 is read. A non-blank first entry pairs each resolved edi entry with the
	 * qualifier; otherwise the qualifier's own element id is used. The method returns true even
	 * when no edi entry resolves for this transaction.
	 */
	private static boolean populateQualifier(DictField dictField, EdiQualifier ediQualifier, Prop prop, TransactionType transactionType) {
		boolean isPopulated = false;
		if (ediQualifier != null && !StringUtils.equalsIgnoreCase(ediQualifier.name(), "NONE")) {
			if (StringUtils.isNotBlank(prop.edi()[0])) {
				for (String ediElement : prop.edi()) {
					String ediWithoutTran = getStringForTransaction(ediElement, transactionType);
					if (ediWithoutTran != null) {
						dictField.addEdiAndQualifier(ediWithoutTran, ediQualifier);
					}
				}
			} else {
				dictField.addEdiAndQualifier(ediQualifier.ediEltId(), ediQualifier);
			}
			isPopulated = true;
		}
		return isPopulated;
	}

}
