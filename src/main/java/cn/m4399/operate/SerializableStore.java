/*
 * Persists Serializable objects in Prefs as Base64 text of their Java serialization, one entry per
 * class. save and remove key by class name, and load reads that key and deserializes it, falling
 * back to the instance from ClassInstantiator.newInstance when nothing is stored or reading fails.
 * I/O and class-lookup errors are printed rather than thrown.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializableStore {
    public static void save(Serializable object) {
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(object);
            oos.close();

            // The key comes from the runtime class, so a subclass instance is stored where load
            // finds it only when given that subclass.
            String key = toKey(object.getClass());
            String v = new String(Base64.encode(bao.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));
            Prefs.putString(key, v);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static <T extends Serializable> T load(Class<T> cls) {
        T d = ClassInstantiator.newInstance(cls);

        try {
            String key = toKey(cls);
            String str = Prefs.getString(key, "");

            if (str == null) {
                return d;
            } else if (str.length() == 0) {
                return d;
            }

            @SuppressWarnings("CharsetObjectCanBeUsed")
            byte[] byteData = Base64.decode(str.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            ByteArrayInputStream bis = new ByteArrayInputStream(byteData);
            ObjectInputStream oos = new ObjectInputStream(bis);

            bis.close();
            oos.close();
            return cls.cast(oos.readObject());
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return d;
    }

    public static void remove(Class<? extends Serializable> cls) {
        Prefs.remove(toKey(cls));
    }

    private static String toKey(Class<?> cls) {
        // Dots become underscores, so a.b.Store maps to a_b_Store, and a nested class keeps its $
        // as in a_b_Outer$Inner.
        return cls.getName().replaceAll("\\.", "_");
    }
}
