// Stand-in for Turing's preview callback (com.tencent.turingcam.TuringCallback), not in this tree.
package com.tencent.turingcam;

public interface TuringCallback {
    void onPreviewAvailable();

    void onPreviewDestroyed();
}
