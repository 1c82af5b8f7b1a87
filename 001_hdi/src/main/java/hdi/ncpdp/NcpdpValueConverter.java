package hdi.ncpdp;

import hdi.edi.legacyparser.FieldMeta;
import hdi.edi.openedi.InputStandardType;
import hdi.edi.parserhelper.ParsingError;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class NcpdpValueConverter
{

    /**
     * Index in this string is the overpunch value: '{' and 'A'..'I' are positive 0..9, '}' and
     * 'J'..'R' are negative 0..9.
     */
    public static final String ALLOWED_NUMERIC_LAST_CHARS = "{ABCDEFGHI}JKLMNOPQR";

    /**
     * Returns null for null input; on a conversion failure it adds a ParsingError and returns the
     * raw string instead of throwing.
     */
    public Object parseValue(FieldMeta fieldMeta, String rawVal, List<ParsingError> errors)
    {
        if (rawVal == null)
            return null;

        if (fieldMeta.standard() == InputStandardType.NCPDP)
            // trailing spaces are not significant in NCPDP
            rawVal = StringUtils.stripEnd(rawVal, null);

        Object val;
        try
        {
            val = switch (fieldMeta.type())
            {
                case DECIMAL -> parseDecimal(fieldMeta, rawVal, errors);
                case NUMERIC -> parseNumeric(fieldMeta, rawVal, errors);
                case DATE -> parseDate(rawVal);
                default -> rawVal;
            };
        }
        catch (Exception exception)
        {
            // keep the rawVal and report an error
            String errorMsgFormat = "Error converting '%s' to %s";
            ParsingError error = new ParsingError(String.format(errorMsgFormat, rawVal, fieldMeta.type()));
            log.warn("Field '{}': {}", fieldMeta.name(), error.error());
            errors.add(error);
            val = rawVal;
        }

        return val;
    }


    /**
     * Leading zeros are stripped first, so an all-zero or blank value returns 0; a nonzero scale
     * gives an implied-decimal BigDecimal, otherwise an Integer.
     */
    private Number parseNumeric(FieldMeta fieldMeta, String rawVal, List<ParsingError> errors)
    {
        rawVal = StringUtils.stripStart(rawVal, "0");
        if (StringUtils.isBlank(rawVal))
            return 0;

        Number result;
        if (fieldMeta.scale() != null && fieldMeta.scale().intValue() != 0)
            result = convertStringToBigDecimal(rawVal, fieldMeta.scale());
        else
            result = Integer.parseInt(rawVal);

        return result;
    }

    private BigDecimal parseDecimal(FieldMeta fieldMeta, String rawVal, List<ParsingError> errors)
    {
        if (fieldMeta.standard() == InputStandardType.NCPDP)
            return parseNcpdpSignedOverpunch(rawVal, fieldMeta.scale(), errors);
        else
            return new BigDecimal(rawVal);
    }


    /**
     * Example: "00012E" with scale 2 becomes "125", i.e. 1.25; "12N" with scale 2 becomes -1.25.
     */
    private BigDecimal parseNcpdpSignedOverpunch(String rawVal, int scale, List<ParsingError> errors)
        // Convert a string with an 'overpunched' last number into a BigDecimal
    {
        rawVal = StringUtils.stripStart(rawVal, "0");
        if (StringUtils.isBlank(rawVal))
            return BigDecimal.ZERO;

        // check last char for alpha and correct it
        OverpunchInfo overpunchInfo = null;
        String lastChar = StringUtils.right(rawVal,1);
        // Any letter enters this branch, even one outside the allowed set.
        if (StringUtils.isAlpha(lastChar) ||
            StringUtils.containsIgnoreCase(ALLOWED_NUMERIC_LAST_CHARS, lastChar))
        {
            rawVal = StringUtils.substringBeforeLast(rawVal, lastChar);
            // An unrecognized last char throws, so parseValue reports an error and keeps the raw
            // value.
            overpunchInfo = overpunchCharToDigit(lastChar, errors);
            rawVal = rawVal + overpunchInfo.digit;
        }

        // Left-pad with zeros to accommodate the scale which determines
        //     the number of decimal digits to the right of the decimal point.
        // Add decimal point so scale after the decimal is correct.
        BigDecimal bd = convertStringToBigDecimal(rawVal, scale);

        // the sign is carried by the overpunched last char
        if (overpunchInfo != null && overpunchInfo.isNegative)
            bd = bd.negate();

        return bd;
    }

    /**
     * Pads to at least scale+1 digits so there is a digit before the point, e.g. "5" with scale 2
     * becomes "005", then "0.05".
     */
    private BigDecimal convertStringToBigDecimal(String numericString, int scale)
    {
        numericString = StringUtils.leftPad(numericString, scale+1, "0");

        // Insert a decimal point to the right of the scale number of digits.
        StringBuilder stringBuilder = new StringBuilder(numericString);
        int decimalPosition = numericString.length() - scale;
        stringBuilder.insert(decimalPosition, ".");

        BigDecimal number = new BigDecimal(stringBuilder.toString());
        return number.setScale(scale, RoundingMode.HALF_UP); // set after the decimal point
    }


    private OverpunchInfo overpunchCharToDigit(String lastChar, List<ParsingError> errors)
    {
        // Case is ignored, so lowercase letters map like their uppercase forms.
        int digit = StringUtils.indexOfIgnoreCase(ALLOWED_NUMERIC_LAST_CHARS, lastChar);
        if (digit < 0)
            throw new IllegalArgumentException(String.format("Not a valid numeric last character %s. Must be one of: %s", lastChar, ALLOWED_NUMERIC_LAST_CHARS));

        // '}' and 'J'..'R' mark a negative value with last digit 0..9
        boolean isNegative = false;
        if (digit >= 10)
        {
            isNegative = true;
            digit -= 10;
        }

        return new OverpunchInfo(digit, isNegative);
    }

    record OverpunchInfo(int digit, boolean isNegative) {}


    /**
     * Eight-digit year, month and day, e.g. "20240131"; uuuu is the proleptic year.
     */
    public static final DateTimeFormatter NCPDP_DATE_FORMAT = DateTimeFormatter.ofPattern("uuuuMMdd");

    // Throws if not parseable; parseValue reports the error.
    private LocalDate parseDate(String rawVal)
    {
        return LocalDate.parse(rawVal, NCPDP_DATE_FORMAT);
    }

}
