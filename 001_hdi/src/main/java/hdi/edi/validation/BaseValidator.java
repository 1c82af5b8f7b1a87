/*
 * Holds the checks shared by the validators. Each check appends a ValidationIssue to a list the
 * caller supplies rather than throwing, so one pass collects every problem. The annotation-driven
 * pass reads each dictionary field by reflection. It requires the field where the transaction and
 * variant allow it and flags any value where they don't.
 */
package hdi.edi.validation;

import hdi.edi.dict.DictField;
import hdi.edi.dict.DictMgr;
import hdi.edi.dict.VariantType;
import hdi.edi.parser.TransactionType;
import hdi.edi.qualifier.EdiQualifier;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class BaseValidator {

  protected ValidationIssue checkRequired(List<ValidationIssue> issues, String name, Object value) {
    return checkRequired(issues, null, name, value);
  }

  /**
   * A check fails on null, an empty collection, a blank string, or a qualifier named NONE in any
   * case. Any other object, such as a number including zero, passes. It returns the issue it
   * added, or null, so callers can branch on the result.
   */
  protected ValidationIssue checkRequired(List<ValidationIssue> issues, DictField field, String name, Object value) {
    boolean isFailed = false;
    if (value == null) {
      isFailed = true;
    }
    else if (value instanceof Collection<?>) {
      var list = (Collection<?>) value;
      if (list.isEmpty()) isFailed = true;
    }
    else if (value instanceof String) {
      var str = (String) value;
      if (str.isBlank()) isFailed = true;
    }
    else if (value instanceof EdiQualifier) {
      // if it is NONE, then we do not have any value.
      // The reason is that it could come from parsed EDI or from csv/xml where some field value was not set.
      var qualifier = (EdiQualifier) value;
      if (StringUtils.equalsIgnoreCase(qualifier.name(), "NONE")) isFailed = true;
    }

    ValidationIssue issue = null;
    if (isFailed) {
      issue = new ValidationIssue(IssueType.REQUIRED, field, name);
      issues.add(issue);
    }
    return issue;
  }

  protected void checkNotAllowed(List<ValidationIssue> issues, String name, Object value) {
    checkNotAllowed(issues, null, name, value);
  }

  /**
   * Any non-null value counts as present except an empty collection. An empty string or a NONE
   * qualifier therefore still raises NOT_ALLOWED here, unlike in checkRequired.
   */
  protected void checkNotAllowed(List<ValidationIssue> issues, DictField field, String name, Object value) {
    boolean isNonEmpty = false;
    if (value instanceof Collection<?>) {
      var list = (Collection<?>) value;
      if (!list.isEmpty()) isNonEmpty = true;
    }
    else if (value != null) {
      isNonEmpty = true;
    }

    if (isNonEmpty) {
      issues.add(new ValidationIssue(IssueType.NOT_ALLOWED, field, name));
    }

  }

  protected void validateBasedOnAnnotation(List<ValidationIssue> issues, Object obj, FieldsHolder fieldsHolder, TransactionType tranType) {
    validateBasedOnAnnotation(issues, obj, fieldsHolder, tranType, null);
  }

  /**
   * SneakyThrows lets the checked exception from readField escape unchecked. Passing true to
   * readField lets it read private fields.
   */
  @SneakyThrows
  protected void validateBasedOnAnnotation(List<ValidationIssue> issues, Object obj, FieldsHolder fieldsHolder, TransactionType tranType, VariantType variantType) {

    List<DictField> allDictFields = fieldsHolder.fields();

    for(DictField df: allDictFields) {
      Field field = df.field();
      // An allowed field is read only when it is required. An allowed optional field is never
      // inspected. A field not allowed here is flagged if it holds any value.
      if (df.isAllowedForTranType(tranType) && df.isAllowedForVariantType(variantType)) {
        // need to check only required cases
        // we do not need to check allowed - some fields are allowed from several objects
        if (df.isRequired()) {
          Object val = FieldUtils.readField(field, obj, true);
          checkRequired(issues, df, null, val);
        }
      }
      else {
        // This is a case of a wrong value.
        Object val = FieldUtils.readField(field, obj, true);
        checkNotAllowed(issues, df, null, val);
      }
    }

  }

  /**
   * This builds a new holder, with a fresh dictionary lookup, on every call.
   */
  protected FieldsHolder getFieldsHolder(Class<?> clazz, TransactionType primaryTranType) {
    List<DictField> fields = DictMgr.getAllDictFields(clazz, primaryTranType);
    return new FieldsHolder(fields);
  }

}
