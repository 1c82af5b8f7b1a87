/*
 * Lists the groups that CheckType constants belong to, each with a display label that is read
 * through the fluent desc() accessor.
 */
package hdi.codeedit;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public enum CheckCategory {

  MISSING_INFO("Missing Required Data Elements"), INVALID_VALUE("Invalid Value"), CODE_VALIDITY("Code Validity"),
  CODE_EDIT("Procedure Code Edit (CCI)"), DIAG_CODE_EDIT("Diagnosis Code Edit (CMS MCE)");

  /**
   * The label text for the category, such as "Invalid Value".
   */
  private final String desc;
}
