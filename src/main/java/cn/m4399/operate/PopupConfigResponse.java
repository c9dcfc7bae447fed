/*
 * Parses a popup configuration response into typed fields: status values, one slot per popup type
 * from "pop_config", countdown notices, an offline dialog and a keyed map of "other_popups".
 * isSuccess looks only at the HTTP status. After parsing, the main, banner and float popups are
 * also put into popups under their own keys when those keys are free, so callers can find them by
 * key.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.m4399.operate.fv.FVDialogInfo;
import cn.m4399.operate.fv.FVNarrativeInfo;
import cn.m4399.operate.fv.FVPopupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupConfigResponse implements ResponseParser {
    public int interval;
    public String token;
    public boolean verified;

    public int time;
    public CountdownConfig countdown;

    public DialogInfo mainPopup, offlinePopup;
    public NoticeModel bannerPopup;
    public PageConfig floatPopup;
    public CheckDialogInfo dialogPopup;
    public PopupInfo noticePopup;
    public FVPopupInfo activityPopup;
    public FVDialogInfo webPopup;
    public Map<String, Object> popups;

    /**
     * Holds the moments in server order, with a notice for each moment. Only items of type 2 are
     * kept. A missing moment becomes -1, and for a repeated moment the list gets both entries
     * while the SparseArray keeps the later notice.
     */
    public static class CountdownConfig {
        public List<Integer> moments = new ArrayList<>();
        public SparseArray<NoticeModel> popupsByMoment = new SparseArray<>();

        private void parseItems(JSONArray items) {
            for (int i = 0, len = items.length(); i < len; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;

                int type = item.optInt("type"), moment = item.optInt("moment", -1);
                if (type == 2) {
                    NoticeModel notice = new NoticeModel();
                    notice.parse(item);
                    moments.add(moment);
                    popupsByMoment.put(moment, notice);
                }
            }
        }
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject payload) {
        // The payload is not checked, so a 200 with an error body still counts as success.
        return 200 == httpCode;
    }

    @Override
    public void parse(JSONObject json) {
        token = json.optString("token");
        interval = json.optInt("interval");
        time = json.optInt("time_remaining");
        // Both flags must be 1. A missing field defaults to 0, which makes verified false.
        verified = 1 == json.optInt("verify_status", 0) && 1 == json.optInt("idcard_status", 0);

        // 接口返回当前游戏弹窗配置
        JSONArray lists = json.optJSONArray("pop_config");
        if (lists != null && lists.length() > 0) {
            // Each type fills a single field, so a later item of the same type replaces an earlier
            // one. Types outside 1 to 7 are skipped.
            for (int i = 0, j = lists.length(); i < j; i++) {
                JSONObject item = lists.optJSONObject(i);
                if (item == null) continue;

                int type = item.optInt("type");
                if (type == 1) {
                    mainPopup = new DialogInfo();
                    mainPopup.parse(item);
                } else if (type == 2) {
                    bannerPopup = new NoticeModel();
                    bannerPopup.parse(item);
                } else if (type == 3) {
                    floatPopup = new PageConfig();
                    floatPopup.parse(item);
                } else if (type == 4) {
                    dialogPopup = new CheckDialogInfo();
                    dialogPopup.parse(item);
                } else if (type == 5) {
                    noticePopup = new PopupInfo();
                    noticePopup.parse(item);
                } else if (type == 6) {
                    activityPopup = new FVPopupInfo();
                    activityPopup.fromJson(item);
                } else if (type == 7) {
                    webPopup = new FVDialogInfo();
                    webPopup.fromJson(item);
                }
            }
        }

        JSONArray countdowns = json.optJSONArray("countdown");
        if (countdowns != null && countdowns.length() > 0) {
            // countdown stays null when the array is missing or empty, so callers must check it.
            countdown = new CountdownConfig();
            countdown.parseItems(countdowns);
        }

        // Only an offline popup of type 1 is parsed
        JSONObject obj = json.optJSONObject("offline");
        if (obj != null) {
            if (1 == obj.optInt("type")) {
                offlinePopup = new DialogInfo();
                offlinePopup.parse(obj);
            }
        }

        JSONObject popObj = json.optJSONObject("other_popups");
        // popups is always non-null after parse, even when "other_popups" is absent.
        popups = new HashMap<>();
        if (popObj != null) {
            Iterator<String> keys = popObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = popObj.optJSONObject(key);
                if (item == null) continue;

                // Only one branch can match, since all of them read the same type. Type numbers
                // mean different classes here than in "pop_config": 1 gives NoticeItem and 5 gives
                // DialogInfo.
                if (5 == item.optInt("type")) {
                    DialogInfo dialog = new DialogInfo();
                    dialog.parse(item);
                    popups.put(key, dialog);
                }
                if (2 == item.optInt("type")) {
                    NoticeModel noticeDialog = new NoticeModel();
                    noticeDialog.parse(item);
                    popups.put(key, noticeDialog);
                }
                if (3 == item.optInt("type")) {
                    PageConfig pageConfig = new PageConfig();
                    pageConfig.parse(item);
                    popups.put(key, pageConfig);
                }
                if (4 == item.optInt("type")) {
                    CheckDialogInfo checkDialogInfo = new CheckDialogInfo();
                    checkDialogInfo.parse(item);
                    popups.put(key, checkDialogInfo);
                }
                if (1 == item.optInt("type")) {
                    NoticeItem popup = new NoticeItem();
                    popup.parse(item);
                    popups.put(key, popup);
                }
                if (6 == item.optInt("type")) {
                    FVPopupInfo dialog = new FVPopupInfo();
                    dialog.fromJson(item);
                    popups.put(key, dialog);
                }
                if (7 == item.optInt("type")) {
                    FVDialogInfo dialog = new FVDialogInfo();
                    dialog.fromJson(item);
                    popups.put(key, dialog);
                }
                if (8 == item.optInt("type")) {
                    FVNarrativeInfo info = new FVNarrativeInfo();
                    info.fromJson(item);
                    popups.put(key, info);
                }
            }
        }

        // 保存目标弹窗
        if (mainPopup != null && !TextUtils.isEmpty(mainPopup.key)
                && !this.popups.containsKey(mainPopup.key)) {
            // These puts come after "other_popups" is read, so an entry there with the same key
            // wins. For example, if "other_popups" has "k" and mainPopup.key is also "k", the map
            // keeps the "other_popups" entry.
            this.popups.put(mainPopup.key, mainPopup);
        }
        if (bannerPopup != null && !TextUtils.isEmpty(bannerPopup.id)
                && !this.popups.containsKey(bannerPopup.id)) {
            // Runs after the main popup, so a main popup whose key equals this id takes the slot.
            this.popups.put(bannerPopup.id, bannerPopup);
        }
        if (floatPopup != null && !TextUtils.isEmpty(floatPopup.blankKeyText)
                && !this.popups.containsKey(floatPopup.blankKeyText)) {
            // The float popup is keyed by blankKeyText and goes in last, so it is dropped if the
            // main or banner popup already used the same key.
            this.popups.put(floatPopup.blankKeyText, floatPopup);
        }
    }
}
