/*
 * Handles camera lifecycle callbacks for the face liveness screen by copying camera facts into the
 * shared FaceLiveFragment and starting the work that depends on them. When the camera opens, it
 * stores the preview size, camera id, facing and orientation on the fragment. It then sets display
 * rotation through CameraHelper, either starts a video upload or flags needWbVideo, sizes the
 * preview, and signals the fragment. When preview starts, it posts UI work, reports a success
 * state and may start recording with the camera saved at open time, so the open callback must come
 * first.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.hardware.Camera;

import com.tencent.cloud.huiyansdkface.camera.CameraStateAdapter;
import com.tencent.cloud.huiyansdkface.camera.config.PreviewParams;
import com.tencent.cloud.huiyansdkface.camera.device.CameraHolder;
import com.tencent.cloud.huiyansdkface.camera.device.CameraSession;
import com.tencent.cloud.huiyansdkface.camera.device.camera1.Camera1Holder;
import com.tencent.cloud.huiyansdkface.facelight.util.camera.CameraHelper;
import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class CameraStateListener extends CameraStateAdapter {

    final FaceLiveFragment fragment;
    /**
     * Saved in onCameraOpened for the video recorder in onPreviewStarted; it stays null until the
     * camera has opened.
     */
    private Camera camera;

    CameraStateListener(FaceLiveFragment fragment) {
        this.fragment = fragment;
    }

    /* opened */
    @Override
    public void onCameraOpened(CameraSession session, CameraHolder holder, PreviewParams previewParams) {
        super.onCameraOpened(session, holder, previewParams);
        WLogger.d(FaceLiveFragment.TAG, "cameraOpened ,previewSize=" + previewParams.getPreviewSize().toString());

        fragment.previewWidth = previewParams.getPreviewSize().getWidth();
        fragment.previewHeight = previewParams.getPreviewSize().getHeight();

        // The holder must be a Camera1Holder; any other CameraHolder makes this cast throw
        // ClassCastException.
        Camera1Holder camera1Holder = (Camera1Holder) holder;
        this.camera = camera1Holder.getCamera();
        fragment.cameraId = camera1Holder.getCameraId();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(fragment.cameraId, cameraInfo);
        fragment.cameraFacing = cameraInfo.facing;
        fragment.cameraOrientation = cameraInfo.orientation;
        WLogger.d(FaceLiveFragment.TAG, "cameraInfo.orientation =" + cameraInfo.orientation);

        FaceLiveFragment.applyCameraDisplay(fragment, camera1Holder.getCamera(), fragment.cameraOrientation);
        CameraHelper.setCamera(fragment.context, fragment.cameraId, cameraInfo.facing);
        // Rotation is read after setCamera has received the id and facing, and is written back
        // before the steps below read it again through getDisplayRotation.
        int rotate = CameraHelper.getDisplayRotation();
        WLogger.d(FaceLiveFragment.TAG, "cameraOpened ,rotate=" + rotate);
        CameraHelper.setDisplayRotation(rotate);

        FaceLiveFragment.applyPreviewRotation(fragment, rotate);

        // The CDN switch decides which video path applies: an immediate upload sized from the
        // preview, or only the needWbVideo flag on the fragment.
        if (fragment.verifyControl.isCdnYtVideoEnabled()) {
            WLogger.i(FaceLiveFragment.TAG, "upload ytVideo");
            fragment.uploadYtVideo(CameraHelper.getDisplayRotation(), fragment.previewWidth, fragment.previewHeight, 1);
        } else {
            WLogger.d(FaceLiveFragment.TAG, "cdn set no ytVideo,need wbVideo");
            fragment.needWbVideo = true;
        }

        fragment.previewController.setPreviewInfo(fragment.previewWidth, fragment.previewHeight, CameraHelper.getDisplayRotation());
        WLogger.d(FaceLiveFragment.TAG, "start set previewSize");
        // rotations of 5 and above swap width and height
        if (rotate >= 5) {
            fragment.previewSurface.setPreviewSize(fragment.previewHeight, fragment.previewWidth, 0);
        } else {
            fragment.previewSurface.setPreviewSize(fragment.previewWidth, fragment.previewHeight, 1);
        }

        // Called last, after preview size, rotation and camera facts are all set on the fragment.
        fragment.onCameraReady();
    }

    /* start preview */
    @Override
    public void onPreviewStarted(CameraSession session) {
        super.onPreviewStarted(session);
        WLogger.i(FaceLiveFragment.TAG, "cam start preview");
        // The view changes in PreviewReadyRunnable are posted to the UI thread instead of being
        // run inside this callback.
        ThreadOperate.runOnUiThread(new PreviewReadyRunnable(this));

        fragment.processState.setCode(0);
        fragment.processState.setMsg("success");
        fragment.updateState(fragment.processState);

        // Uses the camera saved in onCameraOpened, with the app id and order number joined into
        // one string.
        if (fragment.verifyControl.getSdkSetting().isNeedRecordVideo()) {
            fragment.videoRecorder.start(this.camera, Param.getAppId() + Param.getOrderNo());
        }
    }

    /* camera closed */
    @Override
    public void onCameraClosed() {
        super.onCameraClosed();
        WLogger.d(FaceLiveFragment.TAG, "camera closed!");
    }
}
