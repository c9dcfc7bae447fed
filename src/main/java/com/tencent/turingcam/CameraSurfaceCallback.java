/*
 * Ties a SurfaceHolder's lifecycle to CameraPreviewController. When the surface is created,
 * preview starts on this camera with the holder, and the TuringCallback inside the controller's
 * PreviewCallbackAdapter is told that preview is available. On destruction it is only notified,
 * and size changes are ignored. The casts require previewListener to be a PreviewCallbackAdapter.
 */
package com.tencent.turingcam;

import android.hardware.Camera;
import android.view.SurfaceHolder;

class CameraSurfaceCallback implements SurfaceHolder.Callback {

    final Camera camera;

    final CameraPreviewController controller;

    CameraSurfaceCallback(CameraPreviewController cameraPreviewController, Camera camera) {
        this.controller = cameraPreviewController;
        this.camera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        CameraPreviewController.startPreview(this.controller, this.camera, null, surfaceHolder);
        if (this.controller.previewListener != null) {
            ((PreviewCallbackAdapter) this.controller.previewListener).callback.onPreviewAvailable();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (this.controller.previewListener != null) {
            ((PreviewCallbackAdapter) this.controller.previewListener).callback.onPreviewDestroyed();
        }
    }
}
