package hdi.edi.parserhelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hdi.edi.parser.DataType;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * creates a coherent json (in contrast with xml dom tree) based on {@code EdiSeg} objects
 */
public class EdiSegJsonConverter {

  private final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;

  /**
   * creates a top json array node capturing the top-level (ordered) collection of segments
   * 
   * @param segs
   * @return 
   */
  public ArrayNode convert(List<EdiSeg> segs) {
    ArrayNode rootSegsArrNode = nodeFactory.arrayNode();

    convertSegs(rootSegsArrNode, segs);

    return rootSegsArrNode;
  }

  /**
   * converts ncpdp. ncpdp is NOT segment based
   * 
   * @param segs
   * @return
   */
  public JsonNode convertNcpdpSegs(List<EdiSeg> segs) {
    ObjectNode rootNode = nodeFactory.objectNode();
    ArrayNode tranArrayNode = nodeFactory.arrayNode();
    rootNode.set("transactions", tranArrayNode);
    for (EdiSeg tranSeg : segs) {
      ObjectNode tranNode = JsonNodeFactory.instance.objectNode();
      // The transaction segment is converted without its children. Its children are then added
      // directly to the same node, beside the transaction's field rather than inside it.
      convertSeg(tranNode, tranSeg, false);
      convertSegs(tranNode, tranSeg.childSegs());
      tranArrayNode.add(tranNode);
    }

    return rootNode;
  }
  
  /**
   * groups the segments by name under the parent node; a single non-array segment becomes
   * an object field, otherwise the segments become an array field
   *
   * @param parentNode
   * @param segs
   */
  private void convertSegs(ObjectNode parentNode, List<EdiSeg> segs) {
    // LinkedHashMap keeps names in the order they first appear, so JSON field order follows the
    // input. Segments sharing a name are grouped even when they are not adjacent.
    Map<String, List<EdiSeg>> segByName = new LinkedHashMap<>();
    for (EdiSeg seg : segs) {
      List<EdiSeg> existingSegList = segByName.computeIfAbsent(seg.name(), k -> new ArrayList<>());
      existingSegList.add(seg);
    }
    for (Map.Entry<String, List<EdiSeg>> segByNameEntries : segByName.entrySet()) {
      List<EdiSeg> segList = segByNameEntries.getValue();
      EdiSeg firstSeg = segList.get(0);
      // A segment flagged as an array stays an array even when it is alone. Only a lone, non-array
      // segment becomes a plain object field.
      if (!firstSeg.isArray() && segList.size() <= 1) {
        ObjectNode node = convertSeg(firstSeg, true);
        parentNode.set(segByNameEntries.getKey(), node);
      } else {
        ArrayNode jsonArr = nodeFactory.arrayNode();
        parentNode.set(segByNameEntries.getKey(), jsonArr);
        convertSegs(jsonArr, segList);
      }
    }
  }

  /**
   * converts an array of segments to an ArrayNode in contrast to an ObjectNode
   *
   * @param arrayNode
   * @param ediSegs
   */
  private void convertSegs(ArrayNode arrayNode, List<EdiSeg> ediSegs) {
    for (EdiSeg seg : ediSegs) {
      ObjectNode node = convertSeg(seg, true);
      arrayNode.add(node);
    }
  }

  /**
   * converts an individual segment to an ObjectNode
   *
   * @param parentNode
   * @param seg
   * @param isAddChildren
   */
  private void convertSeg(ObjectNode parentNode, EdiSeg seg, boolean isAddChildren) {
    ObjectNode node = convertSeg(seg, isAddChildren);
    parentNode.set(seg.name(), node);
  }

  /**
   * converts an individual segment to an ObjectNode
   *
   * @param seg
   * @param isAddChildren
   * @return
   */
  private ObjectNode convertSeg(EdiSeg seg, boolean isAddChildren) {
    ObjectNode node = nodeFactory.objectNode();
    // segment_id and loop_id are set first. An element with the same name would replace them,
    // because set overwrites.
    node.set("segment_id", nodeFactory.textNode(seg.typeAsString()));
    if (StringUtils.isNotBlank(seg.loop())) {
      node.set("loop_id", nodeFactory.textNode(seg.loop()));
    }
    convertElts(node, seg.eltSet());
    if (isAddChildren) {
      convertSegs(node, seg.childSegs());
    }

    return node;
  }

  /**
   * converts element values into nodes
   *
   * @param parentNode
   * @param eltSet
   */
  private void convertElts(ObjectNode parentNode, EltSet eltSet) {
    for (Elt elt : eltSet.elts()) {
      // Composite elements become nested objects recursively. A repeated element name overwrites
      // the earlier value.
      if (elt.dataType() == DataType.ELT_SET) {
        ObjectNode objNode = nodeFactory.objectNode();
        convertElts(objNode, elt.eltSet());
        parentNode.set(elt.name(), objNode);
      } else {
        parentNode.set(elt.name(), elt.toJsonNode());
      }
    }
  }
}
