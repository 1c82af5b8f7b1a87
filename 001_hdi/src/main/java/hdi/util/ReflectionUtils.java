package hdi.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Utility to help with common java.lang.reflect use cases.
 *
 */
public class ReflectionUtils {
	
	/**
     * A utility method for retrieving the ordered fields of a
     * specific class definition, superclass fields first.
     *
     * @param cls the class
     *
     * @return a list of fields
     */
    public static List<Field> getFields(Class<?> cls, boolean includeSuperClassFields) {
    	Objects.requireNonNull(cls, "cls");
        var allFields = new ArrayList<Field>();
        Class<?> currentClass = cls;
        var classes = new ArrayList<Class<?>>();
        classes.add(cls);
        if (includeSuperClassFields) {
        	// The chain runs up to Object, which has no declared fields.
        	while ((currentClass = currentClass.getSuperclass()) != null) {
        		classes.add(currentClass);
        	}
        }
        // Superclasses come first; within one class the getDeclaredFields order is kept, which the
        // JVM does not guarantee.
        Collections.reverse(classes);
        for (var clazz:classes) {
        	var declaredFields = clazz.getDeclaredFields();
        	Collections.addAll(allFields, declaredFields);
        }
        return allFields;
    }

}
