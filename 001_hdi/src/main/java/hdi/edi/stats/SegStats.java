/*
 * Counts the elements of a parsed segment by walking its element sets recursively, adding into
 * this object's three counters so repeated calls add up rather than reset.
 */
package hdi.edi.stats;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent=true)
public class SegStats {

  private int totalNumberOfElements = 0;
  private int numberOfCompoundElements = 0;
  private int numberOfTopLevelElements = 0;

  /**
   * Call with eltSet null to start at the segment's own set. Each nested set counts as one
   * compound element. For example, three elements where one is an ELT_SET of two gives top-level
   * 3, total 5 and compound 1.
   */
  public SegStats populateStats(EdiSeg seg, EltSet eltSet, int depth) {
    if (seg.eltSet() == null) return this;
    if (eltSet == null) eltSet = seg.eltSet();
    for (Elt elt : eltSet.elts()) {
      if (depth == 0) {
        numberOfTopLevelElements++;
      }
      totalNumberOfElements++;
      if (elt.dataType() == DataType.ELT_SET) {
        numberOfCompoundElements++;
        populateStats(seg, elt.eltSet(), depth + 1);
      }
      else if (elt.dataType() == DataType.LIST) {
        for (EltSet childEltSet : elt.eltSets()) {
          numberOfCompoundElements++;
          populateStats(seg, childEltSet, depth + 1);
        }
      }
    }
    return this;
  }
}
