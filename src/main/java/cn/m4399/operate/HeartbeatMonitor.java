/*
 * Starts the background reporting that runs on the SDK's TimeMachine, once per process. Every
 * TimeMachine action name, and a periodic heartbeat sent while the app is in the foreground, is
 * posted to the cached heartbeat URL. Server replies are passed to
 * AccountManager.handleStatusError. When enabled in config, a second timer posts an abnormal-login
 * check for a logged-in user. A 105 reply to that check shows a one-time kickoff dialog.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONObject;

class HeartbeatMonitor {
    private static final String HEARTBEAT_ACTION = "APP_HEARTBEAT";

    /**
     * Static, so a second instance's start also returns early.
     */
    private static boolean initialized;


    /**
     * Sends the action, the common parameters and the current user state. When the reply has JSON,
     * its code, msg and buttons go to handleStatusError.
     */
    private static void sendAction(String action) {
        ChainedMap<String, String> chained = SdkFacade.getInstance().getCommonParams();
        chained.put("action", action);
        chained.put("state", SdkFacade.getInstance().getUser().state);
        HttpRequestBuilder builder = HttpRequestBuilder.post()
                .setUrl(SdkFacade.getInstance().getCachedData().heartbeat.url)
                .addBodyParams(chained);
        ResultCallback4<ApiResponse> callback = new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                if (result.data() != null && result.data().getJson() != null) {
                    // Process status code.
                    AccountManager.handleStatusError(SdkFacade.getInstance().getActivity(),
                            result.code(),
                            result.data().getJson().optString("msg"),
                            result.data().getJson().optJSONArray("buttons"));
                }
            }
        };
        builder.executeAsync(ApiResponse.class, callback);
    }


    private SdkFacade providers() {
        return SdkFacade.getInstance();
    }


    private TimeMachine.ActionListener createActionListener() {
        return new TimeMachine.ActionListener() {
            @Override
            public void onAction(TimeMachine.Action action) {
                sendAction(action.name());
            }
        };
    }

    private TimeMachine.TimedTask createHeartbeatTicker(int threshold) {
        return new TimeMachine.TimedTask(threshold) {
            private long lastSent;

            @Override
            public void onTick(boolean foreground, long floatingSecs, long realSecs, long deltaSecs) {
                if (!foreground) {
                    return;
                }

                prevTime += deltaSecs;
                if (prevTime >= threshold) {
                    prevTime -= threshold;

                    long currentTime = System.currentTimeMillis();

                    // Wall-clock guard: beats must be at least threshold minus one seconds apart,
                    // for example 59000 ms for 60. lastSent starts at 0, so the first beat always
                    // passes.
                    if (currentTime - lastSent >= (threshold - 1L) * 1000L) {
                        sendAction(HEARTBEAT_ACTION);

                        lastSent = currentTime;
                        Logger2.infoValue("******> My heart beating...");
                    } else {
                        // On a failed guard, accumulated time is discarded rather than carried
                        // over, so the next beat needs a full threshold again.
                        prevTime = 0;
                        Logger2.debugFormat("======> Illegal condition: %s - %s < %s(secs)",
                                currentTime, lastSent, threshold);
                    }
                }
            }
        };
    }

    private TimeMachine.TimedTask createAbnormalCheckTicker(int threshold) {
        return new TimeMachine.TimedTask(threshold) {
            private static final String ABNORMAL_CHECK_URL = "https://api.example/openapiv2/oauth-abnormalCheck.html";
            private static final int ABNORMAL_CHECK_CODE = 105;

            private void requestCheck(String state) {
                HttpRequestBuilder builder = HttpRequestBuilder.post()
                        .setUrl(ABNORMAL_CHECK_URL)
                        .addBodyParams(providers().getCommonParams()
                                .chain("state", state)
                                .chain("source", Prefs.getString("key_login_type", "4399")));

                ResultCallback4<ApiResponse> abnormalCheckCallback = new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Only code 105 is handled; any other result is ignored.
                        if (result.code() != ABNORMAL_CHECK_CODE) {
                            return;
                        }

                        // Show dialog when abnormal login occurred.
                        JSONObject json = result.data().getJson();
                        if (json != null) {
                            KickoffDialog.showOnce(json.optString("content"),
                                    json.optString("btn_ok", ResHelper.getString(ResHelper.getStringId("m4399_action_confirm"))),
                                    json.optInt("time", 30));
                        }
                    }
                };

                builder.executeAsync(ApiResponse.class, abnormalCheckCallback);
            }

            @Override
            public void onTick(boolean foreground, long floatingSecs, long realSecs, long deltaSecs) {
                // Unlike the heartbeat, this timer counts background time too.
                prevTime += deltaSecs;
                if (prevTime >= threshold) {
                    prevTime -= threshold;

                    // Send out after user login.
                    UserModel user = providers().getUser();
                    // The check runs only for a valid user; a tick with no user still uses up the
                    // interval.
                    if (user.isValid()) {
                        requestCheck(user.state);
                    }
                }
            }
        };
    }

    void start() {
        if (initialized) {
            return;
        }
        // The flag is set before any setup, so a failure later in start is not retried by a later
        // call.
        initialized = true;

        ProviderConfig config = providers().getCachedData();
        TimeMachine timeMachine = providers().getTimeMachine();
        timeMachine.addActionListener(createActionListener());

        // Keep alive
        timeMachine.addTimeListener(createHeartbeatTicker(config.heartbeat.interval));

        // Detect operation abnormal
        ProviderConfig.AbnormalCheckSetting setting = config.abnormalCheck;
        if (setting.enabled) {
            timeMachine.addTimeListener(createAbnormalCheckTicker(setting.interval));
        }

        // Start to track status
        timeMachine.start();
    }

}
