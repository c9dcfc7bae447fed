/*
 * Turns an action string into a UI step. The step can be copying text, opening the feedback
 * screen, opening a customer-service web page, launching a GameBoxLauncher destination or opening
 * the ID-card binding page; anything unmatched is loaded as a full-screen web page. routeUrl
 * checks prefixes in a fixed order and the first match wins, so the final else branch takes every
 * string that no earlier prefix claims. Several branches pull a title or id out of markers such as
 * "&title=" by plain string search rather than URI parsing. routeUrlWithCallback sits in front of
 * routeUrl and intercepts only "customonclick:" strings.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.RouteContext;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Here is a router to route and process the actions specified by url.
 */
public class ActionRouter {

    /**
     * 路由链接到对应的动作，主要是跳转`feedback`、`circle`、`website`、`strategy`等页面。
     * <p/>
     * jump
     *     to-feedback
     *     to-server
     *     to-54-server
     *     to-circle
     *     to-strategy
     *     to-dynamic
     *     to-gift
     *     to-website
     *     to-post-detail
     *     to-post-coupon
     *     to-game-box-activies
     *     to-game-box-tool
     *
     * @param activity 路由所使用的 activity
     * @param intention 未使用
     * @param url 路由 URL
     */
    @SuppressWarnings("ConstantConditions")
    public static void routeUrl(Activity activity, Object intention, String url) {
        // url must be non-null, since every branch calls methods on it. replace removes each
        // occurrence of "copy:", so "copy:ABC" puts "ABC" on the clipboard before the success
        // toast.
        if (url.startsWith("copy:")) {
            ArrayUtils.copyToClipboard(url.replace("copy:", ""));
            ToastUtils.show(ResHelper.getStringId("m4399_ope_auth_copy_success"));
        } else if (url.startsWith("jump-to-feedback")) {
            // A "fullscreen" substring anywhere in the string, not only as a query flag, selects
            // the full-screen feedback mode.
            FeedbackFragment.show(activity, url.contains("fullscreen"));
        } else if (url.startsWith("jump-to-server:") || url.startsWith("jump-to-54-server:")) {
            // The two prefixes cannot both match, so this flag is false exactly for the
            // "jump-to-54-server:" form.
            boolean useH5Customer = url.startsWith("jump-to-server:");
            String title =
                    ResHelper.getString(ResHelper.getStringId(
                            "m4399_ope_index_customer_service_web_title"));
            String urlToLoad = url.replace(useH5Customer ? "jump-to-server:"
                    : "jump-to-54-server:", "");
            String paramTitle = "&title=";
            if (url.contains(paramTitle)) {
                String customTitle = url.substring(url.indexOf(paramTitle))
                        .replace(paramTitle, "");
                title = customTitle.indexOf("&") >= 0 ?
                        customTitle.substring(0, customTitle.indexOf("&")) : customTitle;
                if (useH5Customer) {
                    urlToLoad = urlToLoad.replace(paramTitle + title, "");
                }
            }

            HtmlFullScreenFragment54.builder()
                    .setFragmentClass(!useH5Customer && DeviceInfo.sdkInt >= 23 ?
                            CustomerServiceFragment54.class :
                            CustomerServiceFragment.class) // 54 server on Android 6.0 and above only
                    .setTitle(title)
                    .setEntryUrl(urlToLoad)
                    .startIn(activity, OperateActivity.class);
        } else if (url.startsWith("jump-to-circle")) {
            // Every GameBoxLauncher branch tags the launch with the same trace-label string
            // resource and differs only in its destination.
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label")).toGameForum().openOnUi(activity);
        } else if (url.startsWith("jump-to-strategy")) {
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label")).toStrategy().openOnUi(activity);
        } else if (url.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label")).toZoneTopic().openOnUi(activity);
        } else if (url.startsWith("jump-to-gift")) {
            // The gift destination takes its id from the facade's cached data, not from the
            // string.
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label")).toGift(
                    SdkFacade.getInstance().getCachedData().gameBox.giftId).openOnUi(activity);
        } else if (url.startsWith("jump-to-website")) {
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label")).toGameHome().openOnUi(activity);
        } else if (url.startsWith("jump-to-post-detail:")) {
            // The post id follows the prefix and the forum id comes from cached data. Both go
            // through Integer.parseInt, so a non-numeric value throws NumberFormatException out of
            // routeUrl.
            String tid = url.replace("jump-to-post-detail:", "");
            String extra = SdkFacade.getInstance().getCachedData().gameBox.forumId;
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label"))
                    .toPostDetail(Integer.parseInt(tid), Integer.parseInt(extra), "extra_a_label_click")
                    .openOnUi(activity);
        } else if (url.startsWith("jump-to-post-coupon:")) {
            String couponId = url.replace("jump-to-post-coupon:", "");
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label")).toCoupon(couponId).openOnUi(activity);
        } else if (url.startsWith("jump-to-game-box-activies:")) {
            String urlForCustomActivity = url
                    .replace("jump-to-game-box-activies:", "");
            Uri uri = Uri.parse(urlForCustomActivity);
            // The last path segment is the activity id
            String activityId = uri.getLastPathSegment()
                    .replace(".html", "");
            new GameBoxLauncher().withTraceText(ResHelper.getStringId(
                    "m4399_ope_game_box_from_a_label"))
                    .toActivityDetail(Integer.parseInt(activityId), urlForCustomActivity)
                    .openOnUi(activity);
        } else if (url.startsWith("jump-to-game-box-tool:")) {
            // Unlike the other branches, any exception here, such as one from a non-numeric tool
            // id, is caught and printed, so a malformed string opens nothing.
            try {
                String cutUrl = url.replace("jump-to-game-box-tool:", "");
                String keys = "&game-box-tool-id=";
                String id = "-1"; //游戏宝箱 自定义工具-页面默认id
                String title = null; //游戏宝箱 自定义工具-页面自定义标题 默认为null
                String titleKeys = "&game-box-tool-title=";
                String toolUrl = cutUrl;
                if (url.contains(keys)) {
                    id = cutUrl.substring(cutUrl.indexOf(keys) + keys.length());
                    toolUrl = cutUrl.substring(0, cutUrl.indexOf(keys));
                    id = id.contains("&") ? id.substring(0, id.indexOf("&")) : id;
                } else if (url.contains(titleKeys)) {
                    toolUrl = cutUrl.substring(0, cutUrl.indexOf(titleKeys));
                }
                if (url.contains(titleKeys)) {
                    // The title runs to the end of the string, so it has to be the last parameter;
                    // anything after it becomes part of the title.
                    title = cutUrl.substring(cutUrl.indexOf(titleKeys) +
                            titleKeys.length());
                }
                new GameBoxLauncher()
                        .withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_a_label"))
                        .withTitle(title)
                        .withUrl(toolUrl)
                        .toTool(Integer.parseInt(id), title, toolUrl)
                        .openOnUi(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("jump-to-auth-H5:")) {
            String urlForKey = url.replace("jump-to-auth-H5:", "");
            // Orientation codes are 0 for the landscape marker, 1 for portrait and -1 when neither
            // is present. Landscape is checked first, and the matched marker is removed from the
            // URL.
            int orientation = -1;
            String paramO = "&bindIdCardFragmentOrientation=portrait";
            String paramL = "&bindIdCardFragmentOrientation=landscape";
            if (urlForKey.contains(paramL)) {
                orientation = 0;
                urlForKey = urlForKey.replace(paramL, "");
            } else if (urlForKey.contains(paramO)) {
                orientation = 1;
                urlForKey = urlForKey.replace(paramO, "");
            }
            String title = null; //压线页自定义标题 默认为null
            String titleKey = "&jump-to-auth-H5-title=";
            if (urlForKey.contains(titleKey)) {
                title = urlForKey.substring(urlForKey.indexOf(titleKey))
                        .replace(titleKey, "");
                urlForKey = urlForKey.substring(0, urlForKey.indexOf(titleKey));
            }
            // 弹出压线页，由 orientation 参数指定压线页当前模式
            BindIdCardFragment.launch(activity, true,
                    orientation, title, urlForKey, new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    // 不关心结果
                }
            });
        } else {
            // Fallback for every string that no prefix above matched.
            String urlForTitle = url;
            String title = null;
            String keys = "&android-custom-title=";
            if (url.contains(keys)) {
                String titleAndRest = url.substring(url.indexOf(keys));
                title = titleAndRest.replace(keys, "");
            }

            HtmlFragment.newBuilder()
                    .setFragmentClass(HtmlFullScreenFragment.class)
                    .setNavigation(title == null ? 1 : 0)
                    .setTitle(title)
                    .setEntryUrl(title != null ? urlForTitle.replace(keys + title, "") : urlForTitle)
                    .startIn(activity, OperateActivity.class);
        }
    }

    /**
     * Works like {@link ActionRouter#routeUrl(Activity, Object, String)}, except that
     * "customonclick:" urls are reported to the callback instead of being routed.
     * @param activity current activity.
     * @param intention passed on to the router.
     * @param url the url to route.
     * @param callback the callback.
     */
    public static void routeUrlWithCallback(Activity activity, RouteContext intention, String url,
                                            final ResultCallback4<Void> callback) {
        // The callback is used only here: a "customonclick:" string produces one OK result and is
        // not routed, so the callback must be non-null for it. Other strings go to routeUrl, and
        // the callback is never called for them.
        if (url.startsWith("customonclick:")) {
            callback.onResult(new AlResult<Void>(AlResult.OK));
        } else {
            routeUrl(activity, intention, url);
        }
    }
}
