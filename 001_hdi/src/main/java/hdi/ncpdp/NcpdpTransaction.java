/*
 * Groups the segments of one NCPDP transaction under an optional detail header and turns them into
 * one EdiSeg tree with the segments as its children. Without a header, toEdiSeg builds an "NCP"
 * parent carrying transaction_type "B1".
 */
package hdi.ncpdp;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@ToString
@Accessors(fluent = true)
public class NcpdpTransaction
{
    @Setter
    private NcpdpSegment detailHeader;
    private final List<NcpdpSegment> segments = new ArrayList<>();


    public void addSeg(NcpdpSegment segment)
    {
        segments.add(segment);
    }

    public String toFriendlyString()
    {
        StringBuilder buf = new StringBuilder();
        if (detailHeader != null)
            buf.append(detailHeader).append("\n");

        for (NcpdpSegment seg : segments)
            buf.append(seg.toFriendlyString()).append("\n");

        return buf.toString();
    }


    public EdiSeg toEdiSeg()
    {
        EdiSeg tranEdiSeg;
        if (detailHeader != null)
            tranEdiSeg = detailHeader.toEdiSeg();
        else
        {
            // synthesize segment for transaction type
            tranEdiSeg = new EdiSeg("NCP", "transaction_header");
            EltSet tranEltSet = new EltSet(tranEdiSeg);
            tranEdiSeg.eltSet(tranEltSet);

            tranEltSet.add(Elt.fromSimpleVal("transaction_type", "B1"));
        }

        for (NcpdpSegment ncpdpSeg : segments)
            tranEdiSeg.addChild(ncpdpSeg.toEdiSeg());

        // Set only when at least one segment was added; a header with no segments stays a plain
        // segment.
        if (! tranEdiSeg.childSegs().isEmpty())
            tranEdiSeg.isLoopParent(true);

        return tranEdiSeg;
    }

}
