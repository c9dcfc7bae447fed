package cn.m4399.operate;

import java.lang.reflect.Constructor;

/**
 * Builds an instance through the no-arg constructor, private ones included.
 */
public class ClassInstantiator {
    /**
     * @return the new instance, or null if the class is null or cannot be built
     */
    public static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
