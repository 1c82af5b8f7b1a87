package hdi.edi.parserhelper;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiSeg;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Facade based wrapper over {@link EdiParser} with convenience methods to support
 * different scenarios
 *
 */
@Getter
@Accessors(fluent = true, chain = true)
public class EdiParserHelper {

  /**
   * This is mutable and exposed through the fluent getter. Callers fill it in before calling
   * parse, and it filters every later parse.
   */
  private final SegMatchingCriteria filterMeta = new SegMatchingCriteria();

  @Setter
  private boolean isBuildLoopHierarchy = true;

  /**
   * convert a file to a bunch of segments matching {@code filterMeta}
   * @param edi
   * @return
   */
  public List<EdiSeg> parse(File edi) {
    // The loop-hierarchy flag is read at each call, so changing it only affects parses made
    // afterwards.
    EdiParser par = new EdiParser(new FileInfo(edi)).buildLoopHierarchy(isBuildLoopHierarchy);
    List<EdiSeg> segs = par.parseAllSegs();
    return new SegMatcher().match(segs, filterMeta);
  }

  /**
   * parse a file and return its first matching segment, or null if there is none
   * @param f
   * @return
   */
  public EdiSeg parseGetFirst(File f) {
    List<EdiSeg> segs = parse(f);
    return segs.isEmpty() ? null : segs.get(0);
  }


}
