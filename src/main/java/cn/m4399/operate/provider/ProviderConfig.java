/*
 * Holds the SDK's run-time settings as public mutable nested objects that other code reads
 * directly. isSuccess accepts a reply only when code is 200 and result is not empty; parse copies
 * values out of the JSON it is given, and applySdkCheck and applyFuncSwitch overwrite subsets from
 * two other replies. Every read falls back to the field's current value, so a missing key or a
 * whole missing section keeps what was there, which on first use is the initializers below.
 * Because these methods write some of the same switches, their call order decides which reply
 * wins.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.GameLauncher;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.provider.config.RetryDialogConfig;

import org.json.JSONObject;

/**
 * The game's run-time config: conf.html's result, with conf-init's "sdk_check" and func-switch's
 * switches applied on top. Every JSON key the SDK reads from these replies is named here.
 */
public class ProviderConfig implements ResponseParser {
    public String gameKey = "";
    public final Switch upgrade = new Switch();
    public final NoticeSetting notice = new NoticeSetting();
    public final Switch payConfig = new Switch();
    public final Payment payment = new Payment();
    /**
     * settings gathers three sections: paid_check sets the enabled it inherits, assist sets
     * assistEnabled and entryUrl, and game_box sets gameBoxEnabled.
     */
    public final Settings settings = new Settings();
    public String appKey = "";
    public final GameInfo game = new GameInfo();
    public final GameBoxInfo gameBox = new GameBoxInfo();
    public final ServiceInfo serviceInfo = new ServiceInfo();
    public final ServiceInfo coupon = new ServiceInfo();
    public final Switch switchGuide = new Switch();
    public final HeartbeatSetting heartbeat = new HeartbeatSetting();
    public final RetryDialogConfig retryDialog = new RetryDialogConfig();
    public final SessionInfo session = new SessionInfo();
    public final AbnormalCheckSetting abnormalCheck = new AbnormalCheckSetting();
    public final LintConfig linterConfig = new LintConfig();
    public final AccountConfig accountConfig = new AccountConfig();
    public final UserConfig userConfig = new UserConfig();
    public final TeamInfo teamInfo = new TeamInfo();
    public final SdkGlobal sdkGlobal = new SdkGlobal();
    public final AvatarConfig agreement = new AvatarConfig();
    public final GameCenter gameCenter = new GameCenter();
    public final AvatarRule avatarRule = new AvatarRule();
    public final Switch updateConfig = new Switch();
    public final Switch commentConfig = new Switch();
    public final ServiceInfo couponPage = new ServiceInfo();
    public final QuickLoginSetting config = new QuickLoginSetting();
    public final Switch exclusive = new Switch();
    /**
     * Filled from the "check" key of the "exclusive" section.
     */
    public final ExclusiveCheck commentHolder = new ExclusiveCheck();
    public final ActivationSettings activation = new ActivationSettings();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        // Both checks must pass, so code 200 with a missing or empty result is a failure;
        // httpStatus is not consulted.
        return new JsonChecker()
                .requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(body);
    }

    @Override
    public void parse(JSONObject json) {
        // Each read passes the current value as its fallback, so an absent key keeps it; e.g. a
        // reply without "interval" leaves heartbeat.interval at 60 on first parse, and a
        // non-numeric "interval" such as "abc" falls back the same way.
        gameKey = json.optString("game_key", gameKey);

        // obj() yields an empty object for a missing section, so every read in that section falls
        // back.
        JSONObject o = obj(json, "upgrade");
        upgrade.enabled = o.optBoolean("enabled", upgrade.enabled);

        o = obj(json, "notice");
        notice.enabled = o.optBoolean("enabled", notice.enabled);
        notice.showMaintain = o.optBoolean("show_maintain", notice.showMaintain);
        notice.title = o.optString("title", notice.title);
        notice.link = o.optString("link", notice.link);
        notice.closable = o.optBoolean("closable", notice.closable);

        // The "pay" section feeds two objects: the switch and the pre-order body.
        payConfig.enabled = obj(json, "pay").optBoolean("enabled", payConfig.enabled);
        payment.body = obj(json, "pay").optString("body", payment.body);
        settings.enabled = obj(json, "paid_check").optBoolean("enabled", settings.enabled);

        o = obj(json, "heartbeat");
        heartbeat.url = o.optString("url", heartbeat.url);
        heartbeat.interval = o.optInt("interval", heartbeat.interval);
        heartbeat.ptid = o.optString("ptid", heartbeat.ptid);
        heartbeat.maxRetries = o.optInt("max_retries", heartbeat.maxRetries);
        heartbeat.retryDelay = o.optInt("retry_delay", heartbeat.retryDelay);
        heartbeat.signRequired = o.optBoolean("sign_required", heartbeat.signRequired);
        heartbeat.secret = o.optString("secret", heartbeat.secret);
        // retry_dialog sits inside the heartbeat section, not at the top level; a missing one is
        // handed over as an empty object.
        retryDialog.parse(obj(o, "retry_dialog"));
        session.token = obj(json, "session").optString("token", session.token);

        o = obj(json, "abnormal_check");
        abnormalCheck.enabled = o.optBoolean("enabled", abnormalCheck.enabled);
        abnormalCheck.interval = o.optInt("interval", abnormalCheck.interval);

        // The key is "intercept", the same name func-switch uses for this switch.
        o = obj(json, "account");
        accountConfig.interceptEnabled = o.optBoolean("intercept", accountConfig.interceptEnabled);
        accountConfig.autoDismiss = o.optBoolean("auto_dismiss", accountConfig.autoDismiss);
        accountConfig.protocol = o.optString("protocol", accountConfig.protocol);
        agreement.version = obj(json, "agreement").optString("version", agreement.version);
        gameCenter.downloadUrl = obj(json, "game_center").optString("download_url", gameCenter.downloadUrl);
        o = obj(json, "avatar_rule");
        avatarRule.replaceFrom = o.optString("replace_from", avatarRule.replaceFrom);
        avatarRule.replaceTo = o.optString("replace_to", avatarRule.replaceTo);

        userConfig.showIdCardState = obj(json, "user").optBoolean("show_idcard_state", userConfig.showIdCardState);
        teamInfo.team = obj(json, "team").optString("team", teamInfo.team);

        // assist writes into settings rather than into an object of its own.
        o = obj(json, "assist");
        settings.assistEnabled = o.optBoolean("enabled", settings.assistEnabled);
        settings.entryUrl = o.optString("entry_url", settings.entryUrl);
        // app_key, like game_key, sits at the top level rather than inside a section.
        appKey = json.optString("app_key", appKey);
        o = obj(json, "game");
        game.name = o.optString("name", game.name);
        game.clientId = o.optString("client_id", game.clientId);
        game.gameId = o.optInt("game_id", game.gameId);
        o = obj(json, "game_box");
        gameBox.boxId = o.optString("box_id", gameBox.boxId);
        gameBox.forumId = o.optString("forum_id", gameBox.forumId);
        gameBox.circleId = o.optString("circle_id", gameBox.circleId);
        gameBox.giftId = o.optString("gift_id", gameBox.giftId);
        // game_box's enabled also lands in settings, apart from the box ids read above.
        settings.gameBoxEnabled = o.optBoolean("enabled", settings.gameBoxEnabled);
        updateConfig.enabled = obj(json, "update_report").optBoolean("enabled", updateConfig.enabled);
        commentConfig.enabled = obj(json, "comment").optBoolean("enabled", commentConfig.enabled);
        couponPage.url = obj(json, "coupon_page").optString("url", couponPage.url);
        // game_center is read twice: download_url above, and the whole section here by a fresh
        // GameLauncher that is not kept afterwards.
        new GameLauncher().parseConfig(obj(json, "game_center"));
        o = obj(json, "customer_service");
        serviceInfo.enabled = o.optBoolean("enabled", serviceInfo.enabled);
        serviceInfo.url = o.optString("url", serviceInfo.url);
        // As with couponPage above, only url is read; coupon's enabled is never set by parse.
        coupon.url = obj(json, "coupon").optString("url", coupon.url);
        switchGuide.enabled = obj(json, "switch_guide").optBoolean("enabled", switchGuide.enabled);

        // Assigned whole rather than merged: a reply without quick_login replaces an earlier
        // object with a new empty one.
        config.quickLogin = obj(json, "quick_login");
        o = obj(json, "sdk_global");
        sdkGlobal.shouldIntercept = o.optBoolean("should_intercept", sdkGlobal.shouldIntercept);
        sdkGlobal.launchGamebox = o.optBoolean("launch_gamebox", sdkGlobal.launchGamebox);
        // One section feeds two objects: exclusive.enabled from "enabled" and commentHolder.show
        // from "check".
        o = obj(json, "exclusive");
        exclusive.enabled = o.optBoolean("enabled", exclusive.enabled);
        commentHolder.show = o.optBoolean("check", commentHolder.show);
        o = obj(json, "activation");
        activation.enabled = o.optBoolean("enabled", activation.enabled);
        // The JSON key accept_hykb maps to acceptInstalledPackage.
        activation.acceptInstalledPackage = o.optBoolean("accept_hykb", activation.acceptInstalledPackage);
        activation.title = o.optString("title", activation.title);
        activation.buttonText = o.optString("button_text", activation.buttonText);
    }

    /**
     * conf-init's "sdk_check": how SdkLinter shows the issues it finds.
     */
    void applySdkCheck(JSONObject json) {
        // Same fallback rule as parse: keys the sdk_check object leaves out keep their values.
        linterConfig.showIssues = json.optBoolean("show_issues", linterConfig.showIssues);
        linterConfig.title = json.optString("title", linterConfig.title);
        linterConfig.docUrl = json.optString("doc_url", linterConfig.docUrl);
    }

    /**
     * func-switch's result: one on/off per function; a function it leaves out keeps conf's value.
     */
    void applyFuncSwitch(JSONObject json) {
        // The keys are flat names, not conf's sections, e.g. {"pay":false} turns payConfig off and
        // leaves every other switch as it was; whichever of parse and this method runs last wins
        // for these six switches.
        upgrade.enabled = json.optBoolean("upgrade", upgrade.enabled);
        notice.enabled = json.optBoolean("notice", notice.enabled);
        payConfig.enabled = json.optBoolean("pay", payConfig.enabled);
        // "paid_check" lands in the enabled that settings inherits, not in assistEnabled or
        // gameBoxEnabled.
        settings.enabled = json.optBoolean("paid_check", settings.enabled);
        abnormalCheck.enabled = json.optBoolean("abnormal_check", abnormalCheck.enabled);
        accountConfig.interceptEnabled = json.optBoolean("intercept", accountConfig.interceptEnabled);
    }

    /**
     * A key that is missing or holds a non-object gives a fresh empty object, so callers chain opt
     * reads without null checks.
     */
    private static JSONObject obj(JSONObject json, String key) {
        JSONObject o = json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    /**
     * Base on/off flag that Settings and ActivationSettings extend; parse changes enabled only
     * when the JSON carries the key.
     */
    public static class Switch {
        public boolean enabled;
    }

    /**
     * "pay": the body every pre-order carries.
     */
    public static class Payment {
        public String body = "";
    }

    /**
     * "assist": the float ball switch and the user center's entry page.
     */
    public static class Settings extends Switch {
        public boolean assistEnabled;
        public String entryUrl = "";
        public boolean gameBoxEnabled;
    }

    public static class GameInfo {
        public String name = "";
        public String clientId = "";
        public int gameId;
    }

    public static class GameBoxInfo {
        public String boxId = "";
        public String forumId = "";
        public String circleId = "";
        public String giftId = "";
    }

    /**
     * An on/off page: customer service, or the coupon page (url only).
     */
    public static class ServiceInfo {
        public boolean enabled;
        public String url = "";
    }

    public static class NoticeSetting {
        public boolean enabled;
        public boolean showMaintain;
        public String title = "";
        public String link = "";
        public boolean closable;
    }

    public static class HeartbeatSetting {
        public String url = "";
        /**
         * 60 until a heartbeat section supplies "interval".
         */
        public int interval = 60;
        public String ptid = "";
        /**
         * maxRetries and retryDelay stay 0 while the replies omit them.
         */
        public int maxRetries;
        public int retryDelay;
        public boolean signRequired;
        /**
         * Signs the anti-addiction heartbeat's replies: MD5(reply without its sign + secret).
         */
        public String secret = "";
    }

    /**
     * The session token the real-name pages for foreign players take after uid and access token.
     */
    public static class SessionInfo {
        public String token = "";
    }

    public static class AbnormalCheckSetting {
        public boolean enabled;
        /**
         * Same default of 60 as the heartbeat until "interval" is supplied.
         */
        public int interval = 60;
    }

    public static class LintConfig {
        public boolean showIssues;
        public String title = "";
        public String docUrl = "";
    }

    public static class AccountConfig {
        public boolean interceptEnabled;
        public boolean autoDismiss;
        public String protocol = "";
    }

    /**
     * The user agreement: its version, which the player agrees to again when it changes.
     */
    public static class AvatarConfig {
        public String version = "";
    }

    public static class GameCenter {
        public String downloadUrl = "";
    }

    /**
     * How avatar URLs are rewritten before they are shown.
     */
    public static class AvatarRule {
        public String replaceFrom = "";
        public String replaceTo = "";
    }

    public static class UserConfig {
        public boolean showIdCardState;
    }

    public static class TeamInfo {
        public String team = "";
    }

    /**
     * "exclusive": whether an exclusive game's players pass the activation gate before paying.
     */
    public static class ExclusiveCheck {
        public boolean show;
    }

    /**
     * "activation": on, the gate asks the server (ActivationFlow); off, it asks for a CD key.
     */
    public static class ActivationSettings extends Switch {
        public boolean acceptInstalledPackage;
        public String title = "";
        public String buttonText = "";

        /**
         * Reports the inherited enabled flag that the activation section's "enabled" sets.
         */
        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class SdkGlobal {
        public boolean shouldIntercept;
        public boolean launchGamebox;
    }

    /**
     * "quick_login": the game's one-key login app (app_id, channel).
     */
    public static class QuickLoginSetting {
        /**
         * Starts as an empty object, and parse assigns only obj() results, which are not null, so
         * readers do not see null here.
         */
        public JSONObject quickLogin = new JSONObject();
    }
}
