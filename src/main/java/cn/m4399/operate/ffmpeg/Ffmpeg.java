/*
 * Declares native entry points for running ffmpeg argument arrays with an optional log file, plus
 * cancel and waitFor by int id; the two static helpers run exec or the deprecated cmd with no log
 * file.
 */
package cn.m4399.operate.ffmpeg;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Ffmpeg {
    @Deprecated
    @Keep
    public native static int cmd(@NonNull String[] args, @Nullable String logFile);

    @Keep
    public native static int exec(@NonNull String[] args, @Nullable String logFile);

    @Keep
    public native static void cancel(int id);

    @Keep
    public native static int waitFor(int id);

    public static int execute(@NonNull String[] args) {
        return exec(args, null);
    }
    @Deprecated
    public static int executeLegacy(@NonNull String[] args) {
        return cmd(args, null);
    }
}
