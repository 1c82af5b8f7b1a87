/*
 * Fills plain objects from parsed EDI elements by reflection: each entry point hands a list of
 * elements to mapElts, which fetches the target class's mappings and routes every element through
 * mapElt. mapElt asks findMappings which members take the element. It then converts a simple value
 * into each matching member, builds and fills a nested object for a matched composite, or, when no
 * member takes a composite, walks its children against the same object. Mappings come from fields
 * and annotated one-argument methods and are cached in a static map shared by all mapper instances
 * and threads. Conversion and construction failures are logged and skipped, so one bad element
 * leaves the rest of the object filled.
 */
package hdi.edi.objmapper;

import hdi.edi.objmapper.annotations.EdiElt;
import hdi.edi.objmapper.annotations.EdiEntity;
import hdi.edi.parser.DataType;
import hdi.edi.parser.DatePair;
import hdi.edi.parser.EdiDateUtils;
import hdi.edi.parser.EdiFormattingUtils;
import hdi.edi.parser.EdiSeg;
import hdi.edi.parser.Elt;
import hdi.edi.parser.EltSet;
import hdi.edi.parser.SegmentType;
import hdi.edi.qualifier.EdiQualifier;
import hdi.util.ReflectionUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Fills objects from the elements of a segment or element set. Members are matched to elements by
 * the names and positions of {@link EdiElt}, or, without the annotation, by their snake_case name
 * (exact first, then as the element name's suffix). Descriptors are built once per runtime class.
 */
@Slf4j
public class EdiObjectMapper<T> {

    /**
     * Trailing repetition suffix, so "claim_amount_2" is compared as "claim_amount" against member
     * names.
     */
    private static final Pattern REPEAT_INDEX = Pattern.compile("_\\d+$");

    /**
     * Keyed by runtime class and static, so all mapper instances share one set of mappings; the
     * concurrent map lets objects be populated from several threads, and this class only reads a
     * list once it is built.
     */
    private static final Map<Class<?>, List<EltMapping>> mappingsByClass = new ConcurrentHashMap<>();

    /**
     * Both level flags are true because these are the segment's own top-level elements, so
     * positional mappings with and without a segment name both apply.
     */
    public void populate(T obj, EdiSeg seg) {
        mapElts(obj, seg.eltSet().elts(), seg.typeAsString(), true, true);
    }

    /**
     * The set may be a segment's own or a composite's; positions without a segment apply to its
     * elements either way.
     */
    public void populateObject(Object obj, EltSet eltSet) {
        EdiSeg parentSeg = eltSet.parentSeg();
        // Elements of a set with no parent segment get a null segment name, which no segment-bound
        // mapping matches.
        String segName = parentSeg != null ? parentSeg.typeAsString() : null;
        // True only for the segment's own set; for a composite's children this is false, so seg +
        // pos mappings skip them while pos-only mappings still match.
        boolean isSegmentLevel = parentSeg != null && parentSeg.eltSet() == eltSet;
        mapElts(obj, eltSet.elts(), segName, isSegmentLevel, true);
    }

    /**
     * One object per repetition of the named elements (name, name_2, name_3...); never null.
     */
    public List<T> mapRepeating(Collection<String> names, EltSet eltSet, Supplier<T> supplier) {
        EdiSeg parentSeg = eltSet.parentSeg();
        String segName = parentSeg != null ? parentSeg.typeAsString() : null;
        List<T> objs = new ArrayList<>();
        // Both level flags are false, so positional mappings never match inside a repetition and
        // only name mappings (repetition suffix stripped) fill each fresh object.
        for (List<Elt> row : eltSet.getRepeating(names)) {
            T obj = supplier.get();
            mapElts(obj, row, segName, false, false);
            objs.add(obj);
        }
        return objs;
    }

    /**
     * @param isSegmentLevel the elements are the segment's top-level ones (for seg + pos)
     * @param isPassedLevel the elements are those of the set passed in (for pos without seg)
     */
    private void mapElts(Object obj, List<Elt> elts, String segName, boolean isSegmentLevel, boolean isPassedLevel) {
        // Uses the runtime class rather than T, so a subclass instance gets its own mappings and
        // its own cache entry.
        List<EltMapping> mappings = getMappings(obj.getClass());
        for (Elt elt : elts) {
            mapElt(obj, mappings, elt, segName, isSegmentLevel, isPassedLevel);
        }
    }

    private void mapElt(Object obj, List<EltMapping> mappings, Elt elt, String segName, boolean isSegmentLevel, boolean isPassedLevel) {
        // LIST counts as composite even when each repetition holds one plain value; those are
        // unwrapped in the last branch below.
        boolean isComposite = elt.dataType() == DataType.ELT_SET || elt.dataType() == DataType.LIST;
        List<EltMapping> matched = findMappings(mappings, elt, segName, isComposite, isSegmentLevel, isPassedLevel);
        // A simple value goes to every matched member, so two members with the same name or
        // position both receive it.
        if (!isComposite) {
            for (EltMapping mapping : matched) {
                populateSimple(obj, mapping, elt);
            }
        }
        else if (!matched.isEmpty()) {
            // Each child set becomes its own nested object; a list member collects one per
            // repetition, while a single member is overwritten and keeps the last.
            for (EltMapping mapping : matched) {
                for (EltSet childSet : childSets(elt)) {
                    populateNested(obj, mapping, childSet, segName);
                }
            }
        }
        else {
            // No member takes the composite, so its children are matched against the same object,
            // which lets a flat class pick up sub-element values by name.
            for (EltSet childSet : childSets(elt)) {
                for (Elt child : childSet.elts()) {
                    // Example: a LIST element "diagnosis_code" with values A and B yields two
                    // elements named "diagnosis_code" at the list's position, each mapped with the
                    // caller's level flags, so a List member gets both and a single member ends
                    // with B.
                    if (elt.dataType() == DataType.LIST && EltSet.RAW_VALUE_NAME.equals(child.name())) {
                        // a repeated simple value stands for the repeated element itself
                        Elt repetition = new Elt(elt.name(), child).position(elt.position());
                        mapElt(obj, mappings, repetition, segName, isSegmentLevel, isPassedLevel);
                    }
                    else {
                        // sub-elements are matched against the same object
                        mapElt(obj, mappings, child, segName, false, false);
                    }
                }
            }
        }
    }

    private static List<EltSet> childSets(Elt elt) {
        // A LIST contributes its per-repetition sets, a composite its single set; missing sets
        // give an empty list, so callers loop zero times.
        List<EltSet> sets = new ArrayList<>();
        if (elt.dataType() == DataType.LIST) {
            if (elt.eltSets() != null) {
                sets.addAll(elt.eltSets());
            }
        }
        else if (elt.eltSet() != null) {
            sets.add(elt.eltSet());
        }
        return sets;
    }

    /**
     * Explicit names and positions win over name matching; an exact name wins over a suffix, and
     * the longest suffix wins among suffixes. Composites only go to members of non-simple types,
     * simple values only to the others.
     */
    private static List<EltMapping> findMappings(List<EltMapping> mappings, Elt elt, String segName, boolean isComposite,
                                                 boolean isSegmentLevel, boolean isPassedLevel) {
        // Lowercased because mapping names are stored lowercase; a null element name stays null
        // and then only positional mappings can match.
        String name = StringUtils.lowerCase(elt.name());
        // For "amount_2" this gives "amount"; a name without such a suffix is unchanged.
        String nameWithoutIndex = name != null ? REPEAT_INDEX.matcher(name).replaceFirst("") : null;

        List<EltMapping> explicit = new ArrayList<>();
        List<EltMapping> exact = new ArrayList<>();
        List<EltMapping> suffix = new ArrayList<>();
        // Length of the longest derived name seen so far that ends the element name.
        int longestSuffix = 0;
        for (EltMapping mapping : mappings) {
            // A composite never goes to a simple-typed member and a simple value never to a nested
            // one.
            if (mapping.isNested != isComposite) {
                continue;
            }
            // Segment-bound mappings need a case-insensitive match of the segment name; with a
            // null segName they never match.
            if (mapping.segName != null && !StringUtils.equalsIgnoreCase(mapping.segName, segName)) {
                continue;
            }
            // pos > 0 marks a positional mapping, which never takes part in name matching.
            if (mapping.pos > 0) {
                // A segment-bound position is counted among the segment's top-level elements, an
                // unbound one among the elements of the set passed in.
                boolean isLevelOk = mapping.segName != null ? isSegmentLevel : isPassedLevel;
                if (isLevelOk && elt.position() == mapping.pos) {
                    explicit.add(mapping);
                }
            }
            else if (name != null) {
                // Names given in @EdiElt match the element name with or without its repetition
                // suffix and outrank every derived name.
                if (mapping.isExplicit) {
                    if (mapping.name.equals(name) || mapping.name.equals(nameWithoutIndex)) {
                        explicit.add(mapping);
                    }
                }
                else if (mapping.name.equals(name) || mapping.name.equals(nameWithoutIndex)) {
                    exact.add(mapping);
                }
                else if (nameWithoutIndex.endsWith("_" + mapping.name)) {
                    // A longer suffix discards those collected so far; equal lengths are all kept,
                    // so a tie maps to every tied member.
                    if (mapping.name.length() > longestSuffix) {
                        suffix.clear();
                        longestSuffix = mapping.name.length();
                    }
                    if (mapping.name.length() == longestSuffix) {
                        suffix.add(mapping);
                    }
                }
            }
        }
        // Only the highest non-empty bucket is returned; with no match at all the empty suffix
        // list comes back.
        if (!explicit.isEmpty()) {
            return explicit;
        }
        if (!exact.isEmpty()) {
            return exact;
        }
        return suffix;
    }

    private void populateNested(Object parent, EltMapping mapping, EltSet childSet, String segName) {
        MappingDescriptor descriptor = mapping.descriptor;
        try {
            // itemType is the list item type for list members, or the setter parameter or
            // @EdiEntity type, so this builds the element object, not a List.
            Object child = newInstance(mapping.itemType);
            // The parent is set before the children are mapped, so it is already in place while
            // the child's members are filled.
            if (child instanceof ParentHolder parentHolder) {
                parentHolder.setParent(parent);
            }
            // Inside the composite, positions without a segment name count (isPassedLevel true)
            // but seg + pos mappings do not.
            mapElts(child, childSet.elts(), segName, false, true);
            // Assigned only after filling, so a list receives the finished child and a failure
            // above leaves the parent member unchanged.
            assign(parent, mapping, child);
        }
        catch (Exception e) {
            log.warn("Failed to populate nested object; {}: {}", descriptor.toSummaryString(), rootMessage(e));
        }
    }

    private void populateSimple(Object obj, EltMapping mapping, Elt elt) {
        Object val = elt.val();
        // Null or blank values leave the member as it is, so an empty element never clears a value
        // set earlier.
        if (val == null || (val instanceof String s && StringUtils.isBlank(s))) {
            return;
        }
        try {
            Object converted = convert(elt, mapping.itemType);
            // convert returns null for a time-only value aimed at a LocalDate member; nothing is
            // assigned then.
            if (converted != null) {
                assign(obj, mapping, converted);
            }
        }
        catch (Exception e) {
            log.warn("Failed to convert value '{}' of element '{}'; {}: {}", elt.valAsStr(), elt.name(),
                    mapping.descriptor.toSummaryString(), rootMessage(e));
        }
    }

    /**
     * List members get the value appended (the list is created when missing); others get it set
     * through the setter when there is one, else directly.
     */
    private static void assign(Object obj, EltMapping mapping, Object value) throws IllegalAccessException, InvocationTargetException {
        // The list is read from the field directly, even when a setter exists.
        if (mapping.isList) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) mapping.field.get(obj);
            if (list == null) {
                // A missing list is created and stored through setMember before the value is
                // added.
                list = new ArrayList<>();
                setMember(obj, mapping.descriptor, list);
            }
            list.add(value);
        }
        else {
            setMember(obj, mapping.descriptor, value);
        }
    }

    private static void setMember(Object obj, MappingDescriptor descriptor, Object value) throws IllegalAccessException, InvocationTargetException {
        // The setter is preferred so any logic in it runs; without one the field is written
        // directly.
        Method setter = descriptor.setter();
        if (setter != null) {
            setter.invoke(obj, value);
        }
        else {
            descriptor.field().set(obj, value);
        }
    }

    private static Object newInstance(Class<?> cls) throws ReflectiveOperationException {
        // Needs a no-argument constructor, private ones allowed through setAccessible; its absence
        // throws NoSuchMethodException, which populateNested logs.
        var constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static String rootMessage(Throwable e) {
        Throwable cause = e;
        // Unwraps reflection wrappers and message-less exceptions until a cause with a message or
        // the end of the chain: an InvocationTargetException around NumberFormatException("x")
        // gives "java.lang.NumberFormatException: x".
        while ((cause instanceof InvocationTargetException || cause.getMessage() == null) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.toString();
    }

    /**
     * Qualifiers convert to their raw code for strings and to themselves for their own type; other
     * enums go through their static fromEdi(String).
     */
    private static Object convert(Elt elt, Class<?> targetType) throws ReflectiveOperationException {
        // Primitive members compare as their wrappers, so an int member takes the Integer branch.
        Class<?> type = ClassUtils.primitiveToWrapper(targetType);
        Object val = elt.val();
        boolean isQualifier = elt.dataType() == DataType.QUALIFIER;
        EdiQualifier qualifier = isQualifier ? elt.qualifier() : null;
        // For a qualifier, val is the raw code, so str is that code; other values use their text
        // form.
        String str = isQualifier ? elt.stringVal() : elt.valAsStr();

        // String members get the text, so a BigDecimal arrives in plain notation and a qualifier
        // as its code.
        if (type == String.class) {
            return str;
        }
        // A member typed as the qualifier's class or one of its supertypes receives the resolved
        // qualifier.
        if (qualifier != null && type.isInstance(qualifier)) {
            return qualifier;
        }
        // fromEdi is looked up by reflection on each call; an enum without a public static
        // fromEdi(String) throws NoSuchMethodException, and a null result becomes an
        // EdiMapperException, both logged by the caller.
        if (type.isEnum()) {
            if (type.isInstance(val)) {
                return val;
            }
            Method fromEdi = type.getMethod("fromEdi", String.class);
            Object enumVal = fromEdi.invoke(null, StringUtils.strip(str));
            if (enumVal == null) {
                throw new EdiMapperException("Code '%s' is not one of %s", str, type.getSimpleName());
            }
            return enumVal;
        }
        // A value already of the target type passes through; qualifiers skip this because their
        // val is the raw code.
        if (!isQualifier && type.isInstance(val)) {
            return val;
        }
        // Numbers are parsed from the value's own text when it is a Number, else from the stripped
        // string.
        if (type == BigDecimal.class) {
            return new BigDecimal(numberStr(val, str));
        }
        if (type == Integer.class) {
            // Exact conversions reject fractions and overflow with ArithmeticException: "12.0"
            // gives 12, "12.5" throws.
            return new BigDecimal(numberStr(val, str)).intValueExact();
        }
        if (type == Long.class) {
            return new BigDecimal(numberStr(val, str)).longValueExact();
        }
        if (type == Short.class) {
            return new BigDecimal(numberStr(val, str)).shortValueExact();
        }
        if (type == Double.class) {
            return new BigDecimal(numberStr(val, str)).doubleValue();
        }
        if (type == Boolean.class) {
            // BooleanUtils accepts words such as y/n, yes/no and true/false; anything else falls
            // through to the final exception.
            Boolean bool = BooleanUtils.toBooleanObject(StringUtils.strip(str));
            if (bool != null) {
                return bool;
            }
        }
        // Only a single non-blank character after stripping converts; longer text falls through
        // and throws.
        if (type == Character.class && StringUtils.length(StringUtils.strip(str)) == 1) {
            return StringUtils.strip(str).charAt(0);
        }
        if (type == LocalDate.class) {
            // A date pair gives its start date and a date-time its date part; other values are
            // parsed from their text.
            if (val instanceof DatePair datePair) {
                return datePair.date();
            }
            if (val instanceof LocalDateTime dateTime) {
                return dateTime.toLocalDate();
            }
            if (val instanceof LocalTime) {
                return null; // a TM value (e.g. DTP*096) has no date to give
            }
            return EdiDateUtils.localDateFromStr(StringUtils.strip(str));
        }
        if (type == LocalTime.class) {
            // A date-time gives its time part; anything else is parsed from its text.
            if (val instanceof LocalDateTime dateTime) {
                return dateTime.toLocalTime();
            }
            return EdiDateUtils.localTimeFromStr(StringUtils.strip(str));
        }
        if (type == LocalDateTime.class) {
            // A date becomes the date-time at its start of day.
            if (val instanceof LocalDate date) {
                return date.atStartOfDay();
            }
            return EdiDateUtils.localDateTimeFromStr(StringUtils.strip(str));
        }
        // Reached for unsupported target types and for Boolean or Character text that did not
        // convert.
        throw new EdiMapperException("Cannot convert '%s' (%s) to %s", str, elt.dataType(), type.getName());
    }

    private static String numberStr(Object val, String str) {
        // A Number's toString may use exponent form, such as 1E+3 for a BigDecimal, which new
        // BigDecimal still parses.
        return val instanceof Number ? val.toString() : StringUtils.strip(str);
    }

    private static List<EltMapping> getMappings(Class<?> cls) {
        // computeIfAbsent builds each class's mappings once; later calls get the cached list.
        return mappingsByClass.computeIfAbsent(cls, EdiObjectMapper::createMappings);
    }

    private static List<EltMapping> createMappings(Class<?> cls) {
        List<EltMapping> mappings = new ArrayList<>();
        for (Field field : ReflectionUtils.getFields(cls, true)) {
            // Static, synthetic and @EdiElt.Exclude fields are never mapped.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.isAnnotationPresent(EdiElt.Exclude.class)) {
                continue;
            }
            Class<?> itemType = field.getType();
            boolean isList = List.class.isAssignableFrom(field.getType());
            if (isList) {
                // A raw or wildcard List yields null here, and isMappable below then skips the
                // field.
                itemType = listItemType(field.getGenericType());
            }
            Method setter = findSetter(cls, field);
            // For a single-valued field the setter's parameter type wins, so a setter taking
            // String for a date field receives the text.
            if (setter != null && !isList) {
                itemType = setter.getParameterTypes()[0];
            }
            EdiEntity ediEntity = field.getAnnotation(EdiEntity.class);
            // @EdiEntity overrides both, naming the class to build or convert to.
            if (ediEntity != null) {
                itemType = ediEntity.value();
            }
            // Unmappable types are skipped silently, with no error and no mapping.
            if (!isMappable(itemType)) {
                continue;
            }
            // Opened once here so later population can read and write private members.
            field.setAccessible(true);
            if (setter != null) {
                setter.setAccessible(true);
            }
            // The target is the setter when one exists; the field is still kept for reading list
            // members in assign.
            addMappings(mappings, cls, field.getAnnotation(EdiElt.class), field.getName(), setter != null ? setter : field,
                    field, itemType, isList);
        }

        // A signature seen in a subclass skips the same signature further up, so the most derived
        // declaration decides, and its annotation or the lack of one is what counts.
        Set<String> seenSignatures = new HashSet<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String signature = method.getName() + List.of(method.getParameterTypes());
                if (!seenSignatures.add(signature)) {
                    continue;
                }
                EdiElt ediElt = method.getAnnotation(EdiElt.class);
                // Only annotated, non-static, one-argument methods qualify; unlike fields,
                // unannotated methods are not mapped by name.
                if (ediElt == null || Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()
                        || method.getParameterCount() != 1 || method.isAnnotationPresent(EdiElt.Exclude.class)) {
                    continue;
                }
                Class<?> paramType = method.getParameterTypes()[0];
                if (!isMappable(paramType)) {
                    continue;
                }
                method.setAccessible(true);
                // "setClaimAmount" gives "claimAmount", which becomes "claim_amount" when the
                // annotation gives no names or position.
                String baseName = StringUtils.uncapitalize(StringUtils.removeStart(method.getName(), "set"));
                // No field is passed and isList is false, so assign sends method mappings straight
                // to setMember.
                addMappings(mappings, cls, ediElt, baseName, method, null, paramType, false);
            }
        }
        return mappings;
    }

    private static void addMappings(List<EltMapping> mappings, Class<?> cls, EdiElt ediElt, String memberName,
                                    AccessibleObject target, Field field, Class<?> itemType, boolean isList) {
        // isNested decides whether findMappings offers composites or simple values to this member.
        boolean isNested = !isSimple(itemType);
        // A blank seg counts as no segment.
        String segName = ediElt != null ? StringUtils.trimToNull(ediElt.seg()) : null;
        // A position yields a mapping whose descriptor name is the segment name plus the formatted
        // position.
        if (ediElt != null && ediElt.pos() > 0) {
            String eltName = StringUtils.defaultString(segName) + EdiFormattingUtils.formatEltPos(ediElt.pos());
            mappings.add(new EltMapping(descriptor(eltName, cls, segName, target), field, itemType, isList, isNested,
                    null, ediElt.pos(), segName, true));
        }
        List<String> names = new ArrayList<>();
        if (ediElt != null) {
            for (String name : ediElt.value()) {
                if (StringUtils.isNotBlank(name)) {
                    names.add(StringUtils.lowerCase(StringUtils.strip(name)));
                }
            }
        }
        if (!names.isEmpty()) {
            // Each explicit name becomes its own mapping, so one member can answer to several
            // element names.
            for (String name : names) {
                mappings.add(new EltMapping(descriptor(name, cls, segName, target), field, itemType, isList, isNested,
                        name, -1, segName, true));
            }
        }
        else if (ediElt == null || ediElt.pos() <= 0) {
            // A derived snake_case name is added only when neither names nor a position are given,
            // so a position-only annotation turns off name matching.
            String name = toSnakeCase(memberName);
            mappings.add(new EltMapping(descriptor(name, cls, segName, target), field, itemType, isList, isNested,
                    name, -1, segName, false));
        }
    }

    private static MappingDescriptor descriptor(String eltName, Class<?> cls, String segName, AccessibleObject target) {
        // isSetterNotFound is true exactly when the target is a field.
        return new MappingDescriptor(eltName, cls)
                .segType(SegmentType.fromTag(segName))
                .accessibleObject(target)
                .isSetterNotFound(target instanceof Field);
    }

    /**
     * A one-argument method named as the field, preferring one that takes the field's type.
     */
    private static Method findSetter(Class<?> cls, Field field) {
        // Matches fluent setters named like the field, such as amount(BigDecimal) for field
        // amount; a method taking the exact field type returns at once, otherwise the first other
        // candidate found, searching the class before its superclasses.
        Method found = null;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(field.getName()) && method.getParameterCount() == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    if (method.getParameterTypes()[0] == field.getType()) {
                        return method;
                    }
                    if (found == null) {
                        found = method;
                    }
                }
            }
        }
        return found;
    }

    private static Class<?> listItemType(Type genericType) {
        // Only a concrete class argument counts: List<T> or List<? extends X> returns null.
        if (genericType instanceof ParameterizedType parameterizedType) {
            Type arg = parameterizedType.getActualTypeArguments()[0];
            if (arg instanceof Class<?> argClass) {
                return argClass;
            }
        }
        return null;
    }

    private static boolean isSimple(Class<?> cls) {
        // Values of these types are converted directly; any other type is treated as a nested
        // object.
        Class<?> type = ClassUtils.primitiveToWrapper(cls);
        return type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class
                || type.isEnum() || EdiQualifier.class.isAssignableFrom(type)
                || type == LocalDate.class || type == LocalTime.class || type == LocalDateTime.class || type == DatePair.class;
    }

    private static boolean isMappable(Class<?> cls) {
        return cls != null && (isSimple(cls) || isInstantiable(cls));
    }

    private static boolean isInstantiable(Class<?> cls) {
        // Rules out interfaces, arrays, primitives, abstract classes, java.* types and non-static
        // inner classes, none of which newInstance can build from a plain no-argument constructor.
        return !cls.isInterface() && !cls.isArray() && !cls.isPrimitive() && !Modifier.isAbstract(cls.getModifiers())
                && !cls.getName().startsWith("java.")
                && (cls.getEnclosingClass() == null || Modifier.isStatic(cls.getModifiers()));
    }

    static String toSnakeCase(String camelCase) {
        // Each capital becomes an underscore plus its lowercase, except at the start:
        // "claimAmount" gives "claim_amount", "Amount" gives "amount", "npiID" gives "npi_i_d";
        // digits and underscores stay.
        StringBuilder buf = new StringBuilder();
        for (char ch : camelCase.toCharArray()) {
            if (Character.isUpperCase(ch)) {
                if (!buf.isEmpty()) {
                    buf.append('_');
                }
                buf.append(Character.toLowerCase(ch));
            }
            else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * One way an element reaches a member: by name (explicit or derived) or by position.
     */
    private record EltMapping(MappingDescriptor descriptor, Field field, Class<?> itemType, boolean isList,
                              boolean isNested, String name, int pos, String segName, boolean isExplicit) {
    }
}
