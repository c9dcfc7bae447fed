/*
 * Watches one activity for a floating button. After register, the application-wide lifecycle
 * events are filtered down to the watched activity and passed to a Callback, and layout changes of
 * its content view are passed on as sizes. When the watched activity stops, resumed=false is
 * reported and a flag is armed, so the next resume of any other activity reports resumed=true
 * once. When the watched activity is destroyed, that is reported and the watcher then unregisters
 * itself, dropping the callback. Events that arrive while no callback is set are ignored.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.NotchCompat;

/**
 * Forwards the lifecycle events of one activity and the layout changes of its
 * content view to a callback.
 */
class FabActivityWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    private final Activity activity;
    private final View contentView;
    private Callback callback;
    private boolean registered;
    private boolean pendingResume;

    FabActivityWatcher(Activity activity) {
        this.activity = activity;
        this.contentView = activity.findViewById(android.R.id.content);
        contentView.addOnLayoutChangeListener(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (callback == null || activity != this.activity) {
            return;
        }
        callback.onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resumes of the watched activity itself are skipped. Only a different activity resuming
        // while pendingResume is set gets reported, and the flag is then cleared so this fires
        // once per stop.
        if (!pendingResume || callback == null || activity == this.activity) {
            return;
        }
        // Another activity came to the foreground after the watched one stopped.
        pendingResume = false;
        callback.onResumedChanged(true, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (callback == null || activity != this.activity) {
            return;
        }
        // Remember the stop so that the next resume of another activity is reported.
        callback.onResumedChanged(false, true);
        pendingResume = true;
        callback.onStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (callback == null || activity != this.activity) {
            return;
        }
        callback.onDestroyed(activity);
        // unregister clears both callback and registered, so a later register call with a new
        // callback is accepted again.
        unregister();
    }

    /**
     * Reports the content size while the activity is not finishing. Without a notch
     * the view's size is passed, otherwise its right and bottom edges.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (callback == null || activity.isFinishing()) {
            return;
        }
        // Without a notch, the size is right-left by bottom-top, so left 0 and right 1080 gives a
        // width of 1080. With a notch, the raw right and bottom edges are passed instead, so a
        // view spanning left 80 to right 1080 reports 1080 rather than 1000.
        if (NotchCompat.getNotchHeight() == 0) {
            callback.onSizeChanged(right - left, bottom - top);
        } else {
            callback.onSizeChanged(right, bottom);
        }
    }

    void register(Callback callback) {
        // Further register calls are ignored while registered, so the first callback stays in
        // place until unregister runs.
        if (registered) {
            return;
        }
        this.callback = callback;
        registered = true;

        contentView.addOnLayoutChangeListener(this);
        // The callbacks are registered on the Application, so they receive events for every
        // activity. The handlers above filter them down to the watched activity.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    void unregister() {
        if (!registered) {
            return;
        }
        registered = false;
        callback = null;

        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    interface Callback extends LayoutListener {
        void onStarted(Activity activity);

        void onStopped(Activity activity);

        void onDestroyed(Activity activity);

        /**
         * Both callers in this file pass fromStop as true. resumed is false when the watched
         * activity stops and true when another activity then resumes.
         */
        void onResumedChanged(boolean resumed, boolean fromStop);
    }

    interface LayoutListener {
        void onSizeChanged(int width, int height);
    }
}
