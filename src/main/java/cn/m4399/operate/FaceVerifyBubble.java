/*
 * Builds and shows a banner with a prompt and routes taps on links inside its text. create
 * inflates the layout, fills the title and aligned text from the popup info, registers itself as
 * the link click callback, then sizes and shows the window. onResult later routes the clicked
 * link's data using the activity stored by create, so create must run before any click arrives.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.fv.FVPopupInfo;
import cn.m4399.operate.support.AlResult;

public class FaceVerifyBubble implements ResultCallback4<String> {

    private Activity activity;

    public BannerWindow create(Activity activity, FVPopupInfo fv) {
        this.activity = activity;

        BannerWindow w = BannerWindow.create();
        final View v = AppContext.inflate(ResHelper.getLayoutId("m4399_ope_face_verify_bubble"));
        w.setView(v);

        final View title = v.findViewById(ResHelper.getViewId("m4399_ope_id_fv_title"));
        AlignTextView content = (AlignTextView) v.findViewById(ResHelper.getViewId("m4399_ope_id_fv_content"));
        content.setOnALabelClick(this);

        ((TextView) title).setText(fv.title);
        // An empty or null title hides the view entirely, so no blank line takes space above the
        // content.
        title.setVisibility(TextUtils.isEmpty(fv.title) ? View.GONE : View.VISIBLE);
        content.bindContent(fv.content, ResHelper.getColorId("m4399_ope_color_deffffff"), 2.0f, 12);

        w.setNegativeButton(fv.closeButton.name, 0);

        // No offset in portrait without a notch, otherwise keep clear of the navigation bar
        int bottomOffset = 0;
        // The offset is skipped only when both the config says portrait and no notch height is
        // reported; any other combination takes the navigation bar height.
        if (!(OperateCenter.getInstance().getConfig().isPortrait()
                && NotchCompat.getNotchHeight() == 0)) {
            bottomOffset = NavigationBarUtils.getNavBarHeight(false, activity);
        }
        w.setWidth(activity.getResources().getDimensionPixelOffset(ResHelper.getDimenId("m4399_ope_banner_width")))
                .setX(bottomOffset).show(true);
        return w;
    }

    @Override
    public void onResult(AlResult<String> r) {
        // Uses the activity saved by the most recent create call.
        ActionRouter.routeUrl(activity, this, r.data());
    }
}
