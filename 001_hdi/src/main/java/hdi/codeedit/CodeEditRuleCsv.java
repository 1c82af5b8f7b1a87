/*
 * Holds one row of a code-edit CSV, with each column bound by its header name and unknown columns
 * ignored. A single shape covers PTP pairs, MUE limits, age ranges and gender. The numeric columns
 * default to -1, which marks them as absent.
 */
package hdi.codeedit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.springframework.data.annotation.Transient;

@Data
@Accessors(fluent = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CodeEditRuleCsv {

  /**
   * No CSV column maps to this, so it has to be set after the row is parsed.
   */
  EditsClaimType claimType;

  @JsonProperty("Code")
  String code;

  @JsonProperty("Column 1")
  @Transient
  @ToString.Exclude
  String firstCode;

  @JsonProperty("Column 2")
  @Transient
  @ToString.Exclude
  String secondCode;

  /**
   * The -1 default means no value was read. CodeRestriction.fromCsv skips rows marked 9 and logs a
   * warning for any value other than 0, 1 or 9, which includes -1.
   */
  @JsonProperty("Modifier")
  @Transient
  int modifierAllowedCode = -1; // 1 - is allowed; 0 - not allowed; 9 - doesn't apply;

  @JsonProperty("PTP Edit Rationale")
  @Transient
  @ToString.Exclude
  String ptpRationale;

  /**
   * As with the age limits below, -1 stands for "no MUE value in this row".
   */
  @JsonProperty("MUE Values")
  int maxUnits = -1;

  @JsonProperty("MUE Rationale")
  @ToString.Exclude
  String mueRationale;

  @JsonProperty("Low Age")
  int minAge = -1;

  @JsonProperty("High Age")
  int maxAge = -1;

  @JsonProperty("Gender")
  String gender;

}
