package hdi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@UtilityClass
public class FormattingUtils {
	
	/**
	 * Blank desc yields the code alone; otherwise the result is "desc (code)", or just desc when
	 * code is blank, since concat drops the brackets when either side is blank.
	 */
	public static String formatDescCode(String code, String desc) {
		String s = code;
		if (StringUtils.isNotBlank(desc)) {
			s = desc;
			s = concat(s, code, " (", ")");
		}
		return s;
	}

	/**
	 * Either side may be blank: "A1" and "Foo" give "A1 - Foo", a blank desc gives "A1", a blank
	 * code gives "Foo", both blank give "".
	 */
	public static String formatCodeDesc(String code, String desc) {
	    return concat(code, desc, " - ");
	}

	/**
	 * Blank parts are skipped, so the separator appears only between two non-blank parts; the
	 * result is never null.
	 */
	public static String concat(String s1, String s2, String sep) {
		String result = "";
		if (StringUtils.isNotBlank(s1)) {
			result = s1;
		}
		if (StringUtils.isNotBlank(s2)) {
			if (StringUtils.isNotBlank(result)) {
				result += sep;
			}
			result += s2;
		}
		return result;
	}

	/**
	 * before and after wrap s2 only when s1 is non-blank; a lone s2 is returned bare. A null
	 * before is appended as the text "null".
	 */
	public static String concat(String s1, String s2, String before, String after) {
		String result = "";
		if (StringUtils.isNotBlank(s1)) {
			result = s1;
		}
		if (after == null) {
			after = "";
		}
		if (StringUtils.isNotBlank(s2)) {
			if (StringUtils.isNotBlank(result)) {
				result += before + s2 + after;
			} else {
				result += s2;
			}
		}
		return result;
	}

	/**
	 * Generate a description line 
	 * @param desc  original string - can be empty
	 * @param props map of properties to expand onto the line - all non-blank values will be put into line
	 * @return new description line to replace the original.
	 */
	public static String formatPropsForDesc(String desc, Map<String, String> props) {
		// Throws on a null map. Entries are appended in the map's iteration order, so an unordered
		// map gives an unordered line.
		for (Map.Entry<String, String> prop:props.entrySet()) {
			if (StringUtils.isNotBlank(prop.getValue())) {
				if (StringUtils.isNotBlank(desc)) {
					desc += "; ";
				}
				String propName = StringUtils.strip(prop.getKey());
				// Keys may already end with a colon; this avoids doubling it, so "Size" and
				// "Size:" both become "Size: ".
				if (!StringUtils.endsWith(propName, ":")) {
					propName = propName + ":";
				}
				propName = propName + " ";
				desc += propName + StringUtils.strip(prop.getValue());
			}
		}
		return desc;
	}

	public static String encloseInParen(String s) {
		if (s == null) {
			return null;
		}
		return "(" + s + ")";
	}

	public static String encloseInParen(int i) {
		return encloseInParen(Integer.toString(i));
	}
	
	/**
	 * Formats the number with a scale of 2.
	 */
	public static String formatNumber(Number number) {
		return formatNumber(number, 2);
	}

	public static String formatNumber(Number number, int scale) {
		return formatIntLongBigDec(number, scale, false);
	}

	/**
	 * Return a string representation of the value, formatting numbers using the given scale
	 * and dates in short style
	 * 
	 * @param val		Number, date or other object
	 * @return			Formatted string (number or other)
	 */
	public static String formatValue(Object val, int scale) {
		// Numbers use currency formatting here, so a BigDecimal 5 with scale 2 gives "$5.00",
		// while Integer and Long get only grouping.
		String formattedValue = (val == null) ? "" : val.toString();
		if (val instanceof Number) {
			formattedValue = FormattingUtils.formatNumberOrCurrency((Number)val, scale);
		}
		if (val instanceof LocalDate) {
			formattedValue = FormattingUtils.formatDateShort((LocalDate) val);
		}
		return formattedValue;
	}

	/**
	 * Take a number which may be Integer, BigDecimal, etc and output it
	 * as a formatted string. Set scale to -1 if you don't want to force a scale
	 */
	public static String formatNumberOrCurrency(Number number, int scale) {
		return formatIntLongBigDec(number, scale, true);
	}
	
