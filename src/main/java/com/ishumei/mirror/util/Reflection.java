/*
 * Finds methods and fields by name anywhere up a class's superclass chain, forces them accessible,
 * then invokes or reads them. Static variants load the class by name and pass a null target. Every
 * lookup follows one order: public members including inherited ones, then members declared on the
 * class itself at any access level, then the same search on the superclass. Failures surface as
 * the checked reflection exceptions each method declares.
 */
package com.ishumei.mirror.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflection {
    public static Object invokeMethod(Object target, String name) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null parameter-type array makes getMethod and getDeclaredMethod look for the
        // no-argument overload.
        Method method = findMethod(target.getClass(), name, null);
        return invokeMethod(target, method);
    }

    private static Method findMethod(Class<?> type, String name, Class[] parameterTypes) throws NoSuchMethodException {
        Method method;
        try {
            method = type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            try {
                method = type.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException declaredError) {
                // Recursion ends at Object, whose superclass is null; the error from that last
                // declared-method lookup is what the caller receives.
                if (type.getSuperclass() != null) {
                    method = findMethod(type.getSuperclass(), name, parameterTypes);
                } else {
                    throw declaredError;
                }
            }
        }

        return method;
    }

    /**
     * These getDeclaredFields overloads return only fields declared on that exact class, whereas
     * findField also searches superclasses.
     */
    private static Field[] getDeclaredFields(Object target) {
        return target.getClass().getDeclaredFields();
    }

    public static Field[] getDeclaredFields(String className) throws ClassNotFoundException {
        return Class.forName(className).getDeclaredFields();
    }

    private static Field[] getDeclaredFields(Class type) {
        return type.getDeclaredFields();
    }

    private static Object invokeStaticMethod(String className, String name) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class type = Class.forName(className);
        Method method = findMethod(type, name, null);
        // Method.invoke ignores the null target for a static method; if the found method is an
        // instance method, the call fails with NullPointerException.
        return invokeMethod(null, method);
    }

    public static Object invokeMethod(Object target, String name, Class[] parameterTypes, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = findMethod(target.getClass(), name, parameterTypes);
        // The Object[] passes straight through as the varargs array, so each element becomes one
        // argument instead of the whole array becoming a single argument.
        return invokeMethod(target, method, args);
    }

    public static Object invokeStaticMethod(String className, String name, Class[] parameterTypes, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class type = Class.forName(className);
        Method method = findMethod(type, name, parameterTypes);
        return invokeMethod(null, method, args);
    }

    private static Object invokeMethod(Object target, Method method, Object... args) throws IllegalAccessException, InvocationTargetException {
        // setAccessible lets private and protected members found by getDeclaredMethod be called
        // from here.
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    public static Object getFieldValue(Object target, String name) throws IllegalAccessException, NoSuchFieldException {
        Class type = target.getClass();
        Field field = findField(type, name);
        return readField(target, field);
    }

    private static Object getStaticFieldValue(String className, String name) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class type = Class.forName(className);
        Field field = findField(type, name);
        return readField(null, field);
    }

    private static Object readField(Object target, Field field) throws IllegalAccessException {
        field.setAccessible(true);
        // For a static field the target is ignored, which is why getStaticFieldValue passes null.
        return field.get(target);
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Field field;
        try {
            field = type.getField(name);
        } catch (NoSuchFieldException e) {
            try {
                field = type.getDeclaredField(name);
            } catch (NoSuchFieldException declaredError) {
                if (type.getSuperclass() != null) {
                    field = findField(type.getSuperclass(), name);
                } else {
                    throw declaredError;
                }
            }
        }

        return field;
    }
}
