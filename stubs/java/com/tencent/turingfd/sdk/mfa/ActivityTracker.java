// Stand-in for Turing's activity tracker (com.tencent.turingfd.sdk.mfa.ActivityTracker), not in this tree: keeps the
// resumed activity.
package com.tencent.turingfd.sdk.mfa;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class ActivityTracker {
    public static ClickListener sink;
    public static boolean started;
    public static boolean enabled;
    public static Handler handler;
    static Activity resumed;

    public static class TrackerHandler extends Handler {
        public TrackerHandler(Looper looper) {
            super(looper);
        }
    }

    public static final Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
