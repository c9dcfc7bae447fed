/*
 * Holds the parsed content of a face-verification status dialog: status code, texts, a link and
 * four action buttons. The two-argument constructor gives a fallback primary button from the
 * status. fromJson then overwrites fields from a server object and maps its icon string onto a
 * FVStatusProvider.Key code.
 */
package cn.m4399.operate.fv;

import android.text.TextUtils;

import cn.m4399.operate.ResHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVDialogInfo {
    // 默认值 4 不对应任何 Key 类型
    public int status = 4;
    public boolean onlyFirst;
    public String title;
    public String content;
    public FVButtonInfo link = new FVButtonInfo();
    public FVActionButton closeButton = new FVActionButton();
    public FVActionButton changeAccountButton = new FVActionButton();
    public FVActionButton primaryButton = new FVActionButton();
    public FVActionButton secondaryButton = new FVActionButton();

    public FVDialogInfo() {
    }

    /**
     * A maintain status gives a quit-game primary button with action "exit_game". Any other status
     * gives the success-action label with action "fv_exit_popup".
     */
    public FVDialogInfo(int status, String title) {
        this.status = status;
        this.title = title;
        primaryButton.name = ResHelper.getString(status == FVStatusProvider.Key.maintain.type() ?
                ResHelper.getStringId("m4399_ope_quit_game") :
                ResHelper.getStringId("m4399_ope_fv_status_success_action"));
        primaryButton.action = status == FVStatusProvider.Key.maintain.type() ? "exit_game" : "fv_exit_popup";
    }

    public void fromJson(JSONObject jo) {
        if (null == jo) {
            return;
        }

        // optString returns an empty string for missing keys, so a later fromJson replaces a
        // constructor title with "" when the JSON has no title.
        onlyFirst = jo.optInt("only_first") == 1;
        title = jo.optString("title");
        content = jo.optString("content");

        JSONObject jchangeAccount = jo.optJSONObject("btn_change_account");
        changeAccountButton.fromJson(jchangeAccount);

        JSONObject jlink = jo.optJSONObject("link");
        link.fromJson(jlink);

        JSONObject jclose = jo.optJSONObject("close_button");
        closeButton.fromJson(jclose);

        // Only the first two array entries are used, as primary and secondary. Extra entries are
        // ignored, and a short array leaves the remaining button untouched.
        JSONArray buttons = jo.optJSONArray("buttons");
        if (null != buttons) {
            if (buttons.length() > 0) {
                primaryButton.fromJson(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                secondaryButton.fromJson(buttons.optJSONObject(1));
            }
        }

        // 人脸识别状态
        String icon = jo.optString("icon");
        // An unknown or empty icon leaves status unchanged, for example at the constructor value
        // or the default 4.
        if (!TextUtils.isEmpty(icon)) {
            switch (icon) {
                case "face_detect_success":
                    status = FVStatusProvider.Key.success.type();
                    break;
                case "face_detect_fail":
                    status = FVStatusProvider.Key.fail.type();
                    break;
                case "face_detect":
                    status = FVStatusProvider.Key.limit.type();
                    break;
                case "face_detect_maintain":
                    status = FVStatusProvider.Key.maintain.type();
                    break;
            }
        }
    }

    /**
     * Plain link description. Only name is read by the status dialog shown here, and fromJson is
     * reachable from the outer class because Java lets it access a nested private method.
     */
    public static class FVButtonInfo {
        public String url;
        public String name;
        public int forumsId;
        public int tid;
        public String linkKey;

        private void fromJson(JSONObject jo) {
            if (jo == null) {
                return;
            }
            url = jo.optString("url");
            name = jo.optString("name");
            forumsId = jo.optInt("forums_id");
            tid = jo.optInt("tid", 0);
            linkKey = jo.optString("link_key");
        }
    }
}
