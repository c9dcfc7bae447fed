// Stand-in for the Tencent face SDK's preview parameters (com.tencent.cloud.huiyansdkface.camera.config.PreviewParams), not in this tree.
package com.tencent.cloud.huiyansdkface.camera.config;

import android.util.Size;

public class PreviewParams {
    private final Size previewSize;

    public PreviewParams(Size previewSize) {
        this.previewSize = previewSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }
}
