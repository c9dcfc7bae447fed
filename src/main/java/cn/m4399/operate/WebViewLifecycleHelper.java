/*
 * Keeps a set of activities tied to one AlWebView. Once start has registered the helper for the
 * application's activity lifecycle callbacks, it resumes or pauses the WebView whenever one of
 * those activities resumes or pauses. Activities join the set through register or the create hook
 * of ActivityWatcher, and leave it through unregister or the destroy hook.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.HashSet;
import java.util.Set;

/**
 * Resumes and pauses a WebView with the activities it shows in: the dialog's owner, and any
 * activity that borrows the page's view (a full-screen video's host) while it lives.
 */
public class WebViewLifecycleHelper extends ActivityLifecycleAdapter implements ActivityWatcher {
    private final Application application;
    private final AlWebView webView;
    /**
     * Only members of this set reach the WebView; a HashSet makes registering the same activity
     * twice harmless.
     */
    private final Set<Activity> activities = new HashSet<>();
    /**
     * Keeps the lifecycle callbacks registered at most once, and unregistered only after a
     * registration.
     */
    private boolean started;

    public WebViewLifecycleHelper(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    public void start() {
        if (!started) {
            started = true;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public void stop() {
        if (started) {
            started = false;
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        register(activity);
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        unregister(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Events from activities outside the set leave the WebView untouched.
        if (activities.contains(activity)) {
            webView.onResume();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activities.contains(activity)) {
            webView.onPause();
        }
    }
}
