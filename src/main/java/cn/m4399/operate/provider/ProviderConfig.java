package cn.m4399.operate.provider;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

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
    public final Switch settings = new Switch();
    public final HeartbeatSetting heartbeat = new HeartbeatSetting();
    public final AbnormalCheckSetting abnormalCheck = new AbnormalCheckSetting();
    public final LintConfig linterConfig = new LintConfig();
    public final AccountConfig accountConfig = new AccountConfig();
    public final UserConfig userConfig = new UserConfig();
    public final TeamInfo teamInfo = new TeamInfo();
    public final SdkGlobal sdkGlobal = new SdkGlobal();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        return new JsonChecker()
                .requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(body);
    }

    @Override
    public void parse(JSONObject json) {
        gameKey = json.optString("game_key", gameKey);

        JSONObject o = obj(json, "upgrade");
        upgrade.enabled = o.optBoolean("enabled", upgrade.enabled);

        o = obj(json, "notice");
        notice.enabled = o.optBoolean("enabled", notice.enabled);
        notice.showMaintain = o.optBoolean("show_maintain", notice.showMaintain);
        notice.title = o.optString("title", notice.title);
        notice.link = o.optString("link", notice.link);
        notice.closable = o.optBoolean("closable", notice.closable);

        payConfig.enabled = obj(json, "pay").optBoolean("enabled", payConfig.enabled);
        settings.enabled = obj(json, "paid_check").optBoolean("enabled", settings.enabled);

        o = obj(json, "heartbeat");
        heartbeat.url = o.optString("url", heartbeat.url);
        heartbeat.interval = o.optInt("interval", heartbeat.interval);

        o = obj(json, "abnormal_check");
        abnormalCheck.enabled = o.optBoolean("enabled", abnormalCheck.enabled);
        abnormalCheck.interval = o.optInt("interval", abnormalCheck.interval);

        o = obj(json, "account");
        accountConfig.interceptEnabled = o.optBoolean("intercept", accountConfig.interceptEnabled);
        accountConfig.autoDismiss = o.optBoolean("auto_dismiss", accountConfig.autoDismiss);

        userConfig.showIdCardState = obj(json, "user").optBoolean("show_idcard_state", userConfig.showIdCardState);
        teamInfo.team = obj(json, "team").optString("team", teamInfo.team);

        o = obj(json, "sdk_global");
        sdkGlobal.shouldIntercept = o.optBoolean("should_intercept", sdkGlobal.shouldIntercept);
        sdkGlobal.launchGamebox = o.optBoolean("launch_gamebox", sdkGlobal.launchGamebox);
    }

    /**
     * conf-init's "sdk_check": how SdkLinter shows the issues it finds.
     */
    void applySdkCheck(JSONObject json) {
        linterConfig.showIssues = json.optBoolean("show_issues", linterConfig.showIssues);
        linterConfig.title = json.optString("title", linterConfig.title);
        linterConfig.docUrl = json.optString("doc_url", linterConfig.docUrl);
    }

    /**
     * func-switch's result: one on/off per function; a function it leaves out keeps conf's value.
     */
    void applyFuncSwitch(JSONObject json) {
        upgrade.enabled = json.optBoolean("upgrade", upgrade.enabled);
        notice.enabled = json.optBoolean("notice", notice.enabled);
        payConfig.enabled = json.optBoolean("pay", payConfig.enabled);
        settings.enabled = json.optBoolean("paid_check", settings.enabled);
        abnormalCheck.enabled = json.optBoolean("abnormal_check", abnormalCheck.enabled);
        accountConfig.interceptEnabled = json.optBoolean("intercept", accountConfig.interceptEnabled);
    }

    private static JSONObject obj(JSONObject json, String key) {
        JSONObject o = json.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    public static class Switch {
        public boolean enabled;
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
        public int interval = 60;
    }

    public static class AbnormalCheckSetting {
        public boolean enabled;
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
    }

    public static class UserConfig {
        public boolean showIdCardState;
    }

    public static class TeamInfo {
        public String team = "";
    }

    public static class SdkGlobal {
        public boolean shouldIntercept;
        public boolean launchGamebox;
    }
}
