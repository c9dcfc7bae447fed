/*
 * Submits a user's real name and ID card number for real-name authentication. A well-formed
 * 18-character ID whose holder has not reached their 18th birthday, while the confirm flag is on,
 * first detours through an auth-result lookup and a confirm dialog. Every other input is posted to
 * the server at once, encoded, behind a loading dialog. A successful reply updates the UserModel
 * and triggers an anti-fraud state check that may close the guest dialog; a failed reply re-shows
 * the guest dialog. Either way, the caller's callback receives the result.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.ApiHost;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * The main logic of the real name authentication.
 */
class RealNameAuth {
    private static final String realNameUrl = "https://m.api.example/openapiv2/oauth-realname.html";

    static void checkRealName(final Activity activity, final String name, final String id,
                              final GuestAuthDialog dialog, final DialogInterface ownerDialog,
                              final ResultCallback4<RealNameInfo> callback) {
        // The confirm flag is cleared before the detour. When ConfirmClickListener or a failed
        // lookup calls back into this method with the same ID, isAdult then returns false, and the
        // else branch submits instead of looping.
        if (isValidIdCard(id) && isAdult(id)) {
            SdkFacade.getInstance().flags.setConfirmEnabled(false);
            startIdCardConfirm(activity, name, id, dialog, callback);
        } else {
            // The loading dialog is dismissed first thing in the response callback, on success or
            // failure.
            final ProgressDialog loadingDialog = new ProgressDialog(activity, ResHelper.getString("m4399_ope_loading"));
            loadingDialog.show();
            final UserModel user = SdkFacade.getInstance().getUser();

            // Name and ID go into the common request params only in encoded form; state comes from
            // the current user.
            Map<String, Object> params = SdkFacade.getInstance().getCommonParams();
            params.put("state", user.state);
            params.put("real_name", ApiHost.encodeBase64Param("zExv8", name));
            params.put("id_serial", ApiHost.encodeBase64Param("UPaGq", id));

            HttpRequestBuilder.post()
                    .setUrl(realNameUrl)
                    .addBodyParams((ChainedMap) params)
                    .executeAsync(RealNameInfo.class, new ResultCallback4<RealNameInfo>() {
                        @Override
                        public void onResult(AlResult<RealNameInfo> result) {
                            loadingDialog.dismiss();
                            if (result.success()) {
                                RealNameInfo data = result.data();
                                // The four id_info values parsed by RealNameInfo are pushed into
                                // the current user before the state is resynced.
                                user.change(data.idCardState, data.idChecked, data.idCardEditable, data.validateState);
                                // Update the state
                                syncAccountState(dialog);
                            } else {
                                // Restore this dialog.
                                dialog.show();
                            }
                            // The caller is notified after the user and dialogs are updated, with
                            // the same result object whether it succeeded or not.
                            callback.onResult(result);
                            // ownerDialog is the confirm dialog when reached via
                            // ConfirmClickListener and null on a direct submit. Unlike cancel,
                            // dismiss does not run its cancel listener, so the guest dialog is not
                            // re-shown here.
                            if (null != ownerDialog) {
                                ownerDialog.dismiss();
                            }
                        }
                    });
        }
    }

    private static void startIdCardConfirm(final Activity activity, final String name,
                                           final String id, final GuestAuthDialog dialog,
                                           final ResultCallback4<RealNameInfo> callback) {
        AuthFlow.requestAuthResult(new RealNameConfirmCallback(activity, name, id, dialog, callback));
    }

