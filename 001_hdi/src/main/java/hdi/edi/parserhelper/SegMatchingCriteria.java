/*
 * Holds filters for picking EDI segments: segment types to include or exclude, segment names, loop
 * numbers, a qualifier and a label. The fluent incl/excl methods add to hash sets and return the
 * same instance, so calls can be chained and repeated values collapse. Of these filters, only the
 * loop numbers are evaluated here, through isInLoop; the other sets are read by package code
 * through getters.
 */
package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.LoopType;
import hdi.edi.parser.SegmentType;
import hdi.edi.qualifier.EdiQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@ToString
@Accessors(fluent = true)
public class SegMatchingCriteria {
  @Getter(AccessLevel.PACKAGE)
  @Setter
  private String label;
  @Getter(AccessLevel.PACKAGE)
  private final Collection<SegmentType> includeSegTypes = new HashSet<>();
  @Getter(AccessLevel.PACKAGE)
  private final Collection<SegmentType> excludeSegTypes = new HashSet<>();
  @Getter(AccessLevel.PACKAGE)
  private final Collection<String>      includeSegNames = new HashSet<>();
  @Getter(AccessLevel.PACKAGE)
  private final Collection<LoopType>    includeLoopTypes = new HashSet<>();
  @Getter(AccessLevel.PACKAGE)
  private final Collection<LoopMatch>   includeLoopNumbers = new HashSet<>();


  @Getter(AccessLevel.PACKAGE)
  @Setter
  private EdiQualifier ediQualifier;

  public SegMatchingCriteria inclSegTypes(SegmentType... segTypesToInclude) {
    includeSegTypes.addAll(Arrays.asList(segTypesToInclude));
    return this;
  }

  public SegMatchingCriteria exclSegTypes(SegmentType... segTypesToExclude) {
    excludeSegTypes.addAll(Arrays.asList(segTypesToExclude));
    return this;
  }

  public SegMatchingCriteria inclSegNames(String... names) {
    includeSegNames.addAll(Arrays.asList(names));
    return this;
  }

  /**
   * Each loop type becomes a LoopMatch carrying its loop number and prefix flag, so a prefix loop
   * type matches any loop that starts with that number.
   */
  public SegMatchingCriteria inclLoopTypes(LoopType... loopTypes) {
    for (LoopType lt : loopTypes) {
      includeLoopNumbers.add(new LoopMatch(lt.loopNumber(), lt.isPrefix()));
    }
    return this;
  }

  /**
   * Plain loop numbers get isPrefix false, so they only match a segment's loop exactly, ignoring
   * case.
   */
  public SegMatchingCriteria inclLoopNumbers(String... loopNumber) {
    for (String ln : loopNumber) {
      includeLoopNumbers.add(new LoopMatch(ln, false));
    }
    return this;
  }

  /**
   * With no loop numbers set, every segment passes; otherwise one matching entry is enough:
   * LoopMatch("2010", true) accepts loop "2010BA", while LoopMatch("2010", false) rejects it.
   */
  public boolean isInLoop(EdiSeg seg) {
    if (includeLoopNumbers.isEmpty()) {
      return true;
    }
    for (LoopMatch l : includeLoopNumbers) {
      if (StringUtils.equalsIgnoreCase(l.loopNumber, seg.loop()) ||
        (l.isPrefix() && StringUtils.startsWithIgnoreCase(seg.loop(), l.loopNumber))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Record equality lets the hash set drop duplicate number and prefix pairs.
   */
  public record LoopMatch(String loopNumber, boolean isPrefix) {}
}
