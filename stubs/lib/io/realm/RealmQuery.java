// Stand-in for Realm's RealmQuery (Realm's engine is native Android code): filters the in-memory store, matching fields by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private final Class<E> clazz;
    private final List<List<Condition>> groups = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, value, Boolean.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value, Long.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value, Long.class);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        addCondition(fieldName, value, String.class);
        List<Condition> group = groups.get(groups.size() - 1);
        group.get(group.size() - 1).prefix = true;
        return this;
    }

    public RealmQuery<E> or() {
        // A leading or() is dropped, and a trailing or() leaves an empty group that matches every
        // object, unlike Realm, which rejects an or() without conditions on both sides.
        if (!groups.get(groups.size() - 1).isEmpty()) groups.add(new ArrayList<Condition>());
        return this;
    }

    public E findFirst() {
        List<E> found = find(true);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(find(false));
    }

    private List<E> find(boolean firstOnly) {
        List<E> found = new ArrayList<>();
        for (E item : Realm.objectsOf(clazz)) {
            if (matches(item)) {
                found.add(item);
                if (firstOnly) break;
            }
        }
        return found;
    }

    private boolean matches(Object item) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition condition : group) {
                if (!condition.matches(item)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    private RealmQuery<E> addCondition(String fieldName, Object value, Class<?> kind) {
        Field field = findField(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        if (!accepts(field.getType(), kind)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of type " + field.getType().getSimpleName()
                    + " cannot be compared with a " + kind.getSimpleName() + ".");
        }
        field.setAccessible(true);
        groups.get(groups.size() - 1).add(new Condition(field, value));
        return this;
    }

    private static boolean accepts(Class<?> type, Class<?> kind) {
        if (kind == String.class) return type == String.class;
        if (kind == Boolean.class) return type == boolean.class || type == Boolean.class;
        return type == byte.class || type == short.class || type == int.class || type == long.class
                || type == Byte.class || type == Short.class || type == Integer.class || type == Long.class;
    }

    static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static final class Condition {
        private final Field field;
        private final Object value;
        private boolean prefix;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Object item) {
            Object actual;
            try {
                actual = field.get(item);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (actual == null || value == null) return actual == value;
            if (actual instanceof Number && value instanceof Number) {
                return ((Number) actual).longValue() == ((Number) value).longValue();
            }
            return prefix ? ((String) actual).startsWith((String) value) : actual.equals(value);
        }
    }
}
