package hdi.edi.parserhelper;

import hdi.edi.openedi.InputStandardType;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.EdiSeparators;
import hdi.edi.parser.InvalidEdiException;
import hdi.edi.parser.IsaParser;
import hdi.ncpdp.NcpdpUtils;
import hdi.util.Loggers;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.MalformedInputException;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class EdiPreParser implements EdiConst, Loggers {

  /**
   * Pre-parse the whole text found in a text-based EDI file
   */
  public EdiPreParsingResults preParseEdi(String ediText) {
    return preParseEdi(ediText, InputStandardType.EDI);
  }

  /**
   * Parse the whole text, depending upon the input type
   *
   * @param ediText
   * @param inputType
   * @return
   */
  public EdiPreParsingResults preParseEdi(String ediText, InputStandardType inputType) {
    try {
      if (inputType == InputStandardType.EDI) {
        return preParseX12Edi(ediText);
      } else if (inputType == InputStandardType.NCPDP) {
        return preParseNcpdp(ediText);
      }
    } catch (IOException e) {
      // A decoding failure is reported as binary input rather than as a generic parsing error.
      if (e instanceof MalformedInputException) {
        throw new EdiParserException("Encountered binary input at the beginning of the file; is this a valid text/EDI file?");
      }
      log.error("Encountered exception while initiating file parsing", e);
      throw new EdiParserException("Encountered exception while initiating parsing: %s", e.toString());
    }
    // Reached for any input type other than EDI or NCPDP, including null.
    throw new InvalidEdiException("Unknown input type: " + inputType);
  }

  /**
   * Return sanitized edi string; given ncpdp text
   *
   * @param ediText
   * @return
   */
  private EdiPreParsingResults preParseNcpdp(String ediText) {
    EdiPreParsingResults results = new EdiPreParsingResults();

    results.ediSeparators(EdiSeparators.NCPDP_SEPARATORS);
    // Newlines are stripped before spaces, so a newline lying outside trailing spaces survives.
    // For example, "x\n \n" ends as "x\n".
    ediText = StringUtils.strip(ediText, "\n");
    ediText = StringUtils.strip(ediText, " ");

    // make the NCPDP separators visible in the text
    ediText = NcpdpUtils.replaceSeparatorsWithUnicodeIcons(ediText);
    return results.sanitizedEdiString(ediText);
  }

  /**
   * Return segment count, and sanitized edi string; given the ENTIRE EDI text
   *
   * @param ediText
   * @return
   */
  private EdiPreParsingResults preParseX12Edi(String ediText) throws IOException {
    EdiPreParsingResults results = new EdiPreParsingResults();

    StringReader reader = new StringReader(ediText);
    EdiSeparators ediSeparators = IsaParser.attemptToParseISA(reader);
    boolean isEdiSeparatorsFound;
    if (ediSeparators.isIsaNotFound()) {
      // Without an ISA header, the separators are probed for with a limit of 300. A failed probe
      // means the text is treated as non-EDI.
      isEdiSeparatorsFound = IsaParser.probeForEdiDelimiter(reader, 300, ediSeparators);
    } else {
      isEdiSeparatorsFound = true;
    }

    // Stop right here if not an EDI:
    if (!isEdiSeparatorsFound) {
      // For non-EDI text, only the stripped text is returned, with no separators and a zero
      // segment count.
      results.isEdiValid(false);
      results.sanitizedEdiString(StringUtils.strip(ediText));
      return results;
    }

    results.isEdiValid(true);
    results.ediSeparators(ediSeparators);
    ediText = StringUtils.strip(ediText);
    ediText = StringUtils.strip(ediText, " ");
    int segmentCount = 0;
    // Empty pieces between consecutive terminators are kept. They become blank output lines but
    // are never counted.
    String[] segmentStrings = StringUtils.splitPreserveAllTokens(ediText, ediSeparators.segmentTerminator());
    StringBuilder buf = new StringBuilder();

    for (String segStr : segmentStrings) {
      String ediLine = StringUtils.stripToEmpty(segStr);
      // Line breaks inside a segment are removed so that each output line holds exactly one
      // segment.
      ediLine = ediLine.replaceAll("\\R", "");
      if (StringUtils.isNotBlank(ediLine)) {
        // Splitting consumes the terminator, so it is put back on every non-blank line.
        if (!ediLine.endsWith(ediSeparators.segmentTerminator())) {
          ediLine += ediSeparators.segmentTerminator();
        }
        // Only pieces containing the element separator are counted. For example, "ISA*00" counts
        // but a bare "ABC" does not.
        if (StringUtils.contains(ediLine, ediSeparators.elementSeparator())) {
          segmentCount++;
        }
      }

      // append to the sanitized list of EDI complete line:
      if (!buf.isEmpty() && buf.charAt(buf.length() - 1) != '\n') {
        buf.append("\n");
      }
      buf.append(ediLine);
    }

    return results.sanitizedEdiString(StringUtils.strip(buf.toString()))
        .segmentCount(segmentCount)
        .ediSeparators(ediSeparators);
  }

  /**
   * Return segment count, invalid lines, and sanitized edi string; given the ENTIRE EDI text
   *
   * @param ediText
   * @return
   */
  @SneakyThrows
  private EdiPreParsingResults preParseX12EdiWithWarnings(String ediText) {
    EdiPreParsingResults results = new EdiPreParsingResults();

    // Deal with ISA segment:
    EdiSeparators ediSeparators;
    // If the ISA header cannot be parsed, the result is one invalid line holding the start of the
    // text, cut to the length of the literal, plus the unchanged text.
    try {
      ediSeparators = IsaParser.attemptToParseISA(new StringReader(ediText));
    } catch (InvalidEdiException invalidEdiException) {
      // Fail-out:
      ParsedLine parsedLine = new ParsedLine(
          StringUtils.left(ediText, "ISA~00~          ~00~          ~ZZ~SENDER123      ~ZZ~RECVR1234      ~201015~1418~^~00501~730382717~1~P~:|".length()),
          0);
      parsedLine.addError(new ParsingError(invalidEdiException.getMessage()));
      results.invalidLines().add(parsedLine);
      results.sanitizedEdiString(ediText);
      return results;
    }

    int segmentCount = 0;
    String[] segmentStrings = StringUtils.splitPreserveAllTokens(ediText, ediSeparators.segmentTerminator());
    StringBuilder buf = new StringBuilder();
    ParsedLine parsedLine;

    int lineCount = 0;
    for (String segStr : segmentStrings) {
      // Line numbers advance only on non-blank lines.
      parsedLine = parseEdiLine(lineCount, segStr, ediSeparators);

      // append to the sanitized list of EDI complete line:
      String ediLine = parsedLine.line();
      if (!buf.isEmpty() && buf.charAt(buf.length() - 1) != '\n') {
        buf.append("\n");
      }
      buf.append(ediLine);

      // only if this is really a line:
      if (StringUtils.isNotBlank(ediLine)) {
        if (!parsedLine.parsingErrors().isEmpty()) {
          results.invalidLines().add(parsedLine);
        } else {
          segmentCount++;
        }

        lineCount++;
      }
    }

    //
    // Final task, if invalid lines make up a large share of all lines, then maybe something is wrong with the EDI file; add just one error to the mix:
    //
    if (!results.invalidLines().isEmpty()) {
      // This uses integer division. For example, 10 lines with 4 invalid gives 2, which is under
      // 3, so the extra error is added. With 3 invalid it gives 3, so it is not added.
      if (lineCount / results.invalidLines().size() < 3) {
        parsedLine = results.invalidLines().get(0);
        parsedLine.parsingErrors().add(0, new ParsingError("Too many EDI parsing errors, make sure your file is a text file in X12 EDI format"));

        // In that case the sanitized text is discarded and ends up empty.
        buf = new StringBuilder();
      }
    }

    return results.sanitizedEdiString(StringUtils.strip(buf.toString()))
        .segmentCount(segmentCount)
        .ediSeparators(ediSeparators);
  }

  /**
   * @return a parsed line, complete with the parsing errors, segment name, etc.
   */
  private ParsedLine parseEdiLine(int lineNumber, String ediLine, EdiSeparators ediSeparators) {
    ediLine = StringUtils.stripToEmpty(ediLine);
    ediLine = ediLine.replaceAll("\\R", "");

    ParsedLine parsedLine = new ParsedLine(ediLine, lineNumber);
    String segName;
    if (StringUtils.isNotEmpty(ediLine)) {
      String eltSep = ediSeparators.elementSeparator();
      if (!StringUtils.contains(ediLine, eltSep)) {
        ediParsingIssuesLogger.warn("This line does not contain the EDI element separator '{}'", eltSep);
      }

      // The segment ID is the text before the first element separator, or the whole line when
      // there is none.
      segName = StringUtils.substringBefore(ediLine, eltSep);
      if (StringUtils.isBlank(segName)) {
        parsedLine.addError("Line without a segment ID");
      } else {
        if (StringUtils.length(segName) > 3) {
          parsedLine.addError("Segment ID is too long: '%s'", segName);
        }

        // The first character of the line is tested. It is also the first character of the ID
        // whenever the ID is not blank.
        String firstChar = StringUtils.left(ediLine, 1);
        if (!StringUtils.isAlpha(firstChar)) {
          parsedLine.addError("Segment ID does not start with a letter: '%s'", segName);
        } else if (!StringUtils.isAlphanumeric(segName)) {
          parsedLine.addError("Segment ID can contain only letters and digits: '%s'", segName);
        }
      }

      // MAX_LINE_LENGTH includes the element separators but not the terminator, which is added
      // below.
      if (ediLine.length() > MAX_LINE_LENGTH) {
        parsedLine.addError("Line is too long");
      }

      // The terminator removed by splitting is restored only on non-empty lines. Empty lines stay
      // empty.
      if (!ediLine.endsWith(ediSeparators.segmentTerminator())) {
        parsedLine.appendToLine(ediSeparators.segmentTerminator());
      }
    }

    return parsedLine;
  }
}
