package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * 微信小程序支付，微信场景
 */
class WeChatMiniProgramPayment extends PayChannel {
    @Override
    protected Map<String, String> channelMap() {
        // A new single-entry map is built on each call.
        return new ChainedMap<String, String>().chain("ac", "chinaums");
    }

    /**
     * Only one mode's fields are filled: appId, ghId, path and env for OpenSDK, or scheme
     * otherwise. The rest stay null or 0.
     */
    private static class MiniProgramArgs {
        final boolean useOpenSdk;
        String scheme;
        String path;
        String appId;
        String ghId;
        int env;

        MiniProgramArgs(JSONObject channelArgs) {
            // Only the value 1 selects OpenSDK; a missing or other value selects scheme mode.
            useOpenSdk = channelArgs.optInt("is_client_jump") == 1;
            if (useOpenSdk) {
                appId = channelArgs.optString("client_appid");
                ghId = channelArgs.optString("gn_appid");
                path = channelArgs.optString("url");

                // "release", "develop" and "trial" map to the SDK's release, test and preview
                // types. Any other value, including the default "0", means release.
                String value = channelArgs.optString("env_version", "0");
                if (value.equals("release")) {
                    // 正式版本
                    env = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                } else if (value.equals("develop")) {
                    // 开发版本
                    env = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
                } else if (value.equals("trial")) {
                    // 体验版本
                    env = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                } else {
                    // 默认 0
                    env = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                }
            } else {
                // Defaults to "", which hasScheme rejects.
                scheme = channelArgs.optString("url", "");
            }
        }

        boolean isValid() {
            // All three of appId, ghId and path must be non-empty; only the OpenSDK branch checks
            // this.
            return ArrayUtils.allNotEmpty(appId, ghId, path);
        }

        boolean hasScheme() {
            return null != scheme && scheme.startsWith("weixin://");
        }

        @Override
        @NonNull
        public String toString() {
            return "MpArgs{" + "useOpenSDK=" + useOpenSdk + ", scheme='" + scheme + '\''
                    + ", path='" + path + '\'' + ", appId='" + appId + '\'' + ", ghId='"
                    + ghId + '\'' + ", env=" + env + '}';
        }
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject channelArgs,
                         ResultCallback4<PayResult> callback) {
        // The same code 3 data-error result is used when either mode's arguments fail validation.
        AlResult<PayResult> unknown = new AlResult<>(3, false,
                ResHelper.getStringId("m4399_ope_pay_status_failed_details_e_data"));

        MiniProgramArgs args = new MiniProgramArgs(channelArgs);
        if (args.useOpenSdk) {
            if (args.isValid()) {
                Logger2.debugValue("[recharge] recharge use OpenSDK....");
                launchMiniProgram(activity, args, callback);
            } else {
                callback.onResult(unknown);
            }
        } else {
            if (args.hasScheme()) {
                Logger2.debugValue("[recharge] recharge use scheme ....");
                openScheme(activity, args.scheme, callback);
            } else {
                callback.onResult(unknown);
            }
        }
    }

    void launchMiniProgram(Activity activity, MiniProgramArgs args, ResultCallback4<PayResult> callback) {
        Logger2.debugFormat("****** %s", args);
        // The API object is created with the appId from the server arguments, not a fixed one.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, args.appId);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // The mini program is addressed by ghId in userName, with the page given by path.
        req.userName = args.ghId;
        req.path = args.path;
        req.miniprogramType = args.env;
        api.sendReq(req);

        // finishPay runs right after the request is sent. It does not wait for any reply from
        // WeChat, and the return value of sendReq is not checked.
        finishPay(callback);
    }
}
