/*
 * Fetches and caches the label data for the one-key login screen: up to two extra button names and
 * URLs, whether the agreement box starts checked, and the privacy list. requestLabels answers from
 * the cache while it is under three minutes old. Otherwise it posts the common SDK parameters plus
 * the user state, and caches the parsed result only on success. getPrivacies, isAgreementChecked
 * and updateLabels all read the cached labels, so a successful requestLabels must come first.
 * updateLabels then fills, shows or hides the two buttons, their divider and the title on the
 * given activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLoginHelper {

    private static final String loginUrl = "https://api.sdk.example/openapiv2/oauth-oneKeyEnter.html";

    private QuickLoginLabels labels;

    private int titleResId;

    /**
     * titleResId is stored on every call, cache hits included, for updateLabels to use. On a cache
     * hit the callback runs before this method returns.
     */
    public void requestLabels(final ResultCallback4<QuickLoginLabels> callback, int tRes) {
        titleResId = tRes;
        if (labels != null && labels.isFresh()) {
            Logger2.debugFormat("Use cached quick login labels: %s", labels);
            callback.onResult(new AlResult<>(AlResult.OK, labels));
            return;
        }

        final ChainedMap<String, String> params = (ChainedMap<String, String>) SdkFacade.getInstance().getCommonParams();
        // The user state and top_bar "1" are added to the common parameter map before the request
        // is posted.
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("top_bar", "1");
        HttpRequestBuilder.post()
                .setUrl(loginUrl)
                .addBodyParams(params)
                .executeAsync(QuickLoginLabels.class, new ResultCallback4<QuickLoginLabels>() {
                    @Override
                    public void onResult(AlResult<QuickLoginLabels> result) {
                        // A failed request leaves any older labels in place, and the caller still
                        // receives the failure result.
                        if (result.success()) {
                            labels = result.data();
                        }
                        callback.onResult(result);
                    }
                });
    }

    @NonNull
    public JSONArray getPrivacies() {
        // Never returns null: a response without privacies gives a new empty JSONArray.
        return labels.privacies == null ? new JSONArray() : labels.privacies;
    }

    public boolean isAgreementChecked() {
        return labels.agreementChecked;
    }

    public void updateLabels(Activity activity) {
        final TextView left = activity.findViewById(
                ResHelper.getViewId("m4399_ope_extra_login_left"));
        final TextView right = activity.findViewById(
                ResHelper.getViewId("m4399_ope_extra_login_right"));

        // If either button view is missing, the buttons and the divider are left untouched.
        if (left != null && right != null) {
            boolean showLeft = !TextUtils.isEmpty(labels.nameLeft);
            if (showLeft) {
                left.setText(labels.nameLeft);
            }
            left.setVisibility(showLeft ? View.VISIBLE : View.GONE);

            boolean showRight = !TextUtils.isEmpty(labels.nameRight);
            if (showRight) {
                right.setText(labels.nameRight);
            }
            right.setVisibility(showRight ? View.VISIBLE : View.GONE);

            View lineView = activity.findViewById(ResHelper.getViewId("m4399_ope_id_line"));
            // The divider shows only when both the left and right labels are present.
            lineView.setVisibility(showRight && showLeft ? View.VISIBLE : View.GONE);
        }

        final TextView title = activity.findViewById(ResHelper.getViewId("ct_account_nav_title"));
        // A titleResId of 0 means no title was requested, so the layout keeps its own title.
        if (title != null && titleResId != 0) {
            title.setText(titleResId);
        }
    }

    public static class QuickLoginLabels implements ResponseParser {

        private long expiredAt;

        public String nameLeft;
        public String urlLeft;
        public String nameRight;
        public String urlRight;

        public boolean agreementChecked;

        public JSONArray privacies;

        @Override
        public boolean isSuccess(int originalCode, JSONObject response) {
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireNotEmpty("result")
                    .check(response);
        }

        /**
         * parse sets expiredAt to the parse time plus 180000 ms. For example, labels parsed at t
         * ms stay fresh until t + 180000.
         */
        boolean isFresh() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public void parse(JSONObject result) {

            // The first element fills the left button and the second fills the right; extra
            // elements are ignored, and missing ones leave those fields null.
            final JSONArray buttons = result.optJSONArray("buttons");
            if (buttons != null) {
                int length = buttons.length();
                if (length > 0) {
                    nameLeft = buttons.optJSONObject(0).optString("name");
                    urlLeft = buttons.optJSONObject(0).optString("url");
                }
                if (length > 1) {
                    nameRight = buttons.optJSONObject(1).optString("name");
                    urlRight = buttons.optJSONObject(1).optString("url");
                }
            }

            // 用户是否默认勾选“我已阅读并同意服务协议和隐私条款”
            agreementChecked = result.optInt("agreement_checked", 0) == 1;

            privacies = result.optJSONArray("privacies");

            // Flush labels every 3 mins.
            expiredAt = System.currentTimeMillis() + 3 * 60 * 1000;
        }

        @Override
        @NonNull
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacies +
                    '}';
        }
    }
}
