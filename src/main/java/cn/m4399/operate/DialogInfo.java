/*
 * Reads one popup definition from JSON after the base fields. Flags arrive as ints and only the
 * value 1 counts as true; absent strings become empty through optString and absent numbers become
 * 0. The before-start fields hold the countdown values and the texts that may show them.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The big anti-addiction dialog (popup type 1): title, content, detail link, buttons, and the
 * countdown to a start time that the title, content or remaining text may show.
 */
public class DialogInfo extends BaseJsonModel {
    public String key;
    public boolean onlyFirst;
    public boolean blocking;
    public boolean hideFab;
    public String title;
    public String content;
    public LinkConfig link;

    public long beforeStart;
    public long beforeStartCountdown;
    public String beforeStartText;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;

    /**
     * Stays 0.6 when the JSON omits transparency or gives it as an empty string.
     */
    public float transparency = 0.6f;

    @Override
    void parse(JSONObject json) {
        super.parse(json);
        key = json.optString("id");
        onlyFirst = json.optInt("only_first") == 1;
        blocking = json.optInt("blocking") == 1;
        hideFab = json.optInt("hide_fab") == 1;
        title = json.optString("title");
        content = json.optString("content");
        // Created on every parse, so link is non-null once parse returns, even if the JSON has no
        // link object.
        link = new LinkConfig();
        link.parse(json.optJSONObject("link"));

        beforeStart = json.optLong("before_start");
        beforeStartCountdown = json.optLong("before_start_countdown");
        beforeStartText = json.optString("before_start_text");
        beforeStartFormat = json.optString("before_start_format");
        beforeStartTitle = json.optString("before_start_title");
        beforeStartCountdownTitle = json.optString("before_start_countdown_title");
        beforeStartCountdownFormat = json.optString("before_start_countdown_format");

        String transparencyText = json.optString("transparency");
        if (!TextUtils.isEmpty(transparencyText)) {
            // A value that is not a number makes Float.parseFloat throw NumberFormatException out
            // of parse.
            transparency = Float.parseFloat(transparencyText);
        }
    }
}
