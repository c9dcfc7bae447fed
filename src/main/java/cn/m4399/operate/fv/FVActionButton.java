package cn.m4399.operate.fv;

import org.json.JSONObject;

/**
 * A face-verify popup button: its text, the action it runs, the popup that action may open, the
 * verification order a "face_detect" action starts and the value a settings button carries.
 */
public class FVActionButton {
    public String name;
    public String action;
    public String popupKey;
    public String verifyUrl;
    public String value;

    /**
     * A null object leaves every field unset.
     */
    public void fromJson(JSONObject jo) {
        if (jo == null) {
            return;
        }
        name = jo.optString("name");
        action = jo.optString("func");
        popupKey = jo.optString("popup_id");
        verifyUrl = jo.optString("verify_url");
        value = jo.optString("value");
    }
}
