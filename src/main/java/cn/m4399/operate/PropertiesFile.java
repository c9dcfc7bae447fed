/*
 * Keeps key-value pairs in a properties file under the app's files directory, every key and value
 * passing through Prefs encoding. open only loads a file that already exists; otherwise the
 * instance stays unloaded, so each getter returns its default, put does nothing and saveToFile
 * writes nothing. Changes made by put stay in memory until saveToFile writes the whole set back.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Key-value storage in a properties file, keys and values encoded
 * with {@link Prefs}
 */
public class PropertiesFile {
    private Properties props;
    private String path;
    private static final String EXTENSION = ".properties";

    private PropertiesFile() {

    }

    /**
     * The extension is added when missing, so "settings" opens "settings.properties"; the file is
     * never created here.
     */
    public static PropertiesFile open(String filename) {
        PropertiesFile db = new PropertiesFile();
        if (!filename.endsWith(EXTENSION)) {
            filename += EXTENSION;
        }

        File file = new File(AppContext.getInstance().getFilesDir(), filename);
        if (FileUtils.exists(file)) {
            db.props = load(file);
            db.path = file.getAbsolutePath();
        }

        return db;
    }

    private boolean isLoaded() {
        // Rechecks the disk on every call, so deleting the file after open turns later reads into
        // defaults and writes into no-ops.
        return props != null && !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static Properties load(File file) {
        FileInputStream in = null;
        Properties props = new Properties();
        try {
            in = new FileInputStream(file);
            // Any read failure is printed and swallowed, leaving props empty or partly filled
            // rather than null.
            props.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return props;
    }

    public static void save(File file, Properties prop) {
        FileOutputStream out = null;
        try {
            // An absent file is not created, matching open, which only loads files that exist.
            if (!file.exists()) {
                return;
            }

            out = new FileOutputStream(file);
            // Writes every entry of prop with an empty header comment, replacing the file's whole
            // contents.
            prop.store(out, "");
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keys and stored values are Prefs-encoded, so lookups encode the key and decode the value.
     * An unparsable value yields defValue.
     */
    public Integer getInt(String key, Integer defValue) {
        if (isLoaded() && props.containsKey(Prefs.encode(key))) {
            String str = Prefs.decode(props.getProperty(Prefs.encode(key)));
            int ret;
            try {
                // A stored value that is not an integer, such as "1.5", gives defValue instead of
                // throwing.
                ret = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                return defValue;
            }
            return ret;
        }
        return defValue;
    }

    public Long getLong(String key, Long defValue) {
        if (isLoaded() && props.containsKey(Prefs.encode(key))) {
            String str = Prefs.decode(props.getProperty(Prefs.encode(key)));
            long ret;
            try {
                ret = Long.parseLong(str);
            } catch (NumberFormatException e) {
                return defValue;
            }
            return ret;
        }
        return defValue;
    }

    public Float getFloat(String key, Float defValue) {
        if (isLoaded() && props.containsKey(Prefs.encode(key))) {
            String str = Prefs.decode(props.getProperty(Prefs.encode(key)));
            float ret;
            try {
                ret = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                return defValue;
            }
            return ret;
        }
        return defValue;
    }

    public Boolean getBoolean(String key, Boolean defValue) {
        if (isLoaded() && props.containsKey(Prefs.encode(key))) {
            String str = Prefs.decode(props.getProperty(Prefs.encode(key)));
            // parseBoolean is true only for "true" in any letter case; any other stored text reads
            // as false, not defValue.
            boolean ret = Boolean.parseBoolean(str);
            return ret;
        }
        return defValue;
    }

    public String getString(String key, String defValue) {
        if (isLoaded() && props.containsKey(Prefs.encode(key))) {
            String ret = Prefs.decode(props.getProperty(Prefs.encode(key)));
            return ret;
        }
        return defValue;
    }

    public PropertiesFile put(String key, Object value) {
        if (isLoaded()) {
            // value goes through String.valueOf, so 42 is stored as "42" and read back by getInt;
            // null is stored as the text "null".
            props.put(Prefs.encode(key), Prefs.encode(String.valueOf(value)));
        }

        return this;
    }

    public void saveToFile() {
        File file;
        if (isLoaded() && FileUtils.exists(file = new File(path))) {
            save(file, props);
        }
    }
}
