/*
 * Starts the camera preview when its texture surface becomes available and passes availability and
 * destruction on to the owner's listener. The owner's previewListener must be a
 * PreviewCallbackAdapter, because both callbacks cast it before calling through.
 */
package com.tencent.turingcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.tencent.turingcam.view.PreviewTextureView;

class PreviewSurfaceCallback implements PreviewTextureView.SurfaceTextureListener {
    final Camera camera;
    final CameraPreviewController owner;

    PreviewSurfaceCallback(final CameraPreviewController owner, final Camera camera) {
        this.owner = owner;
        this.camera = camera;
    }
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface_texture, int width, int height) {
        // The preview is started before the listener is told, so the listener is called only after
        // startPreview returns.
        CameraPreviewController.startPreview(this.owner, this.camera, surface_texture, null);
        if (this.owner.previewListener != null) {
            ((PreviewCallbackAdapter) this.owner.previewListener).callback.onPreviewAvailable();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface_texture) {
        if (this.owner.previewListener != null) {
            ((PreviewCallbackAdapter) this.owner.previewListener).callback.onPreviewDestroyed();
        }
        return false;
    }
}
