/*
 * Registers an application-wide lifecycle callback that watches one activity. It marks when that
 * activity stops, and on its next resume it unregisters, adds jumpResult "success" to the given
 * payload and calls the listener with 0 and the payload's text.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Waits for the player to come back from another app: when the activity resumes after it was
 * stopped, the jump counts as done and the listener hears 0.
 */
class ProtocolHelper {

    static void awaitJumpResult(final Activity activity, final OpeResultListener listener,
                                final JSONObject payload) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            // Set on the first stop of the watched activity and never cleared; a resume that comes
            // before any stop is ignored.
            private boolean left;

            @Override
            public void onActivityStopped(Activity stopped) {
                left |= stopped == activity;
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // If the activity dies before it resumes, the callback is removed and the listener
                // is never called.
                if (destroyed == activity) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityResumed(Activity resumed) {
                if (left && resumed == activity) {
                    // Unregistering before reporting makes the result fire at most once.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    try {
                        payload.put("jumpResult", "success");
                    } catch (JSONException e) {
                        // A failed put is only printed; the listener still gets 0 with the payload
                        // as it stands.
                        e.printStackTrace();
                    }
                    listener.onResult(0, payload.toString());
                }
            }
        });
    }
}
