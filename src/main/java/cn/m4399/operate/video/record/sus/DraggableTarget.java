/*
 * Describes the floating view that TouchDragHandler moves: position and size queries, relative
 * moves, the click action, and message-queue posting for the snap animation frames.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;

interface DraggableTarget {
    void runAction(int distanceX);

    void moveBy(int x, int y);

    int getPositionX();

    int getPositionY();

    int getScreenWidth();

    int getScreenHeight();

    int getWidth();

    int getHeight();

    boolean post(Runnable scroller);

    boolean postDelayed(Runnable scroller, long duration);

    Context getContext();

    boolean removeCallbacks(Runnable scroller);
}
