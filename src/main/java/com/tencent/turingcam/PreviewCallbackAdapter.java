/*
 * Carries a TuringCallback so that CameraSurfaceCallback can reach it through the controller's
 * previewListener; it adds no behavior of its own.
 */
package com.tencent.turingcam;

final class PreviewCallbackAdapter implements CameraPreviewController.PreviewListener {

    final TuringCallback callback;

    PreviewCallbackAdapter(TuringCallback turingCallback) {
        this.callback = turingCallback;
    }
}