	/**
	 * Private use only
	 * 
	 * @param isFormatAsCurrency	if set to true, will format as currency
	 */
	private static String formatIntLongBigDec(Number number, int scale, boolean isFormatAsCurrency) {
		String formattedValue;
		// A null number gives "0" rather than "", unlike the single-type formatters below.
		if (number == null) {
			formattedValue = "0";
		} else if (number instanceof Integer) {
			formattedValue = formatInt((Integer) number);
		} else if (number instanceof Long) {
			formattedValue = formatLong((Long) number);
		} else if (number instanceof BigDecimal) {
			BigDecimal bigDecimal = (BigDecimal) number;
			if (isFormatAsCurrency) {
				formattedValue = formatAmountAsCurrency(bigDecimal, scale);
			} else {
				formattedValue = formatAmount(bigDecimal, scale);
			}
		} else {
			// Doubles, floats and other Number types fall through to toString, so scale and
			// currency are ignored for them.
			formattedValue = number.toString();
		}
		return formattedValue;
	}

	public static String formatAmountAsCurrency(BigDecimal amount) {
		return formatAmountAsCurrency(amount, -1);
	}

	/**
	 * Will only set scale when scale is 0 or higher
	 */
	public static String formatAmountAsCurrency(BigDecimal amount, int scale) {
		if (amount == null) {
			return "";
		}

		// Locale is fixed to US, so the output always carries a dollar sign whatever the JVM
		// default locale is.
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		// A negative scale keeps the currency instance's own digit count, for example "$1,234.50".
		if (scale >= 0) {
			format.setMinimumFractionDigits(scale);
			format.setMaximumFractionDigits(scale);
			format.setRoundingMode(RoundingMode.HALF_UP);
		}
		return format.format(amount);
	}

	public static String formatAmount(BigDecimal amount, int scale) {
		if (amount == null) {
			return "";
		}

		// A negative scale falls back to two places here, unlike the currency variant.
		if (scale < 0) {
			scale = 2;
		}

		// Uses the default locale, so grouping and decimal marks depend on the JVM; 1234.5 with
		// scale 2 gives "1,234.50" in a US locale.
		NumberFormat format = NumberFormat.getInstance();
		format.setMinimumFractionDigits(scale);
		format.setMaximumFractionDigits(scale);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(amount);
	}

	/**
	 * The scale will be automatically calculated based on the trailing zeros.
	 */
	public static String formatNumberBasedOnIntrinsicScale(Number number) {
		if (number == null) {
			return "";
		}

		BigDecimal bigDecVal;
		if (number instanceof BigDecimal) {
			bigDecVal = (BigDecimal) number;
		} else {
			bigDecVal = new BigDecimal(number.toString());
		}

		// Remove trailing zeros up to decimal point
		bigDecVal = NumbersUtils.removeTrailingZerosUpToDecimal(bigDecVal);

		return formatAmount(bigDecVal, bigDecVal.scale());
	}

	public static String formatInt(Integer intVal) {
		if (intVal == null) {
			return "";
		}
		NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
		return format.format(intVal);
	}

	public static String formatLong(Long intVal) {
		if (intVal == null) {
			return "";
		}
		NumberFormat format = NumberFormat.getIntegerInstance(Locale.US);
		return format.format(intVal);
	}
	
	public static String formatCount(Long val, String label) {
		// A null val gives an empty count followed by a space and the label.
		return formatLong(val) + " " + WordStringUtils.pluralize(label, val);
	}

	public static String formatPercentage(BigDecimal val, int decimalPlaces) {
		// Throws on a null val. Plain toString is used, so 12.345 with 2 places gives "12.35%"
		// without grouping.
		val = val.setScale(decimalPlaces, RoundingMode.HALF_UP);
		return val + "%";
	}
	
	public static String formatDateLong(LocalDate date) {
		if (date == null) {
			return null;
		}
		return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
	}

