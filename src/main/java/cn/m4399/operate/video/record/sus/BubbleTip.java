/*
 * Shows a one-time hint bubble as its own floating window over the game activity. showTip reads a
 * per-user preference so the hint appears only on that user's first entry. It then fills the text
 * with the configured record duration, makes a tap on the tip text hide the bubble, and adds the
 * view at a fixed offset that depends on orientation. The showing flag links showAt and hide, so
 * hide removes the view only after it was added.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.FloatWindowParams;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.video.record.container.RecordSettings;

class BubbleTip {
    /**
     * Inflated once in the constructor and reused for every show; hide removes this same view
     * object from the window manager.
     */
    private final View arrowView;
    private boolean showing;

    BubbleTip(@NonNull Context context) {
        this.arrowView = View.inflate(context, ResHelper.getLayoutId("m4399_record_sus_bubble_arrow_bg"), null);
    }

    /**
     * Returns true only on the first call for a given user id and stores false at once, so any
     * later call for that uid, even in a later session, returns false.
     */
    private static boolean consumeFirstEnterFlag() {
        // 首次进入标识
        String key = "key_first_enter_pop_" + SdkFacade.getInstance()
                .getUser().uid;
        boolean isFirstEnter = Prefs.getBoolean(key, true);
        if (isFirstEnter) {
            Prefs.putBoolean(key, false);
        }
        return isFirstEnter;
    }

    /**
     * Measures with UNSPECIFIED on both axes so the bubble takes its natural size; left/top are 16
     * dp and 70 dp in portrait, and 50 dp each in landscape.
     */
    private Rect computeBounds() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        arrowView.measure(spec, spec);
        int w = arrowView.getMeasuredWidth();
        int h = arrowView.getMeasuredHeight();
        int x = OperateCenter.getInstance().getConfig().isPortrait() ?
                ResHelper.dpToPx(16) : ResHelper.dpToPx(50);
        int y = OperateCenter.getInstance().getConfig().isPortrait() ?
                ResHelper.dpToPx(70) : ResHelper.dpToPx(50);
        return new Rect(x, y, x + w, y + h);
    }

    void showAt(@NonNull Rect bounds) {
        WindowManager.LayoutParams layoutParams = FloatWindowParams.createParams();
        layoutParams.x = bounds.left;
        layoutParams.y = bounds.top;
        WindowManager windowManager = (WindowManager) SdkFacade.getInstance()
                .getActivity().getSystemService(Context.WINDOW_SERVICE);

        windowManager.addView(arrowView, layoutParams);

        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            // 竖屏时增加右侧内边距
            arrowView.setPadding(arrowView.getPaddingLeft(),
                    arrowView.getPaddingTop(),
                    arrowView.getPaddingRight() + ResHelper.dpToPx(16),
                    arrowView.getPaddingBottom());
        }
        showing = true;
    }

    void hide() {
        // Guarded by showing, so repeated calls or a call before showAt do nothing; removal errors
        // are swallowed and the flag is cleared either way.
        if (showing) {
            WindowManager windowManager = (WindowManager) SdkFacade.getInstance()
                    .getActivity().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                try {
                    windowManager.removeView(arrowView);
                } catch (Exception e) {
                    // ignored.
                }
            }
            showing = false;
        }
    }

    void showTip() {
        if (consumeFirstEnterFlag()) {
            final TextView tip = (TextView) arrowView.findViewById(
                    ResHelper.getViewId("m4399_record_fab_tip_content_click"));
            final Rect bounds = computeBounds();
            tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            ((TextView) arrowView.findViewById(ResHelper.getViewId("m4399_record_fab_pop_content"))).setText(
                    ResHelper.getFormattedStringById(
                            ResHelper.getStringId("m4399_record_suspension_pop_content"),
                            RecordSettings.getRecordDuration()));

            // Removes a bubble that may still be attached before adding it again, because adding a
            // view that is already attached makes the window manager throw.
            hide();

            showAt(bounds);
        }
    }
}
