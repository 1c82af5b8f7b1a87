package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import hdi.util.GlobUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Describes which objects (by name) are converted and which of their fields are included or excluded.
 */
@ToString @Accessors(fluent = true) @NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ObjectConversionSchema {

    /**
     * Matched as glob patterns by matches(); insertion order is kept, so iteration follows the
     * order the names were added.
     */
    @Getter final private Set<String> names = new LinkedHashSet<>();
    @Getter private String prefix;
    @Getter private boolean isDisabled;

    // Included fields apply to all names
    @Getter final private Set<String> includedFields = new LinkedHashSet<>();
    @Getter final private Set<String> excludedFields = new LinkedHashSet<>();

    public ObjectConversionSchema(String includedFields) {
        this.addIncludedFields(includedFields);
    }

    /**
     * An empty include set means no restriction, so every field counts as included.
     */
    public boolean isFieldIncluded(String fieldName) {
        if (includedFields.isEmpty()) return true;
        else return includedFields.contains(fieldName);
    }

    /**
     * An empty exclude set excludes nothing; a field can be both included and excluded, and
     * callers decide which wins.
     */
    public boolean isFieldExcluded(String fieldName) {
        if (excludedFields.isEmpty()) return false;
        else return excludedFields.contains(fieldName);
    }

    /**
     * Adds to any fields already present, with duplicates collapsing in the set.
     */
    public void addIncludedFields(String fieldsStr) {
        includedFields.addAll(CsvUtils.stringListToSet(fieldsStr));
    }

    /**
     * Checks if a given name (e.g. column name) matches any of the provided names.
     */
    public boolean matches(String name) {
        return GlobUtils.matchesOneOfPatterns(name, names);
    }
}
