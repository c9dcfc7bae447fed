/*
 * Builds a signed pay-order request, posts it, and turns the server's reply into one callback
 * result. startPay assembles the parameters, stores the request in a field and sends it through
 * requestOrder. handleOrderResult then maps the reply's status to one of several outcomes:
 * success, an anti-addiction dialog, a captcha, a specific failure code, or a reported error. When
 * the captcha is passed, requestOrder runs again with the same stored request. startPay must
 * therefore run before any other step, because the private methods read that field.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.anti.heartbeat.AgaDialog;
import cn.m4399.operate.anti.heartbeat.AuthFlow;
import cn.m4399.operate.anti.heartbeat.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order flow for one pay.
 */
public class PayOrderFlow {

    public static final String MARK_REPEAT = "mark_repeat";
    /**
     * Values of the reply's "stat" field that handleOrderResult maps to its own branches; any
     * other value falls to the error branch.
     */
    private static final String IDCARD_NONE = "idcard_none";
    private static final String IDCARD_LESS_8 = "idcard_less_8";
    private static final String IDCARD_LESS_16 = "idcard_less_16";
    private static final String IDCARD_LESS_18 = "idcard_less_18";
    public static final String REQUEST_UNUSUAL = "request_unusual";
    private static final String BZ_SUCCESS = "bz_success";

    /**
     * Assigned only in startPay and read by every requestOrder call, so a retry after the captcha
     * resends the identical body; error reports also take their parameters from it.
     */
    private HttpRequestBuilder request;

    /**
     * The result code reported when the anti-addiction dialog is shown.
     */
    public static final int AGA_CODE = 256;

    /**
     * Starts from the common parameters and overlays p.extras; the fixed keys put afterwards
     * overwrite any extras with the same name, and startPay can still overwrite all of them with
     * its extraParams.
     */
    public static Map<String, String> buildPayParams(PayParams p) {
        final String subject = p.getProduct().getSubject();
        final String payType = p.getChannelId();

        Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.putAll(p.extras);
        params.put("ac", "api");
        final String mark = p.getMark();
        params.put("mark", mark);
        params.put("cp_mark", p.order.mark());
        params.put("pay_money", String.valueOf(p.getPayMoney()));
        params.put("jelock", "1");
        Coupon coupon = p.getCoupon();
        // The coupon keys are added only when a coupon is set; without one they are absent from
        // the request rather than empty.
        if (coupon != null) {
            params.put("coupon_id", p.getCouponId());
            params.put("coupon_quota", String.valueOf(coupon.quota));
        }
        params.put("subject", EncodeUtils.base64Encode(subject));
        params.put("pay_type", payType);
        UserModel userModel = SdkFacade.getInstance().getUser();
        params.put("uid", userModel.uid);
        params.put("uname", userModel.name);
        params.put("token", userModel.accessToken);
        params.put("server", userModel.server);
        ProviderConfig config = SdkFacade.getInstance().getCachedData();
        final String gameUnion = AppContext2.getInstance().getAccountInfo().gameUnion;
        params.put("game_union", gameUnion);
        params.put("game_name", config.game.name);
        // Signature checked by the server.
        params.put("sdk_sign", Md5Util.stringMd5(EncodeUtils.joinAndEncode(new Object[]{gameUnion, payType,
                p.getPayMoney(), mark, userModel.uid, EncodeUtils.base64Encode(userModel.name),
                userModel.accessToken})).substring(8, 24));
        // The passthrough text is normalised by toJsonString, so an empty or malformed value is
        // sent as "{}" instead of failing the order.
        params.put("backupInfo", toJsonString(p.order.passthrough()));

        return params;
    }

