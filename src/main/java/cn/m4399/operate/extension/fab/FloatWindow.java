/*
 * Shows the floating ball in its own WindowManager window and keeps two positions. posX/posY may
 * run up to half a ball past an edge, while layoutParams always keeps the window fully on screen.
 * Touches go to FloatTouchController, which moves the ball through setPosition and snaps it
 * through FloatAnimator, and the FabView2 callbacks pass those events on to the Listener.
 * restoreLayout fills layoutParams from saved fractions or a default edge, and showBall adds the
 * window with them. setPosition does nothing until showBall has attached the window.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;

import java.util.List;

/**
 * 使用 Window 管理的悬浮球
 */
@SuppressLint("ViewConstructor")
class FloatWindow extends BallView implements FabActivityWatcher.LayoutListener, FabView2 {

    /**
     * Field initializers run after the BallView constructor, so getContext() is already set when
     * the controller reads it.
     */
    private final FloatTouchController touchHandler = new FloatTouchController(this);
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;
    private boolean attached;
    private Listener listener;
    private int posX;
    private int posY;
    /**
     * The last coordinates sent to the WindowManager, so an update is skipped when clamping leaves
     * the window where it was.
     */
    private int lastLayoutX;
    private int lastLayoutY;

    FloatWindow(Context c, BallConfig config) {
        super(c, config);

        this.layoutParams = FabWindows.createLayoutParams(c);
        this.windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> size = FabWindows.getScreenSize(c);
        this.screenWidth = size.first;
        this.screenHeight = size.second;
    }

