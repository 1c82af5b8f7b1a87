package hdi.edi.legacyparser;

import hdi.util.Loggers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Indexes every segment dictionary of the three transaction dictionaries for lookup by tag plus
 * code/qualifier, with a per-tag fallback.
 */
@Slf4j
public class EdiMeta implements Loggers {
    final private Map<String, SegmentDictionary> segsWithCodeOrQualifier = new HashMap<>();
    final private Map<String, SegmentDictionary> loopDependentSegs = new HashMap<>();
    final private Map<String, SegmentDictionary> segsByType = new HashMap<>();
    @Accessors(fluent = true)
    @Getter
    final private EdiDictionary ediDictionary;
    public static final Set<String> PREFIXES_TO_REMOVE = Set.of("billing_provider_");

    public static EdiMeta fromEdiDictionary(EdiDictionary ediDictionary) {
        return new EdiMeta(ediDictionary);
    }

    private EdiMeta(EdiDictionary ediDictionary) {
        this.ediDictionary = ediDictionary;
        populateFromEdiDictionary(ediDictionary);
    }

    /**
     * Order matters: for duplicate keys the first dictionary loaded wins, so professional entries
     * shadow institutional and dental ones.
     */
    private void populateFromEdiDictionary(EdiDictionary ediDictionary) {
        populateFromTranSpecificDictionary(ediDictionary.getProfDictionary());
        populateFromTranSpecificDictionary(ediDictionary.getInstDictionary());
        populateFromTranSpecificDictionary(ediDictionary.getDentDictionary());
    }

    private void populateFromTranSpecificDictionary(Map<String, SegmentDictionary> tranDictionary) {
        for (SegmentDictionary segDict : tranDictionary.values()) {
            putSegMetaInItsMap(segDict);
        }
    }

    /**
     * @param elts - elements from the seg line in the following format: seg ID [ elem1 composite1 [ subelem1 [ subelem2.. ]]...].
     *             For example, "GS", "HC", "1234567_XX_1.1.1"
     */
    public SegmentDictionary findSegDict(Iterable<String> elts, String loop) {
        // Only the first two elements are read: index 0 is the segment tag, index 1 the qualifier;
        // the loop argument is not used.
        int i = 0;
        String type = null;
        String codeOrQualifier = null;
        for (String elt : elts) {
            if (i == 0) {
                type = elt;
            } else if (i == 1) {
                codeOrQualifier = qualifierFromCompositeElement(elt);
                break;
            }
            ++i;
        }
        // An empty iterable leaves type null; with assertions off this reaches createSegmentKey
        // and fails there.
        assert type != null;
        return findSegDict(type, codeOrQualifier);
    }

    /**
     * Given an element which is either scalar or composite, return a qualifier value.
     * Scalar returns the entire value.
     * Composite only takes the first element before ':'.
     */
    private String qualifierFromCompositeElement(String elt) {
        // A scalar comes back whole, e.g. "HC:99213" gives "HC" and "41" gives "41"; a null
        // element stays null.
        return StringUtils.substringBefore(elt, ":");
    }

    public SegmentDictionary findSegDict(@NotNull String type, String codeOrQual) {
        // A null qualifier yields the bare tag key, which never matches segsWithCodeOrQualifier,
        // so the lookup goes straight to the per-tag fallback.
        String key = createSegmentKey(type, codeOrQual, null);
        SegmentDictionary segDict = segsWithCodeOrQualifier.get(key);
        // Returns null when neither the tag+qualifier key nor the tag alone is known.
        if (segDict == null) {
            segDict = segsByType.get(type);
            if (segDict != null) {
                //We fallback to the canonical segment representation
                ediParsingIssuesLogger.debug("Unknown segment {}*{}, using {} canonical representation", type, codeOrQual, type);
            }
        }
        return segDict;
    }

