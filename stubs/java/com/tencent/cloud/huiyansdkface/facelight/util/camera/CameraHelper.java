// Stand-in for the Tencent face SDK's camera helper (com.tencent.cloud.huiyansdkface.facelight.util.camera.CameraHelper), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.util.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

public class CameraHelper {
    // EXIF orientation codes for 0/90/180/270 degrees, back camera then mirrored front camera
    private static final int[] BACK = {1, 6, 3, 8};
    private static final int[] FRONT = {2, 7, 4, 5};

    private static Context context;
    private static int cameraId;
    private static int facing;
    private static int displayRotation = -1;

    public static void setCamera(Context ctx, int id, int cameraFacing) {
        context = ctx;
        cameraId = id;
        facing = cameraFacing;
        displayRotation = -1;
    }

    /**
     * EXIF-style orientation of the preview frames (5..8 mean width and height are swapped); once set, the set value.
     */
    public static int getDisplayRotation() {
        if (displayRotation >= 0) {
            return displayRotation;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = wm.getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return FRONT[((info.orientation + degrees) % 360) / 90];
        }
        return BACK[((info.orientation - degrees + 360) % 360) / 90];
    }

    public static void setDisplayRotation(int rotation) {
        displayRotation = rotation;
    }
}
