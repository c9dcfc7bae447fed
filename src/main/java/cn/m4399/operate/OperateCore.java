/*
 * Reports each step of a face verification to one static tracker that all calls share. login
 * records the order and the fetch of the vendor inputs, verifyFace records the vendor SDK's init,
 * login and verify, and request records the server check. login is the entry point. It goes
 * straight to request when the order already has a result, or else through verifyFace, which also
 * ends in request unless the vendor login fails. On each path the listener hears a code and a
 * message, and it gets the reply's JSON as text only after a successful server check.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.support.AlResult;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

/**
 * Runs one face verification: the server gives the vendor SDK's inputs for the order, the vendor
 * SDK verifies the player's face, and the server's check of the order gives the listener its
 * verdict (200 passed, 201 limit reached, any other code failed).
 */
class OperateCore {
    private static final FaceVerifyTracker tracker = new FaceVerifyTracker();

    static void init(Context context, FvClient client) {
        FaceVerifySdk sdk = FaceVerifySdk.getInstance();
        // The callback passed to init comes from the same singleton, and it is the one verifyFace
        // later hands to toBundle.
        sdk.init(context, client, sdk.getCallback());
    }

    static void request(String verifyId, int times, final FaceVerifyListener listener) {
        tracker.onCheckStart();
        FaceVerifySdk.getInstance().requestStatus(verifyId, times, new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                // The tracker counts a check as successful only when the code is 200, so a reply
                // that arrives with 201 or any other code is recorded as a failed check.
                tracker.onCheckEnd(new AlResult<Void>(result.code(), result.code() == 200, result.message()));
                // Only a successful reply carries data. On failure the listener gets null along
                // with the code and message.
                String data = result.success() ? String.valueOf(result.data().getJson()) : null;
                listener.onVerifyResult(result.code(), result.message(), data);
            }
        });
    }

    static void login(final Activity activity, final FvWorkOrder order, final FaceVerifyListener listener) {
        tracker.onNewOrder(order);
        tracker.onFetchStart();
        FaceVerifySdk.getInstance().startVerify(order, new ResultCallback4<FaceVerifyArgs>() {
            @Override
            public void onResult(AlResult<FaceVerifyArgs> result) {
                tracker.onFetchEnd(result);
                if (!result.success()) {
                    listener.onVerifyResult(result.code(), result.message(), null);
                } else if (result.data().code == 201) {
                    // 该单已有认证结果, 不再启动人脸识别
                    request(order.orderNo, 1, listener);
                } else {
                    verifyFace(activity, order, result.data(), listener);
                }
            }
        });
    }

    private static void verifyFace(final Activity activity, final FvWorkOrder order, final FaceVerifyArgs args,
                                   final FaceVerifyListener listener) {
        tracker.onTxInit();
        final WbCloudFaceVerifySdk sdk = WbCloudFaceVerifySdk.getInstance();
        sdk.initSdk(activity, args.toBundle(FaceVerifySdk.getInstance().getCallback()),
                new WbCloudFaceVerifySdk.FaceVerifyLoginListener() {
                    @Override
                    public void onLoginSuccess() {
                        // The vendor login listener gives no result object on success, so the
                        // placeholder is recorded for a successful login.
                        tracker.onTxLogin(args, FvResult.placeholder);
                        tracker.onTxFaceVerifyStart(activity);
                        sdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifySdk.FaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbFaceVerifyResult result) {
                                tracker.onTxFaceVerifyEnd(args, FvResult.fromVerifyResult(result));
                                // The vendor SDK is released on both the finish path and the
                                // login-failure path before the result goes any further.
                                sdk.release();
                                // The vendor outcome is only recorded here. The verdict the
                                // listener receives comes from the server's check of the order.
                                request(order.orderNo, 1, listener);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed(WbFaceError error) {
                        FvResult result = FvResult.fromError(error);
                        tracker.onTxLogin(args, result);
                        sdk.release();
                        // A failed vendor login skips the server check: the listener gets the
                        // vendor error's code and described message, with no data.
                        listener.onVerifyResult(result.code, result.describeError(), null);
                    }
                });
    }
}