    private void placeClamped(int x, int y) {
        posX = x;
        layoutParams.x = x;
        posY = y;
        layoutParams.y = y;
        // With screenWidth 1080 and size 100: x -30 puts the window at 0 and keeps posX -30; x -80
        // gives posX -50; x 1050 puts the window at 980 with posX 1030.
        int half = getBallSize() / 2;
        int size = getBallSize();
        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - size) {
            layoutParams.x = screenWidth - size;
        }
        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - size) {
            layoutParams.y = screenHeight - size;
        }
        if (x < -half) {
            posX = -half;
        } else if (x > screenWidth - half) {
            posX = screenWidth - half;
        }
        if (y < -half) {
            posY = -half;
        } else if (y > screenHeight - half) {
            posY = screenHeight - half;
        }
    }

    @Override
    public void setPosition(int dx, int dy) {
        if (!attached) {
            return;
        }
        posX += dx;
        posY += dy;

        placeClamped(posX, posY);

        // The dock side and slide values from the new position control how the ball is drawn past
        // an edge.
        touchHandler.updateAngle(posX, posY);
        direction = touchHandler.dockSide;
        setSlide(touchHandler.offset, touchHandler.angleRatio);

        // Once the window is clamped against an edge, further drags only change the slide and do
        // not move the window.
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) {
            return;
        }

        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // ignore size changed event when disabled
        if ((!attached && listener == null) || (width == screenWidth && height == screenHeight)) {
            return;
        }

        // 只处理当前活动的悬浮球
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) SdkFacade.getInstance().getActivity().getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1);

        // Reacts only when the top task's top activity has the same class as the SDK's current
        // activity.
        if (tasks == null || tasks.size() <= 0 || tasks.get(0).topActivity == null || !tasks.get(0).topActivity.getClassName().equals(SdkFacade.getInstance().getActivity().getClass().getName())) {
            return;
        }

        screenWidth = width;
        screenHeight = height;
        // Snaps against the new size now and once more 100 ms later, posted on the calling
        // thread's looper.
        touchHandler.snapToEdge();
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                touchHandler.snapToEdge();
            }
        }, 100);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouch(event);
    }

    /**
     * Every FabView2 callback from here to setSize forwards to a Listener method with a different
     * name and does nothing when no listener is set: hide calls onLongPressed, expand
     * onDragFinished, show onHide, refresh onTapped, attach onTouchChanged, setSize onMoved.
     */
    @Override
    public void hide() {
        if (listener != null) {
            listener.onLongPressed();
        }
    }

    @Override
    public void expand() {
        if (listener != null) {
            listener.onDragFinished();
        }
    }

    @Override
    public void show() {
        if (listener != null) {
            listener.onHide();
        }
    }

    @Override
    public void refresh() {
        if (listener != null) {
            listener.onTapped();
        }
    }

    @Override
    public void attach(Context c, boolean dragging) {
        if (listener != null) {
            listener.onTouchChanged(c, dragging);
        }
    }

    @Override
    public void setSize(int x, int y) {
        if (listener != null) {
            listener.onMoved(x, y);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the draggable state map to BallView's ball alpha and selected state.
        setBallAlpha(alpha);
    }

    @Override
    public void setDraggable(boolean draggable) {
        setBallSelected(draggable);
    }

    @Override
    public int getBallX() {
        return posX;
    }

    @Override
    public int getBallY() {
        return posY;
    }

    /**
     * These position getters return the screen size, which the controller and animator use as the
     * screen bounds.
     */
    @Override
    public int getPositionX() {
        return screenWidth;
    }

    @Override
    public int getPositionY() {
        return screenHeight;
    }

    @SuppressLint("ApplySharedPref")
    void saveLayout(boolean reset) {
        // 存储坐标
        float pctX = layoutParams.x / (float) screenWidth;
        float pctY = layoutParams.y / (float) screenHeight;
        Prefs.of(getClass().getName()).putFloat("pctX", reset ? -1 : pctX).save();
        Prefs.of(getClass().getName()).putFloat("pctY", reset ? -1 : pctY).save();
    }

    void restoreLayout() {
        // Restore.
        float pctX = Prefs.of(getClass().getName()).getFloat("pctX", -1);
        float pctY = Prefs.of(getClass().getName()).getFloat("pctY", -1);
        int x = (int) (pctX * screenWidth);
        int y = (int) (pctY * screenHeight);

        // Restores when either fraction was saved. The result is clamped, so a -1 fraction next to
        // a saved one puts the window at 0 on that axis.
        if (pctX != -1 || pctY != -1) {
            placeClamped(x, y);
        } else {
            // For dockSide 0 the ball is placed at the left edge and the chain below is skipped.
            int dockSide = config.metrics.direction;
            if (dockSide == 0) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    placeClamped(0, (screenHeight - getBallSize()) / 2);
                } else {
                    placeClamped(0, (screenHeight - getBallSize()) / 2 + NotchCompat.getNotchHeight());
                }
            } else if (dockSide == 1) {
                // Defaults by the configured direction: 1 is bottom centre, 2 is right middle, and
                // 3 is top centre, shifted right by the notch height in portrait. Any other value
                // goes near the top-left corner, a seventh of the way down in portrait or a
                // seventh of the way across in landscape.
                placeClamped((screenWidth - getBallSize()) / 2, screenHeight - getBallSize());
            } else if (dockSide == 2) {
                placeClamped(screenWidth - getBallSize(), (screenHeight - getBallSize()) / 2);
            } else if (dockSide == 3) {
                if (OperateCenter.getInstance().getConfig().isPortrait()) {
                    placeClamped((screenWidth - getBallSize()) / 2 + NotchCompat.getNotchHeight(), 0);
                } else {
                    placeClamped((screenWidth - getBallSize()) / 2, 0);
                }
            } else if (OperateCenter.getInstance().getConfig().isPortrait()) {
                placeClamped(0, (screenHeight - getBallSize()) / 7 + ResHelper.dpToPx(6.0F));
            } else {
                placeClamped((screenWidth - getBallSize()) / 7, 0);
            }
        }
    }

    void showBall() {
        // The window is added only once and only while the SDK's activity is alive, but a snap
        // starts either way, and its end queues the 3 s half-hide.
        if (!attached && PackageChecker.isContextAlive(SdkFacade.getInstance().getActivity())) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }
        // Hide after 3s
        touchHandler.snapToEdge();
    }

    void hide(boolean listenerKept) {
        if (attached) {
            // Cancels the snap and any queued hide before the window is removed.
            touchHandler.stopSnap();
            attached = false;

            // With listenerKept, the Listener stays set for the next showBall.
            if (!listenerKept) {
                listener = null;
            }
            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    void setListener(Listener l) {
        listener = l;
    }

    boolean isShowing() {
        return attached;
    }

    void hideAfterDelay() {
        touchHandler.snapToEdge();
    }

    void setLocked(boolean locked) {
        touchHandler.setLocked(locked);
    }

    public interface Listener {
        void onHide();

        void onTapped();

        void onMoved(int width, int height);

        void onTouchChanged(Context c, boolean dragging);

        void onLongPressed();

        void onDragFinished();
    }
}
