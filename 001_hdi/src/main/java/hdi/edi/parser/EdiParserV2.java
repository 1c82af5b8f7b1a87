/*
 * Reads EDI text segment by segment, using delimiters held in a ParsingContext: '*' between
 * elements and '~' between segments by default.
 */
package hdi.edi.parser;

import hdi.edi.legacyparser.EdiMeta;
import hdi.edi.legacyparser.EdiSegment;

import java.util.Scanner;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

public class EdiParserV2 {

  @EqualsAndHashCode
  @ToString
  public static class ParsingContext {

    @Getter
    @Setter
    @Accessors(chain = true, fluent = true)
    private char eltDelim = '*';
    @Getter
    @Setter
    @Accessors(chain = true, fluent = true)
    private String segDelim = "~";
  }


  private EdiMeta ediMeta;


  public EdiSegment parseTransaction(Readable input) {
    ParsingContext parsingContext = new ParsingContext();
    Scanner scanner = new Scanner(input);

    // Set the custom delimiter
    scanner.useDelimiter(parsingContext.segDelim());

    while (scanner.hasNext()) {
      scanner.next();
    }
    return null;
  }

  private String[] splitSegment(ParsingContext parsingContext, String line) {
    // splitPreserveAllTokens keeps empty elements, so "A**B" splits into three tokens: "A", "" and
    // "B".
    return StringUtils.splitPreserveAllTokens(line, parsingContext.eltDelim());
  }

}
