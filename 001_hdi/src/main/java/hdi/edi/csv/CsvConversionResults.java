/*
 * Collects the flattened values of one root entity. rootValues forms the single "Main" row, and
 * valuesByListName holds the rows of each nested list keyed by path. getLists packages both for
 * writing, while getTopRows picks one row per list for header derivation. Values to repeat are
 * kept per list and are added and cleared separately.
 */
package hdi.edi.csv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
public class CsvConversionResults {
    @Getter private final List<Object> rootValues = new ArrayList<>();
    @Getter private final Map<String, List<Object>> valuesToRepeatForRepeatedRows = new HashMap<>();

    private final Map<String, List<List<Object>>> valuesByListName = new HashMap<>();

    public void add(Object val) {
        rootValues.add(val);
    }

    public void add(List<Object> values) {
        rootValues.addAll(values);
    }

    public void add(String path, List<Object> values) {
        // Creates the row list on the first value for a path, so each later call appends one more
        // row.
        var rows = valuesByListName.getOrDefault(path, new ArrayList<>());
        valuesByListName.put(path, rows);
        rows.add(values);
    }

    public Map<String, List<List<Object>>> getLists() {
        var topList = new ArrayList<List<Object>>();
        topList.add(rootValues);

        // A shallow copy, so adding "Main" leaves valuesByListName unchanged. A nested path
        // literally named "Main" would be replaced by the root row.
        var allLists = new HashMap<>(valuesByListName);
        allLists.put(ConversionSchema.HEADER_LIST_NAME, topList);

        return allLists;
    }

    /**
     * Takes only the first row of each list: with three "Lines" rows, only row one is returned. A
     * list with no rows throws IllegalStateException.
     */
    public Map<String, List<Object>> getTopRows() {
        var listsByName = new HashMap<String, List<Object>>();
        listsByName.put(ConversionSchema.HEADER_LIST_NAME, rootValues);

        for (var nameAndList : valuesByListName.entrySet()) {
            var list = nameAndList.getValue();
            var name = nameAndList.getKey();
            if (list.isEmpty()) {
                throw new IllegalStateException("Rows are empty for " + name);
            }
            listsByName.put(name, list.get(0));
        }
        return listsByName;
    }

    public List<Object> getRepeatedValues(String listName) {
        var repeatedVals = valuesToRepeatForRepeatedRows.get(listName);
        if (repeatedVals == null ) {
            repeatedVals = List.of();
        }
        return repeatedVals;
    }

    public void addRepeatedField(String listName, Object val) {
        // Same create-on-first-use pattern as add, so repeated values for a list accumulate until
        // clearRepeatedValues removes them all.
        var repeatedVals = valuesToRepeatForRepeatedRows.getOrDefault(listName, new ArrayList<>());
        repeatedVals.add(val);
        valuesToRepeatForRepeatedRows.put(listName, repeatedVals);
    }

    public void clearRepeatedValues(String listName) {
        valuesToRepeatForRepeatedRows.remove(listName);
    }
}
