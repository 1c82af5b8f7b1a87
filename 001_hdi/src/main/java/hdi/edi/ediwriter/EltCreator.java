package hdi.edi.ediwriter;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers that build elements and the fixed-layout HL and LX segments, each element tagged
 * with its 1-based position in the segment.
 */
public class EltCreator {

    @NotNull
    public static Elt createElt(String name, Object val, int pos) {
        Elt elt = Elt.fromSimpleVal(name, val);
        elt.position(pos);
        return elt;
    }

    /**
     * Creates a new hierarchical level (HL) segment.
     * @param levelCode the level code
     * @return a new hierarchical level (HL) segment.
     */
    public static EdiSeg createHl(String levelCode, int index, Integer parentIndex, Boolean hasChildren) {
        EdiSeg seg = new EdiSeg(SegmentType.HL);

        int pos = 1;

        seg.eltSet(new EltSet(seg));
        // The index always sits at position 1; the parent index, when present, takes position 2
        // through the pre-increment.
        seg.eltSet().add(createElt("index", index, pos));

        if (parentIndex != null) {
            seg.eltSet().add(createElt("parent_index", parentIndex, ++pos));
        }

        // Level code is pinned to position 3 even when no parent index was added, so position 2 is
        // then simply absent.
        seg.eltSet().add(createElt("level_code", levelCode, 3));

        if (hasChildren != null) {
            // A null hasChildren omits position 4 entirely rather than writing "0".
            String childCode = hasChildren ? "1" : "0";
            seg.eltSet().add(createElt("child_code", childCode, 4));
        }

        return seg;
    }

    /**
     * Creates an LX segment holding the given index at position 1.
     */
    public static EdiSeg createLx(int index) {
        EdiSeg seg = new EdiSeg(SegmentType.LX);
        seg.eltSet(new EltSet(seg));
        seg.eltSet().add(createElt("index", index, 1));
        return seg;
    }
}