    private void putSegMetaInItsMap(SegmentDictionary segmentDictionary) {
        String type = segmentDictionary.getTag();
        String codeOrQual = StringUtils.stripToNull(segmentDictionary.getCode());
        String loop = StringUtils.stripToNull(segmentDictionary.getLoop());
        // Blank codes are stripped to null so whitespace-only codes are treated as loop-dependent
        // segments.
        if (codeOrQual != null) {
            String key = createSegmentKey(type, codeOrQual, null);
            putIntoMap(segsWithCodeOrQualifier, key, segmentDictionary);
            // The first coded dictionary for a tag becomes its canonical fallback, taken as is
            // without prefix stripping.
            segsByType.putIfAbsent(type, segmentDictionary);
        } else {
            //put into loopDependentSegs
            String key = createSegmentKey(type, null, loop);
            putIntoMap(loopDependentSegs, key, segmentDictionary);

            // A loop-dependent segment only becomes canonical when no dictionary for the tag
            // exists yet; it then gets renamed names.
            SegmentDictionary canonicalSegDict = segsByType.get(type);
            if (canonicalSegDict == null) {
                //Use a renamed Copy of the segmentDictionary and add it into segsByType map
                canonicalSegDict = makeNamesCanonical(segmentDictionary);
                segsByType.put(type, canonicalSegDict);
            }
        }
    }

    /**
     * Keys are upper-cased, e.g. ("nm1", "85", null) gives "NM1-85" and ("ref", null, "2010aa")
     * gives "REF!2010AA"; a qualifier takes precedence over a loop.
     */
    private String createSegmentKey(@NotNull String type, String codeOrQualifier, String loop) {
        StringBuilder key = new StringBuilder(type);
        if (codeOrQualifier != null) {
            key.append('-').append(codeOrQualifier);
        } else if (loop != null) {
            key.append('!').append(loop);
        }
        return StringUtils.toRootUpperCase(key.toString());
    }

    private void putIntoMap(Map<String, SegmentDictionary> segMap, String key, SegmentDictionary segDict) {
        SegmentDictionary existingSegDict = segMap.get(key);
        if (existingSegDict != null) {
            log.debug("Segment dictionary entry already exists: {}: {}", key, existingSegDict);
            // Loops are compared null-safely; two null loops count as equal.
            if (!StringUtils.equals(existingSegDict.getLoop(), segDict.getLoop())) {
                //We simply log the offending segdict, and keep the existing dict
                log.debug("Attempt to add a segment with the same key but with a diff loop. Existing/new:\n{}\n{}", existingSegDict, segDict);
            }
        } else {
            segMap.put(key, segDict);
        }
    }

    /**
     * Works on a copy so the original dictionary, still stored in the other maps, keeps its
     * prefixed names.
     */
    private SegmentDictionary makeNamesCanonical(SegmentDictionary segmentDictionary) {
        //canonicalize the names of the segdict and all of its elements
        //  e.g. billing_provider_tax_identification -> tax_identification
        SegmentDictionary canonicalSegDict = new SegmentDictionary(segmentDictionary);
        String nm = canonicalizeName(canonicalSegDict.getJsonName());
        canonicalSegDict.setJsonName(nm);
        // Element json names are rewritten in place; whether the copy shares element objects with
        // the original depends on the SegmentDictionary copy constructor.
        for (ElementWithChildrenDictionary eltDict : canonicalSegDict.elements) {
            //canonicalize element json names
            eltDict.jsonName(canonicalizeName(eltDict.getJsonName()));
        }
        return canonicalSegDict;
    }

    /**
     * Canonicalize the name by removing one of the defined prefixes
     */
    private String canonicalizeName(String name) {
        // Only the first matching prefix is removed, and only once, e.g. "billing_provider_name"
        // becomes "name".
        for (String prefix : PREFIXES_TO_REMOVE) {
            if (StringUtils.startsWith(name, prefix)) {
                name = StringUtils.removeStart(name, prefix);
                break;
            }
        }
        return name;
    }
}
