package hdi.edi.parser;

import hdi.util.FormattingUtils;

import java.time.format.FormatStyle;

/**
 * Renders a simple element value as human-readable text.
 */
public class EltFormatter {

    /**
     * Qualifiers and elements with a described code entity read "desc (code)"; numbers, dates and
     * times use the FormattingUtils formats. A null value gives an empty string.
     */
    public String formatEltVal(Elt elt) {
        // Tested before the switch because every branch reads the value.
        if (elt.val() == null) {
            return "";
        }
        return switch (elt.dataType()) {
            case QUALIFIER -> FormattingUtils.formatDescCode(elt.valAsStr(), elt.qualifier().desc());
            // Currency amounts always get two decimals; other numbers keep their own scale.
            case BIG_DEC, DOUBLE -> elt.isCurrency()
                    ? FormattingUtils.formatAmountAsCurrency(elt.bigDecimalVal(), 2)
                    : FormattingUtils.formatNumberBasedOnIntrinsicScale(elt.bigDecimalVal());
            case DATE -> FormattingUtils.formatDateShort(elt.dateVal());
            case DATE_TIME -> FormattingUtils.formatDateTimeShort(elt.dateTimeVal());
            case TIME -> FormattingUtils.formatTemporal(elt.timeVal(), FormatStyle.SHORT, FormatStyle.SHORT);
            case DATE_INTERVAL -> FormattingUtils.formatDates(elt.datePair().date(), elt.datePair().dateTo(), false,
                    false, null);
            // Other types give the plain string, or "desc (code)" when a code entity is attached.
            default -> elt.codeEntity() != null
                    ? FormattingUtils.formatDescCode(elt.valAsStr(), elt.codeEntity().desc())
                    : elt.valAsStr();
        };
    }
}
