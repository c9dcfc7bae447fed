package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

/**
 * Keeps a single pending verification gate and opens it.
 */
public class VerifyGate {
    /**
     * At most one gate is pending at a time. It is shared across calls and cleared when its
     * callback runs.
     */
    private static ActivationGate pendingGate;

    @NonNull
    private static ActivationGate createGate(
            @NonNull Activity activity, @NonNull final ResultCallback4<Void> callback) {
        // The cached activation switch selects ActivationFlow; otherwise CdkActivation is used.
        if (SdkFacade.getInstance().getCachedData().activation.isEnabled()) {
            return new ActivationFlow(
                    activity,
                    callback);
        } else {
            return new CdkActivation(activity, callback);
        }
    }

    /**
     * Opens the pending gate, creating one if none is pending. The pending gate is dropped once
     * the callback receives its result.
     *
     * @param activity The screen of {@link Activity}.
     * @param callback Receives the result of the gate.
     */
    public static void verify(@NonNull Activity activity, @NonNull final ResultCallback4<Void> callback) {
        if (null == pendingGate) {
            pendingGate = createGate(activity, new ResultCallback4<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            pendingGate = null;
                            callback.onResult(result);
                        }
                    }
            );
        } else {
            // A verify call while a gate is pending replaces its callback. Only the latest caller
            // gets the result, and the gate keeps the activity it was created with.
            pendingGate.setCallback(new ResultCallback4<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            pendingGate = null;
                            callback.onResult(result);
                        }
                    }
            );
        }
        pendingGate.start();
    }
}
