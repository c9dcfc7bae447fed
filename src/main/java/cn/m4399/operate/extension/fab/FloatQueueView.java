/*
 * Shows prompts one at a time in a window beside the floating ball, with a FIFO of waiting prompts
 * behind the one held in model. enqueue shows a prompt at once when no countdown runs and queues
 * it otherwise. onMoreClick advances to the next prompt; a click or the end of the 5 s
 * AutoHideTimer triggers it, and it removes the window once the queue is empty. layoutAt finds the
 * edge the ball sits on and places the window next to it, adding the window to the WindowManager
 * the first time and updating it after that. onMoreClick reuses the position and size passed to
 * the last layoutAt call.
 */
package cn.m4399.operate.extension.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 消息连弹视图
 */

class FloatQueueView extends FabView implements FabActivityWatcher.LayoutListener {
    // 默认贴边的距离
    private static final int DEFAULT_MARGIN = 5;

    /**
     * The same params are used for addView and updateViewLayout, so each later layout moves the
     * same window.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Prompts waiting behind model, each paired with its own dismiss callback.
     */
    private final List<PendingEntry> pending = new ArrayList<>();
    private final AutoHideTimer autoHideTimer = new AutoHideTimer();

    // 屏幕尺寸
    private int screenWidth;
    private int screenHeight;

    /**
     * True from the first addView in layoutAt until hideView; it selects addView or
     * updateViewLayout.
     */
    private boolean attached;
    /**
     * Arguments of the last layoutAt call, reused when onMoreClick swaps in the next prompt.
     */
    private int lastX;
    private int lastY;
    private int lastSize;

    FloatQueueView(Context c) {
        super(c, builder(c).getConfig());

        this.layoutParams = FabWindows.createLayoutParams(c);
        this.windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> screenSize = FabWindows.getScreenSize(c);
        this.screenWidth = screenSize.first;
        this.screenHeight = screenSize.second;
    }

