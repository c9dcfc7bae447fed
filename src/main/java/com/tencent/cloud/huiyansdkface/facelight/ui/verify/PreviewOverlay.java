/*
 * Declares what the preview overlay must support: tip, hint and title text, step status, progress,
 * and a face rectangle with conversion from detection to preview coordinates.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.graphics.Rect;
import android.graphics.RectF;

public interface PreviewOverlay {

    /**
     * 设置提示信息
     *
     * @param tip 提示信息
     */
    void showTip(String tip);

    void showHint(String hint);

    void showTitle(String hint);

    void setStepStatus(int status);

    void setProgress(int progress);

    void setFaceRect(RectF faceRect);

    RectF getFaceRect();

    RectF toPreviewRect(Rect detectionRect);

}
