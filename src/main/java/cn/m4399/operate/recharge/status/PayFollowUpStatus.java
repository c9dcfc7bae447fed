/*
 * Parses the post-recharge follow-up response into VIP, coupon box and activity sections and up to
 * two titled coupon groups. isSuccess decides whether the root counts as a success through a
 * JsonChecker on code and result, and parse fills the fields from a JSON object. Each nested class
 * parses its own sub-object and keeps its defaults when that object is absent. hasContent and
 * hasCoupons sum up what was found, with hasCoupons ignoring VIP and activity.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayFollowUpStatus implements ResponseParser {
    public VipInfo vip = new VipInfo();
    public CouponBoxInfo couponBox = new CouponBoxInfo();
    public ActivityInfo activity = new ActivityInfo();
    /**
     * The fields start non-null, so callers can read sizes and titles even when parse found
     * nothing.
     */
    public ArrayList<CouponInfo> group1Coupons = new ArrayList<>();
    public ArrayList<CouponInfo> group2Coupons = new ArrayList<>();
    public String group1Title = "";
    public String group2Title = "";

    @Override
    public boolean isSuccess(int httpCode, JSONObject root) {
        // Builds the check with requireEquals(200, "code") and requireNotEmpty("result") and
        // applies it to the root.
        return new JsonChecker().requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(root);
    }

    @Override
    public void parse(JSONObject json) {
        // Each sub-parser gets null when its key is missing or is not an object; VipInfo and
        // ActivityInfo then mark themselves empty, and CouponBoxInfo keeps its defaults.
        vip.parse(json.optJSONObject("vip"));
        couponBox.parse(json.optJSONObject("coupon_box"));
        activity.parse(json.optJSONObject("activity"));

        // 两个分组
        JSONArray couponsGroups = json.optJSONArray("coupons");
        if (couponsGroups == null) return;
        // Only indexes 0 and 1 are used, for group1 and group2; any later groups are ignored.
        for (int i = 0; i < couponsGroups.length(); i++) {
            JSONObject group = couponsGroups.optJSONObject(i);
            // A non-object group ends the whole parse: with [object, 5, object], group1 is filled
            // and group2 stays empty.
            if (group == null) return;
            if (i == 0) {  // 第一个分组
                // optString with no fallback yields "" when the title is missing.
                group1Title = group.optString("title");
                JSONArray couponsJson = group.optJSONArray("coupons");
                if (couponsJson != null) {
                    for (int j = 0; j < couponsJson.length(); j++) {
                        CouponInfo couponInfo = new CouponInfo();
                        // An entry that is not an object still adds a CouponInfo, with its fields
                        // left unset and a button without text.
                        couponInfo.parse(couponsJson.optJSONObject(j));
                        group1Coupons.add(couponInfo);
                    }
                }
            } else if (i == 1) { // 第二个分组
                group2Title = group.optString("title");
                JSONArray couponsJson = group.optJSONArray("coupons");
                if (couponsJson != null) {
                    for (int j = 0; j < couponsJson.length(); j++) {
                        CouponInfo couponInfo = new CouponInfo();
                        couponInfo.parse(couponsJson.optJSONObject(j));
                        group2Coupons.add(couponInfo);
                    }
                }
            }
        }
    }

    /**
     * @return 是否有优惠券盒子、分组优惠券、活动或VIP信息
     */
    boolean hasContent() {
        // Counts as content when the coupon box has a button name, either group has coupons, or
        // the activity or VIP object was present; the empty flags are set only when the object
        // itself is missing, so "vip": {} still makes this true.
        return !TextUtils.isEmpty(couponBox.buttonName) ||
                group1Coupons.size() > 0 ||
                group2Coupons.size() > 0 ||
                !activity.empty ||
                !vip.empty;
    }

    /**
     * @return 是否有优惠券盒子或分组优惠券
     */
    public boolean hasCoupons() {
        return !TextUtils.isEmpty(couponBox.buttonName) ||
                group1Coupons.size() > 0 ||
                group2Coupons.size() > 0;
    }

    public static class VipInfo {
        public String title;
        public String content;
        public String text;
        public int score;
        public int nextScore;
        public int type;
        /**
         * true only when parse received no vip object; false before parse.
         */
        boolean empty;

        /**
         * 解析VIP信息字段
         *
         * @param json 待解析数据
         */
        public void parse(JSONObject json) {
            if (json == null) {
                empty = true;
                return;
            }

            title = json.optString("title");
            content = json.optString("content");
            text = json.optString("text");
            score = json.optInt("score");
            // optInt gives 0 when the key is missing or not numeric.
            nextScore = json.optInt("nextScore");
            type = json.optInt("type");
        }
    }

    static class CouponBoxInfo {
        String title = "";
        String quota;
        String minRecharge;
        /**
         * Stays null unless a button object is present; both hasContent and hasCoupons test it.
         */
        String buttonName;

        /**
         * 解析优惠券盒子字段
         *
         * @param json 待解析数据
         */
        private void parse(JSONObject json) {
            if (json == null) return;
            title = json.optString("title");
            quota = json.optString("quota");
            minRecharge = json.optString("min_recharge");
            JSONObject buttonInfo = json.optJSONObject("button");
            if (buttonInfo != null) {
                buttonName = buttonInfo.optString("name");
            }
        }
    }

    static class CouponInfo {
        String id;
        String name;
        String quota;
        String minRecharge;
        String expireTime;
        String useTime;
        String limitGames;
        String status;
        String iconTitle;
        int iconType;
        ButtonInfo button = new ButtonInfo();

        /**
         * 解析券信息字段
         *
         * @param json 待解析数据
         */
        private void parse(JSONObject json) {
            if (json == null) return;
            id = json.optString("id");
            name = json.optString("name");
            quota = json.optString("quota");
            minRecharge = json.optString("min_recharge");
            expireTime = json.optString("expire_time");
            useTime = json.optString("use_time");
            limitGames = json.optString("limit_games");
            status = json.optString("status");
            iconTitle = json.optString("icon_title");
            iconType = json.optInt("icon_type");
            // A fresh ButtonInfo on each parse, so a coupon with no button object keeps null text
            // and func.
            button = new ButtonInfo();
            button.parseButton(json.optJSONObject("button"));
        }
    }

    static class ButtonInfo {
        String text;
        String func;
        boolean primary;

        private void parseButton(JSONObject json) {
            if (json == null) return;
            text = json.optString("name");
            func = json.optString("func");
            // A missing style defaults to 0, which counts as primary; any other value is not
            // primary.
            primary = json.optInt("style", 0) == 0;
        }

        /**
         * 设置默认按钮
         */
        void setDefaultButton() {
            // The fallback button is the localized use-coupon label with func "exit", not primary.
            text = ResHelper.getString(ResHelper.getStringId("m4399_ope_coupon_use"));
            func = "exit";
            primary = false;
        }
    }

    public static class ActivityInfo {
        public String title;
        public String url;
        JSONObject enter;
        /**
         * Same meaning as VipInfo.empty: true only when parse received null.
         */
        boolean empty;

        public void parse(JSONObject json) {
            if (json == null) {
                empty = true;
                return;
            }
            title = json.optString("title");
            url = json.optString("url");
            enter = json.optJSONObject("enter");
        }
    }
}
