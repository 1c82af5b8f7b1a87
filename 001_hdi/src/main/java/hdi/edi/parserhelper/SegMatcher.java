/*
 * Finds segments in a segment tree that satisfy a SegMatchingCriteria. The find methods build
 * criteria from types, names or a loop number and delegate to match. match walks each source
 * segment and its descendants depth-first, returning matches in pre-order as one flat list. Empty
 * criteria sets and a null qualifier count as passing. No state is kept between calls.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.SegmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SegMatcher {

    public List<EdiSeg> findByType(List<EdiSeg> sourceSegs, SegmentType... types) {
        SegMatchingCriteria filterMeta = new SegMatchingCriteria()
                .inclSegTypes(types);

        return match(sourceSegs, filterMeta);
    }

    public EdiSeg findFirstByType(List<EdiSeg> sourceSegs, SegmentType... types) {
        SegMatchingCriteria filterMeta = new SegMatchingCriteria()
                .inclSegTypes(types);

        return findFirst(sourceSegs, filterMeta);
    }

    public List<EdiSeg> findByLoopAndType(List<EdiSeg> segs, String loopNumber, SegmentType... types) {
        SegMatchingCriteria filterMeta = new SegMatchingCriteria()
                .inclLoopNumbers(loopNumber)
                .inclSegTypes(types);

        return match(segs, filterMeta);
    }

    public EdiSeg findFirst(List<EdiSeg> sourceSegs, SegMatchingCriteria matchingCriteria) {
        List<EdiSeg> segs = match(sourceSegs, matchingCriteria);

        // Returns null rather than throwing when nothing matches.
        return !segs.isEmpty() ? segs.get(0) : null;
    }

    public EdiSeg findFirstByName(List<EdiSeg> sourceSegs, String... names) {
        SegMatchingCriteria filterMeta = new SegMatchingCriteria()
                .inclSegNames(names);

        List<EdiSeg> segs = match(sourceSegs, filterMeta);

        return !segs.isEmpty() ? segs.get(0) : null;
    }

    /**
     * An empty source list yields an empty result.
     */
    public List<EdiSeg> match(List<EdiSeg> sourceSegs, SegMatchingCriteria filterMeta) {

        List<EdiSeg> matchedSegs = new ArrayList<>();

        for (EdiSeg seg : sourceSegs) {
            matchSeg(seg, matchedSegs, filterMeta);
        }

        return matchedSegs;
    }

    // A segment matches only when every operator is satisfied; children are checked recursively
    private void matchSeg(EdiSeg seg, List<EdiSeg> matchedSegs, SegMatchingCriteria matchingCriteria) {
        // Each passed check adds one operator, and the set size is compared to the Operator count,
        // so a new Operator constant needs a matching check here or nothing will ever match.
        Set<Operator> result = new HashSet<>();

        if (matchingCriteria.isInLoop(seg)) {
            result.add(Operator.LOOP_INCLUDE);
        }

        // An empty include list accepts any type.
        if (matchingCriteria.includeSegTypes().isEmpty()
                || matchingCriteria.includeSegTypes().contains(seg.type())) {
            result.add(Operator.SEG_TYPE_INCLUDE);
        }

        if (matchingCriteria.excludeSegTypes().isEmpty() ||
                !matchingCriteria.excludeSegTypes().contains(seg.type())) {
            result.add(Operator.SEG_TYPE_EXCLUDE);
        }

        // Names match case-insensitively as substrings of either the name or the friendly name, so
        // "name" would match "Subscriber Name".
        if (matchingCriteria.includeSegNames().isEmpty()
                || stringContainsOneOf(seg.name() , matchingCriteria.includeSegNames())
                || stringContainsOneOf(seg.friendlyName() , matchingCriteria.includeSegNames())) {
            result.add(Operator.SEG_NAME_INCLUDE);
        }

        if (matchingCriteria.ediQualifier() == null || seg.containsQualifier(matchingCriteria.ediQualifier())) {
            result.add(Operator.QUALIFIER);
        }

        if (result.size() == Operator.values().length) {
            matchedSegs.add(seg);
        }

        // Children are searched even when the parent fails, so a nested segment can match under a
        // non-matching parent.
        for (EdiSeg child : seg.childSegs()) {
            matchSeg(child, matchedSegs, matchingCriteria);
        }
    }

    private boolean stringContainsOneOf(String s , Collection<String> stringsToCheck) {
        return StringUtils.containsAnyIgnoreCase(s , stringsToCheck.toArray(new String[0]));
    }

    public enum Operator {
        SEG_TYPE_INCLUDE ,
        SEG_TYPE_EXCLUDE ,
        SEG_NAME_INCLUDE ,
        LOOP_INCLUDE ,
        QUALIFIER;
    }

}
