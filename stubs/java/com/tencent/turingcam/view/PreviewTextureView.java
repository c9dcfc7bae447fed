// Stand-in for Turing's preview texture view (com.tencent.turingcam.view.PreviewTextureView), not in this tree.
package com.tencent.turingcam.view;

import android.graphics.SurfaceTexture;

public class PreviewTextureView {
    public interface SurfaceTextureListener {
        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

        boolean onSurfaceTextureDestroyed(SurfaceTexture surface);
    }
}
