// Stand-in for the Tencent face SDK's live-detection page (com.tencent.cloud.huiyansdkface.facelight.ui.verify.FaceLiveFragment),
// not in this tree. The camera, the YouTu liveness library and Tencent's face server are not here: the page answers as a
// device whose camera gives no face, so the bundled failure paths run and the result listener gets a failed result.
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.cloud.huiyansdkface.camera.CameraController;
import com.tencent.cloud.huiyansdkface.camera.hardware.config.CameraFacing;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.common.WbFaceVerifyInnerControl;
import com.tencent.cloud.huiyansdkface.facelight.net.model.request.actlight.FlashReq;
import com.tencent.cloud.huiyansdkface.facelight.net.model.result.RiskInfo;
import com.tencent.cloud.huiyansdkface.facelight.process.callback.ActRefDataCallback;
import com.tencent.cloud.huiyansdkface.facelight.process.callback.EncodeCallback;
import com.tencent.cloud.huiyansdkface.facelight.status.StatusHolder;
import com.tencent.cloud.huiyansdkface.facelight.support.CountdownTimer;
import com.tencent.cloud.huiyansdkface.facelight.support.SafeTimer;
import com.tencent.cloud.huiyansdkface.facelight.ui.widget.PreviewMask;
import com.tencent.cloud.huiyansdkface.facelight.ui.widget.TwoButtonDialog;
import com.tencent.cloud.huiyansdkface.facelight.ui.widget.WaveView;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wehttp2.Observable;
import com.tencent.youtu.ytposedetect.data.YTActRefData;

import java.io.ByteArrayOutputStream;
import java.util.TimerTask;

public class FaceLiveFragment extends FaceBaseFragment {
    static final String TAG = "FaceLiveFragment";

    Context appContext;
    Context context;
    final WbFaceVerifyInnerControl sdkParams = WbFaceVerifyInnerControl.getInstance();
    final WbFaceVerifyInnerControl verifyControl = sdkParams;
    final WbFaceVerifyInnerControl.SdkSetting faceConfig = sdkParams.getSdkSetting();
    final CameraController cameraController = new CameraController();
    final StateManager stateManager = new StateManager();
    final StatusHolder statusManager = new StatusHolder();
    final ProcessState processState = new ProcessState();
    final PreviewController previewController = new PreviewController();
    final PreviewSurface previewSurface = new PreviewSurface();
    final VideoRecorder videoRecorder = new VideoRecorder();
    final ByteArrayOutputStream videoBuffer = new ByteArrayOutputStream();
    final BackupPusher backupPusher = new BackupPusher();
    final SafeTimer queryManager = new SafeTimer();
    TimerTask queryRequest;
    CountdownTimer queryTimer;
    WaveHolder waveHolder;
    TextView tipText;
    TextView subTipText;
    View startButton;
    View cameraView;
    View faceOverlayView;
    View networkTipView;
    PreviewMask previewMask;
    PreviewMask reflectView;
    TwoButtonDialog tryAgainDialog;
    Dialog loadingDialog;

    int lightState;
    int previewWidth;
    int previewHeight;
    int previewRotation;
    int cameraId;
    int cameraFacing;
    int cameraOrientation;
    CameraFacing facing = CameraFacing.FRONT;
    boolean needWbVideo;
    boolean hasResult;
    boolean isRetrying;
    int uploadRetryCount;
    byte[][] videoDatas;
    String resultCode;
    String resultMsg;
    String resultTip;
    String retryFlag;
    String sign;
    String liveRate;
    String similarity;
    RiskInfo riskInfo;

    static class StateManager {
        int state;

        void switchState(int state) {
            this.state = state;
        }
    }

    static class ProcessState {
        int code;
        String msg;

        void setCode(int code) {
            this.code = code;
        }

        void setMsg(String msg) {
            this.msg = msg;
        }
    }

    static class PreviewController {
        int width;
        int height;
        int rotation;

