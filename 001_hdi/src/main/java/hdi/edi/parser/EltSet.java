/*
 * Builds and queries the ordered list of parsed elements for one segment or one composite element.
 * fromLegacySegment walks the legacy segment's value holders in order. Each composite value
 * becomes a container element that wraps a child set built the same way. Each simple value becomes
 * one element, or two for a date period, and is read with the qualifier of the element added just
 * before it. Lookups go by case-insensitive name, by list slot or by EDI position, and
 * getRepeating regroups numbered name variants into rows.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.legacyparser.EdiElement;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.EltValHolder;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.enumtype.DateFormatType;
import hdi.util.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@Accessors(fluent = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Slf4j
public class EltSet {

    public static final String RAW_VALUE_NAME = "value";

    /**
     * Insertion order matters: index values, getLastElt and the first-match lookups all depend on
     * it.
     */
    final List<Elt> elts = new ArrayList<>();
    
    EdiSeg parentSeg;

    CodeEntity codeEntity;

    Elt parentElt;

    public EltSet(final EdiSeg parentSeg) {
        this.parentSeg = parentSeg;
    }

    /**
     * Sets the element's index to its list slot at the moment of adding, so the first element gets
     * 0, and returns this for chaining.
     */
    public EltSet add(final Elt elt) {
        elts.add(elt);
        elt.index(elts.size() - 1);
        return this;
    }

    /**
     * Returns the first element whose name matches ignoring case, or null; a null name matches
     * only an element whose name is also null.
     */
    public Elt eltByName(String name) {
        for (Elt elt : elts) {
            if (StringUtils.equalsIgnoreCase(elt.name(), name)) {
                return elt;
            }
        }
        return null;
    }

    /**
     * Looks up by list slot; a slot at or past the size gives null, but i must not be negative
     * because List.get would throw.
     */
    public Elt eltByIndex(int i) {
        if (i >= elts.size()) {
            return null;
        }
        return elts.get(i);
    }

    /**
     * Matches the EDI position taken from element metadata, not the list slot; the first element
     * with that position wins.
     */
    public Elt eltByPosition(int pos) {
        for (Elt elt : elts) {
            if (elt.position()==pos) {
                return elt;
            }
        }

        return null;
    }
    
    /**
     * Removes only the first element at that position; an absent position leaves the list
     * unchanged.
     */
    public void removeEltByPosition(int pos) {
        Elt elt = eltByPosition(pos);
        if (elt != null) {
            elts.remove(elt);
        }
    }

    public boolean containsEltsWithId() {
        for (Elt elt : elts) {
            if (elt.ncpdpId() != null) {
                return true;
            }
        }
        return false;
    }    

    /**
     * Returns null both when no element has the name and when the element's own value is null.
     */
    public Object eltVal(String name) {
        Elt elt = eltByName(name);
        if (elt!=null) {
            return elt.val();
        }
        return null;
    }

    private void addAll(Collection<Elt> elts) {
        for (Elt elt: elts) {
            add(elt);
        }
    }

    /**
     * Jackson skips this getter; it returns the string value of the first element named "value" in
     * any letter case, or null.
     */
    @JsonIgnore
    public String getRawValue() {
        for (Elt elt: elts) {
            if (StringUtils.equalsIgnoreCase(RAW_VALUE_NAME, elt.name())) {
                return elt.valAsStr();
            }
        }
        return null;
    }
    
    /**
     * Each holder's elements are appended before the next holder is read, so
     * transformSimpleValToElts can see the previous holder's last element as a qualifier.
     */
    private void populateFromEltHolders(List<EltValHolder> eltHolders, EdiParsingResults parsingResults) {
        for (EltValHolder eltHolder: eltHolders) {
            List<Elt> eltsFromRawVal = createEltsFromRawVal(parentSeg, eltHolder, parsingResults);
            addAll(eltsFromRawVal);
        }
    }

    private List<Elt> createEltsFromRawVal(EdiSeg seg, EltValHolder valHolder, EdiParsingResults parsingResults) {
        Object rawVal = valHolder.value();
        String name = valHolder.eltMeta().getJsonName();
        // The adjusted name is written back into the metadata so that later reads of getJsonName,
        // such as in processDatePeriod, see it too.
        name = NameUtils.fixupLegacyName(seg, name);
        valHolder.eltMeta().jsonName(name);

        List<Elt> elts = new ArrayList<>();
        // A composite value becomes one container element whose position and raw EDI text come
        // from the holder; its components live in the child set.
        if (rawVal instanceof EdiElement) {
            EltSet childEltSet = fromLegacyEdiElement(valHolder, (EdiElement) rawVal, parsingResults);
            Elt containerElt = Elt.fromEltSet(name, childEltSet);
            containerElt.position(valHolder.eltMeta().getIndex());
            containerElt.rawEdiString(valHolder.rawValue());
            elts.add(containerElt);
        } else {
            List<Elt> transformedElts = transformSimpleValToElts(seg, valHolder, parsingResults);
            elts.addAll(transformedElts);
        }
        return elts;
    }

    private List<Elt> transformSimpleValToElts(EdiSeg seg, EltValHolder valHolder, EdiParsingResults parsingResults) {
        List<Elt> elts = new ArrayList<>();
        Object val = valHolder.value();
        // Null or blank values yield an empty list, so no element is added.
        if (val != null && !StringUtils.isBlank(val.toString())) {
            Elt lastElt = getLastElt();            
            EdiQualifier currentQualifier = null;
            // Only a QUALIFIER element directly before this one supplies the qualifier; anything
            // else leaves it null.
            if (lastElt != null && lastElt.dataType() == DataType.QUALIFIER) {
                currentQualifier = lastElt.qualifier();
            }

            // check if this can be a date period (if last qualifier is a date period format)
            if (DateFormatType.DATE_PERIOD.equals(currentQualifier)) {
                processDatePeriod(elts, valHolder, currentQualifier, parsingResults);
            } else {            
                Elt elt = Elt.fromEltHolder(this, valHolder, currentQualifier, parsingResults);
                elts.add(elt);
            }
        }
        return elts;
    }

    /**
     * For a value FROM-TO with metadata index 3, this adds FROM under the element's name at
     * position 3 and a derived element with the _to suffix holding TO at position 4. For FROM- the
     * empty second token yields only the first element.
     */
    private void processDatePeriod(List<Elt> elts, EltValHolder valHolder, EdiQualifier currentQualifier,
            EdiParsingResults parsingResults) {
        String dateStr = valHolder.value().toString();
        String name = valHolder.eltMeta().getJsonName();
        // Three or more tokens, as in A-B-C, fall to the else branch just like a value with no
        // separator.
        String[] periodDatesStr = StringUtils.splitPreserveAllTokens(dateStr, '-');
        if (periodDatesStr.length==2) {
            String dateFrom = periodDatesStr[0];
            String dateTo = periodDatesStr[1];

            Elt dateElt = Elt.fromSimpleVal(this, name, dateFrom, currentQualifier, parsingResults, valHolder);
            dateElt.rawEdiString(dateStr);
            dateElt.position(valHolder.eltMeta().getIndex());
            elts.add(dateElt);

            if (StringUtils.isNotBlank(dateTo)) {
                Elt dateToElt = Elt.fromSimpleVal(this, name + "_to", dateTo, currentQualifier, parsingResults, valHolder);
                elts.add(dateToElt);
                dateToElt.isDerived(true);
                dateToElt.position(valHolder.eltMeta().getIndex() + 1);        
            }
        } else {
            // Without a separator, an eight-character value is kept as a single date under the
            // period qualifier.
            if (dateStr.length()==8) {
                Elt dateElt = Elt.fromSimpleVal(this, name, dateStr, currentQualifier);
                dateElt.rawEdiString(dateStr);
                dateElt.position(valHolder.eltMeta().getIndex());
                elts.add(dateElt);
            } else {
                // Any other length is kept unconverted, without a qualifier, flagged as a failed
                // conversion and reported.
                Elt elt = Elt.fromEltHolder(this, valHolder, null, parsingResults);
                elt.isFailedConversion(true);
                elts.add(elt);

                String msg = String.format("Element: %s: Date period must have a separator '-'. Found the value %s without the separator and it is not a valid date.", 
                        valHolder.eltMeta().getDesignatorNameForLogging(), dateStr);                    
                // With parsing results, the issue is recorded with its segment and line numbers
                // and then logged; without them, only the message is logged.
                if (parsingResults != null) {
                    ParsingIssue parsingIssue = new ParsingIssue(valHolder.segmentNumber(), msg)
                            .lineNumber(valHolder.lineNumber());
                    parsingResults.addParsingIssue(parsingIssue);
                    Loggers.ediParsingIssuesLogger
                            .warn(parsingIssue.toFormattedString());
                } else {
                    Loggers.ediParsingIssuesLogger
                            .warn(msg);
                }
            }
        }
    }

    private Elt getLastElt() {
        if (elts.isEmpty()) {
            return null;
        }
        return elts.get(elts.size()-1);
    }

    /**
     * The child set shares this set's parent segment and is filled the same way, so nested
     * composites recurse.
     */
    private EltSet fromLegacyEdiElement(EltValHolder valHolder, EdiElement legacyEdiElement, EdiParsingResults parsingResults) {
        EltSet childEltSet = new EltSet(parentSeg);
        childEltSet.populateFromEltHolders(legacyEdiElement.getEltHolders(), parsingResults);  

        // set right position
        for (Elt elt : childEltSet.elts()) {
            // A component with metadata index 0 thus gets position 1.
            elt.position(elt.position() + 1);
        }

        return childEltSet;
    }

    public static EltSet fromLegacySegment(EdiSeg parentSeg, EdiSegment legacySegment, EdiParsingResults parsingResults) {
        EltSet eltSet = new EltSet(parentSeg);        
        eltSet.populateFromEltHolders(legacySegment.eltHolders(), parsingResults);  
        return eltSet;
    }

    /**
     * Renders as "{ a, b }" using each element's toString; an empty set gives "{  }".
     */
    @Override
    public String toString() {
        return elts.stream().map(Objects::toString)
                .collect(Collectors.joining(", ", "{ ", " }"));
    }

    /**
     * Suffix 1 uses the bare names, then _2, _3 and so on. The scan stops at the first suffix
     * where none of the names exists, so a gap ends it. With names code and qty and elements code,
     * qty and code_2, it returns two rows, and the second holds only code_2 renamed to code. Empty
     * names give no rows.
     */
    public List<List<Elt>> getRepeating(Collection<String> repeatingNames) {
        List<List<Elt>> rows = new ArrayList<>();
        int i = 1;
        while(true) {
            List<Elt> row = getRowForSuffix(repeatingNames, i);
            if (row.isEmpty()) {
                return rows;
            }
            rows.add(row);
            i++;
        }
    }

    private List<Elt> getRowForSuffix(Collection<String> repeatingNames, int suffixI) {
        List<Elt> row = new ArrayList<>();
        for (String name: repeatingNames) {
            String nameWithSuffix = NameUtils.nameWithIndex(name, suffixI);
            Elt elt = eltByName(nameWithSuffix);
            if (elt != null) {
                // Each match is wrapped in a new Elt with the base name, so rows use unsuffixed
                // names and may be partial.
                row.add(new Elt(name, elt));
            }
        }
        return row;
    }
}
