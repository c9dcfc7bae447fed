/*
 * Hosts the suspension view in its own floating window and serves as the DraggableTarget for
 * TouchDragHandler. posX/posY track the window position, with posY clamped to the screen height.
 * moveBy pushes changes to the window manager only when the layout position actually changes. Each
 * touch first asks the listener to dismiss the bubble tip and then goes to the drag handler. A
 * click becomes tryStop on the parent, whose result code and message are forwarded to the
 * listener.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.FloatWindowParams;
import cn.m4399.operate.extension.fab.FabWindows;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.ResultCallback4;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("ViewConstructor")
class WindowSuspensionView extends SuspensionView implements DraggableTarget {
    private final TouchDragHandler dragHandler = new TouchDragHandler(this);
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;

    private boolean attached;
    private int posX;
    private int posY;
    private int lastLayoutX;
    private int lastLayoutY;
    private ActionListener listener;

    WindowSuspensionView(Context context, SuspensionModel model, boolean shouldRotate) {
        super(context, model, shouldRotate);

        layoutParams = FloatWindowParams.createParams();
        // Without a window manager the constructor stops here, leaving the screen size at zero and
        // starting neither rotation nor the timer.
        if ((windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)) == null)
            return;

        Pair<Integer, Integer> screenSize = FabWindows.getScreenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;

        if (shouldRotate) {
            super.startRotation();
        } else {
            super.startTimer();
        }
    }

    /**
     * Only posY is clamped to [0, screenHeight − height]; layoutParams keeps the raw values.
     * Example: with a 2000 px screen, a 200 px height and y = 1850, layoutParams.y is 1850 and
     * posY is 1800, so the next move starts from 1800.
     */
    private void placeAt(int x, int y) {
        posX = layoutParams.x = x;
        posY = layoutParams.y = y;
        if (y < 0) {
            posY = 0;
        } else if (y > screenHeight - getHeight()) {
            posY = screenHeight - getHeight();
        }
    }

    @Override
    public void moveBy(int distanceX, int distanceY) {
        // Ignored while the window is not added, so snap frames that arrive after detach do
        // nothing.
        if (!attached) return;

        posX += distanceX;
        posY += distanceY;
        placeAt(posX, posY);

        // 映射到实际
        if (lastLayoutX == layoutParams.x && lastLayoutY == layoutParams.y) return;
        lastLayoutX = layoutParams.x;
        lastLayoutY = layoutParams.y;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        listener.onDismiss();

        return dragHandler.onTouch(event);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void runAction(int distanceX) {
        super.tryStop(distanceX, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (listener != null) {
                    listener.onResult(result.code(), result.message());
                }
            }
        });
    }

    @Override
    public int getPositionX() {
        return posX;
    }

    @Override
    public int getPositionY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Adds the window only once, but every call, including repeated ones, snaps the view to an
     * edge.
     */
    void show() {
        if (!attached) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }

        dragHandler.settle();
    }

    /**
     * Stops the snap animation first, which cancels queued frames, and only logs removal errors.
     */
    void detach() {
        if (attached) {
            dragHandler.stop();
            attached = false;

            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    boolean isAttached() {
        return attached;
    }

    void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onResult(int act, String data);

        void onDismiss();
    }
}
