/*
 * Checks how the MUE check picks its parameter field from a code edit rule: the row for the given
 * claim type wins over the ALL row, and a rule whose rows set no unit limit yields null.
 */
package hdi.codeedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class CheckTypeTest {

  @Test
  void mueParameterFieldComesFromTheRuleLimit() {
    var practitionerLimit = new CodeEditRuleCsv().claimType(EditsClaimType.PRACTITIONER).code("97110").maxUnits(1);
    var limitForAll = new CodeEditRuleCsv().claimType(EditsClaimType.ALL).code("97110").maxUnits(4);
    var rule = new CodeEditRule("97110", List.of(practitionerLimit, limitForAll));

    var field = CheckType.MUE.getParameterField(EditsClaimType.PRACTITIONER, rule);
    assertEquals("Max unit", field.label());
    assertEquals(1, field.val());
    // HOSPITAL has no row of its own, so the ALL row's 4 units apply and the label turns plural.
    field = CheckType.MUE.getParameterField(EditsClaimType.HOSPITAL, rule);
    assertEquals("Max units", field.label());
    assertEquals(4, field.val());

    var ageOnly = new CodeEditRule("97110", List.of(new CodeEditRuleCsv().code("97110").minAge(18)));
    assertNull(CheckType.MUE.getParameterField(EditsClaimType.PRACTITIONER, ageOnly));
  }
}
