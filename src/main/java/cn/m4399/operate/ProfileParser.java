/*
 * Turns a recharge profile reply into public fields. isSuccess accepts a body only when its code
 * is 200. parse then reads the optional "vip" object into vipTag and level, and the optional
 * "vip_info" object into a VipInfo. Any part that is absent leaves its field at the default:
 * vipTag stays empty, level stays 0 and vipInfo stays null.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.status.PayFollowUpStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's VIP profile for this recharge: the VIP tag and level, and what the pages show
 * about it (the retain prompt, the benefits this money brings).
 */
public class ProfileParser implements ResponseParser {
    public String vipTag = "";
    public int level;
    public VipInfo vipInfo;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        // The HTTP status is not read, and a missing code reads as 0, so that reply fails.
        return body.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject result) {
        JSONObject vip = result.optJSONObject("vip");
        if (vip != null) {
            vipTag = vip.optString("vip_tag");
            level = vip.optInt("level");
        }
        JSONObject info = result.optJSONObject("vip_info");
        if (info != null) {
            vipInfo = new VipInfo(info);
        }
    }

    /**
     * Flattens the two halves of "vip_info": the "interrupt" prompt fields and the level display
     * fields. Missing strings read as empty and missing object or array fields become empty
     * containers, so interruptDetail is the only field a reader must check for null.
     */
    public static class VipInfo {
        public final boolean normalFlow;
        public final String interruptTitle;
        public final String interruptContent;
        public final PayFollowUpStatus.VipInfo interruptDetail;
        public final String button1Name;
        public final String button2Name;
        public final String linkName;
        public final String linkUrl;

        public final boolean show;
        public final String vipLevel;
        public final String noVipText;
        public final String maxText;
        public final JSONObject levels;
        public final int rate;
        public final int score;
        public final JSONArray upgradeFields;
        public final String upgradeText;
        public final String levelLabel;
        public final boolean highest;

        VipInfo(JSONObject json) {
            JSONObject interrupt = json.optJSONObject("interrupt");
            if (interrupt == null) {
                interrupt = new JSONObject();
            }
            // A missing interrupt object or a missing normal_flow counts as the normal flow; only
            // a value other than 1, such as 0, turns it off.
            normalFlow = interrupt.optInt("normal_flow", 1) == 1;
            interruptTitle = interrupt.optString("title");
            interruptContent = interrupt.optString("content");
            // Left null when the prompt carries no detail object, otherwise filled by
            // PayFollowUpStatus.VipInfo.parse.
            JSONObject detail = interrupt.optJSONObject("detail");
            if (detail != null) {
                interruptDetail = new PayFollowUpStatus.VipInfo();
                interruptDetail.parse(detail);
            } else {
                interruptDetail = null;
            }
            button1Name = interrupt.optString("button1_name");
            button2Name = interrupt.optString("button2_name");
            linkName = interrupt.optString("link_name");
            linkUrl = interrupt.optString("link_url");

            // Flags arrive as ints: only 1 is true, so 0, 2 or a missing key all read as false.
            show = json.optInt("show") == 1;
            vipLevel = json.optString("vip_level");
            noVipText = json.optString("no_vip_text");
            maxText = json.optString("max_text");
            // Both fall back to new empty containers rather than null.
            levels = json.optJSONObject("levels") != null ? json.optJSONObject("levels") : new JSONObject();
            rate = json.optInt("rate");
            score = json.optInt("score");
            upgradeFields = json.optJSONArray("upgrade_fields") != null ? json.optJSONArray("upgrade_fields") : new JSONArray();
            upgradeText = json.optString("upgrade_text");
            levelLabel = json.optString("level_label");
            highest = json.optInt("highest") == 1;
        }
    }
}
