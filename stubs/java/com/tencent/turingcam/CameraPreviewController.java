// Stand-in for Turing's camera preview controller (com.tencent.turingcam.CameraPreviewController), not in this tree.
package com.tencent.turingcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

public class CameraPreviewController {
    PreviewListener previewListener;

    public interface PreviewListener {
    }

    static void startPreview(CameraPreviewController controller, Camera camera, SurfaceTexture texture,
                             SurfaceHolder holder) {
        try {
            if (texture != null) {
                camera.setPreviewTexture(texture);
            } else {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
