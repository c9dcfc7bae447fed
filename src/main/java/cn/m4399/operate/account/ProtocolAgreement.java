/*
 * Makes sure the user has answered the current protocol version before login goes on.
 * showAgreement compares the version saved in Prefs with the one in the cached provider config and
 * passes at once on a match. Otherwise it fetches the notice and shows AgreementDialog, whose
 * buttons run the server-named action "ok", "kill_process" or "cancel" and answer the callback.
 * Accepting saves the version and posts it through reportAgreement; a post lost to a network error
 * sets needRetry, and retryPendingReport resends it. The retry flag and counter are static, shared
 * by every report in the process.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to agree agreement.
 */
public class ProtocolAgreement {

    /**
     * Prefs key for the last protocol version the user either accepted or cancelled; showAgreement
     * skips the dialog when it equals the server version.
     */
    static final String keyAuthAgreement = "key_auth_agreement_protocol";
    /**
     * the boolean that whether the user needs to agree the protocol or not.
     */
    public static final String keyNeedAgree = "key_need_agree";
    private static final String noticeUrl = "https://api.sdk.example/openapiv2/protocol-notice.html";
    private static final String agreeUrl = "https://api.sdk.example/openapiv2/protocol-agree.html";
    /**
     * Set by a report that fails on the network and cleared by a successful one; other failures
     * leave it unchanged.
     */
    private static boolean needRetry = false;
    /**
     * Counts resends made by retryPendingReport; it is never reset, so at most three resends
     * happen per process.
     */
    private static int retryCount = 0;

    static void showAgreement(final Activity activity, final ResultCallback4<Void> callback) {
        String prev = Prefs.getString(keyAuthAgreement, "");

        // if data is empty, that means cancelled
        ProviderConfig config = SdkFacade.getInstance().getCachedData();
        // A missing config or agreement entry answers with the same code 1 result that the cancel
        // button gives.
        if (config == null) {
            callback.onResult(new AlResult<Void>(1, false,
                    ResHelper.getStringId("m4399_ope_account_login_disagreement")));
            return;
        }
        ProviderConfig.AvatarConfig cfg = config.agreement;
        if (cfg == null) {
            callback.onResult(new AlResult<Void>(1, false,
                    ResHelper.getStringId("m4399_ope_account_login_disagreement")));
            return;
        }

        // The dialog is skipped only when the saved version is non-empty and equal to this one; an
        // empty saved version always leads to a fetch, even when the server's version is empty
        // too.
        String server = cfg.version;

        // check the protocol version.
        if (!TextUtils.isEmpty(prev) && prev.equals(server)) {
            callback.onResult(AlResult.OK);
            return;
        }

        // fetch the protocol of the server.
        HashMap<String, String> params = SdkFacade.getInstance().getCommonParams();
        // Sends type 1 plus the previous version, which is "" on first run.
        params.put("type", "1");
        params.put("protocol", prev);
        // The HashMap from getCommonParams must be a ChainedMap at runtime for the cast in the
        // body params.
        HttpRequestBuilder.post()
                .setUrl(noticeUrl)
                .addBodyParams((ChainedMap<String, String>) params)
                .executeAsync(AgreementModel.class, new ResultCallback4<AgreementModel>() {
                    @Override
                    public void onResult(AlResult<AgreementModel> result) {
                        if (result.success()) {
                            AgreementDialog dlg = new AgreementDialog(activity, result.data(), callback);
                            dlg.show();
                        } else {
                            // A failed result that still carries code 200 counts as agreed; every
                            // other failure answers BAD, and no dialog is shown either way.
                            callback.onResult(result.code() == 200 ? AlResult.OK : AlResult.BAD);
                        }
                    }
                });
    }

