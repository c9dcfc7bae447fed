/*
 * Handles a pay request that arrives as a string map, and can also forward an order as a
 * broadcast. handleCloudPay shows a progress dialog, then builds an Order and checks the user
 * arguments and the device JSON. It stores a session id made from the device JSON with the SDK
 * version added, then loads the user. On success it passes the order, dialog and listener to
 * AppContext2.prepareRecharge. Each failing check reports through the listener with code 5, and
 * the dialog is dismissed on every failure path. forwardRecharge instead packs the order, user and
 * config into a broadcast intent.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class CloudPayHandler {
    /**
     * Intent action that carries forwarded pay requests.
     */
    private static final String cloudPayAction = "PayForCloud.ACTION_CLOUD_PAY";

    final OperateCenter.OnRechargeFinishedListener rechargeListener;

    public CloudPayHandler(OperateCenter.OnRechargeFinishedListener listener) {
        rechargeListener = listener;
    }

    private boolean checkUserArgs(String state, String uid) {
        // Both state and uid must be non-empty; otherwise the listener gets the user-args error.
        if (!ArrayUtils.allNotEmpty(new CharSequence[]{state, uid})) {
            notifyFailure(ResHelper.getStringId("m4399_ope_pay_cloud_error_user_args"));
            return false;
        }

        return true;
    }

    /**
     * Device must be a JSON object with a non-empty DEVICE_MODEL. Malformed JSON returns false
     * after notifying the listener of a device error.
     */
    private boolean checkDevice(String device) {
        try {
            JSONObject json = new JSONObject(device);
            String deviceModel = json.optString("DEVICE_MODEL", "");
            if (TextUtils.isEmpty(deviceModel)) {
                notifyFailure(ResHelper.getStringId("m4399_ope_pay_cloud_error_device_error"));
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            notifyFailure(ResHelper.getStringId("m4399_ope_pay_cloud_error_device_error"));
            return false;
        }

        return true;
    }

    private void notifyFailure(int resId) {
        // Every failure is reported as unsuccessful with code 5 and a localized message.
        rechargeListener.onRechargeFinished(false,
                5, ResHelper.getString(resId));
    }

    /**
     * Returns null after notifying the listener when money or mark is invalid. Money is valid when
     * it parses to any nonzero int, so "abc", a missing value and "0" all fail, while "-5" passes.
     */
    private Order buildOrder(Map<String, String> arguments) {
        // Prepare to pay.
        int money = 0;
        String moneyStr = arguments.get("money");
        if (moneyStr != null) {
            try {
                money = Integer.parseInt(moneyStr);
            } catch (Throwable ignore) {
            }
        }

        if (money == 0) {
            notifyFailure(ResHelper.getStringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }

        String mark = arguments.get("mark");
        if (TextUtils.isEmpty(mark)) {
            notifyFailure(ResHelper.getStringId("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }

        Order curOrder = new Order(money, mark);

        String supportExcessStr = arguments.get("support_excess");
        boolean supportExcess = false;
        if (supportExcessStr != null) {
            try {
                // parseBoolean gives true only for "true" in any case and does not throw, so "yes"
                // or a missing value both mean false.
                supportExcess = Boolean.parseBoolean(supportExcessStr);
            } catch (Throwable ignore) {
            }
        }
        curOrder.supportExcess(supportExcess);

        String commodity = arguments.get("commodity");
        // Commodity is set only when non-empty; otherwise Order keeps its own default.
        if (!TextUtils.isEmpty(commodity)) {
            curOrder.commodity(commodity);
        }

        curOrder.passthrough(appendSource(arguments.get("passthrough")));
        return curOrder;
    }

    /**
     * Parses passthrough as a JSON object and sets "source" to 8002, overwriting any existing
     * source. An empty or invalid value starts from an empty object. For example, {"a":1} becomes
     * {"a":1,"source":8002}, and "abc" becomes {"source":8002}.
     */
    private String appendSource(String passthrough) {
        JSONObject passthroughJson = null;
        try {
            if (!TextUtils.isEmpty(passthrough)) {
                passthroughJson = new JSONObject(passthrough);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (passthroughJson == null) {
            passthroughJson = new JSONObject();
        }

        try {
            passthroughJson.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return passthroughJson.toString();
    }

    public void forwardRecharge(Order order) {
        Logger2.infoValue("Example Operate SDK: recharge forward to game box client");
        Intent intent = new Intent(cloudPayAction);
        // Money and support_excess are sent as strings, which matches how buildOrder reads them
        // back.
        intent.putExtra("money", String.valueOf(order.money()));
        intent.putExtra("mark", order.mark());
        intent.putExtra("commodity", order.commodity());
        intent.putExtra("support_excess", String.valueOf(order.supportExcess()));
        intent.putExtra("passthrough", order.passthrough());
        UserModel user = SdkFacade.getInstance().getUser();
        intent.putExtra("state", user.state);
        intent.putExtra("uid", user.uid);
        intent.putExtra("server_id", user.server);
        OperateConfig operateConfig = OperateCenter.getInstance().getConfig();
        intent.putExtra("orientation", String.valueOf(operateConfig.getOrientation()));
        intent.putExtra("game_key", operateConfig.getGameKey());
        intent.putExtra("game_union", AppContext2.getInstance().getAccountInfo().gameUnion);
        intent.putExtra("device", SdkFacade.getInstance().getDeviceInfo());
        AppContext.getContext().sendBroadcast(intent);
        Logger2.debugFormat("Forward pay request: %s", intent.getExtras());
        // The result goes to AppContext2 with code 42; rechargeListener is not called here.
        AppContext2.getInstance().notifyResult(new AlResult<Void>(42, true,
                ResHelper.getStringId("m4399_ope_pay_cloud_message_forward")));
    }

    public void handleCloudPay(final Activity activity, final Map<String, String> arguments) {
        Logger2.debugFormat("Handle cloud pay request: %s", arguments);

        // User args
        final String state = arguments.get("state");
        final String uid = arguments.get("uid");
        final String device = arguments.get("device");

        // The dialog is shown before validation, so each early return below must dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity,
                ResHelper.getStringId("m4399_ope_pay_cloud_message_processing"));

        final Order order = buildOrder(arguments);

        // The checks short-circuit in this order, so at most one failure is reported: order
        // arguments first, then user arguments, then device.
        if (order == null || !checkUserArgs(state, uid) || !checkDevice(device)) {
            progressDialog.dismiss();
            return;
        }

        // Falls back to the raw device string if it cannot be reparsed; checkDevice has already
        // parsed it once by this point.
        String sessionId = device;
        try {
            JSONObject json = new JSONObject(device);
            json.putOpt("SDK_VERSION", SdkFacade.getSdkVersion());
            sessionId = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Load user after received recharge request.
        final AppContext2 appContext = AppContext2.getInstance();
        final SdkFacade sdkAlias = SdkFacade.getInstance();
        // Set session id
        sdkAlias.setSessionId(sessionId);
        appContext.setUserAccount(sessionId, uid);
        sdkAlias.loadUser(state, uid, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    sdkAlias.rememberActivity(activity);
                    UserModel userModel = sdkAlias.getUser();
                    // server_id comes from the request arguments and replaces the server on the
                    // loaded user.
                    userModel.server = arguments.get("server_id");
                    // From here on, prepareRecharge owns the progress dialog; it is not dismissed
                    // in this method.
                    appContext.prepareRecharge(activity, progressDialog, order, rechargeListener);
                } else {
                    notifyFailure(ResHelper.getStringId("m4399_ope_pay_cloud_error_user"));
                    progressDialog.dismiss();
                }
            }
        });
    }
}
