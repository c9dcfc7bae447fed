/*
 * Wraps java.io.File for existence checks, path joining, directory creation, deletion, and
 * whole-file UTF-8 text reads and writes. writeText calls prepareFile first, which creates missing
 * parent directories, so one call can write to a new path. readText returns null both for a
 * missing file and for an I/O failure, and prints the stack trace only for the I/O failure.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain file helpers. Text is UTF-8; read and write failures are printed, not thrown.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return exists(new File(path));
    }

    public static boolean exists(File file) {
        return file.exists();
    }

    public static String joinPath(String parent, String child) {
        return new File(parent, child).getPath();
    }

    public static boolean ensureDirExists(String path) {
        return ensureDirExists(new File(path));
    }

    public static boolean ensureDirExists(File dir) {
        // An existing directory counts as success. Otherwise mkdirs runs, and it returns false
        // when something else already sits at the path or creation fails.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Makes the parent dirs and an empty file when it is absent.
     */
    public static boolean prepareFile(File file) {
        try {
            // This short-circuits: an existing file is left untouched with its content, and a new
            // file is created only once its parent directory exists.
            return file.exists() || (ensureDirExists(file.getParentFile()) && file.createNewFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean delete(String path) {
        return delete(new File(path));
    }

    public static boolean delete(File file) {
        return file.delete();
    }

    /** The file's text, or null when it can't be read. */
    public static String readText(String path) {
        return readText(new File(path));
    }

    public static String readText(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Copies the file in 4 KB chunks until read stops returning data. The bytes are
                // decoded once at the end, so a multi-byte character split across chunks is still
                // read correctly.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is an expected case, so it gives null without a printed trace.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeText(String path, String text) {
        return writeText(new File(path), text);
    }

    public static boolean writeText(File file, String text) {
        if (!prepareFile(file)) {
            return false;
        }
        try {
            // FileOutputStream opened this way truncates the file, so the text replaces the whole
            // content instead of being appended.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
