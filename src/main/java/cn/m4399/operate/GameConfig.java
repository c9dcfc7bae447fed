package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game box's part of the SDK config: where the box is downloaded from, its pages, and the
 * keys each entry reports.
 */
public class GameConfig {
    public String downloadUrl;
    public String boxUrl;
    public String url;
    public String boxLoginUrl;
    public String boxSwitchUrl;
    public String defaultKey;
    public String forumKey;
    public String giftKey;
    public String gameDetailKey;
    public String strategyKey;
    public String couponKey;
    public String launchKey;
    public String publishKey;
    public final Target target = new Target();

    public void fromJson(JSONObject json) {
        downloadUrl = json.optString("download_url");
        boxUrl = json.optString("box_url");
        url = json.optString("url");
        boxLoginUrl = json.optString("box_login_url");
        boxSwitchUrl = json.optString("box_switch_url");
        defaultKey = json.optString("default_key");
        forumKey = json.optString("forum_key");
        giftKey = json.optString("gift_key");
        gameDetailKey = json.optString("game_detail_key");
        strategyKey = json.optString("strategy_key");
        couponKey = json.optString("coupon_key");
        launchKey = json.optString("launch_key");
        publishKey = json.optString("publish_key");
    }

    /**
     * The page the box opens once it is installed.
     */
    public static class Target {
        public String url;
    }
}
