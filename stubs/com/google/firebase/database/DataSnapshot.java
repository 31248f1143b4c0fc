// Stands in for Firebase's DataSnapshot: a value read from the in-memory database tree. Map nodes give child
// snapshots; getValue(Class) returns a value that already has the class, converts numbers, and builds an object
// from a map node through its no-arg constructor, setting fields by name.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * Children come in insertion order here, while Firebase orders them by key.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) children.add(new DataSnapshot(child));
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> cls) {
        return (T) convert(value, cls);
    }

    private static Object convert(Object v, Class<?> t) {
        if (v == null) return null;
        if (t.isInstance(v)) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            if (t == short.class || t == Short.class) return n.shortValue();
            if (t == byte.class || t == Byte.class) return n.byteValue();
        }
        if (t == boolean.class && v instanceof Boolean) return v;
        if (t == char.class && v instanceof Character) return v;
        if (!(v instanceof Map)) {
            // A mismatch throws IllegalArgumentException here, where Firebase throws
            // DatabaseException.
            throw new IllegalArgumentException("Cannot convert " + v.getClass().getName() + " to " + t.getName());
        }
        try {
            Constructor<?> c = t.getDeclaredConstructor();
            c.setAccessible(true);
            Object o = c.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Any non-static field, private ones too, is set by name; Firebase goes through
                // public fields and setters instead.
                Field f = field(t, (String) e.getKey());
                if (f != null) f.set(o, convert(e.getValue(), f.getType()));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + t.getName(), e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }
}
