/*
 * Holds the settings parsed from a JSON response for a limit and tips prompt: money limits, tip
 * text, a detail link, up to two button labels, a pre-start countdown and the window transparency.
 * parse() reads most fields from the nested "data" object, but it reads the before-start and
 * transparency fields from the top-level response. When "data" is missing, parse() reads nothing
 * at all, so every field keeps its previous value or default.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

public class AddictionModel {

    private String oneLimitMoney;

    private String monthLimitMoney;

    public String tips;

    public boolean isShowDetail;

    public String detailUrl;

    public int buttonNum;

    public int forumsId;

    public String button1Content;

    public String button2Content;

    public long beforeStart;
    public String beforeStartFormat;
    public long beforeStartCountdown;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    public String beforeStartText;

    //界面透明度
    public float transparency = 0.6f;

    /**
     * Missing string keys become empty strings through optString, and missing numeric keys become
     * 0 through optInt and optLong.
     */
    void parse(JSONObject response) {

        final JSONObject data = response.optJSONObject("data");
        if (data != null) {
            oneLimitMoney = data.optString("one_limit_money");
            monthLimitMoney = data.optString("month_limit_money");
            tips = data.optString("tips");
            // Only the integer 1 counts as true; 0, a missing key or any other number gives false.
            isShowDetail = (data.optInt("is_show_detail") == 1);
            detailUrl = data.optString("detail_url");
            buttonNum = data.optInt("button_num");
            forumsId = data.optInt("forums_id");
            button1Content = data.optString("button1_content");
            // The second label is read only when button_num is exactly 2; for 0, 1 or any other
            // count it is set to an empty string.
            button2Content = buttonNum == 2 ? data.optString("button2_content") : "";

            beforeStart = response.optLong("before_start");
            beforeStartFormat = response.optString("before_start_format");
            beforeStartTitle = response.optString("before_start_title");
            beforeStartCountdownTitle = response.optString("before_start_countdown_title");
            beforeStartCountdownFormat = response.optString("before_start_countdown_format");
            beforeStartCountdown = response.optLong("before_start_countdown");

            beforeStartText = response.optString("before_start_text");

            // An empty or missing value keeps the 0.6 default; a value such as "0.8" sets
            // transparency to 0.8f.
            String transparencyStr = response.optString("transparency");
            if (!TextUtils.isEmpty(transparencyStr)) {
                transparency = Float.parseFloat(transparencyStr);
            }
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tips + '\'' +
                ", isShowDetail=" + isShowDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1Content + '\'' +
                ", button2='" + button2Content + '\'' +
                '}';
    }
}
