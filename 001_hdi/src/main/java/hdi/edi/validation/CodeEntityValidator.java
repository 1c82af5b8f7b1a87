/*
 * Validates a single code entity only through the dictionary-driven field checks. The variant
 * narrows which fields apply, and each call returns a new issue list.
 */
package hdi.edi.validation;

import hdi.codeent.CodeEntity;
import hdi.edi.dict.VariantType;
import hdi.edi.parser.TransactionType;

import java.util.ArrayList;
import java.util.List;

public class CodeEntityValidator extends BaseValidator {

  public List<ValidationIssue> validate(CodeEntity codeEnt, TransactionType tranType, VariantType variantType) {
    List<ValidationIssue> issues = new ArrayList<>();

    FieldsHolder fieldsHolder = getFieldsHolder(CodeEntity.class, tranType);

    validateBasedOnAnnotation(issues, codeEnt, fieldsHolder, tranType, variantType);

    return issues;
  }


}
