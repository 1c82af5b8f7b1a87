package hdi.util;

import java.math.BigDecimal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class NumbersUtils {
	
	/**
	 * Calculate and return a BigDecimal of a percentage between part and total
	 * 
	 * @param part
	 * @param total
	 * @return
	 */
	public static BigDecimal calcPercentage(Number part, Number total) {
		log.debug("Calculating %%, total {}, part {}", total, part);
		// Computes in float, so the result carries float error, for example 1/3 becomes
		// 33.333332...
		float result = ((part.floatValue() * 100.0f) / total.floatValue());
		BigDecimal bg;
		try {
	        // Dividing by zero gives Infinity or NaN, which the constructor rejects, so zero is
	        // returned instead.
	        bg = new BigDecimal(result);
	    } catch (NumberFormatException numberFormatException) {
	        log.warn("Big decimal exception: {}, {}", part, total);
	        bg = BigDecimal.ZERO;
	    }
		return bg;
	}

	/**
	 * Will convert a number which is assumed to be of numeric type (integer, BigDecimal, etc) to BigDecimal zero
	 * if the input is null. Note that you will get a non-null result
	 * even if the input is null, but will know how to cast it if necessary
	 * on the output.
	 * 
	 * @param val
	 * @return
	 */
	public static Number nullToZero(Number val) {
		if (val != null) {
			return val;
		}
		return BigDecimal.ZERO; 
	}
	
	/**
	 * Subtract numbers and return a BigDecimal rather than a Number, because we cannot reliably subtract
	 * numbers because Number doesn't have arithmetic operators, that's why.
	 * 
	 * @param from
	 * @param what
	 * @return
	 */
	public static BigDecimal subtract(Number from, Number what) {
		BigDecimal fromBg = convertToBigDecimal(from);
		BigDecimal whatBg = convertToBigDecimal(what);
		return fromBg.subtract(whatBg);
	}

	/**
	 * Converts number to BigDecimal.
	 * 
	 * @param number
	 * @return
	 */
	public static BigDecimal convertToBigDecimal(Number number) {
        if (number == null) {
            return BigDecimal.ZERO;
        }
        if (number instanceof BigDecimal) {
            return (BigDecimal) number; 
        } else if (number instanceof Integer) {
            return new BigDecimal(number.intValue());
        } else if (number instanceof Long) {
            return new BigDecimal(number.longValue());
        } else if (number instanceof Double) {
            // valueOf uses Double's decimal string, so 0.1 gives exactly 0.1 rather than the
            // binary expansion.
            return BigDecimal.valueOf(number.doubleValue());
        } else {
            // Float, Short and other Number types are rejected rather than guessed.
            throw new IllegalArgumentException("Don't know how to convert number of type " 
                    + number.getClass().getName());
        }
    }
	
	/**
	 * The trailing zeros are not significant in a decimal value and can be truncated. Return the number
	 * with as much decimal resolution  as possible, but not more than necessary.
	 * @param value
	 * @return
	 */
	public static BigDecimal removeTrailingZerosUpToDecimal(BigDecimal value) {
		if (value == null) {
			return null;
		}
		// The toPlainString round trip drops the negative scale that stripTrailingZeros gives, so
		// 100 keeps scale 0 rather than 1E+2.
		return new BigDecimal(value.stripTrailingZeros().toPlainString());
	}
	
	/**
	 * Parses the given number string and uses the scale value to decide where the decimal point should be.
	 * The number string may fully include a decimal point, in which case the input will be returned
	 * as-is. If the decimal point does not exist, it's put into the string according to the scale value.
	 * 
	 * Throws exceptions on null/empty input or negative scale.
	 * 
	 * @param numberString
	 * @param scale
	 * @return A BigDecimal representation of the input number string. 
	 */
	public static BigDecimal convertToBigDecimalAccordingToScale(String numberString, int scale) {
	    if (numberString == null || numberString.isEmpty()) {
	        throw new IllegalArgumentException("Input string cannot be null or empty.");
	    }
	    if (scale < 0) {
	        throw new IllegalArgumentException("Scale cannot be negative.");
	    }

	    BigDecimal value = new BigDecimal(numberString);
	    // An integer string is scaled: "12345" with scale 2 gives 123.45. Exponent forms such as
	    // "1E3" also have no dot and get shifted.
	    if (!StringUtils.contains(numberString, ".")) {
	    	value = value.movePointLeft(scale);
	    }
	    
	    return value;
	}	
	
}
