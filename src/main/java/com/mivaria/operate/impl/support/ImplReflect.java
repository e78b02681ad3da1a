/*
 * Wraps a class found by name, or one of its declared fields, to call static methods and read
 * static values. on() loads the class and call() invokes a static method. fields() returns
 * wrappers whose type() and get() act on one field. Reflection failures come out as
 * IllegalStateException.
 */
package com.mivaria.operate.impl.support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reflective access to the SDK's classes by name: static method calls, static field reads, type
 * checks.
 */
public class ImplReflect {
    private final Class<?> clazz;
    /**
     * Null for a wrapper from on(). It is set only on wrappers made by fields(), so type() and
     * get() need one of those.
     */
    private final Field field;

    private ImplReflect(Class<?> clazz, Field field) {
        this.clazz = clazz;
        this.field = field;
    }

    public static ImplReflect on(String className) {
        try {
            return new ImplReflect(Class.forName(className), null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the static method whose name and argument count match
     */
    public Object call(String name, Object... args) {
        for (Method method : clazz.getDeclaredMethods()) {
            // Matching uses only the name and the argument count. Among overloads with the same
            // count, the first one getDeclaredMethods lists is used, and that order is
            // unspecified.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    // With a null receiver, an instance method makes invoke throw
                    // NullPointerException, which passes through uncaught.
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + name + " in " + clazz.getName());
    }

    public <T> Class<? extends T> asClass(Class<T> base) {
        return clazz.asSubclass(base);
    }

    /**
     * The field that the class declares, by name
     */
    public Map<String, ImplReflect> fields() {
        Map<String, ImplReflect> fields = new LinkedHashMap<>();
        for (Field f : clazz.getDeclaredFields()) {
            f.setAccessible(true);
            fields.put(f.getName(), new ImplReflect(clazz, f));
        }
        return fields;
    }

    public Class<?> type() {
        return field.getType();
    }

    /**
     * 静态字段的值
     */
    public Object get() {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
