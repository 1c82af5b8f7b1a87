/*
 * Names the three provider taxonomy levels, each with a lowercase code and display text.
 * ediValue() returns the code, so GROUPING yields "grouping", and no fromEdi lookup is defined.
 */
package hdi.model.enumtype;

import hdi.edi.qualifier.EdiQualifier;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Provider taxonomy type enum.
 *
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum ProviderTaxonomyType implements EdiQualifier {
    GROUPING("grouping", "Grouping"),
    CLASSIFICATION("classification", "Classification"),
    SPECIALIZATION("specialization", "Specialization");

    private final String code;
    private final String desc;

    @Override
    public String ediValue() {
        return code;
    }
}
