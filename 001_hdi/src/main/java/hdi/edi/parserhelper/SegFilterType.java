/*
 * Named presets of segment matching criteria; NAME selects NM1 and N3 segments under the label
 * "Names and addresses".
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.SegmentType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public enum SegFilterType {

    NAME(new SegMatchingCriteria()
            .label("Names and addresses")
            .inclSegTypes(SegmentType.NM1, SegmentType.N3));

    private final SegMatchingCriteria filterMeta;
}
