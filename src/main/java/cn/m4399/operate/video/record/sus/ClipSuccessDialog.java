/*
 * Top-anchored notice dialog shown after a clip starts. showDelayed creates it 3 s later through
 * RecordContainer's handler. Once shown, it dismisses itself after another 3 s unless the user
 * swiped it, in which case the swipe has already dismissed it. Every dismiss restarts the record
 * service unless the container reports state 2 or 6.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.video.record.container.RecordContainer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ClipSuccessDialog extends AbsDialog {
    private GestureDetector gestureDetector;
    private boolean scrolled;

    ClipSuccessDialog(@NonNull final Activity activity, final DialogParams lp) {
        super(activity, lp
                .layout(ResHelper.getLayoutId("m4399_record_sus_bubble_clip_success"))
                .width(ResHelper.getDimenId("m4399_ope_record_dialog_width_big_elevation"))
                .animation(ResHelper.getStyleId("m4399.Operate.Anim.Record.ClipSuccess"))
                .theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess")));
        setOwnerActivity(activity);
    }

    /**
     * Nothing is created now; the dialog is constructed and shown only when the 3000 ms delay
     * posted on RecordContainer elapses.
     */
    static void showDelayed(final Activity activity) {
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ClipSuccessDialog(activity, new DialogParams()).show();
            }
        }, 3000);
    }

    /**
     * setElevation needs API 21, which matches the class's RequiresApi level. The auto-dismiss
     * timer checks scrolled, so a swipe that already dismissed the dialog does not cause a second
     * dismiss and a second record-service start.
     */
    @Override
    protected void initViews() {
        // Elevation on the content layout.
        findViewById(ResHelper.getViewId("m4399_record_clip_success_ll"))
                .setElevation(ResHelper.dpToPx(4));

        // 延时自动消失
        RecordContainer.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 如果在显示过程中，对话框被滑动了，不执行消失动作。
                if (!ClipSuccessDialog.this.scrolled) {
                    dismiss();
                }
            }
        }, 3000);

        // 处理滑动消失
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        dismiss();
                        // Set right after dismissing so that the pending auto-dismiss timer skips
                        // its call.
                        scrolled = true;
                        return true;
                    }
                });
    }

    @Override
    public void dismiss() {
        // State values 2 and 6 are the only ones that skip restarting the record service; the
        // super call runs in every case.
        int state = RecordContainer.getInstance().getState();
        if (state != 2 &&
                state != 6) {
            RecordContainer.getInstance().startRecordService(getOwnerActivity());
        }

        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Passes every touch to the detector only for scroll detection and returns false, so this
        // override does not consume the event.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    protected void initData() {
        adjustWidth();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Places the window 20 dp below the top, adding the status bar height only when the screen
        // is portrait and a non-zero notch height is reported.
        params.y = OperateCenter.getInstance().getConfig().isPortrait()
                && NotchCompat.getNotchHeight() != 0
                ? ResHelper.dpToPx(20) + NotchCompat.getStatusBarHeight(getOwnerActivity())
                : ResHelper.dpToPx(20);
        window.setAttributes(params);
        window.setGravity(Gravity.TOP);
    }
}
