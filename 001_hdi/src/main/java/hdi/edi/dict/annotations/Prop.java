/*
 * Runtime-retained annotation on fields and methods that describes one dictionary property. It
 * covers the transactions the property applies to, its name, descriptions, EDI elements, loops and
 * column widths, its object type, and the qualifier enums that narrow it. It also holds variants
 * and flags for derived, ignored, required and EDI-generation handling.
 */
package hdi.edi.dict.annotations;

import hdi.codeent.PrimaryCodeType;
import hdi.edi.dict.Release;
import hdi.edi.dict.VariantType;
import hdi.edi.parser.TransactionType;
import hdi.model.enumtype.AmountType;
import hdi.model.enumtype.DateType;
import hdi.model.enumtype.DiagType;
import hdi.model.enumtype.ProcType;
import hdi.model.enumtype.QuantityType;
import hdi.model.enumtype.ReferenceType;
import hdi.model.enumtype.UbCodeType;
import hdi.model.enumtype.UnitType;
import hdi.model.orgperson.EntityRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Prop {
    // Defaults to a one-element array holding ALL rather than to an empty array.
    TransactionType[] tran() default TransactionType.ALL;

    String name() default "";
    // As with the other array elements here, an unset value is a one-element array ({""} or
    // {NONE}), so a length check alone can't tell set from unset; variants is the exception and
    // defaults to empty.
    String[] desc() default "";
    String[] edi() default "";
    String[] loop() default "";
    String typeName() default "";
    int minWidth() default -1;
    int maxWidth() default -1;

    // Defaults to NONE, for which ObjType.clazz() throws and link() yields "#none".
    ObjType objType() default ObjType.NONE;

    DateType[] dateType() default DateType.NONE;
    QuantityType[] quantityType() default QuantityType.NONE;
    EntityRole entityRole() default EntityRole.NONE;
    AmountType amtType() default AmountType.NONE;
    ReferenceType[] refType() default ReferenceType.NONE;
    UnitType unitType() default UnitType.NONE;
    DiagType[] diagType() default DiagType.NONE;
    ProcType[] procType() default ProcType.NONE;
    UbCodeType[] ubType() default UbCodeType.NONE;

    VariantType[] variantTypes() default VariantType.NONE;
    Variant[] variants() default {};

    boolean isDerived() default false;
    boolean isIgnored() default false;
    String codeLookupQuery() default "";
    Class<?> masterClass() default Void.class;
    
    String fieldName() default "";

    PrimaryCodeType codeTypeFieldFilter() default PrimaryCodeType.NONE;
    String relatedFieldName() default "";
    boolean isRequired() default false;
    String[] required() default "";
    boolean ignoreForEdiGen() default false;
    Release rel() default Release.NONE;
}
