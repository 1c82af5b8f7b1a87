/*
 * Validates one claim for a transaction type and returns every issue found. It runs the
 * dictionary-driven field checks on the claim first. When diagnoses exist, it then checks each
 * diagnosis and enforces count limits. Last, it checks the providers through PartyValidator. The
 * helper validators are created once per ClaimValidator and reused for each claim.
 */
package hdi.edi.validation;

import hdi.FieldNames;
import hdi.codeent.CodeEntity;
import hdi.edi.dict.DictField;
import hdi.edi.dict.VariantType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.model.claim.Claim;
import hdi.model.enumtype.DiagType;
import hdi.model.orgperson.OrgOrPerson;

import java.util.ArrayList;
import java.util.List;

public class ClaimValidator extends BaseValidator implements FieldNames {

  private final PartyValidator partyValidator = new PartyValidator();
  private final CodeEntityValidator codeEntityValidator = new CodeEntityValidator();

  public List<ValidationIssue> validate(Claim claim, TransactionType tranType) {
    List<ValidationIssue> issues = new ArrayList<>();

    // The same holder serves the annotation pass and the later lookup of the "diags" field for
    // count issues.
    FieldsHolder fieldsHolder = getFieldsHolder(Claim.class, tranType);

    validateBasedOnAnnotation(issues, claim, fieldsHolder, tranType);

    // With no diagnoses the count checks are skipped, so no missing-principal issue comes from
    // them.
    if (! claim.diags().isEmpty()) {
      validateDiagCodes(issues, fieldsHolder, claim, tranType);
    }

    validateClaimProviders(issues, claim, tranType);

    return issues;
  }

  private void validateClaimProviders(List<ValidationIssue> issues, Claim claim, TransactionType tranType) {
    // Every provider goes through the 837 provider rules whatever its role.
    for(OrgOrPerson provider: claim.providers()) {
      issues.addAll( partyValidator.validate837Provider(provider, tranType) );
    }
  }

  private void validateProcedures(List<ValidationIssue> issues, FieldsHolder fieldsHolder, Claim claim, TransactionType tranType) {

    CodeEntStats stats = new CodeEntStats(claim.procs());

  }

  private void validateMaxCount(CodeEntStats stats, DictField field, EdiQualifier ediQualifier, int maxCount, String maxCountQualifierName) {

  }

  private void validateDiagCodes(List<ValidationIssue> issues, FieldsHolder fieldsHolder, Claim claim, TransactionType tranType) {
    List<CodeEntity> codEnts = claim.diags();

    int otherDiagCount= 0;
    int principalDiagCount= 0;
    for(CodeEntity codeEnt: codEnts) {
      EdiQualifier subType = codeEnt.subType();
      if (subType == DiagType.ICD_10_PRINCIPAL) {
        principalDiagCount++;
      }
      else if (subType == DiagType.ICD_10) {
        otherDiagCount++;
      }

      VariantType variantType = null;
      // Institutional claims validate non-admitting diagnoses under the INST_DIAGNOSIS variant.
      // Admitting codes, and all codes on other transaction types, use no variant.
      if (subType != DiagType.ICD_10_ADMITTING && tranType == TransactionType.INST) {
        variantType = VariantType.INST_DIAGNOSIS;
      }

      issues.addAll( codeEntityValidator.validate(codeEnt, tranType, variantType) );

    }

    // validate the counts of principal and other diag codes
    DictField diagField = fieldsHolder.getField("diags");

    // Only principal and plain ICD_10 subtypes are counted, so admitting codes fall under neither
    // limit. For example, one principal and 25 plain codes yield only the max-items issue, with
    // count 25 and limit 24.
    if (principalDiagCount == 0) {
      // create issue - required diag code
      ValidationIssue issue = new ValidationIssue(IssueType.REQUIRED_CODE, diagField, null).ediQualifier(DiagType.ICD_10_PRINCIPAL);
      issues.add(issue);
    }

    if (principalDiagCount > 1) {
      // create issue that multiple diag codes with the same qualifier are not allowed
      ValidationIssue issue = ValidationIssue.createMaxItemsIssue(
          diagField,
          principalDiagCount,
          DiagType.ICD_10_PRINCIPAL
      ).maxNumberOfItems(1);
      issues.add(issue);
    }

    if (otherDiagCount > 24) {
      ValidationIssue issue = ValidationIssue.createMaxItemsIssue(
          diagField,
          otherDiagCount,
          DiagType.ICD_10
      ).maxNumberOfItems(24);
      issues.add(issue);
    }

  }

}
