// Stand-in for the Shumei SDK's error reporter (not in the tree): it logs what the SDK would
// report.
package com.ishumei.mirror.appscan;

import android.util.Log;

public final class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Throwable error) {
        Log.w("Smlog", error);
    }

    public static void report(String params, String body, ScanConfig config) {
        Log.w("Smlog", "request failed: " + params + ", " + body + ", " + config);
    }
}
