// Stand-in for Turing's reflection helper (com.tencent.turingcam.ReflectUtil), not in this tree.
package com.tencent.turingcam;

import java.lang.reflect.Method;

public class ReflectUtil {
    public static class ReflectResult {
        private Object value;

        public Object get() {
            return value;
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>... argTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, argTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static boolean invokeGetter(Object target, String name, ReflectResult result) {
        try {
            result.value = findMethod(target.getClass(), name).invoke(target);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean invokeMethod(Object target, String name, Class<?>[] argTypes, Object[] args) {
        try {
            findMethod(target.getClass(), name, argTypes).invoke(target, args);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
