/*
 * A Runnable that adds a view to the TuringPreviewDisplay, treated as a ViewGroup, so the addition
 * can be posted to the thread that owns the view hierarchy.
 */
package com.tencent.turingcam;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.turingcam.view.TuringPreviewDisplay;

class ViewAttacher implements Runnable {

    final View child;
    final TuringPreviewDisplay parent;

    ViewAttacher(CameraPreviewController cameraPreviewController, TuringPreviewDisplay turingPreviewDisplay, View view) {
        this.parent = turingPreviewDisplay;
        this.child = view;
    }

    /**
     * The -1 width and height are ViewGroup.LayoutParams.MATCH_PARENT, so the child fills the
     * display.
     */
    @Override
    public void run() {
        ((ViewGroup) this.parent).addView(this.child, -1, -1);
    }
}
