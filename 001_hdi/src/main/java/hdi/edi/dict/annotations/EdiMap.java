/*
 * Runtime-retained annotation for fields and methods. It links a member to a transaction type, an
 * EDI element, a loop and a description, and every one of these is optional.
 */
package hdi.edi.dict.annotations;

import hdi.edi.parser.TransactionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface EdiMap {
    TransactionType tran() default TransactionType.UNKNOWN;

    String desc() default "";
    String edi() default "";
    String loop() default "";
}
