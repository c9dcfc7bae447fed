/*
 * Declares the view that the floating button draws with: window attachment, visibility, dragging,
 * expansion, size and position, ball geometry, alpha, and posting runnables to its message queue.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;

interface FabView2 {
    void show();

    void hide();

    void refresh();

    void attach(Context context, boolean addToWindows);

    void setDraggable(boolean draggable);

    void expand();

    void setSize(int dockWidth, int dragWidth);

    void setPosition(int x, int y);

    int getPositionX();

    int getPositionY();

    int getWidth();

    int getHeight();

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    boolean removeCallbacks(Runnable action);

    int getBallSize();

    void setAlpha(int alpha);

    Context getContext();

    int getBallX();

    int getBallY();
}
