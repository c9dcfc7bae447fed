/*
 * Animates the floating ball after it is released. snapToEdge picks the nearest edge, and a
 * Scroller produces the motion, which run() applies to the FabView2 as per-frame position deltas.
 * When a snap ends, run() notifies the ScrollFinishListener and queues hideRunnable for 3 s later.
 * That runnable fades the ball and slides it half its size past the same edge, because direction
 * keeps the edge that snapToEdge chose. A new touch should call stopScroll or cancelHide, which
 * drop pending frames and the queued hide.
 */
package cn.m4399.operate.extension.fab;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

/**
 * 悬浮球-动画与自动贴边等
 */
class FloatAnimator implements Runnable {
    private static final int SCROLL_DURATION = 100;
    private static final int HIDE_DELAY = 3000;

    private final FabView2 view;
    private final Scroller scroller;
    private final ScrollFinishListener listener;
    // 1 左侧，2 右侧，3 顶部，4 底部
    private int direction = 1;
    private int lastScrollX;
    private int lastScrollY;
    private boolean scrolling;
    private boolean hideScheduled;

    FloatAnimator(FabView2 view, ScrollFinishListener listener) {
        this.listener = listener;
        this.scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
        this.view = view;
    }

    private int durationFor(int dist) {
        // Duration grows by 250 ms for every 800 px of distance, with SCROLL_DURATION as the
        // floor: 1600 px gives 500 ms, and 200 px gives 62 ms, which is raised to 100.
        return Math.max((int) (Math.abs(dist) * 1f / 800 * 250), SCROLL_DURATION);
    }

    private void startScroll(int x, int y, int duration) {
        if (!hideScheduled) {
            hideScheduled = true;
        }

        // Stops any running animation and any queued hide first, so two Scroller runs never feed
        // the same frame loop.
        stopScroll();
        // The scroll starts at (0,0), so the Scroller's current values are offsets from the start
        // point; run() turns them into per-frame deltas, which is why the last values are reset to
        // 0 here.
        scroller.startScroll(0, 0, x, y, duration);
        view.post(this);

        lastScrollX = 0;
        lastScrollY = 0;
        // Marks this as a snap; run() uses the flag to decide whether to queue the hide when the
        // animation ends.
        scrolling = true;
    }

    private void scheduleHide() {
        stopScroll();
        // stopScroll has already removed any earlier hideRunnable, so at most one hide is pending.
        view.postDelayed(hideRunnable, HIDE_DELAY);
    }

    private void fadeAndSlide() {
        // Semi-transparent
        view.setAlpha(178);

        // Slides by half the ball size toward the stored edge, which leaves half of the ball
        // visible.
        int half = view.getBallSize() / 2;
        switch (direction) {
            case 1:
                startScroll(-half, 0, SCROLL_DURATION);
                break;
            case 2:
                startScroll(half, 0, SCROLL_DURATION);
                break;
            case 3:
                startScroll(0, -half, SCROLL_DURATION);
                break;
            case 4:
                startScroll(0, half, SCROLL_DURATION);
                break;
            default:
                break;
        }
        // Cleared right after startScroll set it, so when this slide ends run() queues no further
        // hide, skips the listener and re-enables dragging instead.
        scrolling = false;
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            fadeAndSlide();
        }
    };

    @Override
    public void run() {
        // computeScrollOffset returns false once the duration has elapsed or after forceFinished,
        // and that ends the frame loop.
        if (scroller.computeScrollOffset()) {
            int currentX = scroller.getCurrX();
            int currentY = scroller.getCurrY();

            // Uses the change since the previous frame because setPosition adds deltas; passing
            // absolute offsets would move the ball too far.
            int xPos = currentX - lastScrollX;
            int yPos = currentY - lastScrollY;
            view.setPosition(xPos, yPos);
            // Schedules the next frame after about 16 ms, roughly 60 frames per second.
            view.postDelayed(this, 16);

            lastScrollX = currentX;
            lastScrollY = currentY;
        } else {
            view.removeCallbacks(this);
            if (scrolling) {
                // Hide after 3s
                scheduleHide();
                listener.onFinished();
            }
            view.hide();
            if (!scrolling) {
                view.setDraggable(true);
            }
        }
    }

    /**
     * Unlike stopScroll, this also resets hideScheduled.
     */
    void cancelHide() {
        stopScroll();
        view.removeCallbacks(hideRunnable);
        hideScheduled = false;
    }

    void stopScroll() {
        view.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        view.removeCallbacks(this);
    }

    void snapToEdge() {
        // Dragging is disabled here, and run() enables it again only after the half-hide slide
        // ends.
        view.setDraggable(false);
        int sizeHalf = view.getBallSize() / 2;
        int X = view.getBallX();
        int Y = view.getBallY();
        int screenX = view.getPositionX();
        int screenY = view.getPositionY();

        // Uses the ball's centre: the top sixth of the screen docks to the top and the bottom
        // sixth to the bottom, and in between the nearer side wins. With screenY 1200, centres
        // above 200 go to the top and centres below 1000 go to the bottom.
        if ((Y + sizeHalf) < screenY / 6) {
            direction = 3;
            int targetX = 0;
            // Also pulls the ball back horizontally when it lies past the left or right edge, so
            // it lands fully on screen.
            if (X < 0) {
                targetX = -X;
            } else if (X > screenX - (sizeHalf * 2)) {
                targetX = screenX - (sizeHalf * 2) - X;
            }
            int targetY = -Y;
            int duration = durationFor(Y);
            startScroll(targetX, targetY, duration);
        } else if (Y + sizeHalf > screenY * 5 / 6) {
            direction = 4;
            int targetX = 0;
            if (X < 0) {
                targetX = -X;
            } else if (X > screenX - (sizeHalf * 2)) {
                targetX = screenX - (sizeHalf * 2) - X;
            }
            // The target puts the ball's bottom on the bottom edge of the screen.
            int targetY = screenY - sizeHalf * 2 - Y;
            int duration = durationFor(screenY - Y);
            startScroll(targetX, targetY, duration);
        } else {
            if (X < screenX / 2) {
                direction = 1;
                int targetX = -X;
                int targetY = 0;
                int duration = durationFor(X);
                startScroll(targetX, targetY, duration);
            } else {
                direction = 2;
                int targetX = screenX - sizeHalf * 2 - X;
                int targetY = 0;
                int duration = durationFor(screenX - X);
                startScroll(targetX, targetY, duration);
            }
        }
    }

    interface ScrollFinishListener {
        void onFinished();
    }
}
