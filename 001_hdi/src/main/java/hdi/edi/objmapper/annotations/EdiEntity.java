/*
 * Runtime-visible field annotation that names a class through its single required value.
 */
package hdi.edi.objmapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EdiEntity {
    Class<?> value();
}
