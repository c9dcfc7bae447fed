/*
 * Fluent builder that sends the user to pages of the external game-box app, with web and download
 * fallbacks. A to* method chooses the destination by building an Intent, which most builders fill
 * with the user id, access token, game id and client id read from SdkFacade at that moment, and
 * most to* methods also set a tracking key from GameLauncher's config. withTitle, withUrl,
 * setLandscape and the trace setters set the fallback details. openOnUi or launchOrFallback is
 * called last. Each to* overwrites intent, so the last one called wins. If no to* was called,
 * intent is null and only the fallbacks run.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

public class GameBoxLauncher {
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";

    /**
     * DEST_* values are sent as the tab index extra in buildGameDetailIntent, and DEST_PUBLISH is
     * also sent as the publish source in buildGameHubPublishIntent.
     */
    private static final int DEST_STRATEGY = 1;
    private static final int DEST_PUBLISH = 3;
    private static final int DEST_VIP = 4;
    private static final int DEST_HOME = 0;

    private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";

    public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";

    /**
     * Destination chosen by the last to* call, or by launch(). It is null until then, and launch
     * leaves it null when the package has no launch intent.
     */
    private Intent intent;

    /**
     * Used only by openOnUi's web fallback, which runs when intent is null or can't be resolved.
     */
    private String dialogUrl;
    /**
     * Starts as the config's defaultKey. to* methods that don't set it, such as toVip or toView,
     * keep that default, and it is passed to GameLauncher on both fallback paths.
     */
    private String trackKey;
    private boolean landscape;
    private CharSequence title;
    /**
     * Built once when withTrace or withTraceText is called. It is attached to the intent only in
     * openOnUi and is passed to the download fallback there.
     */
    private String externalTrace;
    /**
     * Set only by toTool. In openOnUi it takes precedence over landscape when picking the web
     * dialog.
     */
    private boolean isToolPage;

    public GameBoxLauncher() {
        this.trackKey = GameLauncher.getConfig().defaultKey;
    }

    public static boolean isGameBoxInstalled(String pkg) {
        return PackageChecker.canResolveActionInPackage(pkg, "com.m4399.gamecenter");
    }

    /**
     * Needs a non-null intent, because it reads intent.getAction() before anything else. It
     * reports OK only after startActivity returns, and BAD when the activity is gone or starting
     * throws.
     */
    private void startGameBox(Activity activity, ResultCallback4<Void> callback) {
        // Only the extra keys are logged, the values carry the user's access token
        Logger2.debugFormat("Use GameBox Intent, action=[%s], extra=[%s]", intent.getAction(),
                intent.getExtras() == null ? null : intent.getExtras().keySet());

        try {
            // Starting from a finishing or destroyed activity is skipped: the user gets a toast
            // and the caller gets BAD.
            if (PackageChecker.isActivityAlive(activity)) {
                activity.startActivity(intent);
                AppContext.Settings2 settings = AppContext.getSettings();
                // Must come right after startActivity so that the configured enter and exit
                // animations apply to this transition.
                activity.overridePendingTransition(settings.enterAnim, settings.exitAnim);
                callback.onResult(AlResult.OK);
            } else {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_game_box_start_error_activity"));
                Logger2.debugValue("page error, retry later");
                callback.onResult(AlResult.BAD);
            }
        } catch (Exception e) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();

            // The report carries the intent and the simple class name of the calling activity,
            // which identify where the launch failed.
            new ErrorReporter().event("operate.gamebox.launch_app").intent(intent)
                    .error(e).source(activity.getClass().getSimpleName()).report();

            callback.onResult(AlResult.BAD);
        }
    }

    private Intent buildPostDetailIntent(int clientId, int gameId, String extra) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", clientId);
        intent.putExtra("intent.extra.gamehub.forums.id", gameId);
        // The source extra is added only when extra is non-empty, so null or "" leaves it out.
        if (StringChecks.notEmpty(new CharSequence[]{extra})) {
            intent.putExtra("intent.extra.gamehub.forum.from", extra);
        }
        return intent;
    }

    private Intent buildGameTabIntent(int tabType) {
        // The game id comes from the session's cached game, so toGameHome, toGameCenter,
        // toStrategy and toFavorites differ only in the tab index.
        return buildGameDetailIntent(tabType, getSession().getCachedData().game.gameId);
    }

    private Intent buildGameDetailIntent(int route, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        // route picks the tab the detail page opens on, e.g. DEST_STRATEGY (1) for toStrategy.
        intent.putExtra("com.m4399.gamecenter.tab.current.item", route);
        return intent;
    }

    @NonNull
    private Intent buildGameDetailsIntent(@NonNull String gameId) {
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        // The game id is sent as a String here, which is why toCurrentGameDetail converts the int
        // with String.valueOf.
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", getSession().getDeviceId());
        return intent;
    }

    private Intent buildActivityUriIntent(int id, String url) {
        String uri = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s", id, URLEncoder.encode(url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private Intent buildActivityDetailIntent(int id, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", id);
        intent.putExtra("intent.extra.activity.url", url);
        return intent;
    }

    @NonNull
    private Intent buildGiftDetailIntent(int id) {
        Intent intent = new Intent(ACTION_ROUTER);
        // setPackage limits resolution to the game-box package, so canResolveIntent fails when
        // that app is not installed.
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", id);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("client_id", getSession().getCachedData().game.clientId);
        return intent;
    }

    @NonNull
    private Intent buildViewIntent(@NonNull String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        return intent;
    }

    private Intent buildZonePublishIntent(String path) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("game_id", getSession().getCachedData().game.gameId);
        intent.putExtra("client_id", getSession().getCachedData().game.clientId);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("device_id", getSession().getDeviceId());
        // path is passed through unchanged, and the app receiving the intent reads the image from
        // it.
        intent.putExtra("share_img_path", path);
        return intent;
    }

    private Intent buildForumsDetailIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", getSession().getCachedData().gameBox.circleId);
        intent.putExtra("forums_id", getSession().getCachedData().gameBox.forumId);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("game_id", getSession().getCachedData().game.gameId);
        intent.putExtra("device_id", getSession().getDeviceId());
        intent.putExtra("client_id", getSession().getCachedData().game.clientId);
        return intent;
    }

    private Intent buildZoneTopicIntent() {
        Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", getSession().getCachedData().game.gameId);
        return intent;
    }

    private Intent buildActionIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", getSession().getCachedData().game.clientId);
        intent.putExtra("game_id", getSession().getCachedData().game.gameId);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("device_id", getSession().getDeviceId());
        return intent;
    }

    private Intent buildCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", getSession().getCachedData().game.clientId);
        intent.putExtra("game_id", getSession().getCachedData().game.gameId);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("device_id", getSession().getDeviceId());
        intent.putExtra("coupon_id", couponId);
        return intent;
    }

    private Intent buildToolWebviewIntent(int toolId, String title, String url) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        // -1 means no tool id, and the extra is then left out. The same goes for a null title,
        // while url is always put.
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (title != null) {
            intent.putExtra("intent.extra.webview.title", title);
        }
        intent.putExtra("intent.extra.webview.url", url);
        return intent;
    }

    private Intent buildGameHubPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        try {
            intent.putExtra("intent.extra.gamehub.id", getSession().getCachedData().gameBox.circleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id", getSession().getCachedData().gameBox.forumId);
        intent.putExtra("intent.extra.is.selected.qa", true);

        // DEST_PUBLISH (3) tells the target page that the publish came from this SDK path.
        intent.putExtra("intent.extra.gamehub.publish.from", DEST_PUBLISH);

        return intent;
    }

    private Intent buildVideoPublishIntent(String cover, String path, String cardCover, long size, int duration) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", getSession().getCachedData().game.gameId);
        intent.putExtra("intent.extra.game.name", getSession().getCachedData().game.name);
        intent.putExtra("intent.extra.game.icon", cover);
        intent.putExtra("intent.extra.gamehub.id", getSession().getCachedData().gameBox.circleId);
        intent.putExtra("intent.extra.game.forums.id", getSession().getCachedData().gameBox.forumId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", path);
        intent.putExtra("video_cover", cardCover);
        intent.putExtra("video_size", size);
        intent.putExtra("video_duration", duration);
        intent.putExtra("intent_open_home", 0);
        return intent;
    }

    private Intent buildVipIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("client_id", getSession().getCachedData().game.clientId);
        return intent;
    }

    private Intent buildCreatorCenterIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("client_id", getSession().getCachedData().game.clientId);
        return intent;
    }

    /**
     * Each call fetches the singleton again, so the builders read the user and game current at
     * build time, not at construction.
     */
    private SdkFacade getSession() {
        return SdkFacade.getInstance();
    }

    public GameBoxLauncher toGameForum() {
        // The title is used only if openOnUi falls back to a web dialog.
        this.title = ResHelper.getString(ResHelper.getStringId("m4399_ope_game_box_game_forum"));
        this.trackKey = GameLauncher.getConfig().forumKey;
        intent = buildForumsDetailIntent();
        return this;
    }

    public GameBoxLauncher toPostDetail(int clientId, int gameId, String extra) {
        trackKey = GameLauncher.getConfig().forumKey;
        intent = buildPostDetailIntent(clientId, gameId, extra);
        return this;
    }

    public GameBoxLauncher toGift(String action) {
        // An action containing "GAME_DETAILS" shows a "no gift" toast, but the intent is still
        // built and returned.
        if (action.contains("GAME_DETAILS")) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_game_box_no_gift"));
        }

        this.title = ResHelper.getString(ResHelper.getStringId("m4399_ope_game_box_gift"));
        this.trackKey = GameLauncher.getConfig().giftKey;
        intent = buildActionIntent(action);
        return this;
    }

    public GameBoxLauncher toGameHome() {
        trackKey = GameLauncher.getConfig().gameDetailKey;
        intent = buildGameTabIntent(DEST_HOME);
        return this;
    }

    public GameBoxLauncher toGameDetail(int gameId) {
        trackKey = GameLauncher.getConfig().gameDetailKey;
        intent = buildGameDetailIntent(DEST_HOME, gameId);
        return this;
    }

    public GameBoxLauncher toGameCenter() {
        trackKey = GameLauncher.getConfig().giftKey;
        // Opens the game detail page on tab DEST_VIP (4) under the gift tracking key.
        intent = buildGameTabIntent(DEST_VIP);
        return this;
    }

    public GameBoxLauncher toCurrentGameDetail() {
        // No trackKey is set, so the default key from the constructor stays.
        intent = buildGameDetailsIntent(String.valueOf(getSession().getCachedData().game.gameId));
        return this;
    }

    public GameBoxLauncher toActivityDetail(int id, String url) {
        intent = buildActivityDetailIntent(id, url);
        return this;
    }

    @NonNull
    public GameBoxLauncher toGiftDetail(int id) {
        intent = buildGiftDetailIntent(id);
        return this;
    }

    public GameBoxLauncher toStrategy() {
        this.title = ResHelper.getString(ResHelper.getStringId("m4399_ope_game_box_strategy"));
        trackKey = GameLauncher.getConfig().strategyKey;
        intent = buildGameTabIntent(DEST_STRATEGY);
        return this;
    }

    public GameBoxLauncher toFavorites() {
        // Favorites reuse the game detail page with tab index DEST_PUBLISH (3).
        intent = buildGameTabIntent(DEST_PUBLISH);
        return this;
    }

    public GameBoxLauncher toZoneTopic() {
        trackKey = GameLauncher.getConfig().forumKey;
        intent = buildZoneTopicIntent();
        return this;
    }

    public GameBoxLauncher toZonePublish(String path) {
        intent = buildZonePublishIntent(path);
        return this;
    }

    public GameBoxLauncher toCoupon(String couponId) {
        intent = buildCouponIntent(couponId);
        trackKey = GameLauncher.getConfig().couponKey;
        return this;
    }

    public GameBoxLauncher withTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public GameBoxLauncher withUrl(String url) {
        this.dialogUrl = url;
        return this;
    }

    public GameBoxLauncher setLandscape(boolean landscape) {
        this.landscape = landscape;
        return this;
    }

    public GameBoxLauncher withTrace(StatKeyBuilder params) {
        // The trace string is built now, so later changes to params are not seen.
        this.externalTrace = params.build();
        return this;
    }

    public GameBoxLauncher withTraceText(int strId) {
        this.externalTrace = new StatKeyBuilder().append(ResHelper.getString(strId)).build();
        return this;
    }

    public void launch(Activity activity) {
        // Replaces any destination set before, and the result is not returned for chaining. If the
        // package is not installed the launch intent is null, so openOnUi falls through to the web
        // or download fallback.
        this.trackKey = GameLauncher.getConfig().launchKey;
        intent = activity.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        openOnUi(activity);
    }

    public GameBoxLauncher toTool(int id, String title, String url) {
        isToolPage = true;
        intent = buildToolWebviewIntent(id, title, url);
        return this;
    }

    public GameBoxLauncher toGameHubPublish() {
        intent = buildGameHubPublishIntent();
        trackKey = GameLauncher.getConfig().publishKey;
        return this;
    }

    @NonNull
    public GameBoxLauncher toView(@NonNull String uri) {
        intent = buildViewIntent(uri);
        return this;
    }

    public GameBoxLauncher toVideoPublish(String cover, String path, String cardCover, long size, int duration) {
        intent = buildVideoPublishIntent(cover, path, cardCover, size, duration);
        return this;
    }

    public void launchOrFallback(Activity activity, ResultCallback4<Void> callback) {
        // Unlike openOnUi, this path has no web-dialog fallback and attaches no trace. It runs
        // directly on the calling thread, and the fallback also reports BAD, so callers see BAD
        // whenever the app could not be used.
        if (intent == null || !PackageChecker.canResolveIntent(intent)) {
            new GameLauncher().launchGameUrl(activity, trackKey, false, ResHelper.getStringId("m4399_ope_game_box_from_publish"));
            callback.onResult(AlResult.BAD);
        } else {
            startGameBox(activity, callback);
        }
    }

    public GameBoxLauncher toVip() {
        intent = buildVipIntent();
        return this;
    }

    public GameBoxLauncher toCreatorCenter() {
        intent = buildCreatorCenterIntent();
        return this;
    }

    /**
     * All work is posted to the UI thread, so this returns before the launch happens. The branches
     * are tried in order: the resolvable app intent, then dialogUrl as a web dialog, then the
     * download page.
     */
    public void openOnUi(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 采用玩盒子
                if (intent != null && PackageChecker.canResolveIntent(intent)) {
                    // Attached at launch time, so a trace set after the to* call is still sent.
                    intent.putExtra("intent_external_trace", externalTrace);
                    // The start result is ignored here, and onFinished(false) follows even if
                    // startGameBox reported BAD.
                    startGameBox(activity, new ResultCallback4<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {

                        }
                    });
                    onFinished(false);
                    return;
                }
                // 采用 web
                if (!TextUtils.isEmpty(dialogUrl)) {
                    // toTool takes precedence, then landscape. Otherwise a full-screen dialog is
                    // used, with the title as its only parameter.
                    if (isToolPage) {
                        HtmlOrientation.showWithParam(activity, title, dialogUrl, "toolHtmlDialogOrientation");
                    } else if (landscape) {
                        HtmlOrientation.showWithParam(activity, title, dialogUrl, "htmlDialogOrientation");
                    } else {
                        new HtmlFullScreenDialog(activity, dialogUrl, new AbsDialog.DialogParams().title(title)).show();
                    }
                    // onFinished is called for the app and web branches only, not for the download
                    // fallback.
                    onFinished(true);
                    return;
                }
                // 只能去下载
                new GameLauncher().launchGameUrlWithText(activity, trackKey, false, externalTrace);
            }
        });
    }

    /**
     * Hook for subclasses, empty by default. isRemote is false after an app launch and true after
     * a web dialog.
     */
    protected void onFinished(boolean isRemote) {
    }
}
