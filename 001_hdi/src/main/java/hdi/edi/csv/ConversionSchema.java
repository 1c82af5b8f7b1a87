/*
 * Holds the settings for turning a converted entity into CSV lists: separator, null text, field
 * filters, per-list schemas and per-object schemas, plus the header state built for one
 * transaction type. A schema is selected by case-insensitive name or alias and by glob patterns on
 * the transaction type, and mergeFromBaseSchema can layer it over a base schema. initMeta
 * serializes headerObject, flattens it with JsonToCsvConverter.createHeaders and stores the header
 * row of each enabled list in headers. Those keys then decide which lists are output, and
 * getListMeta builds and caches one ListConversionMeta per list.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.parser.TransactionType;
import hdi.util.GlobUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * A conversion schema for a conversion to CSV.
 * The conversion schema defines how each claim converts to one or multiple CSV files, or a single CSV file.
 * Conversion can be either by rows, or by columns.
 */
@Accessors(fluent = true)
@Getter
@ToString
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Slf4j
public class ConversionSchema {

    /**
     * Key under which CsvConversionResults stores the root entity's values, so the root row always
     * belongs to the list named "Main".
     */
    public static final String HEADER_LIST_NAME = "Main";
    public static final String LINE_LIST_NAME = "Lines";
    public static final String DEFAULT_SCHEMA_NAME = "default";
    public static final String TWO_FILES_SCHEMA_NAME = "two-files";
    public static final String SINGLE_FILE_SCHEMA_REPEAT_FIRST_ROW = "lines-with-header-repeat-first-row";
    /**
     * CsvConversionContext names this schema in its error when a multi-list schema is used with a
     * Writer.
     */
    public static final String SINGLE_FILE_SCHEMA_NAME = SINGLE_FILE_SCHEMA_REPEAT_FIRST_ROW;
    public static final String SINGLE_FILE_REPEAT_ALL_SCHEMA_NAME = "lines-with-header-repeat-each-row";
    public static final String HEADER_ONLY_SCHEMA_NAME = "header-only";
    public static final String LINES_ONLY_SCHEMA_NAME = "lines-only";
    public static final String KEY_FIELDS_SCHEMA_NAME = "key-fields";

    /**
     * Returned by getListSchema when no enabled list schema matches the requested name.
     */
    public static final ListConversionSchema DEFAULT_LIST_CONVERSION_SCHEMA = new ListConversionSchema();

    private static final ObjectConversionSchema DEFAULT_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema();
    /**
     * Built with "code", and addDefaultEntObjectSchema registers this single instance under every
     * key it is given.
     */
    private static final ObjectConversionSchema DEFAULT_CODE_ENT_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema("code");

    /**
     * A "Main" list schema using the ROWS strategy, whose repeat settings are filled once by the
     * static block below.
     */
    public static final ListConversionSchema DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA =
            new ListConversionSchema("Main", ListConversionStrategy.ROWS);

    static {
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatFields().add("*"); //repeat everything
        DEFAULT_MAIN_LIST_SINGLE_FILE_CONVERSION_SCHEMA.repeatEachRow().addAll(Set.of("Id", "PatientControlNumber","PayerControlNumber")); //but don't repeat the ids
    }

    /**
     * Glob patterns that matchesTransactionType tries against both the EDI code and the enum name
     * of a transaction type.
     */
    @JsonProperty(required = true)
    private List<String> transactionTypes = new ArrayList<>();

    /**
     * When true, the CsvConverter constructor writes each output list's header row before any data
     * rows.
     */
    private boolean isOutputHeaders = true;

    @JsonProperty(required = true)
    private String name;

    private List<String> aliases = new ArrayList<>();

    private String baseName;

    private String separator;

    private String nullValue;

    /**
     * Starts non-null, so mergeFromBaseSchema takes the base delimiter only if this field has been
     * set to null.
     */
    private String pathDelimiter = ""; //no path delimiter

    private Set<String> excludedFields = new LinkedHashSet<>(); //excluding by default as empty - excluding nothing

    private Set<String> includedFields = new LinkedHashSet<>(); //empty means include all

    private Map<String, JsonNode> headerJsonForLists = new HashMap<>();

    /**
     * Must be set before initMeta, which serializes it and casts the resulting tree to ObjectNode
     * to derive the header rows.
     */
    @Setter private Object headerObject;

    private List<ListConversionSchema> listSchemas = new ArrayList<>();

