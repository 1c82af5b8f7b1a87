/*
 * Holds the document field names and dotted field paths used across the application, plus static
 * helpers that join names into paths. Compound constants are built from simpler ones with
 * fieldPath while the interface initializes, so changing a base name such as CLAIM or
 * CODE_ENTITIES changes every path derived from it. The prefix and suffix helpers apply fieldPath
 * to each element of a collection and return an insertion-ordered set, so duplicates collapse to
 * one entry.
 */
package hdi;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface FieldNames {
  String DATA_SET = "dataSetName";
  String SEARCH_WORDS = "searchWords";
  String SEARCH_TEXT = "searchText";
  String CODE = "code";
  String FORMATTED_CODE = "formattedCode";
  String ID = "id";
  String NAME = "name";
  String TYPE = "type";
  String PERIOD_NAME = "period";
  String YEAR_MONTH_NAME = "yearMonthPeriod";
  String YEAR_NAME = "yearMonthPeriod";
  String LAST_OR_ORG = "lastNameOrOrgName";
  String ID_AND_NAME = "idName";
  String ID_NAME_ROLE = "idNameRole";
  String DESC = "description";
  String QUALIFIER = "subType";
  /**
   * Resolves to "subType.val"; QUAL_TYPE below gives "subType.class".
   */
  String QUAL_VAL = fieldPath(QUALIFIER, "val");
  String QUAL_TYPE = fieldPath(QUALIFIER, "class");
  String IDENTIFIER = "identifier";
  String ENTITY_ROLE = "entityRole";
  String BILLING_PROVIDER = "billingProvider";
  String BILLING_ID = fieldPath(BILLING_PROVIDER, IDENTIFIER);
  String BILLING_NAME = fieldPath(BILLING_PROVIDER, LAST_OR_ORG);
  String BILLING_SEARCH = fieldPath(BILLING_PROVIDER, SEARCH_WORDS);
  String BILLING_ID_NAME = fieldPath(BILLING_PROVIDER, ID_AND_NAME);
  /**
   * Already a dotted path, so CLAIM_PAYER_ID_NAME becomes "claim.subscriber.payer.idName".
   */
  String CLAIM_PAYER = "claim.subscriber.payer";
  String CLAIM_PAYER_ID_NAME = fieldPath(CLAIM_PAYER, ID_AND_NAME);

  String PROVIDERS = "providers";
  String PATIENTS = "patients";
  String CODE_ENTITIES = "codeEnts";
  String CODE_ENTITIES_SEARCH = fieldPath(CODE_ENTITIES, SEARCH_WORDS);
  String CODE_ENTITIES_CODE = fieldPath(CODE_ENTITIES, CODE);

  String CHARGE_AMOUNT = "chargeAmount";
  String PAYMENT_AMOUNT = "paymentAmount";
  String ADJUSTMENT_AMOUNT = "adjustmentAmount";
  String CODE_ENTITY_CHARGE_AMOUNT = fieldPath(CODE_ENTITIES, CHARGE_AMOUNT);
  String CREATION_DATE = "creationDate";
  String CREATION_TIME = "creationTime";


  String COUNT = "count";
  String TOTAL = "total";
  String STD_DEV = "stdDev";
  String AVG = "avg";
  String MIN = "min";
  String MAX = "max";


  String CLAIM = "claim";

  String LINE_COUNT = "lineCount";

  String CLAIM_SOURCE_ID = CLAIM + ".sourceClaimId";

  String PAYER_CN = "payerControlNumber";
  String PCN = "patientControlNumber";

  String CLAIM_PREFIX = CLAIM;
  String CLAIM_PCN = fieldPath(CLAIM_PREFIX, PCN);
  String CLAIM_LINE_COUNT = fieldPath(CLAIM_PREFIX, LINE_COUNT);

  String CLAIM_DATE_FROM = CLAIM + ".dateFrom";
  String CLAIM_DATE_TO = CLAIM + ".dateTo";


  String QUALITY_ISSUES = CLAIM + ".issues";
  String QUALITY_SCORE = CLAIM + ".qualityScore";
  String QUALITY_SCORE_VALUE = fieldPath(QUALITY_SCORE, "score");

  String ISSUE_SUMMARIES = CLAIM + ".issueSummaries";

  String CHECK_TIMESTAMP = CLAIM + ".checkTimestamp";


  String PROC_RULE_RESTRICTED_CODES = "disallowedCodes";

  String PAYER_ID_NAME = fieldPath("payer", ID_AND_NAME);
  String PAYEE_ID_NAME = fieldPath("payee", ID_AND_NAME);

  String INDEX = "index";
  String CLAIM_ID = fieldPath(CLAIM, "_id");

  String USER_ID = "userId";
  String UPDATE_TIMESTAMP = "updateTimestamp";
  String CREATE_TIMESTAMP = "createTimestamp";
  String END_TIMESTAMP = "endTimestamp";
  String CODE_ENTITY = "codeEntity";

  /**
   * Three parts joined with dots give "codeEnts.categories.code".
   */
  String CODE_ENT_CATEGORY_CODE = fieldPath(CODE_ENTITIES, "categories", CODE);

  String TRANSACTION_TYPE = CLAIM + ".transactionType";
  String TOP_PROVIDERS_TAXONOMY_FIELD = "provider.providerTaxonomy";

  String FILE_INFO = "fileInfo";

  String DIAGS = "diags";

  // path building methods.
  static String fieldPath(String... fields) {
    // Joins the non-blank parts with single dots and skips null, empty and whitespace-only parts
    // without leaving an empty segment. For example, fieldPath("claim", "",
    // "patientControlNumber") yields "claim.patientControlNumber", and a call with no arguments
    // yields an empty string.
    StringBuilder buf = new StringBuilder();
    for (String field : fields) {
      if (StringUtils.isNotBlank(field)) {
        // A dot is added only between kept parts, never before the first or after the last.
        if (!buf.isEmpty()) {
          buf.append('.');
        }
        buf.append(field);
      }
    }
    return buf.toString();
  }

  /**
   * List.of rejects null elements with a NullPointerException, so this overload needs non-null
   * names even though fieldPath itself skips nulls.
   */
  static Set<String> prefixFields(String prefix, String... fields) {
    return prefixFields(prefix, List.of(fields));
  }

  static Set<String> prefixFields(String prefix, Collection<String> fields) {
    // The LinkedHashSet keeps input order and drops repeats, so prefix "claim" with ["lineCount",
    // "lineCount", "index"] gives {"claim.lineCount", "claim.index"}. A blank prefix leaves each
    // name unchanged.
    var prefixedFields = new LinkedHashSet<String>();
    for (var f : fields) {
      prefixedFields.add(fieldPath(prefix, f));
    }
    return prefixedFields;
  }


  /**
   * Mirrors prefixFields with the name appended instead, so suffix "score" on
   * ["claim.qualityScore"] gives {"claim.qualityScore.score"}.
   */
  static Set<String> appendSuffixToFields(String suffix, Collection<String> fieldNamesToModify) {
    var fields = new LinkedHashSet<String>();
    for (var f : fieldNamesToModify) {
      fields.add(fieldPath(f, suffix));
    }
    return fields;
  }
}
