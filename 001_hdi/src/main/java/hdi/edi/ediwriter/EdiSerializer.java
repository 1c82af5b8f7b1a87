/*
 * Turns EdiSeg objects into X12 text. Each segment is written as its type, then its elements
 * sorted by position with enough separators to leave gaps empty, then the segment terminator.
 * Composite elements recurse with the component separator. Values are formatted according to their
 * data type and then padded and truncated to the element's widths. The separators can be replaced,
 * and EdiWriter sets them from the ISA.
 */
package hdi.edi.ediwriter;

import hdi.edi.parser.DataType;
import hdi.edi.parser.DatePair;
import hdi.edi.parser.EdiDateUtils;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;
import hdi.util.NumbersUtils;

import java.io.Writer;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Accessors(fluent = true)
public class EdiSerializer {
	@Getter @Setter private EdiSeparators separators = EdiSeparators.DEFAULT_EDI_SEPARATORS;
	@Getter @Setter private boolean isNewLineSegmentTermination = true;

	@SneakyThrows
	public int serialize(List<EdiSeg> segs, Writer writer) {
		// Only non-null segments are written and counted, and EdiWriter adds the returned count to
		// the SE segment count.
		int segCount = 0;
		for (EdiSeg seg : segs) {
			if (seg != null) {
				String segStr = serialize(seg);
				writer.write(segStr);
				if (isNewLineSegmentTermination) writer.write(System.lineSeparator());
			  segCount++;
			}
		}
		return segCount;
	}

	public String serialize(EdiSeg seg) {
		StringBuilder buf = new StringBuilder();

		buf.append(seg.type());
		serialize(buf, seg.eltSet(),separators.elementSeparator());
		buf.append(separators.segmentTerminator());

		return buf.toString();
	}

	private void serialize(StringBuilder buf, EltSet eltSet, String separator) {
		// Sorting reorders the element list in place. An element whose position equals the
		// previous written one is skipped, and because currentPos starts at 0, an element at
		// position 0 is always skipped.
		eltSet.elts().sort(Comparator.comparingInt(Elt::position));
		int currentPos = 0;
		for (Elt elt : eltSet.elts()) {
			if (elt.position() == currentPos) {
				String segType = eltSet.parentSeg()!=null?eltSet.parentSeg().typeAsString():"null";
				log.debug("Segment {}: Duplicate element {} in position {}",segType,elt.name(),elt.position());
				continue;
			}
			serialize(buf, currentPos, elt, eltSet, separator);
			currentPos = elt.position();
		}
	}

	private void serialize(StringBuilder buf, int currentPos, Elt elt,EltSet parentEltSet,String separator) {
		// Separators fill the gap since the last written position. For example, elements at 1 and
		// 3 give CLM*a**c.
		int numberOfSeps = elt.position() - currentPos;

		// The outer call has already written the element separator before a composite, so the
		// first component needs one fewer. A composite at 5 after element 1 gets four element
		// separators, then its component 1 gets none and component 2 gets one component separator.
		if (separator.equals(separators.componentElementSeparator()) && StringUtils.endsWith(buf.toString(),separators.elementSeparator())) {
			numberOfSeps--;
		}

		String seps = StringUtils.repeat(separator, numberOfSeps);
		buf.append(seps);

		if (elt.dataType() == DataType.ELT_SET) {
			serialize(buf, elt.eltSet(), separators.componentElementSeparator());
		} else {
			// valAsStr is the default text; the date and time types replace it below, while INT
			// keeps it.
			String val = elt.valAsStr();

			String padChar = " ";

			if (elt.dataType() == DataType.DATE) {
				// ISA dates use their own format; all other segments use
				// EdiDateUtils.localDateToStr.
				if (parentEltSet.parentSeg() != null && parentEltSet.parentSeg().type() == SegmentType.ISA) {
					val = elt.dateVal().format(EdiDateUtils.EDI_ISA_DATE_FORMAT);
				} else {
					val = EdiDateUtils.localDateToStr(elt.dateVal());
				}
			} else if (elt.dataType() == DataType.TIME) {
				val = EdiDateUtils.localTimeToStr(elt.timeVal());
			} else if (elt.dataType() == DataType.DATE_TIME) {
				val = EdiDateUtils.localDateTimeToStr(elt.dateTimeVal());
			} else if (elt.dataType() == DataType.DATE_INTERVAL) {
				DatePair datePair = elt.datePair();
				// An interval is written as the start date, a hyphen, then the end date.
				val = EdiDateUtils.localDateToStr(datePair.date())+"-"+EdiDateUtils.localDateToStr(datePair.dateTo());
			} else if (elt.dataType() == DataType.INT) {
				// Integers are padded with leading zeros and everything else with trailing spaces
				// (X12 left-justifies text, e.g. ISA06), but only when a minimum width is set.
				padChar = "0";
			} else if (elt.dataType() == DataType.BIG_DEC) {
				val = NumbersUtils.removeTrailingZerosUpToDecimal(elt.bigDecimalVal()).toString();
			}

			// A negative minimum width disables padding, and padding never shortens a value. For
			// example, INT 5 with width 3 gives 005.
			if (elt.minWidth() >= 0) {
				val = padChar.equals("0") ? StringUtils.leftPad(val, elt.minWidth(), padChar) : StringUtils.rightPad(val, elt.minWidth());
			}

			// Truncation keeps the leading characters, so ABCDEF with a maximum of 4 gives ABCD.
			if (elt.maxWidth() >= 0 && val.length() > elt.maxWidth()) {
				val = val.substring(0,elt.maxWidth());
			}

			buf.append(val);
		}
	}
}
