/*
 * Records how one named element maps onto a member of an entity class. The target is either a
 * Field or a setter Method, held as a single AccessibleObject. Accessor methods narrow that object
 * by its runtime type. accessibleObjectType gives the value type a caller must supply: the field's
 * declared type, or the setter's first parameter type. canBePopulated reports whether any target
 * was assigned at all.
 */
package hdi.edi.objmapper;

import hdi.edi.parser.SegmentType;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Fluent, chained accessors: getters and setters drop the get/set prefix, and setters return this
 * so calls can be chained.
 */
@ToString
@Accessors(fluent=true, chain=true)
public class MappingDescriptor {

    @Getter
    private final String eltName;
    @Getter
    @ToString.Exclude
    private final Class<?> entityClass;
    @Getter @Setter
    private SegmentType segType;
    // Holds either a Field or a setter Method
    @Getter @Setter
    @ToString.Exclude
    private AccessibleObject accessibleObject;
    @Getter @Setter
    private boolean isSetterNotFound;

    public Method setter() {
        return accessibleObject instanceof Method method ? method : null;
    }

    public Field field() {
        return accessibleObject instanceof Field field ? field : null;
    }

    /**
     * A field takes precedence over a setter. A setter with no parameters throws
     * EdiMapperException. With no target at all the result is null.
     */
    public Class<?> accessibleObjectType() {
        final Field fld = field();
        if (fld != null) {
            return fld.getType();
        }
        else {
            Method setter = setter();
            if (setter != null) {
                Class<?>[] paramTypes = setter.getParameterTypes();
                if (paramTypes.length < 1) {
                    throw new EdiMapperException("Method %s is not setter", setter());
                }
                return setter.getParameterTypes()[0];
            }
            else {
                return null;
            }
        }
    }

    public String accessibleObjectName() {
        if (accessibleObject instanceof Method method) {
            return method.getName();
        }
        else if (accessibleObject instanceof Field field) {
            return field.getName();
        }
        else {
            return null;
        }
    }

    public String className() {
        return entityClass.getName();
    }

    /**
     * False until accessibleObject is set, because the constructor fills only the element name and
     * entity class.
     */
    public boolean canBePopulated() {
        return this.accessibleObject != null;
    }

    public MappingDescriptor(String eltName, Class<?> entityClass) {
        this.eltName = eltName;
        this.entityClass = entityClass;
    }

    public String toSummaryString() {
        // With no target assigned, the member name prints as null.
        return "element '"+eltName+"' mapped to field: '" + accessibleObjectName() + "' of '"+className()+"'. Segment type: " + segType;
    }
}
