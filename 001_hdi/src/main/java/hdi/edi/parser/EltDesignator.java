package hdi.edi.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Parsed element reference such as "CLM05-1" (segment CLM, element 5, sub-element 1), "SV101-3-6",
 * "HI01-4", "PWK06" or a bare segment "CAS". Only the first entry of a comma list ("BPR11,TRN04")
 * is parsed. Missing parts are -1 and an unknown segment id gives a null segType.
 */
@Value
@Accessors(fluent = true)
public class EltDesignator {

    /**
     * Segment ids may contain digits (N3, SV1, CL1), so the id is taken as short as possible while
     * leaving one or two position digits before the end or a '-'/':' suffix: "N301" is N3 + 01.
     */
    private static final Pattern DESIGNATOR_PATTERN =
            Pattern.compile("^([A-Za-z][A-Za-z0-9]*?)(\\d{1,2})?(?:-(\\d+)\\S*|:\\S*)?$");

    String str;
    SegmentType segType;
    int pos;
    int subPos;

    public static EltDesignator fromString(String designatorStr) {
        String str = StringUtils.strip(designatorStr);
        String first = StringUtils.strip(StringUtils.substringBefore(str, ","));
        if (StringUtils.isEmpty(first)) {
            // str keeps the whole stripped input, other comma entries included.
            return new EltDesignator(str, null, -1, -1);
        }

        // Whole tag first, because the pattern alone would read "SV1" as segment SV, element 1,
        // and "N3" as segment N, element 3.
        SegmentType wholeSegType = SegmentType.fromTag(first);
        if (wholeSegType != null) {
            return new EltDesignator(str, wholeSegType, -1, -1);
        }

        Matcher matcher = DESIGNATOR_PATTERN.matcher(first);
        if (!matcher.matches()) {
            return new EltDesignator(str, null, -1, -1);
        }
        // Null for an unknown segment id, while pos and subPos are still filled in.
        SegmentType segType = SegmentType.fromTag(matcher.group(1));
        // "CLM05-1" gives pos 5 and subPos 1. Text after a ':' is ignored and leaves subPos at -1.
        int pos = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : -1;
        int subPos = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : -1;
        return new EltDesignator(str, segType, pos, subPos);
    }
}
