/*
 * Lists the metrics, each with a display title, an aggregate field name and a metric field name,
 * and converts between constants and titles. Lombok generates the three-argument constructor and
 * the fluent getters title(), fieldName() and metricFieldName(). Constants whose field name is
 * null are left out of both label lists.
 */
package hdi;

import static hdi.FieldNames.AVG;
import static hdi.FieldNames.COUNT;
import static hdi.FieldNames.LINE_COUNT;
import static hdi.FieldNames.MAX;
import static hdi.FieldNames.PERIOD_NAME;
import static hdi.FieldNames.TOTAL;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Accessors(fluent = true)
@Getter
public enum MetricType {

  NUMBER_OF_LINES("Service Count", LINE_COUNT, "lineCnt"),
  NUMBER_OF_CLAIMS("Claim Count", COUNT, "claimCnt"),
  NUMBER_OF_PAYMENTS("Claim Count", COUNT, "paymentCnt"),
  NUMBER_OF_PROVIDERS("Provider Count", null, null),
  NUMBER_OF_SUBSCRIBERS("Patient Count", null, null),

  BILLED("Charge Amt", TOTAL, "chargeAmt"),
  AVG_BILLED("Avg Charge Amt", AVG, "chargeAmtAvg"),
  MAX_BILLED("Max Charge Amt", MAX, "chargeAmtMax"),

  PAID("Paid Amt", TOTAL, "paymentAmt"),
  ADJUSTMENTS_TOTAL("Adjustment Amt", TOTAL, "adjustmentAmt"),
  AVG_PAID("Avg Paid Amt", AVG, "paymentAmtAvg"),
  NUMBER_OF_FILES("File Count", null, null),
  TIME_FRAME("Service Dates", null, null),
  PERIOD("Period", PERIOD_NAME, PERIOD_NAME),
  ;

  private final String title;
  private final String fieldName;
  private final String metricFieldName;

  /**
   * Walks values() in declaration order, so the result holds ten titles. "Claim Count" appears
   * twice because two constants share that title.
   */
  public static List<String> getActiveLabels() {
    List<String> labels = new ArrayList<>();
    for (MetricType val : values()) {
      if (val.fieldName != null) {
        labels.add(val.title);
      }
    }
    return labels;
  }

  public static List<String> toLabels(List<MetricType> metricTypes) {
    List<String> labels = new ArrayList<>();
    for (MetricType val : metricTypes) {
      if (val.fieldName != null) {
        labels.add(val.title);
      }
    }
    return labels;
  }

  public boolean isCount() {
    // Matches on the constant name, not the title, so only the NUMBER_OF_ constants return true,
    // including those with no field name.
    return containsIgnoreCase(name(), "number");
  }

  public static MetricType findByLabel(String label) {
    // The first case-insensitive title match wins, so "claim count" returns NUMBER_OF_CLAIMS. A
    // null or unknown label returns null.
    for (MetricType val : values()) {
      if (equalsIgnoreCase(label, val.title)) {
        return val;
      }
    }
    return null;
  }
}
