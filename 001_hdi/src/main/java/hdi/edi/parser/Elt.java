/*
 * Holds one EDI element value and turns raw input into typed values. The factories build an
 * element, then populateVal converts a string to a date when the preceding qualifier is a date
 * format, resolves string codes to qualifiers through a resolver shared by all elements, and
 * otherwise sets the data type from the value's runtime class. A composite value links its set
 * back to this element, and a list becomes one single-element set per item. The typed accessors
 * and toJsonNode read val according to that data type.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.codeent.CodeEntity;
import hdi.edi.legacyparser.EltValHolder;
import hdi.edi.qualifier.EdiQualifier;
import hdi.edi.qualifier.QualifierResolver;
import hdi.model.enumtype.DateFormatType;
import hdi.util.Loggers;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * One parsed (or to be written) element. A simple value, a composite (ELT_SET) or a repeated
 * element (LIST, one EltSet per repetition holding a single element named "value").
 */
@Getter
@Accessors(fluent = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Elt {

    /**
     * One resolver for all elements; populateVal uses it only for string values in a set that has
     * a parent segment.
     */
    private static final QualifierResolver QUALIFIER_RESOLVER = new QualifierResolver();

    /**
     * Key under which the parent set's JSON holds this element, and the name passed to the
     * qualifier resolver.
     */
    String name;
    /**
     * 1-based element position within the segment, or within the composite for a sub-element.
     */
    @Setter
    int position;
    /**
     * Slot in the owning EltSet's list, set by EltSet.add.
     */
    @Setter
    int index;
    @Setter
    int parentPosition;
    /**
     * Stays STR when the value is null, since no branch of populateVal matches a null.
     */
    DataType dataType = DataType.STR;
    /**
     * For a QUALIFIER this stays the raw code; the resolved enum is in qualifier.
     */
    Object val;
    /**
     * Set only when the resolver recognised the code; null otherwise.
     */
    EdiQualifier qualifier;
    /**
     * Children of a composite; null for any other element.
     */
    EltSet eltSet;
    /**
     * One set per repetition of a LIST; null for any other element.
     */
    List<EltSet> eltSets;
    @Setter
    CodeEntity codeEntity;
    @Setter
    String rawEdiString;
    @Setter
    String ncpdpId;
    @Setter
    boolean isDerived;
    /**
     * When already true before populateVal, date conversion is skipped and the raw string is kept.
     */
    @Setter
    boolean isFailedConversion;
    @Setter
    boolean isFixedWidth;
    @Setter
    boolean isCurrency;
    /**
     * -1 means no limit; EdiSerializer pads to minWidth and cuts to maxWidth.
     */
    @Setter
    int minWidth = -1;
    @Setter
    int maxWidth = -1;

    /**
     * A copy of the other element under a new name.
     */
    public Elt(String name, Elt other) {
        // Shallow copy: the child sets are shared, not copied, and their parent element is left as
        // it was.
        this.name = name;
        position = other.position;
        index = other.index;
        parentPosition = other.parentPosition;
        dataType = other.dataType;
        val = other.val;
        qualifier = other.qualifier;
        eltSet = other.eltSet;
        eltSets = other.eltSets;
        codeEntity = other.codeEntity;
        rawEdiString = other.rawEdiString;
        ncpdpId = other.ncpdpId;
        isDerived = other.isDerived;
        isFailedConversion = other.isFailedConversion;
        isFixedWidth = other.isFixedWidth;
        isCurrency = other.isCurrency;
        minWidth = other.minWidth;
        maxWidth = other.maxWidth;
    }

    /**
     * @param prevQualifier the qualifier of the element right before this one; a date format
     *                      qualifier (D8, RD8, DT, TM) turns this value into a date, date pair,
     *                      date-time or time
     */
    public static Elt fromEltHolder(EltSet eltSet, EltValHolder valHolder, EdiQualifier prevQualifier,
            EdiParsingResults parsingResults) {
        Elt elt = new Elt();
        // Name and position come from the element metadata: its JSON name and its index.
        elt.name = valHolder.eltMeta().getJsonName();
        elt.position = valHolder.eltMeta().getIndex();
        elt.rawEdiString = valHolder.rawValue();
        // Must be set before populateVal, which skips date conversion for a value that already
        // failed to convert.
        elt.isFailedConversion = valHolder.isFailedConversion();
        elt.populateVal(eltSet, valHolder.value(), prevQualifier, parsingResults, valHolder);
        return elt;
    }

    public static Elt fromSimpleVal(EltSet eltSet, String name, Object val, EdiQualifier prevQualifier) {
        // Without parsing results a failed date conversion is only logged, not recorded as a
        // parsing issue.
        return create(eltSet, name, val, prevQualifier, null, null);
    }

    /**
     * The value holder and parsing results are only used to report a failed date conversion.
     */
    public static Elt fromSimpleVal(EltSet eltSet, String name, String val, EdiQualifier prevQualifier,
            EdiParsingResults parsingResults, EltValHolder valHolder) {
        return create(eltSet, name, val, prevQualifier, parsingResults, valHolder);
    }

    /**
     * Without an element set no qualifier is resolved; the value type alone sets the data type.
     */
    public static Elt fromSimpleVal(String name, Object val) {
        // With no set and no previous qualifier, neither qualifier resolution nor date conversion
        // happens.
        return fromSimpleVal(null, name, val, null);
    }

    public static Elt fromEltSet(String name, EltSet eltSet) {
        Elt elt = new Elt();
        elt.name = name;
        // No parent set is passed; an EltSet value only becomes an ELT_SET whose set points back
        // to this element.
        elt.populateVal(null, eltSet, null, null, null);
        return elt;
    }

    private static Elt create(EltSet eltSet, String name, Object val, EdiQualifier prevQualifier,
            EdiParsingResults parsingResults, EltValHolder valHolder) {
        Elt elt = new Elt();
        elt.name = name;
        // The raw EDI string is kept only for string input.
        if (val instanceof String s) {
            elt.rawEdiString = s;
        }
        elt.populateVal(eltSet, val, prevQualifier, parsingResults, valHolder);
        return elt;
    }

    private void populateVal(EltSet parentEltSet, Object rawVal, EdiQualifier prevQualifier,
            EdiParsingResults parsingResults, EltValHolder valHolder) {
        Object v = rawVal;
        // Only a string after a date format qualifier is converted; a failed conversion returns
        // the same string, which still goes on to qualifier resolution.
        if (v instanceof String s && prevQualifier instanceof DateFormatType dateFormat && !isFailedConversion) {
            v = convertDate(s, dateFormat, parsingResults, valHolder);
        }

        // Runs after date conversion, so only values still strings are tried as qualifier codes,
        // and only when the set belongs to a segment.
        if (v instanceof String s && parentEltSet != null && parentEltSet.parentSeg() != null) {
            EdiQualifier resolved = QUALIFIER_RESOLVER.resolveEnums(parentEltSet.parentSeg(), name, s);
            if (resolved != null) {
                // val keeps the raw code and the enum goes to qualifier; returning here skips the
                // type classification below.
                val = s;
                qualifier = resolved;
                dataType = DataType.QUALIFIER;
                return;
            }
        }

        // The data type follows the runtime class; any other non-null value becomes OBJ.
        val = v;
        if (v instanceof String) {
            dataType = DataType.STR;
        } else if (v instanceof Integer) {
            dataType = DataType.INT;
        } else if (v instanceof BigDecimal) {
            dataType = DataType.BIG_DEC;
        } else if (v instanceof Double) {
            dataType = DataType.DOUBLE;
        } else if (v instanceof LocalDate) {
            dataType = DataType.DATE;
        } else if (v instanceof LocalTime) {
            dataType = DataType.TIME;
        } else if (v instanceof LocalDateTime) {
            dataType = DataType.DATE_TIME;
        } else if (v instanceof DatePair) {
            dataType = DataType.DATE_INTERVAL;
        } else if (v instanceof EltSet childEltSet) {
            dataType = DataType.ELT_SET;
            // The child set is linked back to this element so it can reach its parent.
            eltSet = childEltSet;
            childEltSet.parentElt(this);
        } else if (v instanceof List<?> items) {
            dataType = DataType.LIST;
            eltSets = new ArrayList<>();
            // Each item is wrapped in a new set under the same segment, named RAW_VALUE_NAME at
            // position 1; items get no previous qualifier, so no date conversion, but a string
            // item can still resolve as a qualifier.
            EdiSeg seg = parentEltSet != null ? parentEltSet.parentSeg() : null;
            for (Object item : items) {
                EltSet itemEltSet = new EltSet(seg);
                itemEltSet.parentElt(this);
                itemEltSet.add(fromSimpleVal(itemEltSet, EltSet.RAW_VALUE_NAME, item, null).position(1));
                eltSets.add(itemEltSet);
            }
        } else if (v != null) {
            dataType = DataType.OBJ;
        }
    }

    /**
     * Returns the string unchanged, flagged as a failed conversion, when it is not a valid value
     * for the format.
     */
    private Object convertDate(String s, DateFormatType dateFormat, EdiParsingResults parsingResults,
            EltValHolder valHolder) {
        // Parsed from the stripped text; the message and the returned value keep the original
        // string.
        String str = StringUtils.strip(s);
        try {
            return switch (dateFormat) {
                case DATE -> EdiDateUtils.localDateFromStr(str);
                case DATE_PERIOD -> {
                    // Without a hyphen the result is a single LocalDate, not a DatePair; "A-B"
                    // gives a pair of both dates and "A-" a pair with a null end date, splitting
                    // at the first hyphen.
                    if (!str.contains("-")) {
                        yield EdiDateUtils.localDateFromStr(str);
                    }
                    String dateTo = StringUtils.substringAfter(str, "-");
                    yield new DatePair(EdiDateUtils.localDateFromStr(StringUtils.substringBefore(str, "-")),
                            StringUtils.isBlank(dateTo) ? null : EdiDateUtils.localDateFromStr(dateTo));
                }
                case DATE_TIME -> EdiDateUtils.localDateTimeFromStr(str);
                case TIME -> EdiDateUtils.localTimeFromStr(str);
            };
        } catch (DateTimeException e) {
            // Flagged so readers can tell the value is unconverted text.
            isFailedConversion = true;
            // The metadata's designator names the element when a holder exists; otherwise the
            // element name is used.
            String designator = valHolder != null ? valHolder.eltMeta().getDesignatorNameForLogging() : name;
            String msg = String.format("Element: %s: Unable to convert %s to %s (format qualifier %s)",
                    designator, s, dateFormat.desc(), dateFormat.ediValue());
            // An issue is recorded with segment and line number only when both results and holder
            // exist; otherwise the message is only logged.
            if (parsingResults != null && valHolder != null) {
                ParsingIssue parsingIssue = new ParsingIssue(valHolder.segmentNumber(), msg)
                        .lineNumber(valHolder.lineNumber());
                parsingResults.addParsingIssue(parsingIssue);
                Loggers.ediParsingIssuesLogger.warn(parsingIssue.toFormattedString());
            } else {
                Loggers.ediParsingIssuesLogger.warn(msg);
            }
            return s;
        }
    }

    /**
     * The value as text: the raw code for a qualifier, plain notation for a BigDecimal, ISO text
     * for dates and times.
     */
    public String valAsStr() {
        if (val == null) {
            return null;
        }
        // Plain notation avoids exponent form: a BigDecimal 1E+3 gives "1000".
        if (val instanceof BigDecimal bd) {
            return bd.toPlainString();
        }
        return val.toString();
    }

    /**
     * Same text as valAsStr, so a qualifier gives its raw code.
     */
    public String stringVal() {
        return valAsStr();
    }

    public BigDecimal bigDecimalVal() {
        // Numbers and strings are parsed after stripping, so " 12.50 " gives 12.50; unparsable
        // text and a NaN Double give null, and other value types give null.
        if (val instanceof BigDecimal bd) {
            return bd;
        }
        if (val instanceof Number || val instanceof String) {
            try {
                return new BigDecimal(StringUtils.strip(val.toString()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public Double doubleVal() {
        // Numbers convert directly; strings go through bigDecimalVal and give null when they do
        // not parse.
        if (val instanceof Number number) {
            return number.doubleValue();
        }
        BigDecimal bd = bigDecimalVal();
        return bd != null ? bd.doubleValue() : null;
    }

    public LocalDate dateVal() {
        // A date pair gives its start date; a LocalDateTime gives null here, unlike the mapper,
        // which takes its date part.
        if (val instanceof LocalDate date) {
            return date;
        }
        if (val instanceof DatePair datePair) {
            return datePair.date();
        }
        return null;
    }

    public LocalTime timeVal() {
        return val instanceof LocalTime time ? time : null;
    }

    /**
     * No conversion from a LocalDate; only a stored date-time is returned.
     */
    public LocalDateTime dateTimeVal() {
        return val instanceof LocalDateTime dateTime ? dateTime : null;
    }

    public DatePair datePair() {
        return val instanceof DatePair datePair ? datePair : null;
    }

    public String friendlyName() {
        return NameUtils.capitalize(name);
    }

    public JsonNode toJsonNode() {
        JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
        // A null value gives JSON null whatever the data type.
        if (val == null) {
            return nodeFactory.nullNode();
        }
        return switch (dataType) {
            // The casts rely on populateVal having set dataType from the value's class.
            case INT -> nodeFactory.numberNode((Integer) val);
            case BIG_DEC -> nodeFactory.numberNode((BigDecimal) val);
            case DOUBLE -> nodeFactory.numberNode((Double) val);
            // A date pair becomes an object with "date" and "date_to" as ISO text or null.
            case DATE_INTERVAL -> {
                DatePair datePair = (DatePair) val;
                ObjectNode node = nodeFactory.objectNode();
                node.put("date", datePair.date() != null ? datePair.date().toString() : null);
                node.put("date_to", datePair.dateTo() != null ? datePair.dateTo().toString() : null);
                yield node;
            }
            case ELT_SET -> eltSetToJsonNode(eltSet);
            case LIST -> {
                ArrayNode arrayNode = nodeFactory.arrayNode();
                for (EltSet itemEltSet : eltSets) {
                    // A repetition holding only the "value" element is unwrapped, so plain
                    // repeated values come out as a flat array such as ["A","B"]; other
                    // repetitions become objects.
                    Elt valueElt = itemEltSet.elts().size() == 1 ? itemEltSet.eltByName(EltSet.RAW_VALUE_NAME) : null;
                    arrayNode.add(valueElt != null ? valueElt.toJsonNode() : eltSetToJsonNode(itemEltSet));
                }
                yield arrayNode;
            }
            // Every other type, qualifiers and dates included, is written as its text from
            // valAsStr.
            default -> nodeFactory.textNode(valAsStr());
        };
    }

    private static ObjectNode eltSetToJsonNode(EltSet eltSet) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        // Elements with the same name overwrite earlier keys, so the last one wins.
        for (Elt elt : eltSet.elts()) {
            node.set(elt.name(), elt.toJsonNode());
        }
        return node;
    }

    @Override
    public String toString() {
        // Gives, for example, "amount(2)=12.50".
        return name + "(" + position + ")=" + val;
    }
}
