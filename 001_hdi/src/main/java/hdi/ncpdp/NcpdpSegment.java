/*
 * Holds one parsed NCPDP segment as an ordered list of fields and converts it into the generic
 * EdiSeg/EltSet tree. The id is either given to the constructor or taken from the first "AM" field
 * added while id is null. That field forms the id (field id plus raw value, e.g. "AM" + "01" gives
 * "AM01") and is not stored among the fields. Once the id is known, the name and schema are looked
 * up in transactionSchema, so it must be set before an id-bearing field arrives. An unknown id
 * only logs a warning and leaves name and schema null.
 */
package hdi.ncpdp;

import hdi.edi.openedi.SegSchema;
import hdi.edi.openedi.TransactionSchema;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Getter
@ToString(exclude = {"schema", "transactionSchema"})
@Accessors(fluent = true, chain = true)
public class NcpdpSegment
{
    public static final String SEGMENT_ID_FIELD_NAME = "AM";

    private SegSchema schema;
    @Setter
    private TransactionSchema transactionSchema;
    private final List<NcpdpField> fields = new ArrayList<>();
    @Setter
    private String id;
    @Setter
    private String name;

    // Leaves id null so the first "AM" field passed to addField supplies it.
    public NcpdpSegment(TransactionSchema transactionSchema)
    {
        this.transactionSchema = transactionSchema;
    }
    public NcpdpSegment(String id, TransactionSchema transactionSchema)
    {
        this.id = id;
        this.transactionSchema = transactionSchema;
        populateSchema(id);
    }


    public void addField(NcpdpField field)
    {
        // Only an "AM" field (any case) seen while id is still null becomes the id; later "AM"
        // fields are kept as ordinary fields.
        if (id == null && StringUtils.equalsIgnoreCase(field.id(), SEGMENT_ID_FIELD_NAME))
            setIdFromField(field);
        else
            fields.add(field);
    }


    // Returns the value of the first field whose name matches ignoring case; null means either no
    // match or a null value.
    public Object findFieldVal(String fieldName)
    {
        for (NcpdpField f : fields)
            if (StringUtils.equalsIgnoreCase(fieldName, f.name()))
                return f.val();

        return null;
    }


    private void setIdFromField(NcpdpField idField)
    {
        id = idField.id() + idField.rawVal();
        populateSchema(id);
    }


    private void populateSchema(String segId)
    {
        SegSchema segSchema = transactionSchema.findFirstSegById(segId);
        if (segSchema != null)
            setSchema(segSchema);
        else
            log.warn("Didn't find schema for segment {}", segId);
    }
    void setSchema(SegSchema segSchema)
    {
        // A null schema is ignored, so any name and schema already set are kept.
        if (segSchema == null)
            return;

        this.name = segSchema.name();
        this.schema = segSchema;
    }


    public String toFriendlyString()
    {
        StringBuilder buf = new StringBuilder("Segment ");
        if (this.id != null)
        {
            buf.append(this.id);
            if (this.name != null)
                buf.append(" ").append(this.name);

            buf.append("\n");
        }

        for (NcpdpField f : fields)
            buf.append(f.toString()).append("\n");

        return buf.toString();
    }


    public EdiSeg toEdiSeg()
    {
        EdiSeg ediSeg = new EdiSeg(this.id, this.name);

        EltSet eltSet = new EltSet(ediSeg);
        ediSeg.eltSet(eltSet);

        // Positions are 1-based in field order, and rawElts is filled in the same order, so
        // rawElts index i matches position i + 1.
        int position = 1;
        List<String> rawStrings = new ArrayList<>();
        for (NcpdpField field : fields)
        {
            rawStrings.add(field.rawString());
            Elt elt = field.toElt(eltSet);
            elt.position(position++);
            eltSet.add(elt);
        }
        ediSeg.rawElts().addAll(rawStrings);

        ediSeg.ediSeparators(EdiSeparators.NCPDP_SEPARATORS);

        return ediSeg;
    }


}
