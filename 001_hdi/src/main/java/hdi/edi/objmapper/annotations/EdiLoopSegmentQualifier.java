/*
 * Runtime-visible field annotation carrying three required strings: a loop name, a segment name
 * and a qualifier name.
 */
package hdi.edi.objmapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EdiLoopSegmentQualifier {
    String loopName();
    String segmentName();
    String qualifierName();
}
