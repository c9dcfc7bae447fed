package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

public class OperateGuard {
    public static boolean isCheckEnabled() {
        return SdkFacade.getInstance().getCachedData().commentHolder.show;
    }

    /**
     * Runs the verification for the activity when the check is enabled.
     *
     * @param activity The activity to check.
     * @param callback The result of the verification.
     */
    public static void checkActivity(@NonNull Activity activity, @NonNull ResultCallback4<Void> callback) {
        if (!isCheckEnabled()) {
            callback.onResult(AlResult.OK);
        } else if (!PackageChecker.isActivityAlive(activity)) {
            Logger2.infoValue("activity not valid");
            callback.onResult(AlResult.BAD);
        } else {
            VerifyGate.verify(activity, callback);
        }
    }
}
