/*
 * Holds the signed-in account's profile as public serializable fields. parse fills it from the
 * server JSON, persist saves it through SerializableStore, and toUser builds the public User
 * value. For parsing, isSuccess accepts response codes 200 and 100. A model counts as valid only
 * when both uid and state are non-empty, and clear returns it to that invalid state and saves it
 * at once.
 */
package cn.m4399.operate.provider;

import android.support.annotation.Keep;
import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.SerializableStore;

import java.io.Serializable;

import org.json.JSONObject;

@Keep
public class UserModel implements Serializable, ResponseParser {
    public static final String KEY_LOGIN_TYPE = "key_login_type";
    public static final String KEY_CLOUD_EXT = "key_cloud_ext";
    /**
     * A fixed serialVersionUID keeps earlier stored instances readable as long as field changes
     * stay serialization-compatible.
     */
    public static final long serialVersionUID = 8627285752132208436L;
    public int idCardState;
    public boolean idCardEditable;
    /**
     * String fields start as "" so that isValid, toUser and toString see empty text rather than
     * null; level is the exception and starts as null.
     */
    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String uid = "";
    public String phone = "";
    /**
     * Defaults to "0" and is set back to "0" by both clear and parse, so only setServer gives it
     * another value.
     */
    public String server = "0";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    public int phoneBound;
    public boolean idCheckedReal;
    public int validateState;
    public String vipQq = "";
    public String vipQqName = "";
    public String level;
    public String vipInfo = "";
    /**
     * Set by parse and reset by clear, but not passed on by toUser or shown in toString.
     */
    boolean idChecked;

    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    public boolean isValid() {
        return !(TextUtils.isEmpty(uid) || TextUtils.isEmpty(state));
    }

    /**
     * Leaves idCardState, idCheckedReal and phoneBound as they were, so these keep the last
     * account's values until the next parse or change.
     */
    public UserModel clear() {
        // Reset the data and persist it.
        state = "";
        code = "";
        name = "";
        nick = "";
        uid = "";
        phone = "";
        server = "0";
        avatar = "";
        greeting = "";
        accessToken = "";
        accountType = "";
        idCardEditable = false;
        validateState = 0;
        vipQq = "";
        vipQqName = "";
        level = "";
        vipInfo = "";
        idChecked = false;

        persist();
        return this;
    }

    public User toUser() {
        // When the cached user config hides the ID card state, -1 is passed instead of
        // idCardState.
        int iconState = SdkFacade.getInstance().getCachedData().userConfig.showIdCardState ? idCardState : -1;
        return new User(uid, name, nick, state, phone, idCheckedReal, iconState, idCardEditable);
    }

    public void setServer(String strServer) {
        server = strServer;
    }

    public void persist() {
        SerializableStore.save(this);
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return code == 200 || code == 100;
    }

    @Override
    public void parse(JSONObject json) {
        // state and code keep their previous values when the keys are missing, while most other
        // fields fall back to "" or defaults.
        state = json.optString("state", state);
        code = json.optString("code", code);

        // isNull is true for both a missing key and an explicit null, so
        // {"nick":null,"username":"abc"} gives nick "abc".
        nick = json.isNull("nick") ? json.optString("username", "") : json.optString("nick", "");
        uid = json.optString("uid");
        // The phone binded to this account.
        phone = json.optString("bindedphone", "");
        name = json.optString("username", "");

        avatar = json.optString("avatar_middle", "");
        greeting = json.optString("hello", "");

        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type");
        // Defaults to -1 when absent, which keeps "unknown" apart from an explicit 0.
        phoneBound = json.optInt("phone_bound", -1);
        idChecked = json.optBoolean("id_checked", false);
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idCardState = json.optInt("idcard_state"); // 实名认证状态
        idCardEditable = json.optBoolean("idcard_editable"); // 实名认证状态是否可编辑
        validateState = json.optInt("validateState");
        vipQq = json.optString("vip_qq", "");
        vipQqName = json.optString("vip_qq_name", "");
        server = "0";
        // vip_info is read twice: as an object for level ("" when absent), and as the raw JSON
        // text of the whole value for vipInfo.
        JSONObject vip_info = json.optJSONObject("vip_info");
        level = vip_info == null ? "" : vip_info.optString("level");
        vipInfo = json.optString("vip_info", "");
    }

    @android.support.annotation.NonNull
    @Override
    public String toString() {
        return "UserModel{"
                + "state='" + state + '\''
                + ", code='" + code + '\''
                + ", name='" + name + '\''
                + ", nick='" + nick + '\''
                + ", uid='" + uid + '\''
                + ", phone='" + phone + '\''
                + ", server='" + server + '\''
                + ", avatar='" + avatar + '\''
                + ", accessToken='" + accessToken + '\''
                + ", accountType='" + accountType + '\''
                + ", greeting='" + greeting + '\''
                + ", phoneBound=" + phoneBound
                + ", idCheckedReal=" + idCheckedReal
                + ", idCardState=" + idCardState
                + ", vipQq='" + vipQq + '\''
                + ", vipQqName='" + vipQqName + '\''
                + ", idCardEditable=" + idCardEditable
                + ", validateState=" + validateState
                + ", level=" + level
                + '}';
    }
}
