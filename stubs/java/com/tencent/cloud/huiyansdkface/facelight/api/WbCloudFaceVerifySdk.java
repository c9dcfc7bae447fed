// Stand-in for the Tencent face SDK entry (com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk), not in
// this tree: the input data the m4399 code builds, the login (a check of those inputs: Tencent's login server is not
// reachable from here), the start of the verify screen and the result listener the face pages call.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.common.WbFaceVerifyInnerControl;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;
import com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity;

import java.io.Serializable;

/**
 * Singleton that keeps the InputData from initSdk for startWbFaceVerifySdk, so initSdk must come
 * first; login here only checks that the data exists and six of its fields are non-empty, then
 * posts success or an 11000 params error to the main thread, and start registers the listener with
 * the session state before launching FaceVerifyActivity, adding NEW_TASK for a non-Activity
 * context.
 */
public class WbCloudFaceVerifySdk {
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private InputData inputData;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public interface FaceVerifyLoginListener {
        void onLoginSuccess();

        void onLoginFailed(WbFaceError error);
    }

    public void initSdk(Context context, Bundle data, final FaceVerifyLoginListener listener) {
        inputData = (InputData) data.getSerializable(WbCloudFaceContant.INPUT_DATA);
        final WbFaceError error;
        if (inputData == null || TextUtils.isEmpty(inputData.faceId) || TextUtils.isEmpty(inputData.agreementNo)
                || TextUtils.isEmpty(inputData.openApiAppId) || TextUtils.isEmpty(inputData.openApiUserId)
                || TextUtils.isEmpty(inputData.openApiSign) || TextUtils.isEmpty(inputData.keyLicence)) {
            error = new WbFaceError();
            error.setDomain("WBFaceErrorDomainParams");
            error.setCode("11000");
            error.setDesc("传入参数为空");
            error.setReason("input data incomplete");
        } else {
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailed(error);
                }
            }
        });
    }

    public void startWbFaceVerifySdk(Context context, FaceVerifyResultListener listener) {
        WbFaceVerifyInnerControl.getInstance().start(inputData.agreementNo, listener);
        Intent intent = new Intent(context, FaceVerifyActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void release() {
        inputData = null;
        WbFaceVerifyInnerControl.getInstance().start(null, null);
    }

    public interface FaceVerifyResultListener {
        void onFinish(WbFaceVerifyResult result);
    }

    public static class InputData implements Serializable {
        public final String faceId;
        public final String agreementNo;
        public final String openApiAppId;
        public final String openApiAppVersion;
        public final String openApiNonce;
        public final String openApiUserId;
        public final String openApiSign;
        public final FaceVerifyStatus.Mode verifyMode;
        public final String keyLicence;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceVerifyStatus.Mode verifyMode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }
    }
}
