/*
 * Applies one reflection color, captured when the check reported it, to the fragment's reflect
 * view; ReflectCheckListener runs it on the UI thread.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

class ReflectColorRunnable implements Runnable {

    ReflectColorRunnable(ReflectCheckListener listener, int color) {
        this.listener = listener;
        this.color = color;
    }

    private final ReflectCheckListener listener;
    private final int color;

    @Override
    public void run() {
        listener.fragment.reflectView.setReflectColor(color);
    }
}
