/*
 * Turns raw touch events on a DraggableTarget into drags, clicks and edge snapping. A press
 * records its start point and time, and moves past the touch slop shift the target by each event's
 * delta. On release, a drag or a press longer than 500 ms snaps the target to the nearer side edge
 * with a Scroller animation; any other release reports a click through runAction. EdgeScroller
 * reposts itself on the target's queue each frame, so abort and reset cancel pending frames.
 */
package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;

class TouchDragHandler {
    private final DraggableTarget target;
    /**
     * Static, so each new handler overwrites it with the slop of its own target's context.
     */
    private static int touchSlop;

    private final EdgeScroller flinger;

    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    /**
     * Set once a click is delivered; the rest of the gesture is ignored until the next
     * ACTION_DOWN.
     */
    private boolean snapped;

    private long downTime;
    private boolean longPress;
    private boolean dragged;

    TouchDragHandler(DraggableTarget target) {
        this.target = target;
        flinger = new EdgeScroller(target);
        touchSlop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
    }

    /**
     * The target may extend up to half its width past the right edge but must fit vertically.
     * Example: with a 1080 px screen and a 200 px view, x up to 980 still counts as in bounds.
     */
    private boolean isOutOfBounds() {
        int x = target.getPositionX();
        int y = target.getPositionY();
        return x < 0 ||
                x > target.getScreenWidth() - target.getWidth() + target.getWidth() / 2 ||
                y < 0 ||
                y > target.getScreenHeight() - target.getHeight();
    }

    void stop() {
        flinger.reset();
    }

    void settle() {
        flinger.snapToEdge();
    }

    boolean onTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stop any running snap animation.
            flinger.abort();
            lastX = downX = (int) event.getRawX();
            lastY = downY = (int) event.getRawY();
            snapped = false;

            // 记录长按事件
            downTime = System.currentTimeMillis();
            longPress = false;
            dragged = false;
        }

        if (snapped) return true;

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 检测长按事件
            if (System.currentTimeMillis() - downTime > 500) {
                longPress = true;
            }

            int currentX = (int) event.getRawX();
            int currentY = (int) event.getRawY();
            int distanceX = currentX - lastX;
            int distanceY = currentY - lastY;
            lastX = currentX;
            lastY = currentY;

            // 防止抖动。在屏幕外不移动
            if (Math.max(Math.abs(currentX - downX),
                    Math.abs(currentY - downY)) > touchSlop
                    && !isOutOfBounds()) {
                target.moveBy(distanceX, distanceY);
                dragged = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // 有长按或者拖动后不再响应点击
            if (longPress || dragged) {
                settle();
            } else {
                final String model = DeviceInfo.model;

                // compat is zero in portrait, when notch compatibility is configured, or when the
                // notch is unsupported, and otherwise equals the status bar height. Two specific
                // device models override it: one always uses the status bar height and the other
                // doubles the value.
                int compat = OperateCenter.getInstance().getConfig().isPortrait()
                        || OperateCenter.getInstance().getConfig().compatNotch()
                        || !NotchCompat.isSupported()
                        ? 0
                        : NotchCompat.getStatusBarHeight(target.getContext());

                // VIVO Y85A
                if ("vivo Y85A".equals(model)) {
                    compat = NotchCompat.getStatusBarHeight(target.getContext());
                }

                // SM-G8870
                if ("SM-G8870".equals(model)) {
                    compat *= 2;
                }

                // Passes the press's raw x minus the target's x minus compat; for example, a press
                // at 900 with the target at 850 and compat 0 gives 50.
                target.runAction(downX - target.getPositionX() - compat);

                // 当点击时，标记已经吸附
                snapped = true;
            }
        }

        return true;
    }

    private static class EdgeScroller implements Runnable {
        private final Scroller scroller;
        private final DraggableTarget target;
        private boolean snapping;

        private int lastScrollX;
        private int lastScrollY;

        private static final int MIN_DURATION = 100; // 100 ms

        EdgeScroller(DraggableTarget target) {
            scroller = new Scroller(target.getContext(),
                    new AccelerateDecelerateInterpolator());
            this.target = target;
        }

        @Override
        public void run() {
            // Each frame moves the target by the change since the previous frame and reposts
            // itself until the Scroller finishes.
            boolean continued = scroller.computeScrollOffset();
            if (continued) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();

                target.moveBy(x - lastScrollX, y - lastScrollY);
                target.post(this);

                lastScrollX = x;
                lastScrollY = y;
            } else {
                target.removeCallbacks(this);
            }
        }

        void reset() {
            abort();
            snapping = false;
        }

        void abort() {
            scroller.forceFinished(true);
            target.removeCallbacks(this);
        }

        /**
         * Picks the left edge when the current x is in the left half. Because lastScrollX starts
         * at 0, the first frame also applies the Scroller's start x. On the left the total shift
         * is marginLeft − left, so the target lands at marginLeft; on the right the target lands
         * at screenWidth − width. Duration is 250 ms per 800 px with a 100 ms floor: left 400
         * gives 125 ms, and left 200 gives 100 ms.
         */
        void snapToEdge() {
            int left = target.getPositionX();

            if (!snapping) {
                snapping = true;
            }

            int snapX;
            abort();

            int marginBottom = 0;
            int marginLeft = OperateCenter.getInstance().getConfig().isPortrait()
                    ? ResHelper.dpToPx(12)
                    : ResHelper.dpToPx(46);
            int marginTop = OperateCenter.getInstance().getConfig().isPortrait()
                    ? ResHelper.dpToPx(41)
                    : ResHelper.dpToPx(21);

            if (left < target.getScreenWidth() / 2) {
                snapX = marginLeft;
                int duration = Math.max(
                        (int) (Math.abs(left) * 1.0F / 800F * 250F), MIN_DURATION);
                scroller.startScroll(snapX, marginTop, -left, marginBottom, duration);
            } else {
                int distance = target.getScreenWidth() - target.getWidth() - left;
                int duration = Math.max(
                        (int) (Math.abs(distance) * 1.0F / 800F * 250F), MIN_DURATION);
                scroller.startScroll(0, marginTop, distance, marginBottom, duration);
            }

            // Start the scroller; on every scrolling, the animation should be continued.
            target.post(this);
            lastScrollX = 0;
            lastScrollY = 0;
        }
    }
}
