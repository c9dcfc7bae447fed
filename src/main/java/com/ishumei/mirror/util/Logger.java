/*
 * Writes formatted messages to android.util.Log, gated by a static enabled flag and by a minimum
 * level whose numbers match Log's priorities, from verbose 2 through error 6. Logging starts
 * disabled with level 5, so once enabled only warnings and errors pass until the level is lowered.
 * Every message goes through formatMessage, which prefixes the calling thread's id.
 */
package com.ishumei.mirror.util;

import android.util.Log;

import java.util.Locale;

public final class Logger {
    private static boolean enabled = false;
    private static int level = 5;

    private static void setEnabled(boolean value) {
        enabled = value;
    }

    private static void setLevel(int value) {
        level = value;
    }

    private static void logVerbose(String tag, String format, Object... args) {
        if (enabled && level <= 2) {
            String message = formatMessage(format, args);
            Log.v(tag, message);
        }
    }

    public static void logDebug(String tag, String format, Object... args) {
        if (enabled && level <= 3) {
            String message = formatMessage(format, args);
            Log.d(tag, message);
        }
    }

    private static void logInfo(String tag, String format, Object... args) {
        if (enabled && level <= 4) {
            String message = formatMessage(format, args);
            Log.i(tag, message);
        }
    }

    private static void logWarn(String tag, String format, Object... args) {
        if (enabled && level <= 5) {
            String message = formatMessage(format, args);
            Log.w(tag, message);
        }
    }

    public static void logError(String tag, String format, Object... args) {
        if (enabled && level <= 6) {
            String message = formatMessage(format, args);
            Log.e(tag, message);
        }
    }

    /**
     * Ignores the level and depends only on the enabled flag.
     */
    public static void printTrace(Throwable error) {
        if (enabled) {
            error.printStackTrace();
        }

    }

    /**
     * Unlike logError, skips the enabled check, so it still logs at error level while logging is
     * disabled.
     */
    private static void logErrorUnconditional(String tag, String format, Object... args) {
        if (level <= 6) {
            String message = formatMessage(format, args);
            Log.e(tag, message);
        }
    }

    private static String formatArray(String[] items) {
        int length = items.length;
        if (length == 0) {
            return "[]";
        } else {
            StringBuilder builder = new StringBuilder("[");
            int last = length - 1;

            // For {"a", "b", "c"} the loop adds "a, b, " and the last item closes it as "[a, b,
            // c]"; an empty array has already returned "[]" before the last item is indexed.
            for(int i = 0; i < last; ++i) {
                builder.append(items[i]);
                builder.append(", ");
            }

            builder.append(items[last]);
            builder.append("]");
            return builder.toString();
        }
    }

    private static String formatMessage(String format, Object... args) {
        for(int i = 0; i < args.length; ++i) {
            Object arg = args[i];
            if (arg instanceof String[]) {
                String[] items = (String[])arg;
                // Replaces the element inside the caller's argument array, so an array passed
                // explicitly to a log method is changed.
                args[i] = formatArray(items);
            }
        }

        Locale locale = Locale.US;
        String message = String.format(locale, format, args);
        StringBuilder builder = new StringBuilder();
        long threadId = Thread.currentThread().getId();
        // With thread id 12, format "%s=%d" and arguments "x" and 3, this yields "[12] x=3";
        // Locale.US keeps number formatting the same on every device.
        StringBuilder result = builder.append("[").append(threadId).append("] ").append(message);
        return result.toString();
    }
}