    /**
     * A failure that is not a network error changes nothing. After a network error, a resend
     * follows only when retryPendingReport has already run once, so the first failed report waits
     * for a call to retryPendingReport.
     */
    static void reportAgreement(String prev) {
        HashMap<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("protocol", prev);
        params.put("uid", SdkFacade.getInstance().getUser().uid);

        HttpRequestBuilder.post()
                .setUrl(agreeUrl)
                .addBodyParams((ChainedMap<String, String>) params)
                .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        if (result.success()) {
                            needRetry = false;
                        } else if (result.isNetworkError()) {
                            needRetry = true;
                            if (retryCount > 0) {
                                retryPendingReport();
                            }
                        }
                    }
                });
    }

    /**
     * Example: the first report fails, leaving needRetry true and retryCount at 0, so nothing is
     * resent. A call here resends and sets retryCount to 1. Each further network failure calls
     * back in, giving counts 2 and 3, after which failures stop. The version resent is read from
     * Prefs, not passed in.
     */
    static void retryPendingReport() {
        if (!needRetry || retryCount >= 3) {
            return;
        }

        reportAgreement(Prefs.getString(keyAuthAgreement, ""));
        retryCount += 1;
    }

    /**
     * Parses the notice reply: isSuccess needs code 200 and a non-empty result, and parse reads
     * the texts and up to two buttons.
     */
    private static class AgreementModel implements ResponseParser {

        private String content;
        private String title;
        private String readText;
        /**
         * These empty defaults make buildParams pass null text when the server sends fewer
         * buttons.
         */
        private String rightText = "";
        private String leftText = "";
        private String rightFunc;
        private String leftFunc;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireNotEmpty("result")
                    .check(result);
        }

        @Override
        public void parse(JSONObject result) {
            title = result.optString("title");
            content = result.optString("content");
            readText = result.optString("read");

            JSONArray buttons;
            if ((buttons = result.optJSONArray("buttons")) != null) {
                // With two or more buttons the first is left and the second right, and extra ones
                // are ignored; with exactly one it becomes the right button and the left keeps its
                // empty text.
                if (buttons.length() > 1) {
                    JSONObject left = buttons.optJSONObject(0);
                    JSONObject right = buttons.optJSONObject(1);
                    leftText = left.optString("name");
                    leftFunc = left.optString("func");
                    rightText = right.optString("name");
                    rightFunc = right.optString("func");
                } else if (buttons.length() > 0) {
                    JSONObject right = buttons.optJSONObject(0);
                    rightText = right.optString("name");
                    rightFunc = right.optString("func");
                }
            }
        }
    }

    /**
     * Shows the notice and also serves as the link-click callback for its text views.
     */
    private static class AgreementDialog extends ActionDialog implements ResultCallback4<String> {

        private final AgreementModel model;

        private AgreementDialog(Activity activity, AgreementModel model, ResultCallback4<Void> callback) {
            super(activity, buildParams(model, callback));
            setOwnerActivity(activity);
            this.model = model;

            // Marks an agreement as pending; only the "ok" button clears it.
            Prefs.put(keyNeedAgree, true);
        }

        /**
         * The left server button becomes the positive button and the right one the negative; each
         * click runs the server-given func name through handleButtonClick.
         */
        private static DialogParams buildParams(final AgreementModel model, final ResultCallback4<Void> callback) {
            return new DialogParams()
                    .layout(ResHelper.getLayoutId("m4399_ope_account_agreement_dialog"))
                    .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                    .positiveButton(TextUtils.isEmpty(model.leftText) ? null : Html.fromHtml(model.leftText),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButtonClick(model.leftFunc, dialog, callback);
                                }
                            })
                    .negativeButton(TextUtils.isEmpty(model.rightText) ? null : Html.fromHtml(model.rightText),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleButtonClick(model.rightFunc, dialog, callback);
                                }
                            });
        }

        private static void handleButtonClick(String funcName, DialogInterface dialog, ResultCallback4<Void> callback) {
            // Unknown func names do nothing and leave the dialog open.
            switch (funcName) {
                case "ok":
                    // With no network the dialog stays open and nothing is saved, so the user can
                    // press again.
                    if (!PackageChecker.isNetworkAvailable()) {
                        ToastUtils.show(ResHelper.getStringId("m4399_ope_share_pic_down_error"));
                        return;
                    }
                    // confirm agreement
                    dialog.dismiss();
                    // The version is saved and the pending flag cleared before the report is
                    // posted, so the agreement counts locally even if the report fails.
                    Prefs.put(keyAuthAgreement, SdkFacade.getInstance().getCachedData().agreement.version);
                    Prefs.put(keyNeedAgree, false);
                    SdkFacade.getInstance().stop();
                    reportAgreement(SdkFacade.getInstance().getCachedData().agreement.version);
                    callback.onResult(AlResult.OK);
                    break;
                case "kill_process":
                    // quit the game
                    dialog.dismiss();
                    // Code 5 asks to quit the game; nothing is saved, so the next showAgreement
                    // shows the dialog again.
                    callback.onResult(new AlResult<Void>(5, false, ResHelper.getStringId("m4399_ope_quit_game")));
                    break;
                case "cancel":
                    // cancel the login.
                    dialog.dismiss();
                    // Saving the version on cancel means a later showAgreement with the same
                    // server version passes without showing the dialog.
                    Prefs.put(keyAuthAgreement, SdkFacade.getInstance().getCachedData().agreement.version);
                    callback.onResult(new AlResult<Void>(1, false,
                            ResHelper.getStringId("m4399_ope_account_login_disagreement")));
                    break;
                default:
                    break;
            }
        }

        /**
         * Caps the read area at 70dp converted to pixels for this screen; a link click in any of
         * the three text views comes back to onResult.
         */
        @Override
        protected void initViews() {
            ((MaxHeightScrollView) findViewById(ResHelper.getViewId("m4399_ope_id_msv_read")))
                    .setMaxHeightIntValue((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F,
                            ResHelper.getResources().getDisplayMetrics()));

            AlignTextView title = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_title"));
            AlignTextView content = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_content"));
            AlignTextView read = (AlignTextView) findViewById(ResHelper.getViewId("m4399_ope_id_atv_read"));
            title.bindContent(model.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f, 16);
            content.bindContent(model.content, ResHelper.getColorId("m4399_ope_color_333333"), 4.0f, 14);
            read.bindContent(model.readText, ResHelper.getColorId("m4399_ope_color_666666"), 4.0f, 10);

            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }

        @Override
        public void onResult(AlResult<String> result) {
            // The clicked link's data is routed as a URL from the activity set in the constructor.
            ActionRouter.routeUrl(getOwnerActivity(), this, result.data());
        }

        /**
         * Runs on each focus change, both gain and loss, so the hide-and-restore happens every
         * time.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            // hide the placeholder for 500ms
            final View placeholder = findViewById(ResHelper.getViewId("m4399_ope_id_agreement_placeholder"));
            placeholder.setVisibility(View.GONE);
            placeholder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    placeholder.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }
}