        void setPreviewInfo(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    static class PreviewSurface {
        int width;
        int height;
        int mode;

        void setPreviewSize(int width, int height, int mode) {
            this.width = width;
            this.height = height;
            this.mode = mode;
        }
    }

    static class VideoRecorder {
        void start(Camera camera, String name) {
            WLogger.d(TAG, "no video recorder on this device: " + name);
        }
    }

    static class BackupPusher {
        // The liveness library keeps no frames here, so there is no backup image to push.
        void pushBackupData(ActRefDataCallback callback) {
            WLogger.w(TAG, "no backup frame");
        }
    }

    static class WaveHolder {
        private final WaveView waveView;

        WaveHolder(WaveView waveView) {
            this.waveView = waveView;
        }

        WaveView getWaveView() {
            return waveView;
        }
    }

    @Override
    public void setFragmentView() {
        appContext = getActivity().getApplicationContext();
        context = getActivity();
        // No camera opens on this device, so no face is ever found.
        resultCode = "41003"; // 41003: camera error
        resultMsg = "camera not available";
        resultTip = resultMsg;
        finishWithResult(false, "WBFaceErrorDomainNativeProcess");
    }

    static void applyCameraDisplay(FaceLiveFragment fragment, Camera camera, int orientation) {
        boolean front = fragment.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera.setDisplayOrientation(front ? (360 - orientation % 360) % 360 : orientation);
    }

    static void applyPreviewRotation(FaceLiveFragment fragment, int rotate) {
        fragment.previewRotation = rotate;
    }

    void setLightState(int state) {
        lightState = state;
    }

    void setCameraFacing(CameraFacing facing) {
        this.facing = facing;
    }

    float getReflectThreshold() {
        return 0f;
    }

    void prepareStart() {
        hasResult = false;
        isRetrying = false;
    }

    void updateState(ProcessState state) {
        WLogger.d(TAG, "state " + state.code + "," + state.msg);
    }

    void onCameraReady() {
        stateManager.switchState(2);
    }

    void onPreviewReady() {
        WLogger.d(TAG, "preview ready");
    }

    void uploadYtVideo(int rotate, int width, int height, int type) {
        // No YouTu library: the SDK's own video is recorded instead.
        needWbVideo = true;
    }

    void encodeVideo(EncodeCallback callback) {
        callback.onEncodeFinish();
    }

    void onEncodeDone(boolean success) {
        uploadVideo();
    }

    void handleBestImg(YTActRefData data) {
        uploadVideo();
    }

    void uploadVideo() {
        sendUploadRequest(videoBuffer.toByteArray(), null, null, null, null, null);
    }

    @SuppressWarnings("unchecked")
    void sendUploadRequest(byte[] videoBytes, byte[] imageBytes, String sessionId, String transactionId,
                           String requestId, FlashReq flashReq) {
        // Tencent's face server is not reachable from here.
        Observable.error(-1, "face server not available").subscribe(new UploadCallback(this, videoBytes,
                imageBytes, sessionId, transactionId, requestId, flashReq, false, null, null));
    }

    void requestFlashRes() {
        resultMsg = "face server not available";
        resultTip = resultMsg;
        finishWithResult(false, "WBFaceErrorDomainGetInfo");
    }

    void exitFlash(String sessionId, String transactionId, String msg, String bizNo) {
        resultMsg = msg;
        resultTip = msg;
        finishWithResult(false, buildErrorDomain("WBFaceErrorDomainGetInfo", bizNo));
    }

    String buildErrorDomain(String domain, String bizNo) {
        return TextUtils.isEmpty(bizNo) ? domain : domain + "," + bizNo;
    }

    void resetForRetry() {
        uploadRetryCount = 0;
        retryFlag = null;
        sign = null;
        riskInfo = null;
    }

    void restartFlow() {
        stateManager.switchState(2);
        requestFlashRes();
    }

    void finishWithResult(boolean success, String errorDomain) {
        hasResult = true;
        verifyControl.markFinished(true);
        if (verifyControl.getCallback() != null) {
            WbFaceVerifyResult result = new WbFaceVerifyResult();
            result.setIsSuccess(success);
            result.setOrderNo(verifyControl.getOrderNo());
            result.setSign(sign);
            result.setRiskInfo(riskInfo);
            result.setLiveRate(liveRate);
            result.setSimilarity(similarity);
            if (!success) {
                WbFaceError error = new WbFaceError();
                error.setDomain(errorDomain);
                error.setCode(resultCode);
                error.setDesc(resultTip);
                error.setReason(resultMsg);
                result.setError(error);
            }
            verifyControl.getCallback().onFinish(result);
        }
        finishVerify();
    }

    void finishVerify() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
