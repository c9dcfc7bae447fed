/*
 * Saves uncaught exceptions whose stack trace mentions the SDK package prefix, writing one JSON
 * error event per crash into a crash subdirectory of the app root. Every exception, saved or not,
 * is then handed on to the handler that was the default before install. install() must run before
 * any crash can be captured. It places this handler in front of the old default and, unless
 * reporting is disabled, submits a background task that sends each existing ".crash" file as an
 * event. A file is deleted once it has been sent. The reporter scans the directory once per
 * install call.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report the crashes caused with codes in this SDK. Once the app crashed, the stack trace is saved to a crash file named by its timestamp.
 *
 * <p>The crash files collected may be reported once you installed this handler, i.e., made it as the default exception handler via
 * {@link Thread#setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler)}.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    static final String CRASH_SUFFIX = ".crash";
    private final static String CRASH_SUBDIR = "crash";
    private static final String packagePrefix = "cn.m4399";

    private final String crashDir;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Install the crashes reporter. Only collect the exceptions whose stack traces contain the SDK package prefix.
     */
    public static void install() {
        // If the directory cannot be created, install returns without replacing the default
        // handler or reporting anything.
        final String dir = AppContext.getInstance().getRootDir() + File.separator + CRASH_SUBDIR;
        if (!FileUtils.ensureDirExists(dir)) {
            return;
        }
        // The current default is captured before it is replaced, so that uncaughtException can
        // delegate to it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(dir, Thread.getDefaultUncaughtExceptionHandler()));

        if (!AppContext.isReportDisabled()) {
            AppContext.getExecutor().submit(new CrashReporter(dir));
        }
    }

    /**
     * A trace counts as the SDK's own if the prefix appears anywhere in it, including in a cause's
     * frames. The directory is ensured again here, and if that fails the crash is not written.
     */
    private boolean isOwnCrash(String stackTraces) {
        return stackTraces.contains(packagePrefix) && FileUtils.ensureDirExists(this.crashDir);
    }

    /**
     * A timestamp of 12345, for example, gives "<crashDir>/12345.crash". Two crashes in the same
     * millisecond map to the same file.
     */
    private String newCrashFile(long timestamp) {
        return crashDir + File.separator + timestamp + CRASH_SUFFIX;
    }

    /**
     * Prints the full trace, causes included, into an in-memory buffer and returns it as text
     * decoded with the platform default charset.
     */
    private String stackTraceOf(Throwable t) {
        final ByteArrayOutputStream buff = new ByteArrayOutputStream();
        try {
            t.printStackTrace(new PrintStream(buff));
        } finally {
            try {
                buff.close();
            } catch (IOException e) {
                Logger2.errorFormat("Close stream failed: %s", e.getMessage());
            }
        }
        return buff.toString();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        // The trace is built for every exception, because the prefix test needs it.
        final String trace = stackTraceOf(throwable);
        if (isOwnCrash(trace)) {
            try {
                final long timestamp = System.currentTimeMillis();
                final JSONObject msg = new ErrorEventBuilder().setAction("crash").put("stackTrace", trace).build();
                // The false argument opens the file for overwriting, so an existing file with the
                // same name is replaced.
                Writer writer = new FileWriter(newCrashFile(timestamp), false);
                writer.write(msg.toString());
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger2.errorFormat("Write trace message failed, %s", e.getMessage());
            }
        }

        // Delegation runs whether or not the crash was saved and even if writing failed, so the
        // app's usual crash handling still happens. With no earlier handler, nothing more is done.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private static class CrashReporter implements Runnable {

        private final String dir;

        public CrashReporter(String dir) {
            this.dir = dir;
        }

        /**
         * Each file is read back, parsed as JSON, passed to EventReporter.report and then deleted;
         * the debug log records whether the delete succeeded. Content that is not valid JSON
         * throws before the delete, so that file stays on disk and is read again on the next
         * install.
         */
        private void reportAll(String crashDir) {
            final File[] crashFiles = listCrashFiles(crashDir);
            if (crashFiles == null || crashFiles.length <= 0) {
                return;
            }
            for (File file : crashFiles) {
                final File crash = file;
                final String crashContent = FileUtils.readText(file);
                try {
                    EventReporter.report(new JSONObject(crashContent));
                    Logger2.debugFormat("Report crash %s, %s", crash.getAbsolutePath(), file.delete());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * listFiles returns null when the path is not a readable directory, and reportAll treats
         * that null like an empty list.
         */
        private File[] listCrashFiles(String crashDir) {
            final File crashPath = new File(crashDir);
            if (!crashPath.exists()) {
                Logger2.debugFormat("Parent of exception files not exists: %s", crashDir);
                return new File[0];
            }
            return crashPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(CRASH_SUFFIX);
                }
            });
        }

        @Override
        public void run() {
            reportAll(dir);
        }
    }
}