    @NonNull
    private static String toJsonString(String back) {
        // Parsing and re-serialising keeps valid JSON as a compact object string; null, empty or
        // unparsable input, such as "a=1", falls through to an empty object, "{}".
        try {
            if (!TextUtils.isEmpty(back)) {
                return new JSONObject(back).toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject().toString();
    }

    /**
     * Sends the request stored by startPay asynchronously; a transport failure is reported and
     * forwarded unchanged, while any received reply is interpreted by handleOrderResult.
     */
    private void requestOrder(final FragmentActivity activity, final PayParams payParams,
                              final ResultCallback4<ApiResponse> callback) {
        request.executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                if (result.success()) {
                    handleOrderResult(activity, payParams, result, callback);
                } else {
                    new ErrorReporter()
                            .event("pay.order")
                            .params(request.getBodyParams())
                            .message(String.valueOf(result))
                            .code(result.code())
                            .report();
                    callback.onResult(result);
                }
            }
        });
    }

    private void handleOrderResult(final FragmentActivity activity, final PayParams payParams,
                                   AlResult<ApiResponse> result,
                                   ResultCallback4<ApiResponse> callback) {
        final JSONObject respJson = result.data().getJson();

        // Translate the result to status by order.
        String status = respJson.optString("stat", "error");
        // Both message fields are joined; if both are missing the parse-error text is used, and if
        // the joined text is exactly "null" a data-error text replaces it.
        String error = respJson.optString("msg", "") + respJson.optString("error_msg", "");
        if (TextUtils.isEmpty(error)) {
            error = ResHelper.getString(ResHelper.getStringId("m4399_network_error_parse"));
        } else if (TextUtils.equals(error, "null")) {
            error = ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_status_failed_details_e_data"));
        }

        switch (status) {
            case "success":
                callback.onResult(result);
                break;
            case IDCARD_NONE:
            case IDCARD_LESS_8:
            case IDCARD_LESS_16:
            case IDCARD_LESS_18:
                // The dialog is shown and the caller gets the AGA_CODE failure at once, without
                // waiting for the user to act on the dialog.
                showAgaDialog(activity, payParams, respJson, error);
                callback.onResult(new AlResult<>(
                        AGA_CODE,
                        false,
                        ResHelper.getStringId("m4399_ope_pay_status_failed_details_aga"),
                        result.data()));
                break;
            case REQUEST_UNUSUAL:
                // No callback here; the captcha's outcome later either fails the pay or resends
                // the order.
                showCaptcha(activity, payParams, callback);
                break;
            case BZ_SUCCESS:
                // Fails with code 41 and no reply data attached.
                callback.onResult(new AlResult<>(
                        41,
                        false,
                        ResHelper.getStringId("m4399_ope_pay_status_bz_mode_details")));
                break;
            default:
                // Unknown statuses are reported with the whole reply, and the caller gets code 3
                // with the derived error text.
                new ErrorReporter()
                        .event("pay.order")
                        .params(request.getBodyParams())
                        .message(String.valueOf(respJson))
                        .code(3)
                        .report();
                callback.onResult(new AlResult<ApiResponse>(
                        3, false, error, result.data()));
                break;
        }
    }

    private void showCaptcha(final FragmentActivity activity, final PayParams payParams,
                             final ResultCallback4<ApiResponse> callback) {
        // A captcha result of 1 ends the pay with failure code 1; any other code resends the same
        // order, which may show the captcha again.
        OrderCaptcha popup = new OrderCaptcha(activity) {
            @Override
            protected void onCaptchaResult(int captchaCode) {
                switch (captchaCode) {
                    case 1:
                        callback.onResult(new AlResult<ApiResponse>(1, false, ResHelper.getStringId("m4399_ope_pay_captcha_msg_evaded")));
                        break;
                    default:
                        requestOrder(activity, payParams, callback);
                        break;
                }
            }
        };
        popup.show();
    }

    private void showAgaDialog(final Activity activity, final PayParams payParams,
                               JSONObject respJson, String error) {
        // The model parsed from the reply supplies both the detail link for the view click and the
        // data shown in the dialog; the dialog button starts verification.
        final AddictionModel addiction = new AddictionModel();
        addiction.parse(respJson);
        AbsDialog dialog = new AgaDialog(activity, addiction, error, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAntiPage(activity, addiction.detailUrl, addiction.forumsId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submitAntiVerify(activity, (AgaDialog) dialogInterface, payParams);
            }
        });
        dialog.show();
    }

    private void submitAntiVerify(final Activity activity, AgaDialog uiDialog,
                                  final PayParams payParams) {
        AuthFlow.showAuthOrVerify(activity, uiDialog, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Work happens only on success with the activity still alive; otherwise the
                // activity stays open and nothing is changed.
                if (result.success() && PackageChecker.isActivityAlive(activity)) {
                    if (payParams.hasCoupon()) {
                        // The coupon is marked used with the order mark, money and extra before
                        // the activity finishes.
                        payParams.getCoupon().use(payParams.order.mark(),
                                payParams.getPayMoney(), payParams.getPayExtra());
                    }

                    activity.finish();
                }
            }
        });
    }

    private void openAntiPage(Activity activity, String detail, int forumId) {
        // An empty link only logs a warning, so the click does nothing.
        if (TextUtils.isEmpty(detail)) {
            Logger2.infoFormat("WARNING:  error for url isEmpty");
            return;
        }
        if (!GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
            // Without the game box, the link opens in a full-screen page hosted by
            // OperateActivity.
            HtmlFullScreenFragment54.builder().setFragmentClass(BBSFragment.class)
                    .setEntryUrl(detail)
                    .setProgressStyle(1)
                    .startIn(activity, OperateActivity.class);
        } else {
            // Open the thread in the game box; its id is the part after the last '-' of the url.
            int threadId = 0;
            final String id = "-";
            if (detail.contains(id)) {
                // For example, a link ending "thread-123" gives 123; a non-numeric tail or a link
                // without '-' leaves threadId at 0.
                final String uid = detail.substring(detail.lastIndexOf(id) + 1);
                try {
                    threadId = Integer.parseInt(uid);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            new GameBoxLauncher()
                    .withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_recharge"))
                    .toPostDetail(threadId, forumId, "extra_pay_anti")
                    .launch(activity);
        }
    }

    /**
     * Defaults to payNotifyUrl with "ac" set to "api"; in cloud-pay mode "ac" becomes "department"
     * and the account's cloud pay URL is used instead. extraParams are applied last, so they
     * override built values, except "ac", which cloud-pay mode sets afterwards.
     */
    public void startPay(final FragmentActivity activity, final PayParams payParams,
                         Map<String, String> extraParams,
                         final ResultCallback4<ApiResponse> callback) {
        final AppContext2 accManager = AppContext2.getInstance();
        final Map<String, String> params = PayOrderFlow.buildPayParams(payParams);
        params.putAll(extraParams);
        String api = ApiHost.payNotifyUrl;
        if (accManager.isCloudPay()) {
            params.put("ac", "department");
            api = accManager.getAccountInfo().cloudPayUrl;
        }
        this.request = HttpRequestBuilder.post()
                .setUrl(api)
                .addBodyParams(params);
        requestOrder(activity, payParams, callback);
    }
}
