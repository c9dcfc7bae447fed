/*
 * Runs login through the game center app. startGameBox launches an activity there for a result,
 * passing the game's ids, device id, game key and current uid. onGameBoxResult reads the reply and
 * asks SdkFacade to load oauth info with the returned refresh token, gid and cloud ext. When the
 * server demands verification, a verify dialog runs and a passed check posts the refresh token
 * again, which can repeat until no check is needed. Success, verify failure, refresh failure and
 * cancel each pass a result to AccountLoginManager and finish the activity; other result codes are
 * only reported.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.StatKeyBuilder;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

class GameBoxOauth {
    static final String keyActionOauth = "LoginRelayFragment.KEY_ACTION_OAUTH";

    /**
     * Passed to startActivityForResult and matched in onGameBoxResult, which ignores results
     * carrying any other code.
     */
    private static final int requestCode = 520;

    /**
     * Stores the login type and cloud ext in Prefs before the network call, so they are written
     * whatever the oauth outcome, then starts the oauth request with the refresh token.
     */
    private void handleOauthIntent(Activity activity, Intent data) {
        String gid = "";
        // Reads the uid extra as a String and falls back to a long if that yields null or throws.
        // It stays "" when the extra is absent.
        if (data.hasExtra("uid")) {
            try {
                gid = data.getStringExtra("uid");
                if (gid == null) {
                    gid = String.valueOf(data.getLongExtra("uid", 0L));
                }
            } catch (Exception e) {
                gid = String.valueOf(data.getLongExtra("uid", 0L));
            }
        }
        String cloudExt = "";
        // cloudExt stays empty when the extra is absent, so Prefs and the request get "" in that
        // case.
        if (data.hasExtra("cloud_ext")) {
            cloudExt = data.getStringExtra("cloud_ext");
        }
        // There is no presence check here, so an absent account_type is stored as the null that
        // getStringExtra returns.
        Prefs.put("key_login_type", data.getStringExtra("account_type"));
        Prefs.put("key_cloud_ext", cloudExt);
        requestOauth(activity, data.getStringExtra("refresh_token"), gid, cloudExt);
    }

    /**
     * A successful reply goes to onOauthResult and a failure to reportRefreshFailure, the same
     * routing refreshOauth uses, so first and verified replies are handled alike.
     */
    private void requestOauth(final Activity activity, final String refreshToken, final String gid,
                              final String cloudExt) {
        // refresh
        SdkFacade.getInstance().loadOauthInfo(refreshToken, gid, cloudExt, new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    onOauthResult(activity, result, refreshToken, gid);
                } else {
                    reportRefreshFailure(activity, result);
                }
            }
        });
    }

    /**
     * A passed check re-requests with the same refresh token and gid, and that reply comes back
     * here, so verification can be asked more than once; a failed check ends the flow.
     */
    private void onOauthResult(final Activity activity, AlResult<OauthModel> result,
                               final String token, final String gid) {
        final OauthModel oauthModel = result.data();
        if (oauthModel.needVerify()) {
            new VerifyDialogFactory().show(activity, oauthModel.verifyModel, gid,
                    new ResultCallback4<RetValue>() {
                        @Override
                        public void onResult(AlResult<RetValue> result) {
                            if (result.success()) {
                                refreshOauth(activity, token, gid, result.data());
                            } else {
                                // Wraps the verify failure as an OauthModel result, the type
                                // AccountLoginManager receives.
                                finishOauth(activity, new AlResult<OauthModel>(result));
                            }
                        }
                    });
        } else {
            finishOauth(activity, result);
        }
    }

    /**
     * Posts the gid-based params plus the verify answer from retValue.jsonfy() under captcha,
     * together with the refresh token.
     */
    private void refreshOauth(final Activity activity, final String refreshToken, final String gid,
                              RetValue retValue) {
        ChainedMap<String, String> extraParams = SdkFacade.getInstance().getParams(gid)
                .chain("captcha", retValue.jsonfy())
                .chain("refresh_token", refreshToken);
        HttpRequestBuilder.post()
                .setUrl("https://api.sdk.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(extraParams)
                .executeAsync(OauthModel.class, new ResultCallback4<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            onOauthResult(activity, result, refreshToken, gid);
                        } else {
                            reportRefreshFailure(activity, result);
                        }
                    }
                });
    }

    /**
     * The login manager receives the result before the activity is finished.
     */
    private void finishOauth(Activity activity, AlResult<OauthModel> result) {
        AccountLoginManager.getInstance().onOauthResult(result);
        activity.finish();
    }

    /**
     * Reports with stage "refresh" and the game center version, then ends the flow with the failed
     * result just as finishOauth does.
     */
    private void reportRefreshFailure(Activity activity, AlResult<OauthModel> result) {
        new ErrorReporter()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .param("game_box_version", AppUtils.fetchGameCenterVersionName())
                .param("stage", "refresh")
                .report();
        AccountLoginManager.getInstance().onOauthResult(result);
        activity.finish();
    }

    void startGameBox(Fragment fragment, String intentName) {
        Intent intent = new Intent(intentName);
        // Setting the package means only the game center app can receive this action.
        intent.setPackage("com.m4399.gamecenter");

        SdkFacade sdkFacade = SdkFacade.getInstance();
        intent.putExtra("client_id", sdkFacade.getCachedData().game.clientId);
        intent.putExtra("game_id", sdkFacade.getCachedData().game.gameId);
        intent.putExtra("device_id", sdkFacade.getDeviceId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        intent.putExtra("channel", sdkFacade.getUdid());
        intent.putExtra("uid", sdkFacade.getUser().uid);

        intent.putExtra("intent_external_trace", new StatKeyBuilder()
                .appendSegment(ResHelper.getString(
                        ResHelper.getStringId("m4399_ope_game_box_from_login")))
                .build());

        Activity activity = fragment.getActivity();
        Logger2.debugFormat("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), intent.getExtras());
        // Launches only while the activity is alive; otherwise it just logs, and no result reaches
        // the login manager.
        if (PackageChecker.isActivityAlive(activity)) {
            try {
                fragment.startActivityForResult(intent, GameBoxOauth.requestCode);
                AppContext.Settings2 settings = AppContext.getSettings();
                // The transition animations from the AppContext settings apply to the switch into
                // the game center app.
                activity.overridePendingTransition(settings.enterAnim, settings.exitAnim);
            } catch (Exception e) {
                // A launch failure shows a toast and is reported with the intent and the caller's
                // class name; the flow gets no result from here.
                ToastUtils.show(ResHelper.getStringId("m4399_ope_game_box_start_error"));
                e.printStackTrace();
                new ErrorReporter()
                        .event("operate.gamebox.launch_app")
                        .intent(intent)
                        .error(e)
                        .source(activity.getClass().getSimpleName())
                        .report();
            }
        } else {
            Logger2.debugValue("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }

    /**
     * RESULT_OK with data continues the oauth; RESULT_CANCELED ends the flow with code 18 and the
     * user-cancelled message; any other code, and RESULT_OK with null data, are only reported with
     * stage "parse", and the activity stays open.
     */
    void onGameBoxResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger2.debugFormat("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode, null == data ? "empty intent" : String.valueOf(data.getExtras()));
        if (requestCode == GameBoxOauth.requestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The udid the game center returns replaces the SDK's one before the oauth request
                // starts.
                SdkFacade.getInstance().setUdid(data.getStringExtra("udid"));
                handleOauthIntent(activity, data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finishOauth(activity,
                        new AlResult<OauthModel>(18, false,
                                ResHelper.getStringId("m4399_ope_account_login_user_cancelled")));
            } else {
                new ErrorReporter()
                        .event("login.auth.refresh_token")
                        .intent(data)
                        .code(resultCode)
                        .param("game_box_version", AppUtils.fetchGameCenterVersionName())
                        .param("stage", "parse")
                        .report();
            }
        }
    }
}
