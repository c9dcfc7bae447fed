/*
 * Turns touches on the floating ball into drags, taps, long presses and edge snaps for a FabView2,
 * and owns the FloatAnimator that performs the snaps. onTouch passes every event to a
 * GestureDetector first. After that it moves the host by raw-coordinate deltas on ACTION_MOVE and
 * snaps on ACTION_UP. updateAngle derives dockSide, offset and angleRatio from a position, and the
 * host reads those fields after each move. The animator calls onFinished when a snap ends, and the
 * released flag makes only snaps that follow a lift react there.
 */
package cn.m4399.operate.extension.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.SdkFacade;

/**
 * 悬浮球手势类
 */
class FloatTouchController implements FloatAnimator.ScrollFinishListener {
    /**
     * Static, so each new controller overwrites it with the touch slop of its own context.
     */
    private static int touchSlop;

    private final FabView2 host;
    private final FloatAnimator scroller;
    private final GestureDetector gestureDetector;

    private int lastRawX;
    private int lastRawY;
    private boolean locked;
    private boolean tapped;
    // 1 左侧，2 右侧，3 顶部，4 底部
    int dockSide = 1;
    /**
     * dockSide, offset and angleRatio are outputs of updateAngle, which the host reads directly.
     */
    int downX;
    int downY;
    int offset;
    float angleRatio;
    private boolean released;

    FloatTouchController(final FabView2 v) {
        this.host = v;
        this.scroller = new FloatAnimator(host, this);
        touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
        this.gestureDetector = new GestureDetector(host.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap sets tapped, and onTouch then consumes the rest of the gesture without
                // moving the ball.
                host.show();
                tapped = true;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                host.refresh();
                snapToEdge();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    private boolean isOffScreen() {
        int x = host.getBallX();
        int y = host.getBallY();
        int sizeHalf = host.getBallSize() / 2;
        // True once the ball is more than half its size beyond any edge.
        return x < -sizeHalf || x > host.getPositionX() + sizeHalf || y < -sizeHalf ||
                y > host.getPositionY() + sizeHalf;
    }

    private boolean isPartlyHidden() {
        int x = host.getBallX();
        int y = host.getBallY();
        int sizeQuarter = host.getBallSize() / 4;
        return x < -sizeQuarter || x > host.getPositionX() - sizeQuarter * 3 || y < -sizeQuarter ||
                y > host.getPositionY() - sizeQuarter * 3;
    }

    @Override
    public void onFinished() {
        // Snaps that did not follow an ACTION_UP leave released false and are ignored here.
        if (!released) {
            return;
        }

        if (SdkFacade.getInstance().getFabController().isPopupVisible()) {
            host.expand();
        }
        released = false;
    }

    void stopSnap() {
        scroller.cancelHide();
    }

    void snapToEdge() {
        scroller.snapToEdge();
    }

    void updateAngle(int x, int y) {
        int size = host.getBallSize();
        // size >> 1 halves the ball size, so 100 gives 50.
        float halfSize = size >> 1;

        offset = 0;
        angleRatio = 0;
        // Cases are checked top, bottom, left, then right; if none matches, dockSide keeps its
        // previous value and offset and angleRatio stay 0. At the top, y -25 with size 100 gives
        // offset -90 and ratio 0.5.
        if (y <= 0) {
            dockSide = 3;
            offset = (int) (y * 180f / halfSize);
            angleRatio = Math.abs((float) offset / 180f);
        } else if (y >= host.getPositionY() - size) {
            dockSide = 4;
            angleRatio = (float) (y - host.getPositionY() + size) / halfSize;
        } else if (x <= 0 && y < host.getPositionY() * 5 / 6) {
            dockSide = 1;
            offset = (int) (-x * 90f / halfSize);
            angleRatio = Math.abs((float) offset / 90f);
        } else if (x >= host.getPositionX() - size ) {
            dockSide = 2;
            offset = (int) ((x - host.getPositionX() - size) * -90f / halfSize);
            // With a screen width of 1080, size 100 and x 1030, the ratio is (1030 - 1080 + 100) /
            // 50 = 1.
            angleRatio = (float) (x - host.getPositionX() + size) / halfSize;
        }
    }

    boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch stops any snap or queued hide and restores full opacity.
            scroller.stopScroll();
            host.setDraggable(false);
            lastRawX = downX = (int) event.getRawX();
            lastRawY = downY = (int) event.getRawY();
            tapped = false;

            host.setAlpha(255);
        }

        // Runs before the checks below, so a tap detected on this event takes effect at once.
        gestureDetector.onTouchEvent(event);

        if (tapped) {
            return true;
        }

        // 锁定时移动超过阈值则贴边
        if (locked) {
            // While locked, the ball never follows the finger; moving past the slop snaps it back
            // and marks the gesture as handled.
            float upMoveDist = Math.max(Math.abs(event.getRawX() - downX), Math.abs(event.getRawY() - downY));
            if (upMoveDist > touchSlop) {
                snapToEdge();
                host.attach(host.getContext(), true);
                tapped = true;
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int raw2x = (int) event.getRawX();
            int raw2y = (int) event.getRawY();
            // Deltas are taken from the previous event even when the move is ignored below, so the
            // ball does not jump when the drag begins.
            int deltaX = raw2x - lastRawX;
            int deltaY = raw2y - lastRawY;
            lastRawX = raw2x;
            lastRawY = raw2y;

            // Moves within touch slop of the down point do not drag, so small jitters during a tap
            // leave the ball in place.
            if (Math.max(Math.abs(raw2x - downX), Math.abs(raw2y - downY)) <= touchSlop || isOffScreen()) {
                return true;
            }

            host.setPosition(deltaX, deltaY);
            int ballX = host.getBallX();
            int ballY = host.getBallY();
            host.setSize(ballX, ballY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Records that the next snap to finish follows a lift, which onFinished checks.
            released = true;
            host.attach(host.getContext(), false);

            snapToEdge();
        }
        return true;
    }

    void setLocked(boolean lock) {
        locked = lock;
    }
}
