/*
 * Holds the configuration for one list, bound from JSON with Jackson reading fields directly. It
 * covers the glob names the list applies to, its prefix and file suffix, whether it is disabled or
 * written, how items are laid out and which fields repeat into child rows. Items default to three
 * column groups, and choosing ROWS, directly or by naming a list Main, sets a single group.
 */
package hdi.edi.csv;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import hdi.util.GlobUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
@NoArgsConstructor
@Accessors(fluent = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ListConversionSchema {
    private final Set<String> names = new LinkedHashSet<>();
    private String prefix;
    private String fileSuffix;
    private boolean isDisabled;
    private ListConversionStrategy strategy = ListConversionStrategy.COLUMNS;
    private int numberOfColumnRepeats = 3;
    @JsonProperty("output")
    private boolean isWriteOutput = true;

    private final Set<String> repeatFields = new LinkedHashSet<>();
    private final Set<String> repeatEachRow = new LinkedHashSet<>();

    /**
     * The strategy goes through setStrategy so that the ROWS reset of column repeats also applies
     * here.
     */
    public ListConversionSchema(final String listName, final ListConversionStrategy strategy) {
        names.add(listName);

        setStrategy(strategy);
    }

    /**
     * Setting ROWS resets repeats to 1; other strategies leave the current count unchanged.
     */
    @JsonSetter
    public void setStrategy(final ListConversionStrategy strategy) {
        this.strategy = strategy;

        if (strategy == ListConversionStrategy.ROWS) {
            // Items written as rows are not repeated as column groups
            numberOfColumnRepeats = 1;
        }
    }

    /**
     * Replaces rather than merges the repeat patterns, keeping their given order.
     */
    @JsonSetter
    public void setRepeatFields(final Collection<String> repeatFields) {
        this.repeatFields.clear();
        this.repeatFields.addAll(repeatFields);
    }

    /**
     * Names are added to the existing set rather than replacing it, and a Main name in any case
     * switches the strategy to ROWS.
     */
    @JsonSetter
    public void setNames(final Collection<String> namesToSet) {
        for (String name : namesToSet) {
            if (StringUtils.equalsIgnoreCase("Main", name)) {
                setStrategy(ListConversionStrategy.ROWS);
            }

            names.add(name);
        }
    }

    public boolean matches(final String name) {
        return GlobUtils.matchesOneOfPatterns(name, names);
    }
}