    @Setter private TransactionType transactionTypeInUse;

    /**
     * Filled by initMeta and keyed by list name; its key set selects the lists to write, and its
     * values become the header rows.
     */
    @Setter private Map<String, List<Object>> headers  = new HashMap<>();
    /**
     * Cache for getListMeta, so each list name gets one meta built from the list schema matched at
     * first request.
     */
    private Map<String, ListConversionMeta> listMetas = new HashMap<>();

    private Map<String, ObjectConversionSchema> objectSchemasByName = new HashMap<>();
    private Map<String, ObjectConversionSchema> objectSchemasByNameAndParent = new HashMap<>();

    /**
     * Copies every collection into a new container, but the list schemas, metas and object schemas
     * inside them stay shared with the source.
     */
    public ConversionSchema(ConversionSchema anotherSchema) {
        this.name = anotherSchema.name;
        this.baseName = anotherSchema.baseName;
        this.transactionTypes = new ArrayList<>(anotherSchema.transactionTypes);
        this.transactionTypeInUse = anotherSchema.transactionTypeInUse;
        this.isOutputHeaders = anotherSchema.isOutputHeaders;
        this.separator = anotherSchema.separator;
        this.nullValue = anotherSchema.nullValue;
        this.pathDelimiter = anotherSchema.pathDelimiter;
        this.includedFields = new HashSet<>(anotherSchema.includedFields);
        this.excludedFields = new HashSet<>(anotherSchema.excludedFields);
        this.listSchemas = new ArrayList<>(anotherSchema.listSchemas);
        this.headers = new HashMap<>(anotherSchema.headers);
        this.headerObject = anotherSchema.headerObject;
        this.listMetas = new HashMap<>(anotherSchema.listMetas);
        this.headerJsonForLists = new HashMap<>(anotherSchema.headerJsonForLists);
        this.objectSchemasByName = new HashMap<>(anotherSchema.objectSchemasByName);
        this.objectSchemasByNameAndParent = new HashMap<>(anotherSchema.objectSchemasByNameAndParent);
        this.aliases = new ArrayList<>(anotherSchema.aliases);
    }

    /**
     * Scalar settings are taken from the base only where this schema has null, and the field sets
     * are unioned. Base list schemas go first, because getListSchema keeps the last match, so this
     * schema's own list schemas override the base.
     */
    public void mergeFromBaseSchema(ConversionSchema anotherSchema) {
        if (this.separator == null) {
            this.separator = anotherSchema.separator;
        }
        if (this.nullValue == null) {
            this.nullValue = anotherSchema.nullValue;
        }
        if (this.pathDelimiter == null) {
            this.pathDelimiter = anotherSchema.pathDelimiter;
        }
        this.excludedFields.addAll(anotherSchema.excludedFields);
        this.includedFields.addAll(anotherSchema.includedFields);
        //list both base schemas and the new overrides
        var combinedListSchemas = new ArrayList<>(anotherSchema.listSchemas);
        combinedListSchemas.addAll(this.listSchemas);
        this.listSchemas = combinedListSchemas;
    }

