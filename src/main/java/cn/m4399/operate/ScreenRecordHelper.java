/*
 * A static facade over the RecordContainer singleton, where each method fetches the instance and
 * forwards the call. It is annotated as requiring API level 21.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.video.record.container.RecordContainer;

/**
 * 录屏工具。
 */
@RequiresApi(api = 21)
public class ScreenRecordHelper {

    public static void startRecord(Activity activity) {
        // The storage check runs only when the recorder reports that recording can start;
        // otherwise the call does nothing.
        if (recorder().canStartRecording()) {
            recorder().checkStorage(activity);
        }
    }

    public static boolean isRecording() {
        return recorder().isRecording();
    }

    public static boolean isPaused() {
        return recorder().isPaused();
    }

    public static void startRecordWithTag(
            Activity activity, String roleName,
            ResultCallback4<Void> callback) {
        recorder().publish(activity, roleName, callback);
    }

    /**
     * 结束录屏，保存录屏文件
     */
    public static void saveRecord(String uid) {
        // Forwards the uid to createThumbnail and does nothing else here.
        recorder().createThumbnail(uid);
    }

    public static void stopRecordIfRecording() {
        // Only in recorder state 4 is the file at the obtainVideoPath(false) path deleted; any
        // other state leaves files alone.
        if (recorder().getState() == 4) {
            FileUtils.delete(RecordContainer.getInstance().storage.obtainVideoPath(false));
        }
    }

    private static RecordContainer recorder() {
        return RecordContainer.getInstance();
    }

}
