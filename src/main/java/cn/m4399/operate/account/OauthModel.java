/*
 * Parses the oauth login response into a code, a message and, depending on the code, a user, a
 * verify model, sync dialog text or alternate login URLs. isSuccess runs first: it reads code and
 * message from the body, refreshes the bind-phone settings through LoginBindPhone and accepts a
 * fixed set of codes. parse then relies on that stored code to pick which fields to fill.
 * userValid, needVerify and needSync let callers such as LoginWebFragment branch on the same code.
 */
package cn.m4399.operate.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {

    /**
     * Server codes besides 200 and 100 that the response may carry. Each one selects which fields
     * parse fills.
     */
    private static final int CODE_NEED_VERIFY_TWICE = 101;
    private static final int CODE_NEED_SYNC_WAP = 102;
    private static final int CODE_HIGH_RISK_ACCOUNT = 103;
    public static final int CODE_FORBIDDEN_ACCOUNT = 104;
    private static final int CODE_NEED_SYNC_BOX = 10219;

    /**
     * Package-private, so LoginWebFragment reads userModel and verifyModel directly.
     */
    int code;
    String message;
    UserModel userModel;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;
    String webMainUrl, webBackupUrl, smsMainUrl, smsBackupUrl;

    @Override
    public boolean isSuccess(int code, JSONObject jsonRoot) {
        // The code is read from the JSON body, not from the code parameter.
        this.code = jsonRoot.optInt("code");
        message = jsonRoot.optString("message");

        // 绑定手机
        LoginBindPhone.parseConnects(jsonRoot);

        // Bind-phone settings have already been refreshed by this point, whatever this returns.
        // Accepted codes are 200, 100, 101, 102, 10219, 103, 104, 607 and 608, so a code of 500,
        // for example, is rejected.
        return this.code == 200 || this.code == 100 //
                || this.code == CODE_NEED_VERIFY_TWICE //
                || this.code == CODE_NEED_SYNC_WAP //
                || this.code == CODE_NEED_SYNC_BOX //
                || this.code == CODE_HIGH_RISK_ACCOUNT //
                || this.code == CODE_FORBIDDEN_ACCOUNT //
                || this.code == 607 //
                || this.code == 608;
    }

    @Override
    public void parse(JSONObject json) {
        // Every parse passes the response to the fab controller and the action router before the
        // code is looked at.
        SdkFacade.getInstance().getFabController().applyRemoteConfig(json);
        ActionRouter.parseRuntime(json);

        // Always created, so userModel is non-null after parse even when the response has no user.
        userModel = new UserModel();

        switch (code) {
            case 200:
            case 100:
                userModel.parse(json);
                break;
            // Code 101 parses the nested user and then falls through to 103, so both build a
            // verifyModel. Code 103 alone leaves the user empty.
            case CODE_NEED_VERIFY_TWICE: {
                JSONObject user = json.optJSONObject("user");
                if (user != null) {
                    userModel.parse(user);
                }
            }
            case CODE_HIGH_RISK_ACCOUNT:
                verifyModel = new VerifyModel();
                verifyModel.parse(json, message);
                break;
            case CODE_NEED_SYNC_WAP:
            case CODE_NEED_SYNC_BOX: {
                JSONObject user = json.optJSONObject("user");
                if (user != null) {
                    userModel.parse(user);
                }

                // Created even when config is missing, in which case all of its fields stay null.
                syncUiModel = new SyncUiModel();
                JSONObject config = json.optJSONObject("config");
                if (config != null) {
                    syncUiModel.parse(config);
                }
                break;
            }
            case CODE_FORBIDDEN_ACCOUNT:
                // Code 104 builds the same verify model as 103 and leaves the user empty.
                verifyModel = new VerifyModel();
                verifyModel.parse(json, message);
                break;
            case 607:
            case 608:
                // Keys that are missing become empty strings through optString.
                webMainUrl = json.optString("login_url");
                webBackupUrl = json.optString("login_url_backup");
                smsMainUrl = json.optString("login_url_phone");
                smsBackupUrl = json.optString("login_url_backup_phone");
                break;
            default:
                // do nothing
        }
    }

    public boolean userValid() {
        // True only for 200 and 100, the codes whose body parse reads as the user directly.
        return code == 200 || code == 100;
    }

    public boolean needVerify() {
        // Code 104 counts as well, so LoginWebFragment shows the verify dialog for it too.
        return code == CODE_NEED_VERIFY_TWICE //
                || code == CODE_HIGH_RISK_ACCOUNT //
                || code == CODE_FORBIDDEN_ACCOUNT;
    }

    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP //
                || code == CODE_NEED_SYNC_BOX;
    }

    @NonNull
    @Override
    public String toString() {
        // message is not included.
        return "OauthModel{" //
                + ", code=" + code //
                + ", user=" + userModel //
                + ", verifyModel=" + verifyModel //
                + ", syncUiModel=" + syncUiModel //
                + ", webMainUrl='" + webMainUrl + '\'' //
                + ", webBackupUrl='" + webBackupUrl + '\'' //
                + ", smsMainUrl='" + smsMainUrl + '\'' //
                + ", smsBackupUrl='" + smsBackupUrl + '\'' //
                + '}';
    }

    static class SyncUiModel {
        String title, content, account, nickname, confirmText;

        /**
         * Missing text fields become empty strings. The confirm text falls back to the localized
         * confirm label when btn_ok is absent or its name is empty.
         */
        void parse(JSONObject json) {
            title = json.optString("title", "");
            content = json.optString("content", "");
            account = json.optString("account", "");
            nickname = json.optString("nickname", "");

            json = json.optJSONObject("btn_ok");
            if (json != null) {
                confirmText = json.optString("name", "");
            }

            if (TextUtils.isEmpty(confirmText)) {
                confirmText = ResHelper.getString(ResHelper.getStringId("m4399_action_confirm"));
            }
        }
    }
}
