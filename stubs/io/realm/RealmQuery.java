// Working replacement for io.realm: Realm's native library and bytecode enhancer run only on
// Android devices (device-only), so this in-memory store stands in for it on a JVM host.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Conditions on the fields of one stored class, all of which must hold. The store is read when
 * findFirst or findAll runs.
 */
public class RealmQuery<E extends RealmObject> {

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final Class<E> clazz;
    private final Supplier<List<RealmObject>> source;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz, Supplier<List<RealmObject>> source) {
        this.clazz = clazz;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    /** The first stored match, or null. */
    public E findFirst() {
        for (RealmObject obj : source.get()) {
            if (accepts(obj)) {
                return clazz.cast(obj);
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        List<E> matches = new ArrayList<>();
        for (RealmObject obj : source.get()) {
            if (accepts(obj)) {
                matches.add(clazz.cast(obj));
            }
        }
        return new RealmResults<>(matches);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        Field field = null;
        for (Field candidate : persistedFields(clazz)) {
            if (candidate.getName().equals(fieldName)) {
                field = candidate;
            }
        }
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName
                    + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    private boolean accepts(RealmObject obj) {
        for (int i = 0; i < fields.size(); i++) {
            if (!matches(get(fields.get(i), obj), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Integer fields and values compare by value whatever their width, as in Realm. */
    static boolean matches(Object fieldValue, Object value) {
        if (isInteger(fieldValue) && isInteger(value)) {
            return ((Number) fieldValue).longValue() == ((Number) value).longValue();
        }
        return Objects.equals(fieldValue, value);
    }

    private static boolean isInteger(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The instance fields of clazz and its superclasses below RealmObject: what the store keeps. */
    static List<Field> persistedFields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }
}
