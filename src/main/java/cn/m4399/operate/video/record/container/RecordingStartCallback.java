/*
 * Handles the result of a CHECK_STORAGE check. On success with a prepared recorder, it starts the
 * MediaRecorder, sets state 4 and schedules StorageCheckTask. On a failed check, a missing
 * recorder or a start exception, it stops the suspension window, and an exception also shows a
 * toast. The checker is kept so the periodic checks reuse it.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.concurrent.TimeUnit;

class RecordingStartCallback implements ResultCallback4<Void> {
    final RecordService service;
    final StorageChecker checker;

    RecordingStartCallback(RecordService service, StorageChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (!result.success() || service.recorder == null) {
            SuspensionManager.getInstance().stop();
            return;
        }
        try {
            service.recorder.recorder.start();
            // Clears any earlier STOP so that RELEASE later goes through stopRecording.
            service.recorderStopped = false;
            service.getController().state = 4;
            // The first check runs 5 minutes after start and then every 10 minutes: at 5, 15, 25
            // minutes and so on.
            service.executor.scheduleAtFixedRate(new StorageCheckTask(this),
                    5, 10, TimeUnit.MINUTES);
        } catch (Exception ex) {
            SuspensionManager.getInstance().stop();
            ToastUtils.show(ResHelper.getStringId("m4399_record_msg_error_recording"));
            ex.printStackTrace();
        }
    }
}
