package hdi.edi.objmapper.annotations;

import hdi.edi.parser.TransactionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface EdiElt {
    // The actual name of the element
    String [] value() default {""};
    // Segment this element appears in
    String seg() default "";
    // Position of this element inside the segment
    int pos() default -1;
    // is part of what transactions
    TransactionType [] tran() default {TransactionType.ALL};

    // Empty means no qualifier is attached to this element.
    String qualifier() default "";
    // Description of the element
    String desc() default "";
    // Is the element required to be set
    boolean isRequired() default false;

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    // Mark this field as one that should be excluded from being considered
    // even though it has other annotations.
    public @interface Exclude {}
}
