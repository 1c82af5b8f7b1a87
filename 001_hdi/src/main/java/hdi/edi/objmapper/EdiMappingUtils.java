/*
 * Turns the element at one segment position into a list of strings, taking the values of a
 * composite's child elements in order.
 */
package hdi.edi.objmapper;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;

import java.util.ArrayList;
import java.util.List;

public class EdiMappingUtils {
    public static List<String> convertStringCompositeToList(EdiSeg seg, int eltPos) {
        // Stays null when the segment has no element at eltPos, so callers must check for null.
        List<String> stringList = null;
        Elt compositeElt = seg.eltByPosition(eltPos);
        if (compositeElt != null) {
            stringList = new ArrayList<String>();
            // A composite gives one entry per child; any other element gives a one-item list.
            if (compositeElt.dataType() == DataType.ELT_SET) {
                for (Elt elt : compositeElt.eltSet().elts()) {
                    stringList.add(elt.stringVal());
                }
            } else {
                stringList.add(compositeElt.stringVal());
            }
        }
        return stringList;
    }
}
