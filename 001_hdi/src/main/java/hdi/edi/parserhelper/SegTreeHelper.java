/*
 * Converts a nested segment tree to a flat list and back. toFlatList lists each segment before its
 * children and marks segments that have children with isParent. toTree then reattaches children
 * using that flag together with objId and parentObjId, so a flat list must keep those values for
 * the tree to be restored.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.bson.types.ObjectId;

@Slf4j
public class SegTreeHelper {
  public List<EdiSeg> toFlatList(List<EdiSeg> segs) {
    List<EdiSeg> flatList = new ArrayList<>();
    populateFlatList(flatList, segs);
    return flatList;
  }

  private void populateFlatList(List<EdiSeg> flatList, List<EdiSeg> segs) {
    for (EdiSeg ediSeg : segs) {
      flatList.add(ediSeg);
      if (!ediSeg.childSegs().isEmpty()) {
        ediSeg.isParent(true);
        populateFlatList(flatList, ediSeg.childSegs());
      }
    }
  }

  /**
   * Two passes: first index parent segments by objId, where a later duplicate id replaces the
   * earlier one, then attach each segment to its parent in list order; a null or unknown
   * parentObjId makes the segment a root.
   */
  public List<EdiSeg> toTree(List<EdiSeg> flatSegList) {
    List<EdiSeg> rootSegs = new ArrayList<>();
    Map<ObjectId, EdiSeg> parentByObjectId = new LinkedHashMap<>();
    for (EdiSeg seg : flatSegList) {
      if (seg.isParent()) {
        parentByObjectId.put(seg.objId(), seg);
      }
    }

    for (EdiSeg seg : flatSegList) {
      EdiSeg parentSeg = parentByObjectId.get(seg.parentObjId());
      if (seg.parentObjId() == null || parentSeg == null) {
        rootSegs.add(seg);
      } else {
        seg.parentSeg(parentSeg);
        parentSeg.childSegs().add(seg);
      }
    }

    return rootSegs;
  }
}
