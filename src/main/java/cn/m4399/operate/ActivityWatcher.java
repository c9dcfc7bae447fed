package cn.m4399.operate;

import android.app.Activity;

/**
 * Told when an activity that borrows another part's view is created and destroyed, e.g. the host
 * of a full-screen video.
 */
public interface ActivityWatcher {
    void onActivityCreate(Activity activity);

    void onActivityDestroy(Activity activity);
}
