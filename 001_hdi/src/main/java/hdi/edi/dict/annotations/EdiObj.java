/*
 * Runtime-retained type-use annotation that carries documentation for an object: its master class,
 * segments, loops, descriptions, and examples in EDI, JSON, CSV and interactive form.
 */
package hdi.edi.dict.annotations;

import hdi.edi.parser.TransactionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface EdiObj {
    TransactionType tran() default TransactionType.UNKNOWN;

    Class<?> masterClass() default Void.class;
    /**
     * An unset array element here defaults to a one-element array holding an empty string, not to
     * an empty array.
     */
    String[] seg() default "";
    String[] loop() default "";
    String[] desc() default "";
    String[] ediExample() default "";
    String[] jsonExample() default "";
    String[] csvExample() default "";
    String[] interactiveExample() default "";
}