    /**
     * Refreshes the account state, then closes the dialog unless the refresh failed.
     */
    private static void syncAccountState(final GuestAuthDialog dialog) {
        // Sync user state.
        SdkFacade.getInstance().getAntiFraud().checkAndShow(SdkFacade.getInstance().getUser(),
                false, false, new ResultCallback4<PopupConfigResponse>() {
                    @Override
                    public void onResult(AlResult<PopupConfigResponse> result) {
                        // On auth failure the message is toasted and the guest dialog stays open.
                        if (AccountResultChecks.isAuthFailed(result)) {
                            ToastUtils.show(result.message());
                        } else {
                            // Any non-failure result closes the dialog and stops anti-fraud; a
                            // login-ok result also clears the session first.
                            if (AccountResultChecks.isLoginOk(result)) {
                                AccountResultChecks.clearSession();
                            }
                            dialog.dismiss();
                            SdkFacade.getInstance().getAntiFraud().stop();
                        }
                    }
                });
    }

    /**
     * Checks whether the holder has not yet turned 18 and the confirm prompt is enabled.
     *
     * @param id ID card number.
     * @return {@code true} if not yet 18 and the prompt is enabled, or false.
     */
    private static boolean isAdult(String id) {
        boolean confirmEnabled;
        try {
            // The birth year is chars 6-9 and the month-day is chars 10-13. For example, 2010 and
            // '0512' give 2010 + 18 = 2028 before string concatenation, so the parsed date is
            // '20280512'.
            int year = Integer.parseInt(id.substring(6, 10));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date dateAdult = sdf.parse(year + 18 + id.substring(10, 14));
            // Once today is past the 18th birthday the result is false regardless of the flag;
            // before that, the result is the confirm flag.
            if (new Date().after(dateAdult)) {
                return false;
            }
            confirmEnabled = SdkFacade.getInstance().flags.isConfirmEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse failure counts as false, which sends the caller to the direct submit.
            return false;
        }
        return confirmEnabled;
    }

    /**
     * Check the validity of the ID card.
     *
     * @param id ID card number.
     * @return {@code true} if id is valid, or false.
     */
    private static boolean isValidIdCard(String id) {
        boolean valid = false;

        do {
            // Null, empty or short input fails at once, without running the regex.
            if (TextUtils.isEmpty(id) || id.length() < 18) {
                break;
            }
            // The pattern also has a 15-digit alternative, but the length check above already
            // rejects such input; only the 18-character form, with birth years 18xx to 20xx and a
            // final digit or X, can pass.
            valid = id.matches("(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)");

            if (!valid) {
                break;
            }
            valid = id.length() == 18;
        } while (false);

        if (valid) {
            try {
                char[] chars = id.toCharArray();
                // Weighted mod-11 check: each of the first 17 digits is multiplied by its weight
                // and summed, and sum % 11 indexes the expected last character. For example, a
                // remainder of 2 expects 'X' or 'x', and a remainder of 0 expects '1'.
                int[] weight = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                String[] validate = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                int sum = 0;

                for (int i = 0; i < weight.length; i++) {
                    sum += Integer.parseInt(String.valueOf(chars[i])) * weight[i];
                }

                valid = validate[sum % 11].equalsIgnoreCase(String.valueOf(chars[17]));
            } catch (Exception e) {
                e.printStackTrace();
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Parsed reply of the submit; fields keep their defaults (0 or false) when parse finds no
     * rawData or no id_info inside it.
     */
    public static class RealNameInfo implements ResponseParser {
        private int idCardState;
        private boolean idChecked;
        private boolean idCardEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            JSONObject result = json.optJSONObject("result");
            // Success needs code 200 plus a result object holding id_info; otherwise the callback
            // sees a failure and the guest dialog is re-shown.
            return 200 == json.optInt("code") && null != result && null != result.optJSONObject("id_info");
        }

        @Override
        public void parse(JSONObject rawData) {
            if (null == rawData) {
                return;
            }
            JSONObject jid = rawData.optJSONObject("id_info");
            if (null == jid) {
                return;
            }
            idCardState = jid.optInt("idcard_state");
            idChecked = jid.optBoolean("id_checked_real");
            idCardEditable = jid.optBoolean("idcard_editable");
            validateState = jid.optInt("validateState");
        }
    }
}
