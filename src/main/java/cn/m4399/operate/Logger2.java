/*
 * Static logging helper. init sets the upper-cased tag and enables debug output for a loggable tag
 * or a debug build, and setDebugLevel picks the threshold for the info methods. Every method
 * writes through Log.e or Log.wtf, building the message in formatMessage, which also finds the
 * calling class and method on the stack. Debug output is split into chunks.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger2 {
    /**
     * Longest piece that printChunked passes to a single Log call.
     */
    private static final int MAX_CHUNK_LENGTH = 2048;
    private static String tag;
    private static boolean enabled;
    /**
     * Zero until setDebugLevel runs, so infoValue and infoFormat log before then.
     */
    private static int level;

    static void init(String logTag, String buildType) {
        Logger2.tag = logTag.toUpperCase();
        enabled = Log.isLoggable(tag, Log.VERBOSE) || "debug".equalsIgnoreCase(buildType);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * onlyThis forces DEBUG; otherwise the level is VERBOSE when enabled and INFO when not, and
     * INFO silences the info methods.
     */
    static void setDebugLevel(boolean onlyThis) {
        if (onlyThis) {
            level = Log.DEBUG;
        } else {
            level = enabled ? Log.VERBOSE : Log.INFO;
        }
    }

    public static void debugValue(Object msg) {
        if (enabled) printChunked(formatMessage("", String.valueOf(msg)));
    }

    public static void debugFormat(String format, Object... args) {
        if (enabled) printChunked(formatMessage(format, args));
    }

    public static void printChunked(String msg) {
        int remain = msg.length();
        // Shorter messages go out whole; a message of exactly 2048 characters enters the loop and
        // is printed whole on its first pass.
        if (remain < MAX_CHUNK_LENGTH) {
            // Chunk no needed
            Log.e(tag, msg);
            return;
        }
        int start = 0;
        while (start < remain) {
            // Chunked print
            int end = start + MAX_CHUNK_LENGTH;
            // For example, 5000 characters print as 0 to 2048, 2048 to 4096, then the rest from
            // 4096; adding remain pushes start past the end and stops the loop.
            if (remain <= end) {
                // Dump all left of msg.
                Log.e(tag, msg.substring(start));
                start += remain;
                continue;
            }
            Log.e(tag, msg.substring(start, end));
            start = end;
        }
    }

    /** Logged when the level is DEBUG or lower. */
    public static void infoValue(Object msg) {
        if (Log.DEBUG >= level) Log.e(tag, formatMessage("", String.valueOf(msg)));
    }

    public static void infoFormat(String format, Object... args) {
        if (Log.DEBUG >= level) Log.e(tag, formatMessage(format, args));
    }

    /** * Level ERROR */
    public static void errorValue(Object msg) {
        Log.e(tag, formatMessage("", String.valueOf(msg)));
    }

    public static void errorFormat(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    public static void errorMessage(String format, Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    public static void errorWithThrowable(Throwable e, String format, Object... args) {
        Log.e(tag, formatMessage(format, args), e);
    }

    /** * Level ASSERT */
    public static void wtfFormat(String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args));
    }

    public static void wtfWithThrowable(Throwable e, String format, Object... args) {
        Log.wtf(tag, formatMessage(format, args), e);
    }

    private static String formatMessage(String format, Object... args) {
        // Varargs with no arguments give an empty array, not null, so format still goes through
        // String.format and a literal percent sign must be escaped.
        if (args != null) {
            format = String.format(Locale.US, format, args);
        }
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        // Index 2 skips formatMessage itself and the public Logger2 method that called it.
        for (int i = 2; i < trace.length; i++) {
            if (trace[i].getClass().equals(Logger2.class)) {
                continue;
            }

            String className = trace[i].getClassName();
            // For example, cn.m4399.operate.AppContext2$2 becomes AppContext2$2; its part after
            // the last dollar sign is 2, all digits, so the caller reads AppContext2$2.run, while
            // a named inner class keeps only its own name.
            className = className.substring(className.lastIndexOf('.') + 1);
            String innerName = className.substring(className.lastIndexOf('$') + 1);
            // Anonymous classes keep the outer class name.
            if (TextUtils.isDigitsOnly(innerName)) {
                caller = className + '.' + trace[i].getMethodName();
            } else {
                caller = innerName + '.' + trace[i].getMethodName();
            }
            break;
        }

        return String.format(
                Locale.US,
                "",
                Thread.currentThread().getId(),
                caller,
                format);
    }
}
