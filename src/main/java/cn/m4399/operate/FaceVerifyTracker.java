/*
 * Turns each stage of a face verification into a reported FaceVerifyEvent tagged with the current
 * work order. A new order sets the verifying flag. The flag then follows the success of each
 * check, fetch and login stage, and it is cleared when verification ends. Between the start and
 * end of the face check, an application-wide lifecycle listener watches for the face-verify
 * activity and reports when the camera screen opens.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

class FaceVerifyTracker implements FaceVerifyCallback {
    private static final String FACE_VERIFY_ACTIVITY = "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity";
    /**
     * Attached to every event; null until onNewOrder is first called.
     */
    FvWorkOrder verifyOrder;
    boolean verifying;
    private Application fvApplication;
    private Application.ActivityLifecycleCallbacks fvCallbacks;

    private void unregisterFvCallbacks() {
        // Guarded by fvCallbacks, so calling again after removal does nothing.
        if (fvCallbacks != null) {
            fvApplication.unregisterActivityLifecycleCallbacks(fvCallbacks);
            fvCallbacks = null;
            fvApplication = null;
        }
    }

    private FaceVerifyEvent event(String action) {
        return FaceVerifyEvent.of(action, verifyOrder);
    }

    void onNewOrder(FvWorkOrder order) {
        verifying = true;
        verifyOrder = order;
        event("action_fv_new_order").report();
    }

    @Override
    public void onCheckStart() {
        event("action_fv_check_start").start();
    }

    @Override
    public void onCheckEnd(AlResult<Void> result) {
        // A failed check leaves verifying false until a later stage succeeds or a new order
        // arrives.
        verifying = result.success();
        event("action_fv_check_end").withResult(result).report();
    }

    @Override
    public void onFetchStart() {
        event("action_fv_fetch_start").start();
    }

    @Override
    public void onFetchEnd(AlResult<FaceVerifyArgs> result) {
        verifying = result.success();
        event("action_fv_fetch_end").withResult(result).report();
    }

    @Override
    public void onTxInit() {
        event("action_tx_init").report();
    }

    @Override
    public void onTxLogin(FaceVerifyArgs verifyArgs, FvResult result) {
        verifying = result.isSuccess();
        event("action_tx_login").with(verifyArgs.toChainedMap()).with(result.toChainedMap()).report();
    }

    @Override
    public void onTxFaceVerifyStart(Activity activity) {
        event("action_tx_fv_start").start();
        // The listener removes itself the first time the face-verify activity is created, so the
        // camera event is reported once. If that activity is never created, the listener is
        // removed when verification ends or starts again.
        unregisterFvCallbacks();
        // Registered on the Application, so every activity created in the app passes through the
        // listener.
        fvApplication = activity.getApplication();
        fvCallbacks =
                        new ActivityLifecycleAdapter() {
                            @Override
                            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                                // Matched by class name, so the class needs no compile-time
                                // reference.
                                if (FACE_VERIFY_ACTIVITY.equals(activity.getClass().getName())) {
                                    // Uses verifyOrder as it is when the activity is created, not
                                    // when the listener was made.
                                    FaceVerifyTracker.this.event("action_tx_open_camera").report();
                                    FaceVerifyTracker.this.unregisterFvCallbacks();
                                }
                            }
                        };
        fvApplication.registerActivityLifecycleCallbacks(fvCallbacks);
    }

    @Override
    public void onTxFaceVerifyEnd(FaceVerifyArgs verifyArgs, FvResult result) {
        event("action_tx_fv_end").with(verifyArgs.toChainedMap()).with(result.toChainedMap()).report();
        // Cleared whatever the result, unlike the earlier stages.
        verifying = false;
        unregisterFvCallbacks();
    }
}
