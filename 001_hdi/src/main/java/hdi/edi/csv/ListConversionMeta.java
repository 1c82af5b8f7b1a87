/*
 * Per-list filter state deciding whether a field path is included, excluded or repeated into child
 * rows. In the header pass, paths are matched against glob patterns and every match is remembered.
 * In the body pass only remembered paths match, so the header pass must run first on the same
 * instance. Repeated paths are numbered in the order the header pass finds them, and those also
 * matching repeat-each-row patterns are flagged by that number.
 */
package hdi.edi.csv;

import hdi.util.GlobUtils;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@ToString
@Accessors(fluent = true)
public class ListConversionMeta {
    @Getter
    private final String name;
    private final ListConversionSchema listSchema;
    private final Set<String> excludedFieldPatterns;
    private final Set<String> includedFieldPatterns;

    /**
     * Paths matched during the header pass, kept separately for each pattern kind.
     */
    private final Set<String> excludedFields = new HashSet<>();
    private final Set<String> includedFields = new HashSet<>();

    private final Set<String> repeatedFields = new HashSet<>();
    private final BitSet repeatedAllRowsIndexes = new BitSet();

    @Setter
    private String prefix;

    /**
     * With no include patterns every path is included and nothing is recorded.
     */
    public boolean isIncluded(final String path, final boolean isHeader) {
        if (!includedFieldPatterns.isEmpty()) {
            return checkMatchAndIndex(includedFieldPatterns, includedFields, path, isHeader);
        }

        // Include patterns not set, so include everything by default
        return true;
    }

    public boolean isExcluded(final String path, final boolean isHeader) {
        if (!excludedFieldPatterns.isEmpty()) {
            return checkMatchAndIndex(excludedFieldPatterns, excludedFields, path, isHeader);
        }

        // Exclude patterns not set, so exclude nothing by default
        return false;
    }

    public boolean isRepeatedFirst(final String path, final boolean isHeader) {
        final boolean isRepeated =
                checkMatchAndIndex(listSchema.repeatFields(), repeatedFields, path, isHeader);

        if (isRepeated && isHeader
                && GlobUtils.matchesOneOfPatterns(path, listSchema.repeatEachRow())) {

            // The path was just added to repeatedFields, so the set's size minus one is its
            // position, e.g. the third repeated path found gets index 2.
            int fieldI = repeatedFields.size() - 1;
            repeatedAllRowsIndexes.set(fieldI);
        }

        return isRepeated;
    }

    public boolean isRepeatedAllRows(int fieldI) {
        return repeatedAllRowsIndexes.get(fieldI);
    }

    /**
     * A prefix set on this meta takes precedence over the list schema's prefix.
     */
    public String prefix() {
        if (prefix == null) {
            return listSchema.prefix();
        } else {
            return prefix;
        }
    }

    /**
     * Header mode matches globs and records each matching path; body mode only looks the path up
     * among those recorded.
     */
    private boolean checkMatchAndIndex(final Collection<String> fieldPatterns, Set<String> fields,
            final String path, final boolean isHeader) {
        final boolean isMatch;
        if (isHeader) {
            isMatch = GlobUtils.matchesOneOfPatterns(path, fieldPatterns);
            if (isMatch) {
                fields.add(path);
            }
        } else {
            isMatch = fields.contains(path);
        }

        return isMatch;
    }
}
