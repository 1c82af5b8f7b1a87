/*
 * Runtime-retained annotation for fields and methods that names one VariantType with an optional
 * description; Prop.variants() holds an array of them.
 */
package hdi.edi.dict.annotations;

import hdi.edi.dict.VariantType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Variant {
    VariantType value() default VariantType.NONE;

    String desc() default "";

}
