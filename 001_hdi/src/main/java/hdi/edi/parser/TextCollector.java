/*
 * Turns a tree of EDI segments into readable text. Each segment becomes a header of loop, type and
 * friendly name, followed by its elements on the next line. The segment's children are then
 * rendered the same way, by recursion. Elements that hold a nested element set, or a list of sets,
 * are flattened by recursion. Leaf values are formatted by the EltFormatter.
 */
package hdi.edi.parser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Collect (recursively) the elements of an EDI segment and return as a human-readable
 * String
 */
@Slf4j
@Data
@Accessors(fluent = true)
public class TextCollector {
  public static final String eltSep = " ";
  public static final String segSep = "\n";
  public static final String segHeadSep = "\n";

  private Set<SegmentType> segTypeFilter = new HashSet<>();
  private EltFormatter eltFormatter = new EltFormatter();

  public String collectText(EdiSeg seg) {
    return collectText(List.of(seg));
  }

  /**
   * Collect (recursively) the elements of an EDI segment and return as a human-readable
   * String
   */
  public String collectText(List<EdiSeg> segs) {
    StringBuilder buf = new StringBuilder();

    for (EdiSeg seg : segs) {
      String segStr = renderSegAsString(seg);
      // A segment that renders blank is skipped together with all its children.
      if (StringUtils.isNotBlank(segStr)) {
        buf.append(segStr).append(segSep);

        if (!seg.childSegs().isEmpty()) {
          String nestedS = collectText(seg.childSegs());
          // Adding segSep again leaves an empty line between a parent and its first child.
          buf.append(segSep).append(nestedS);
        }
      }
    }
    return buf.toString();
  }

  public String renderSegAsString(EdiSeg seg) {
    String s = segHeaderToString(seg);
    // A segment with no element set renders as its header only.
    if (seg.eltSet() != null) {
      String eltsStr = elementsToString(seg.eltSet());
      s = s + segHeadSep + eltsStr;
    }
    return s;
  }

  private String segHeaderToString(EdiSeg seg) {
    return seg.loop() + " " + seg.typeAsString() + eltSep + seg.friendlyName();
  }

  private String elementsToString(EltSet eltSet) {
    // For each element in element set:
    // format as description, short value.
    List<Elt> elts = eltSet.elts();
    int i = 0;
    StringBuilder buf = new StringBuilder();
    for (Elt e : elts) {
      String es = elementToString(e);
      buf.append(es);
      // The separator goes only between elements, never after the last one.
      if (i < elts.size() - 1) buf.append(eltSep);
      i++;
    }
    return buf.toString();
  }

  private String elementToString(Elt elt) {
    // Each element renders as its friendly name, a space, then its value.
    StringBuilder s = new StringBuilder(elt.friendlyName()).append(eltSep);
    final Object eltValStr;
    // ELT_SET recurses into one nested set. LIST renders each set and joins them with spaces.
    // Every other data type goes to the formatter.
    switch (elt.dataType()) {
      case ELT_SET -> {
        eltValStr = elementsToString(elt.eltSet());
      }
      case LIST -> {
        eltValStr =
            elt.eltSets().stream().map(this::elementsToString).collect(Collectors.joining(eltSep));
      }
      default -> {
        eltValStr = eltFormatter.formatEltVal(elt);
      }
    }
    return s.append(eltValStr).toString();
  }
}