	public static String formatDateFull(LocalDate date) {
		if (date == null) {
			return null;
		}
		return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL));
	}
	
	public static String formatDateMedium(LocalDate date) {
		if (date == null) {
			return null;
		}
		return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
	}

	public static String formatDateShort(LocalDate date) {
		if (date == null) {
			return null;
		}
		return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
	}

	public static String formatDateTimeMedium(LocalDateTime dateTime) {
		if (dateTime == null) {
			return null;
		}
		return dateTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM));
	}

	public static String formatDateTimeShort(LocalDateTime dateTime) {
		if (dateTime == null) {
			return null;
		}
		// A LocalDateTime here passes the Temporal branch, formatting both date and time in short
		// style.
		return FormattingUtils.formatTemporal(dateTime, null, FormatStyle.SHORT, FormatStyle.SHORT);
	}
	

	/**
	 * 
	 * @param from	start date 
	 * @param to	end date - if null or equal to "from", will only format "from" date
	 */
	public static String formatTemporal(Temporal from, Temporal to, FormatStyle dateFormatStyle, FormatStyle timeFormatStyle) {
		
		String formatted = formatTemporal(from, dateFormatStyle, timeFormatStyle);
		
		// Uses equals, so a "to" of a different type than "from" is always appended.
		if (to != null && !to.equals(from)) {
			formatted += " - " + formatTemporal(to, dateFormatStyle, timeFormatStyle);
		}
		
		return formatted;

	}
	
	/**
	 * Formats a LocalDate, LocalDateTime or LocalTime with the given styles; other types give an empty string.
	 * 
	 * @param temporal	value to format
	 * @param dateFormatStyle	style of the date part
	 * @param timeFormatStyle	style of the time part
	 */
	public static String formatTemporal(Temporal temporal, FormatStyle dateFormatStyle, FormatStyle timeFormatStyle) {

		String formatted = "";
		
		// Any other Temporal, such as an Instant or ZonedDateTime, falls through to the empty
		// string.
		if (temporal instanceof LocalDate) {
			LocalDate date = (LocalDate) temporal;
			formatted = date.format(DateTimeFormatter.ofLocalizedDate(dateFormatStyle));
		} else if (temporal instanceof LocalDateTime) {
			LocalDateTime dateTime = (LocalDateTime) temporal;
			formatted = dateTime.format(DateTimeFormatter.ofLocalizedDateTime(dateFormatStyle, timeFormatStyle));
		} else if (temporal instanceof LocalTime) {
			LocalTime time = (LocalTime) temporal;
			formatted = time.format(DateTimeFormatter.ofLocalizedTime(timeFormatStyle));
		}

		return formatted;

	}

	/**
	 * Given the dates of an interval will create a string representation of the period, like "from - to (x days)",
	 * with both dates in short style. For a NULL start date returns empty.
	 * If "to" is null or equal to "from", only the start date is formatted.
	 * 
	 * @param from	start date 
	 * @param to	end date - if null or equal to "from", will only format "from" date
	 * @param withDayCount if set to true, will append "(x days)" to the formatted interval
	 * @param withAge if set to true, will format a single date in medium style and append "(x years old)"
	 * @param ageOnThisDate date the age is calculated on - today if null
	 */
	public static String formatDates(LocalDate from, LocalDate to, boolean withDayCount, boolean withAge, LocalDate ageOnThisDate) {
		if (from == null) {
			return "";
		}
		// A null or equal end collapses to a single date, and only then can the age suffix apply.
		if (to == null || from.equals(to)) {
			
			String formattedDate = FormattingUtils.formatDateShort(from);
			
			if (withAge) {
				formattedDate = FormattingUtils.formatDateMedium(from);
				if (ageOnThisDate == null) {
					ageOnThisDate = LocalDate.now();
				}
				Integer age = DateUtils.age(from, ageOnThisDate);
				formattedDate += " (" + age + " " + WordStringUtils.pluralize("year", age) + " old)";
			}

			return formattedDate;
		}
		String d1 = FormattingUtils.formatDateShort(from);
		String d2 = FormattingUtils.formatDateShort(to);
		String s = d1 + " - " + d2;
		
		if (withDayCount) {
			// Both ends are counted: the 1st to the 3rd gives 3 days. A "to" before "from" gives
			// zero or a negative count with the "day" label.
			long numberOfDays = ChronoUnit.DAYS.between(from, to) + 1;
			String days = numberOfDays > 1 ? "days" : "day";
			s += " (" + numberOfDays + " " + days + ")";
		}
		
		return s;
	}

	/**
	 * Will convert any enum constant to a nice text for 
	 * user to read. NULL returns empty.
	 */
	public static String enumToString(Enum<?> enumInstance) {
		if (enumInstance == null) {
			return "";
		}
		// Uses name() rather than toString, so IN_PROGRESS becomes "In progress".
		var text = enumInstance.name();
		text = StringUtils.replaceChars(text, '_', ' ');
		text = StringUtils.capitalize(StringUtils.toRootLowerCase(text));
		return text;
	}

	public static String formatCategoriesPath(String... catLevels) {
		// List.of throws if any element is null, so null levels must use the Collection overload,
		// which skips blanks.
		return formatCategoriesPath(List.of(catLevels));
	}

	/**
	 * Generate a single category path string out of the given categories
	 */
	public static String formatCategoriesPath(Collection<String> catLevels) {
		List<String> catLevelsToJoin = new ArrayList<>();
		for (String catLevel : catLevels) {
			if (StringUtils.isNotBlank(catLevel)) {
				catLevelsToJoin.add(catLevel);
			}
		}
		return StringUtils.join(catLevelsToJoin, " / ");
	}

}
