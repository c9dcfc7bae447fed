/*
 * Reacts to lifecycle events on behalf of the RecordContainer singleton. When the watched activity
 * resumes while the container is RESUMED, it starts recording at once, or, with voice enabled,
 * first loads the ffmpeg helper and lets DynamicLoadCallback start it. The loading flag blocks a
 * second load while one is pending. Pauses of any activity, not only the watched one, hand a
 * STARTING container to resumeRecording and a RECORDING one to interruptRecording.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.video.record.sus.SuspensionManager;

class ActivityWatcher extends ActivityLifecycleAdapter {
    final RecordContainer container;
    final Activity activity;
    /**
     * Set before the load begins and cleared by DynamicLoadCallback, so repeated resumes during a
     * pending load start nothing new.
     */
    boolean loading;

    ActivityWatcher(RecordContainer container, Activity activity) {
        this.container = container;
        this.activity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (container.state == RecordContainer.STATE_RESUMED && activity.equals(this.activity)) {
            if (container.voiceEnabled) {
                if (!loading) {
                    loading = true;
                    new FfmpegDynamicLoadHelper(this.activity).load(new DynamicLoadCallback(this));
                }
            } else {
                container.startRecordingNow(this.activity);
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // resumeRecording only sends an intent when voice is enabled, but the floating control is
        // stopped either way.
        if (container.state == RecordContainer.STATE_STARTING) {
            container.resumeRecording(activity);
            SuspensionManager.getInstance().stop();
        }

        if (container.state == RecordContainer.STATE_RECORDING) {
            // interruptRecording checks the state again itself.
            container.interruptRecording(activity);
        }
    }
}
