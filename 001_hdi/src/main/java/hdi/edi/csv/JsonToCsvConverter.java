/*
 * Flattens a Jackson object tree into CSV row values, driven by a shared ConversionSchema. A
 * header pass (createHeaders) and a body pass (convertJson) walk the same recursion. Objects are
 * walked field by field. Scalar leaves become one column each, holding the path in header mode and
 * the value otherwise. Arrays become either separate row lists or repeated column groups in the
 * enclosing row. The header pass must run first on the same schema: it records matched include,
 * exclude and repeat paths on each ListConversionMeta and stores a sample item per column list,
 * and the body pass relies on both, failing when a list's sample is missing.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
@Accessors(fluent = true, chain = true)
public class JsonToCsvConverter {
    /**
     * When set, header mode emits each column as its PathContext object instead of its path
     * string.
     */
    @Getter
    @Setter
    private boolean isMetadataMode;
    @Getter
    private final ConversionSchema conversionSchema;

    public CsvConversionResults createHeaders(final ObjectNode rootNode) {
        return convertValues(rootNode, new PathContext(), true);
    }

    public CsvConversionResults convertJson(final ObjectNode rootNode) {
        return convertValues(rootNode, new PathContext(), false);
    }

    /**
     * Both passes start at the list named Main with no parent path or key, writing top-level
     * fields into the results' root value list.
     */
    private CsvConversionResults convertValues(final ObjectNode rootNode,
            final PathContext pathContext, final boolean isHeaderMode) {
        final CsvConversionResults results = new CsvConversionResults();

        convertJsonObj(results, results.rootValues(), conversionSchema.getListMeta("Main"), pathContext, null, null,
                rootNode, isHeaderMode);

        return results;
    }

    private void convertJsonObj(final CsvConversionResults results, final List<Object> values,
            final ListConversionMeta listMeta, PathContext pathContext, final String path,
            final String nodeKey, final ObjectNode parentObjectNode, final boolean isHeaderMode) {
        // The object schema is found by list name and the object's own key; the root object passes
        // a null key.
        final ObjectConversionSchema objectSchema =
                conversionSchema.getObjectSchema(listMeta.name(), nodeKey);

        // Only nested objects extend the path context; the root keeps the context it was given.
        if (nodeKey != null) {
            pathContext = pathContext.appendToPath(nodeKey);
        }

        Iterator<Map.Entry<String, JsonNode>> fields = parentObjectNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> keyAndNode = fields.next();
            final String fieldName = keyAndNode.getKey();

            if (!objectSchema.isFieldIncluded(fieldName) || objectSchema.isFieldExcluded(fieldName)) {
                continue;
            }


            // The field name is both the path segment and the key used for deeper schema lookups
            // and path contexts.
            convertNode(results, values, listMeta, pathContext, path, fieldName, fieldName,
                    keyAndNode.getValue(), isHeaderMode);
        }
    }

    private void convertNode(final CsvConversionResults results, final List<Object> values,
            final ListConversionMeta listMeta, final PathContext pathContext, final String parentPath,
            final String nodePath, final String nodeKey, final JsonNode node, final boolean isHeaderMode) {
        final String path = appendToPath(parentPath, nodePath);

        // Exclusion is checked on the full path before the node type, so an excluded object or
        // array drops its whole subtree. In header mode a match is recorded on the list meta, and
        // the body pass only consults the recorded paths.
        if (listMeta.isExcluded(path, isHeaderMode)) {
            return;
        }

        if (node instanceof ObjectNode objectNode) {
            convertJsonObj(results, values, listMeta, pathContext, path, nodeKey, objectNode, isHeaderMode);
        } else if (node instanceof ArrayNode arrayNode) {
            convertJsonArray(results, values, listMeta, pathContext, path, nodeKey, arrayNode, isHeaderMode);
        } else if (listMeta.isIncluded(path, isHeaderMode)) {
            // Only scalar leaves go through the include check; objects and arrays are never
            // filtered by include patterns themselves.
            final PathContext fieldPathContext = pathContext.appendToPath(nodePath);
            fieldPathContext.path(path);

            Object val;
            if (isHeaderMode) {
                val = path;
            } else {
                val = extractValue(node);
            }

            if (listMeta.isRepeatedFirst(path, isHeaderMode)) {
                // Remember the value so it can be repeated in the rows of child lists
                results.addRepeatedField(listMeta.name(), val);
            }

            // The repeated field above was already recorded as the path string, so only this
            // list's own column gets the PathContext.
            if (isHeaderMode && isMetadataMode()) {
                val = fieldPathContext;
            }

            values.add(val);
        }


    }

    /**
     * JSON null maps to Java null, numbers keep their numeric type, and every other scalar,
     * booleans included, becomes its asText form.
     */
    private Object extractValue(final JsonNode node) {
        if (node.isNull()) {
            return null;
        }

        final Object val;
        if (node.isNumber()) {
            val = node.numberValue();
        } else {
            val = node.asText();
        }

        return val;
    }

    /**
     * The list schema is chosen by the array's full path. ROWS lists produce rows of their own;
     * any other strategy flattens items into column groups appended to the parent's value list,
     * named from the list prefix rather than the array path.
     */
    private void convertJsonArray(final CsvConversionResults results, final List<Object> parentValues,
            final ListConversionMeta parentListMeta, final PathContext pathContext, final String path,
            String nodeKey, final ArrayNode arrayNode, final boolean isHeaderMode) {
        final ListConversionSchema listSchema = conversionSchema.getListSchema(path);

        final Iterator<JsonNode> iter = arrayNode.elements();

        // The context uses the key as it appears in the JSON; only the item key below is made
        // singular.
        PathContext listPathContext = pathContext.appendToPath(nodeKey);

        nodeKey = depluralize(nodeKey);
        if (listSchema.strategy() == ListConversionStrategy.ROWS) {
            convertArrayAsRows(results, parentListMeta, listPathContext, path, nodeKey,
                    isHeaderMode, iter);
        } else {
            final String listPrefix = getListPrefixAndSetIfNull(path);

            final int nColGroupRepeat = listSchema.numberOfColumnRepeats();

            JsonNode nodeForHeader = null;
            // Header mode reads one sample item; an empty array gives no sample and adds no
            // columns.
            if (isHeaderMode) { // Just go for the first node in header mode
                if (!iter.hasNext()) {
                    return;
                }
                nodeForHeader = iter.next();
            }

            List<Object> values = parentValues;
            for (int i = 0; i < nColGroupRepeat; i++) {
                // With 3 repeats the groups get indexes 1, 2 and 3; with a single repeat the index
                // is empty.
                final String colIndex = nColGroupRepeat > 1 ? Integer.toString(i + 1) : "";

                // The same sample item is converted once per group, giving the header one set of
                // columns per index.
                if (nodeForHeader != null) {
                    // HEADER
                    convertNode(results, values, parentListMeta, listPathContext, listPrefix,
                            colIndex, nodeKey, nodeForHeader, true);

                    // Stores the sample under the list prefix so the body pass can convert groups
                    // for which the array has no item.
                    conversionSchema.headerJsonForLists().put(listPrefix, nodeForHeader);
                } else {
                    // BODY
                    JsonNode emptyObject = conversionSchema.headerJsonForLists().get(listPrefix);

                    // A list the header pass never saw has no stored sample, so its columns are
                    // unknown and conversion fails.
                    if (emptyObject == null) {
                        throw new CsvConversionException(
                                "List '%s' was not included in the header, don't know how to convert items from this list.",
                                path);
                    } else {
                        JsonNode objToConvert;
                        // One item is taken per group, so items beyond numberOfColumnRepeats are
                        // never read, and groups left without an item convert the stored sample
                        // instead, so every group is still produced.
                        if (iter.hasNext()) {
                            objToConvert = iter.next();
                        } else {
                            objToConvert = emptyObject;
                        }

                        convertNode(results, values, parentListMeta, listPathContext, listPrefix, colIndex,
                                nodeKey, objToConvert, isHeaderMode);
                    }
                }
            }
        }
    }

    /**
     * Each array item becomes one row under the list's path. The item is converted against the
     * list's own meta into a fresh value list, and the parent's repeated values are put in front.
     * In header mode only the first item is converted, giving one header row; an empty array adds
     * no rows.
     */
    private void convertArrayAsRows(CsvConversionResults results, ListConversionMeta parentListMeta,
            PathContext pathContext, String path, String nodeKey, boolean isHeaderMode,
            Iterator<JsonNode> arrayIter) {
        int rowI = 0;
        while (arrayIter.hasNext()) {
            // Repeated values kept under this list's path are cleared before each item is
            // converted.
            results.clearRepeatedValues(path);

            List<Object> values = new ArrayList<>();

            final String listPrefix = getListPrefixAndSetIfNull(path);
            convertNode(results, values, conversionSchema.getListMeta(path), pathContext, listPrefix, "",
                    nodeKey, arrayIter.next(), isHeaderMode);

            // rowI counts items in this array, so the first item gets every parent repeated value
            // and later items only the repeat-each-row ones.
            List<Object> repeatedValues = getRepeatedValuesForList(parentListMeta, results, rowI);
            ArrayList<Object> valuesWithParentVals = new ArrayList<>(repeatedValues);
            valuesWithParentVals.addAll(values);

            results.add(path, valuesWithParentVals);

            if (isHeaderMode) {
                // Only go for the first node in header mode
                break;
            }

            rowI++;
        }
    }

    /**
     * A prefix set on the meta wins, then the schema's prefix. If both are null, the depluralized
     * list path is used and cached on the meta, e.g. Claims gives Claim.
     */
    private String getListPrefixAndSetIfNull(String listName) {
        ListConversionMeta listMeta = conversionSchema.getListMeta(listName);
        String listPrefix = listMeta.prefix();
        if (listPrefix == null) {
            listPrefix = depluralize(listName);
            listMeta.prefix(listPrefix);
        }

        return listPrefix;
    }

    /**
     * Example: parent repeated values [A, B, C] with only index 1 marked repeat-each-row give [A,
     * B, C] for row 0 and [null, B, null] for later rows; the nulls keep each value under its
     * header column.
     */
    private List<Object> getRepeatedValuesForList(ListConversionMeta parentListMeta,
            CsvConversionResults results, int iRow) {
        List<Object> repeatedValues = results.getRepeatedValues(parentListMeta.name());

        if (iRow > 0) {
            int i = 0;

            List<Object> allRowsRepeatedValues = new ArrayList<>();

            for (Object val : repeatedValues) {
                if (parentListMeta.isRepeatedAllRows(i)) {
                    allRowsRepeatedValues.add(val);
                } else {
                    allRowsRepeatedValues.add(null);
                }

                i++;
            }

            repeatedValues = allRowsRepeatedValues;
        }


        return repeatedValues;
    }

    private void addNullValues(final List<Object> results, final int n) {
        for (int i = 0; i < n; i++) {
            results.add(null);
        }
    }

    /**
     * A blank parent path adds no delimiter, and the key is capitalized after adjustment: a null
     * path with key claim gives Claim, while path Claim with key amount gives Claim, the
     * delimiter, then Amount.
     */
    private String appendToPath(final String path, String key) {
        key = adjustKey(path, key);

        final String newPath;
        if (StringUtils.isNotBlank(path)) {
            newPath = path + conversionSchema.pathDelimiter();
        } else {
            newPath = "";
        }

        return newPath + StringUtils.capitalize(key);
    }

    /**
     * prefix is the whole parent path, so the exact-name comparisons match only when that path is
     * a single segment, and the startsWithAny checks are case-sensitive. A Person key becomes
     * empty, so that element adds only a delimiter. A LastNameOrOrgName key under no listed prefix
     * is returned unchanged.
     */
    private String adjustKey(final String prefix, String key) {
        // The Person element is omitted from the key names.
        if (StringUtils.equalsIgnoreCase(key, "Person")) {
            key = "";
        } else if (StringUtils.equalsIgnoreCase(key, "LastNameOrOrgName")) {
            if (StringUtils.equalsAnyIgnoreCase(prefix, "Subscriber", "OtherSubscriber", "Patient",
                    "CorrectedPatient", "member", "IncorrectMember", "custodialParent")
                    || StringUtils.startsWithAny(prefix, "ResponsiblePerson")) {
                key = "lastName";
            } else if (StringUtils.equalsAnyIgnoreCase(prefix, "Payer", "CorrectedPayer",
                    "CrossoverCarrier", "ServiceFacility", "LineServiceFacility", "SubscriberPayer",
                    "OtherSubscriberPayer", "Sponsor", "Insurer", "School")
                    || StringUtils.startsWithAny(prefix, "Tpa", "School")
                    || (StringUtils.containsIgnoreCase(prefix, "HealthCoverageCob")
                            && StringUtils.containsIgnoreCase(prefix, "Insurer"))) {
                key = "Name";
            }
        }


        return key;
    }

    /**
     * Disabilities becomes Disabilitys after the replacement, then Disability once the trailing s
     * is dropped. Categories becomes Category, and Claims becomes Claim. The replacements are
     * case-sensitive even though the checks ignore case, and a null name comes back null.
     */
    private String depluralize(String name) {
        if (StringUtils.endsWithIgnoreCase(name, "uantities")) {
            name = StringUtils.replace(name, "uantities", "uantity");
        }

        if (StringUtils.endsWithIgnoreCase(name, "Qties")) {
            name = StringUtils.replace(name, "Qties", "Qty");
        } else if (StringUtils.startsWithAny(name, "Disabilitie")) {
            name = StringUtils.replace(name, "Disabilitie", "Disability");
        } else if (StringUtils.endsWithIgnoreCase(name, "Categories")) {
            name = StringUtils.replace(name, "Categories", "Category");
        }

        if (StringUtils.endsWith(name, "s")) {
            name = StringUtils.left(name, name.length() - 1);
        }

        return name;
    }
}
