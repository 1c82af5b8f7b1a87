package hdi.edi.parserhelper;

import hdi.edi.parser.EdiSeparators;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Fluent setters return this, so the pre-parser can chain them.
 */
@Data
@Accessors(fluent = true, chain = true)
public class EdiPreParsingResults {

  /**
   * The text has one segment per line, or is just the stripped input when the text is not EDI.
   */
  private String sanitizedEdiString;

  /**
   * The segments found in the text, using a dumb parsing facility:
   */
  private int segmentCount;

  /**
   * Invalid lines, if any
   */
  private List<ParsedLine> invalidLines = new ArrayList<>();

  /**
   * The separators used in the input
   */
  private EdiSeparators ediSeparators;

  /**
   * In some cases, the input might not be an EDI file at all, and then the edi parsing results are considered not valid
   */
  private boolean isEdiValid;

}
