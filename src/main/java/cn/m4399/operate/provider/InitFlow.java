/*
 * Runs the SDK's startup configuration fetch and handles its failures with dialogs. start()
 * creates a ConfigFetchTask, which runs on the background executor and posts three requests in
 * order: conf-init, func-switch, then conf. It reports back through a main-thread Handler. Each
 * stage keeps its result, so a retry resumes at the first stage that has not yet succeeded. On
 * success the config is stored in initConfig and passed to the callback. A network error offers a
 * retry, gated by a connectivity check, plus cancel or quit. Any other error shows the server
 * message with a quit button.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.NetworkChecker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONObject;

public class InitFlow {
    /**
     * This is set only when a fetch succeeds and stays null until then.
     */
    ProviderConfig initConfig;
    ConfigFetchTask configTask;

    /**
     * This reuses the existing configTask, so calls after start(), such as retries, keep the stage
     * results already fetched. The result arrives on the main thread, which the dialogs require.
     */
    final void init(final Activity activity,
                    final ResultCallback4<ProviderConfig> callback) {
        configTask.execute(new ResultCallback4<ProviderConfig>() {
            @Override
            public void onResult(AlResult<ProviderConfig> res) {
                if (res.success()) {
                    initConfig = res.data();
                    callback.onResult(res);
                    return;
                }

                // Only network errors get a retry option. Other failures show the server's message
                // and offer quitting.
                if (res.isNetworkError()) {
                    showNetworkErrorDialog(activity, callback, res);
                } else {
                    showErrorDialog(activity, callback, res);
                }
            }
        });
    }

    private void showNetworkErrorDialog(final Activity activity,
                                        final ResultCallback4<ProviderConfig> callback,
                                        final AlResult<?> res) {
        AbsDialog.DialogParams params = new AbsDialog.DialogParams();
        params.negativeButton(ResHelper.getStringId("m4399_ope_retry"),
                              new RetryClickListener(this, activity, callback));
        // In cloud mode the second button cancels the dialog and reports a generic BAD result.
        // Otherwise it is a quit button that passes the original error to the caller, which
        // decides what to do next.
        boolean immersive = OperateCenter.getInstance().getConfig().isForCloud();
        if (immersive) {
            params.positiveButton(ResHelper.getStringId("m4399_action_cancel"),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.cancel();
                                   callback.onResult(new AlResult<ProviderConfig>(AlResult.BAD));
                               }
                           });
        } else {
            params.positiveButton(ResHelper.getStringId("m4399_ope_quit_game"),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   callback.onResult(new AlResult<ProviderConfig>(res));
                               }
                           });
        }

        new NetworkErrorDialog(activity, params).show();
    }

    private void showErrorDialog(final Activity activity,
                                 final ResultCallback4<ProviderConfig> callback,
                                 final AlResult<?> res) {
        new ConfirmDialog(activity,
                          new AbsDialog.DialogParams()
                                  .title(res.message())
                                  .negativeButton(ResHelper.getStringId("m4399_ope_quit_game"),
                                                  new DialogInterface.OnClickListener() {
                                                      @Override
                                                      public void onClick(DialogInterface dialog, int which) {
                                                          dialog.dismiss();
                                                          callback.onResult(new AlResult<ProviderConfig>(res));
                                                      }
                                                  })
        ).show();
    }

    /**
     * Each start() builds a new task, which discards the stage results of any earlier run.
     */
    public void start(Activity activity, ResultCallback4<ProviderConfig> callback) {
        configTask = new ConfigFetchTask();
        init(activity, callback);
    }

    class RetryClickListener implements DialogInterface.OnClickListener {
        final Activity activity;
        final ResultCallback4<ProviderConfig> callback;
        final InitFlow owner;

        RetryClickListener(InitFlow owner, Activity activity,
                           ResultCallback4<ProviderConfig> callback) {
            this.owner = owner;
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            // The retry proceeds only when the connectivity check succeeds. Otherwise the click
            // does nothing and this dialog stays open.
            NetworkChecker.check(new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> res) {
                    if (!res.success()) {
                        return;
                    }

                    owner.init(activity, new ResultCallback4<ProviderConfig>() {
                        @Override
                        public void onResult(AlResult<ProviderConfig> res) {
                            if (res.success()) {
                                // This wrapper also receives failures, chosen through the cancel
                                // or quit button of a later dialog that init shows. This dialog is
                                // dismissed here only on success.
                                dialog.dismiss();
                            }
                            callback.onResult(res);
                        }
                    });
                }
            });
        }
    }

    /**
     * Accepts a response only when it has code 200 and a non-empty "result". parse keeps the whole
     * response JSON, or an empty object when it is null, for applyFuncSwitch.
     */
    static class FuncSwitchParser implements ResponseParser {
        JSONObject result;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireNotEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }

            this.result = json;
        }
    }

    /**
     * conf-init needs only code 200. An "env_encrypt" of exactly 1 turns on encryption of device
     * bodies; any other value, or a missing key, leaves it off.
     */
    private static class ConfInitParser implements ResponseParser {
        boolean envEncrypt;
        JSONObject sdkCheck;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }

            this.envEncrypt = json.optInt("env_encrypt", 0) == 1;
            this.sdkCheck = json.optJSONObject("sdk_check");
        }

        /**
         * Returns an empty object when "sdk_check" was absent, so applySdkCheck never receives
         * null.
         */
        JSONObject getSdkCheck() {
            return sdkCheck != null ? sdkCheck : new JSONObject();
        }
    }

    private static class ConfigFetchTask implements Runnable {
        private static final String CONF_INIT_URL =
                "https://m.gameapi.example/openapiv2/conf-init.html";
        private static final String FUNC_SWITCH_URL =
                "https://m.gameapi.example/openapiv2/func-switch.html";
        private static final String CONF_URL =
                "https://m.gameapi.example/openapiv2/conf.html";

        /**
         * This Handler posts results to the main looper, while the requests themselves run on the
         * executor thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The request body is built when the task is created at start(). It uses
         * buildGameInfoJson, which does not depend on the encryption flag.
         */
        private final HttpRequestBuilder confInitRequest = HttpRequestBuilder.post()
                .setUrl(CONF_INIT_URL)
                .addBodyParam("data",
                              SdkFacade.getInstance().store.buildGameInfoJson());
        private final HttpRequestBuilder funcSwitchRequest = HttpRequestBuilder.post()
                .setUrl(FUNC_SWITCH_URL);
        private final HttpRequestBuilder confRequest = HttpRequestBuilder.post()
                .setUrl(CONF_URL);
        /**
         * These are the stage results. A non-null field means that stage succeeded and is skipped
         * when run() is called again.
         */
        ProviderConfig config;
        ConfInitParser confInitResult;
        FuncSwitchParser funcSwitchResult;

        private ResultCallback4<ProviderConfig> callback;

        private void notifyFailure(final AlResult<?> res) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new AlResult<ProviderConfig>(res));
                }
            });
        }

        private void notifySuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The func-switch data is applied on the main thread, just before the callback
                    // sees the config.
                    config.applyFuncSwitch(funcSwitchResult.result);
                    callback.onResult(new AlResult<>(AlResult.OK, config));
                }
            });
        }

        /**
         * Network errors and null results are not reported. Other failures are reported under
         * "init.config" with the request params, code and message.
         */
        private void logFailure(Map<String, String> op, AlResult<?> res) {
            if (null == res || res.isNetworkError()) {
                return;
            }

            new ErrorReporter().event("init.config").params(op)
                    .code(res.code())
                    .message(res.message())
                    .report();
        }

        /**
         * This must be called to start run(). The callback is replaced on every call, so each
         * retry's callback receives that retry's result.
         */
        void execute(ResultCallback4<ProviderConfig> callback) {
            this.callback = callback;

            AppContext.getExecutor().submit(this);
        }

        @Override
        public void run() {
            final DeviceProvider store = SdkFacade.getInstance().store;
            AlResult<?> res;

            // conf-init goes first because its env_encrypt flag decides whether the params built
            // next are encrypted.
            if (null == confInitResult) {
                res = confInitRequest.executeSync(ConfInitParser.class);
                if (!res.success()) {
                    notifyFailure(res);
                    return;
                }

                confInitResult = (ConfInitParser) res.data();
                // The flag is set before getDeviceParamsMap runs, so the very next body already
                // uses it.
                store.encryptEnabled = confInitResult.envEncrypt;
            }

            // The params are rebuilt on every run and shared by the two later requests. For
            // example, if func-switch failed on the first run, a retry skips conf-init and
            // re-sends func-switch, then conf, with a freshly built body.
            ChainedMap<String, String> params = store.getDeviceParamsMap();
            if (null == funcSwitchResult) {
                funcSwitchRequest.addBodyParams(params);
                res = funcSwitchRequest.executeSync(FuncSwitchParser.class);
                if (!res.success()) {
                    logFailure(params, res);
                    notifyFailure(res);
                    return;
                }

                funcSwitchResult = (FuncSwitchParser) res.data();
            }

            if (null == config) {
                confRequest.addBodyParams(params);
                res = confRequest.executeSync(ProviderConfig.class);
                if (!res.success()) {
                    logFailure(params, res);
                    notifyFailure(res);
                    return;
                }

                // sdk_check is applied as soon as conf succeeds, while the func-switch data waits
                // for notifySuccess.
                config = (ProviderConfig) res.data();
                config.applySdkCheck(confInitResult.getSdkCheck());
            }
            notifySuccess();
        }
    }
}
