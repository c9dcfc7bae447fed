/*
 * Builds and shows a banner window from a NoticeModel, with an optional inline link and a negative
 * button that runs on a timer.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.LinkConfig;
import cn.m4399.operate.NavigationBarUtils;
import cn.m4399.operate.NoticeModel;
import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.AlignTextView;

class BubbleBannerFactory {
    /**
     * Creates the bubble banner shown in game.
     */
    static BannerWindow createBubbleBanner(final Activity activity, NoticeModel notice, final ResultCallback4<String> caller) {
        final BannerWindow banner = BannerWindow.create();
        View bubbleBanner = AppContext.inflate(ResHelper.getLayoutId("m4399_ope_banner_anti_bubble"));
        banner.setView(bubbleBanner);
        final AlignTextView contentView = (AlignTextView) bubbleBanner.findViewById(ResHelper.getViewId("m4399_ope_id_atv_content"));
        // If the layout has no content view, the banner is still returned, but it has no text or
        // button and is never shown.
        if (null != contentView) {
            contentView.setOnALabelClick(caller);
            LinkConfig link = notice.link;
            // Append the link as an anchor when both its url and text are present.
            String content = ArrayUtils.allNotEmpty(new CharSequence[]{link.url, link.text}) ?
                    notice.content + "  <a href='customonclick:" + link.url + "' style='color:#ffa92d'" +
                            ">" + link.text + "</a>" : notice.content;
            contentView.bindContent(content, ResHelper.getColorId("m4399_ope_color_ffffff"), 2.5f, 13);

            // Only show negative button.
            banner.setNegativeButton(notice.finalText, notice.finalTime * 1000L);
            int bannerWidth = activity.getResources().getDimensionPixelOffset(ResHelper.getDimenId("m4399_ope_banner_width"));
            // X is 0 only in portrait on a screen with no notch. In every other case the banner is
            // shifted by the navigation bar height.
            banner.setWidth(bannerWidth)
                    .setX(OperateCenter.getInstance().getConfig().isPortrait() && 0 == NotchCompat.getNotchHeight() ?
                            0 : NavigationBarUtils.getNavBarHeight(false, activity))
                    .show(true);
        }

        return banner;
    }
}
