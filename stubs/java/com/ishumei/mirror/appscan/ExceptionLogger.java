// Stand-in for the Shumei SDK's exception logger (not in the tree).
package com.ishumei.mirror.appscan;

import android.util.Log;

public final class ExceptionLogger {

    public void log(Throwable error) {
        Log.w("Smlog", error);
    }

    public static final class Holder {
        public static final ExceptionLogger instance = new ExceptionLogger();
    }
}
