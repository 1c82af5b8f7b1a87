/*
 * Static string helpers that turn element and segment names into display or key forms and adjust
 * legacy element names by segment type.
 */
package hdi.edi.parser;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

@UtilityClass
public class NameUtils {

    /**
     * Underscores become spaces and each word is capitalized with the rest lowercased, so
     * patient_name gives Patient Name.
     */
    public static String capitalize(String name) {
        String nm = StringUtils.replace(name, "_", " ");
        return WordUtils.capitalizeFully(nm);
    }

    /**
     * Removes every line break, but strips quotes and spaces only from the two ends.
     */
    public static String cleanName(String nm) {
        nm = StringUtils.remove(nm, '\n');// clean of new lines etc.
        nm = StringUtils.remove(nm, '\r');// clean of new lines etc.
        // clean orphan quotes
        return StringUtils.strip(nm, "\"' ");
    }

    /**
     * Indexes 1 and below return the name unchanged and 2 gives name_2, which are the suffixes
     * getRepeating looks up.
     */
    public static String nameWithIndex(String nm, int i) {
        if (i <= 1) {
            return nm;
        }
        return nm + "_" + i;
    }

    /**
     * date_service_date becomes service_date, while date_code is unchanged.
     */
    public static String cleanSegmentName(String nm) {
        nm = cleanName(nm);
        if (StringUtils.startsWith(nm, "date_") && StringUtils.endsWithAny(nm, "date", "dates", "date_hour")) {
            nm = StringUtils.removeStart(nm, "date_");
        }

        return nm;
    }

        
    // make sure some names are not used in EDI, these names will be adjusted
    String fixupLegacyName(EdiSeg seg, String eltName) {
        // Lombok @UtilityClass makes this static. Branches are tried in order and only the first
        // match applies. eltName must be non-null when the segment type is NTE, REF, AMT or HI. In
        // HI, health_care_code_information_2 becomes the segment name followed by _2.
        if (seg.type()==SegmentType.NTE && eltName.endsWith("note_text")) {
            eltName = seg.name();
        } else if (seg.type() == SegmentType.REF && eltName.endsWith("referral_number")) {
            eltName = seg.name();
        } else if (seg.type()==SegmentType.AMT && eltName.startsWith("patient_amount_paid")) {
            eltName = "patient_amount_paid";
        } else if (StringUtils.equalsIgnoreCase("date_time_period_format_qualifier", eltName)) {
            eltName = "date_time_period_format";
        } else if (seg.type()==SegmentType.HI) {
            if (StringUtils.equalsIgnoreCase("patient_reason_for_visit", eltName)) {
                eltName = eltName + "_code";
            } else if (eltName.startsWith("health_care_code_information")) {
                eltName = seg.name() + StringUtils.substringAfter(eltName, "health_care_code_information");
                
            }
        }
        return eltName;
    }

}