    /**
     * Exact comparison ignoring case, with no wildcards: "Two-Files" matches a schema named
     * "two-files", but "two-*" does not.
     */
    public boolean matchesName(String name) {
        if (StringUtils.equalsIgnoreCase(this.name, name)) { //full name, not a wildcard match
            return true;
        }
        for (String alias : aliases) {
            if (StringUtils.equalsIgnoreCase(alias, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to a comma when the schema leaves the separator unset.
     */
    public String separator() {
        if (this.separator == null) {
            return ",";
        }
        return this.separator;
    }

    /**
     * An unset nullValue is written as an empty string.
     */
    public String nullValue() {
        if (nullValue == null) {
            return "";
        }
        return this.nullValue;
    }

    /**
     * Tries the EDI code first, and falls back to the enum name only if no pattern matched the
     * code.
     */
    public boolean matchesTransactionType(TransactionType transactionType) {
        boolean matches = GlobUtils.matchesOneOfPatterns(transactionType.ediCode(), this.transactionTypes);
        if (!matches) {
            matches = GlobUtils.matchesOneOfPatterns(transactionType.name(), this.transactionTypes);
        }
        return matches;
    }

    /**
     * A null or empty enabledLists means every list whose schema has isWriteOutput set. Otherwise
     * every named list must be among the derived header rows, or a CsvConversionException is
     * thrown. Entries are added to headers and never cleared.
     */
    void initMeta(Collection<String> enabledLists) {
        JsonToCsvConverter jsonConverter = new JsonToCsvConverter(this);

        JsonNode rootNode = CsvConverter.JSON_SERIALIZER_FOR_CSV.valueToTree(headerObject);
        var conversionResults   = jsonConverter.createHeaders((ObjectNode)rootNode);

        // Maps "Main" to the root values and each nested list to its first row, and these rows
        // serve as header rows.
        var allListsHeaders = conversionResults.getTopRows();
        if (enabledLists == null || enabledLists.isEmpty()) {
            enabledLists = new ArrayList<>();
        }
        if (enabledLists.isEmpty()) {
            Set<String> allListNames = allListsHeaders.keySet();
            for (var listName : allListNames) {
                ListConversionSchema listSchema = getListSchema(listName);
                if (listSchema.isWriteOutput()) { //this list is enabled
                    enabledLists.add(listName);
                }
            }
        }
        for (var listName : enabledLists) {
            List<Object> listHeaders = allListsHeaders.get(listName);
            if (listHeaders == null) {
                throw new CsvConversionException("List '%s' is not defied in the schema for transaction %s",
                        listName, transactionTypeInUse);
            }
            this.headers.put(listName, listHeaders);
        }
    }

    /**
     * Scans every list schema and keeps the last enabled one that matches. If a wildcard schema
     * and a later "Lines" schema both match "Lines", the later one wins, so list order decides
     * precedence.
     */
    public ListConversionSchema getListSchema(String listName) {
        ListConversionSchema matchedSchema = DEFAULT_LIST_CONVERSION_SCHEMA; //start with the default
        int i = 0;
        for (var listSchema : listSchemas) {
            log.debug("Matching {} against schema {} {}", listName, listSchema.names(), i);
            if (listSchema.matches(listName) && !listSchema.isDisabled()) {
                matchedSchema = listSchema;  //match either a specific schema or a wildcard
            }
            i++;
        }
        return matchedSchema;
    }

    /**
     * Lookup order for parent "Lines" and object "Amount" is "Lines.Amount", then "Amount", then
     * the shared default schema. A blank parent skips the first step.
     */
    public ObjectConversionSchema getObjectSchema(String parentListName, String objectName) {
        String key = objectName;
        if (StringUtils.isNotBlank(parentListName)) {
            key = parentListName + "." + objectName;
        }
        ObjectConversionSchema objectSchema = objectSchemasByName.get(key);
        if (objectSchema == null) {
            objectSchema = objectSchemasByName.get(objectName);
        }
        if (objectSchema == null) {
            objectSchema = DEFAULT_OBJECT_CONVERSION_SCHEMA;
        }
        return objectSchema;
    }

    public void addObjectSchema(String objectKey, ObjectConversionSchema objectSchema) {
        objectSchemasByName.put(objectKey, objectSchema);
    }

    public void addDefaultEntObjectSchema(String... objectKeys) {
        for (String objectKey : objectKeys) {
            objectSchemasByName.put(objectKey, DEFAULT_CODE_ENT_OBJECT_CONVERSION_SCHEMA);
        }
    }

    /**
     * Builds a fresh object schema whose included fields are parsed from the given string by
     * addIncludedFields.
     */
    public void addObjectSchema(String objectKey, String includedFieldsStr) {
        var objSchema = new ObjectConversionSchema();
        objSchema.addIncludedFields(includedFieldsStr);
        objectSchemasByName.put(objectKey, objSchema);
    }

    /**
     * The order follows the HashMap keys of headers, not the order in which lists were enabled.
     */
    public List<String> getListNamesForOutput() {
        return new ArrayList<>(headers.keySet());
    }

    /**
     * Builds a case-insensitive set on each call, so "lines" is accepted when headers holds
     * "Lines".
     */
    public boolean isValidListName(String listName) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(getListNamesForOutput());
        return names.contains(listName);
    }

    /**
     * The meta is built once, with the list schema matched at the first call and this schema's
     * excluded and included field sets. Later changes to listSchemas do not reach a cached meta.
     */
    public ListConversionMeta getListMeta(String listName) {
        var meta = listMetas.get(listName);
        if (meta == null) {
            meta = new ListConversionMeta(listName, getListSchema(listName), this.excludedFields, this.includedFields);
            listMetas.put(listName, meta);
        }
        return meta;
    }
}
