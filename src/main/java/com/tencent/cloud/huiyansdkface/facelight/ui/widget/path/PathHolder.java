/*
 * Keeps a Path together with a six-slot float array, a fill type and an index, all given defaults
 * when the holder is built.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.widget.path;

import android.graphics.Path;

public class PathHolder {
    private float[] matrixValues;
    private int fillType;
    private Path path;
    private int pathIndex;

    public PathHolder() {
        this.path = new Path();
        this.matrixValues = new float[6];
        this.pathIndex = 0;
        this.fillType = 0;
    }

    /**
     * The holder keeps the caller's own Path object and rewinds it, so that object loses its
     * contents. A null path throws IllegalArgumentException.
     */
    public void setPath(final Path path) {
        if (path != null) {
            (this.path = path).rewind();
            return;
        }
        throw new IllegalArgumentException("path 不能为 null");
    }
}
