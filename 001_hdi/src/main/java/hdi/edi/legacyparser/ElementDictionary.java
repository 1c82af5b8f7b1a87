/*
 * Describes one element position in a segment dictionary: designator, output JSON name, whether it
 * is required and its error text, data type, nullability and size limits. Setting the textual data
 * type also sets the matching EdiDataType, and ediDataType() can report DATE in place of a stored
 * STRING for DTP03. A copy constructor, ordering by JSON name and a readable label for log
 * messages are also provided.
 */
package hdi.edi.legacyparser;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.edi.parser.NameUtils;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@ToString
@Accessors(fluent = true)
public class ElementDictionary implements Comparable<ElementDictionary> {
    @Setter
    private EdiDataType ediDataType;
    @Getter @Setter
    private String ediId;
    private int index = -1;
    private String designator = "";
    /**
     * The constructors pass the name through NameUtils.cleanName, but this setter stores it
     * exactly as given.
     */
    @Setter
    private String jsonName = "";
    private boolean required = false;
    private String missingError = "";
    private String dataType = "string";
    private boolean nullable = true;

    @Getter @Setter
    @JsonAlias("array")
    private boolean isArray = false;

    @Setter
    private int length = -1;
    private int precision = 0;
    @Setter
    private int scale = 0;
    private String format = "";

    public ElementDictionary() {
    }

    /**
     * Does not call setDataType, so ediDataType stays null here even though dataType reads
     * "string".
     */
    public ElementDictionary(int index, String designator, String jsonName, boolean required, String missingError) {
        this.index = index;
        this.designator = designator;
        this.jsonName = NameUtils.cleanName(jsonName);
        this.required = required;
        this.missingError = missingError;
    }

    public ElementDictionary(int index, String designator, String jsonName
            , boolean required, String missingError, String dataType
            , boolean nullable, int length, int scale, int precision, String format) {
        this.index = index;
        this.designator = designator;
        this.jsonName = NameUtils.cleanName(jsonName);
        this.required = required;
        this.missingError = missingError;
        // Routed through setDataType so ediDataType is derived as well; the value must not be
        // null, since a switch on a null String throws NullPointerException.
        setDataType(dataType);
        this.nullable = nullable;
        this.length = length;
        this.scale = scale;
        this.precision = precision;
        this.format = format;
    }

    /**
     * ediDataType, ediId and isArray are copied after the chained constructor because it does not
     * take them; the ediDataType copy replaces the one derived from dataType, and jsonName is
     * passed through cleanName again.
     */
    public ElementDictionary(ElementDictionary anotherEltDict) { //copy-like c'tor
        this(anotherEltDict.index, anotherEltDict.designator, anotherEltDict.jsonName
                , anotherEltDict.required, anotherEltDict.missingError, anotherEltDict.dataType
                , anotherEltDict.nullable, anotherEltDict.length, anotherEltDict.scale
                , anotherEltDict.precision, anotherEltDict.format);
        ediDataType = anotherEltDict.ediDataType;
        ediId = anotherEltDict.ediId;
        isArray = anotherEltDict.isArray;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getDesignator() {
        return designator;
    }

    public void setDesignator(String designator) {
        this.designator = designator;
    }

    public String getJsonName() {
        return jsonName;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getMissingError() {
        return missingError;
    }

    public void setMissingError(String missingError) {
        this.missingError = missingError;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Exact, case-sensitive match: "date" gives DATE, but "Date" or any unlisted value such as
     * "integer" leaves ediDataType null.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
        ediDataType(((Supplier<EdiDataType>) () -> {
            switch (dataType) {
                case "string":
                    return EdiDataType.STRING;
                case "date":
                    return EdiDataType.DATE;
                case "time":
                    return EdiDataType.TIME;
                case "numeric":
                    return EdiDataType.NUMERIC;
                case "decimal":
                    return EdiDataType.DECIMAL;
                default:
                    return null;
            }
        }).get());
    }

    /**
     * Only the exact combination of a stored STRING, designator DTP03 and format CCYYMMDD (both
     * ignoring case) is reported as DATE; every other case returns the stored value, including
     * null.
     */
    public EdiDataType ediDataType() {
        //DTP03 dates in CCYYMMDD format may be typed as plain strings; treat them as dates.
        if (ediDataType == EdiDataType.STRING
                && StringUtils.equalsIgnoreCase("DTP03", designator)
                && StringUtils.equalsIgnoreCase("CCYYMMDD", format)) {
            return EdiDataType.DATE;
        }
        return ediDataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Orders by JSON name alone, so two elements with equal names compare as 0; both names must be
     * non-null.
     */
    @Override
    public int compareTo(@NotNull ElementDictionary that) {
        return this.getJsonName().compareTo(that.getJsonName());
    }

    @JsonIgnore
    public String getDesignatorNameForLogging() {
        //e.g. SBR01 (payer responsibility number code)
        String s = "";
        if (StringUtils.isNotBlank(designator)) {
            s += designator;
        }
        if (StringUtils.isNotBlank(jsonName)) {
            String eltName = StringUtils.replace(NameUtils.cleanName(jsonName), "_", " ");
            // Example: designator SBR01 with name payer_code yields SBR01 (payer code) when
            // cleanName keeps the name, name alone yields 'payer code', and blanks on both sides
            // give an empty string.
            if (StringUtils.isNotBlank(s)) {
                //EltName goes in parenthesis
                eltName = " (" + eltName + ")";
            } else {
                //This is just element name
                eltName = "'" + eltName + "'";
            }
            s += eltName;
        }
        return s;
    }
}