    // 停靠方向：1 左侧，2 右侧，3 顶部，4 底部
    private int dockSide(int x, int y, int margin) {
        // Checks top, then bottom, then right, and treats anything else as left, so x is never
        // tested for the left side. With margin 105 and screenHeight 1920, y 50 gives 3 and y 1850
        // gives 4.
        int side = 1;
        if (y <= margin) {
            side = 3;
        } else if (y >= screenHeight - margin) {
            side = 4;
        } else if (x >= screenWidth - margin) {
            side = 2;
        }
        return side;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Only stores the new size; an open window is not laid out again here.
        this.screenWidth = width;
        this.screenHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // 弹窗队列中是否还有消息
    @Override
    boolean hasExtra() {
        return getCount() > 0;
    }

    @Override
    boolean isCompact() {
        // Compact when the current prompt is not confirmable or when no prompt is waiting.
        return !model.confirmable || !hasExtra();
    }

    // 获取弹窗队列中剩余消息数量
    @Override
    int getCount() {
        // Always equal to pending.size().
        int count = 0;
        for (PendingEntry ignored : pending) {
            count++;
        }
        return count;
    }

    @Override
    void onMoreClick(boolean byUser) {
        super.onMoreClick(byUser);
        if (!pending.isEmpty()) {
            // Takes the oldest waiting prompt, and its callback replaces the current listener
            // before the relayout.
            PendingEntry entry = pending.get(0);
            pending.remove(0);
            model = entry.prompt;
            setListener(entry.dismissCallback);
            layoutAt(lastX, lastY, lastSize);
            // Restarting the timer gives each prompt a full 5 s before it advances on its own.
            autoHideTimer.cancelTimer();
            autoHideTimer.startTimer();
            invalidate();
        } else {
            // The queue is empty, so hideView drops the model, stops the timer and removes the
            // window.
            hideView();
        }
    }

    @Override
    void onMainClick(boolean byUser) {
        super.onMainClick(byUser);
        // 没有更多了，直接关闭
        if (!model.confirmable) {
            onMoreClick(false);
            return;
        }

        // 只显示“有更多”的消息
        for (Iterator<PendingEntry> i = pending.iterator(); i.hasNext(); ) {
            PendingEntry entry = i.next();
            if (!entry.prompt.confirmable) {
                i.remove();
            }
        }

        // Advances to the first remaining confirmable entry, or closes the window if none is left.
        onMoreClick(false);
    }

    void layoutAt(int x, int y, int promptSize) {
        // The model is null after hideView or clearPending, so there is nothing to lay out.
        if (model == null) {
            return;
        }

        int statusBarHeight = 0;
        // The inset is non-zero only on a notched screen in landscape.
        if (NotchCompat.getNotchHeight() != 0 && !OperateCenter.getInstance().getConfig().isPortrait()) {
            statusBarHeight = NotchCompat.getStatusBarHeight(SdkFacade.getInstance().getActivity());
        }
        // 横屏时状态栏的高度
        lastX = x;
        lastY = y;
        lastSize = promptSize;

        final int ballSize = config.sizes.width;
        // 是否贴边/近似贴边显示？
        final int direction = dockSide(x, y, promptSize + DEFAULT_MARGIN);
        if (direction == 2) {
            // 窄宽度
            layout.setRatio(0.5f, 0.5f);
            // Right dock puts the window's left side ballSize to the left of x, centred vertically
            // on the prompt; left dock puts it just past the prompt's right side.
            layoutParams.x = x - ballSize;
            layoutParams.y = y + promptSize / 2 - computeHeight() / 2;
        } else if (direction == 1) {
            // 窄宽度
            layout.setRatio(0.5f, 0.5f);
            layoutParams.x = x + promptSize;
            layoutParams.y = y + promptSize / 2 - computeHeight() / 2;
        } else if (direction == 3) {
            // 上侧贴边
            // 是否显示在屏幕外(左侧)
            if (x + promptSize / 2 < ballSize / 2 + statusBarHeight) {
                float xOff = x + promptSize / 2 - statusBarHeight;
                // X轴方向的最小缩放值按贴边距离的1.5倍计算
                if (xOff < config.sizes.radius * 3f / 2) {
                    layout.setRatio(config.sizes.radius * 3f / 2 / ballSize, 0f);
                } else {
                    layout.setRatio(xOff * 1f / ballSize, 0f);
                }
                layoutParams.x = 0;
                // Top dock places the window directly below the prompt.
                layoutParams.y = y + promptSize;
            } else if (x + promptSize / 2 > screenWidth - ballSize / 2) {
                //是否显示在屏幕外(右侧)
                float progress = 1f - (screenWidth - (x + promptSize / 2)) * 1f / ballSize;
                layout.setRatio(progress, progress);
                layoutParams.x = screenWidth - ballSize;
                layoutParams.y = y + promptSize;
            } else {
                layout.setRatio(0.5f, 0.5f);
                layoutParams.x = x + promptSize / 2 - ballSize / 2;
                layoutParams.y = y + promptSize;
            }
        } else {
            // 底部贴边

            // 是否显示在屏幕外(左侧)
            if (x + promptSize / 2 < ballSize / 2 + statusBarHeight) {
                float xOff = x + promptSize / 2 - statusBarHeight;
                // X轴方向的最小缩放值按贴边距离的1.5倍计算
                if (xOff < config.sizes.radius * 3f / 2) {
                    layout.setRatio(config.sizes.radius * 3f / 2 / ballSize, 0f);
                } else {
                    layout.setRatio(xOff * 1f / ballSize, 0f);
                }
                layoutParams.x = 0;
                // Bottom dock places the window so its bottom meets the prompt's top.
                layoutParams.y = y - computeHeight();
            } else if (x + promptSize / 2 > screenWidth - ballSize / 2) {
                //是否显示在屏幕外(右侧)
                float progress = 1f - (screenWidth - (x + promptSize / 2)) * 1f / ballSize;
                layout.setRatio(progress, progress);
                layoutParams.x = screenWidth - ballSize;
                layoutParams.y = y - computeHeight();
            } else {
                layout.setRatio(0.5f, 0.5f);
                layoutParams.x = x + promptSize / 2 - ballSize / 2;
                layoutParams.y = y - computeHeight();
            }
        }

        // 设置停靠方向
        layout.setGravityOffset(direction, config.sizes.radius);

        // Keeps the window at x 0 or more, and clear of the landscape status bar inset when there
        // is one.
        if (layoutParams.x < statusBarHeight) {
            layoutParams.x = statusBarHeight;
        }

        requestLayout();

        if (!attached) {
            // WindowManager failures in either branch are printed and not rethrown.
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 移除窗口
    void hideView() {
        // After this reset the timer is idle, so the next enqueue shows its prompt at once.
        model = null;
        autoHideTimer.cancelTimer();
        pending.clear();
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 加入显示队列
     * @param prompt 显示窗口的数据
     */
    void enqueue(FabPopups.Prompt prompt, FabPopups.DismissCallback callback) {
        if (prompt == null) {
            return;
        }
        PendingEntry entry = new PendingEntry(prompt, callback);

        // The new prompt's text is measured and split into lines before either branch runs.
        setTitlePaint();
        measureTextOffset(prompt, config.sizes);
        setBodyPaint();
        layoutLines(prompt, paint, config.sizes);
        // isActive is true whenever no countdown runs (at start, after cancel and after finish);
        // the prompt then replaces model and starts its own countdown, and otherwise it waits in
        // pending.
        if (autoHideTimer.isActive()) {
            setListener(callback);
            model = prompt;
            autoHideTimer.startTimer();
        } else {
            pending.add(entry);
        }
    }

    void clearPending() {
        // Same reset as hideView, except that the window stays attached.
        model = null;
        autoHideTimer.cancelTimer();
        pending.clear();
    }

    private class AutoHideTimer extends CountDownTimer {

        /**
         * Starts true, and is false only while a countdown started by startTimer is running.
         */
        private boolean active = true;

        AutoHideTimer() {
            // Runs for 5 s with 1 s ticks, and onTick does nothing.
            super(5000L, 1000L);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            active = true;
            // The prompt has timed out, so this advances as a non-user more-click.
            onMoreClick(false);
        }

        void cancelTimer() {
            active = true;
            cancel();
        }

        void startTimer() {
            active = false;
            start();
        }

        boolean isActive() {
            return active;
        }
    }

    final class PendingEntry {
        FabPopups.Prompt prompt;
        FabPopups.DismissCallback dismissCallback;

        PendingEntry(FabPopups.Prompt prompt, FabPopups.DismissCallback dismissCallback) {
            this.prompt = prompt;
            this.dismissCallback = dismissCallback;
        }
    }
}
