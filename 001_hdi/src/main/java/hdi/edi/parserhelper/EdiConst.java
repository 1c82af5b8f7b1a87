package hdi.edi.parserhelper;

public interface EdiConst {

  /**
   * Fallback X12 delimiters for element, sub-element and segment.
   */
  String DEFAULT_ELEMENT_DELIM = "*";
  String DEFAULT_SUB_ELEMENT_DELIM = ":";
  String DEFAULT_SEGMENT_DELIM = "~";

  /**
   * Maximal length of a single EDI line before it is reported as too long.
   */
  int MAX_LINE_LENGTH = 3000;

  String HEALTH_CARE_INFO_NAME = "health_care_code_information";

}
