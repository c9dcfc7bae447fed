/*
 * Drives the anti-addiction heartbeat. sendHeartbeat sends a GET with the user, game key, token
 * and the host's duration. It then applies the no-network retry rule, verifies an MD5 signature
 * when one is present, and passes the JSON to handleResponse. That method reports to the listener,
 * handleHeartbeatResult acts on the server code, and handleServerCode may open a configurable
 * retry dialog for codes outside 100 and 200–203. Failures go through notifyFailure, where a true
 * AntiBypass verdict becomes a 200 success. Token, flags, pending banner and counters persist
 * across calls; reset clears the session part.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.AntiBypass;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.NetworkChecker;
import cn.m4399.operate.NoticeModel;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.config.RetryDialogConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatManager {
    private static final String HEARTBEAT_URL = "https://apps.4399.com/online/heartbeat";

    private final OperateCallback host;

    /**
     * Read from cached config when the manager is built. handleHeartbeatResult replaces it with
     * any positive server interval that differs, after stopping the host.
     */
    int interval = getProvider().getCachedData().heartbeat.interval;

    /**
     * Set by the retry dialog's show listener and cleared in handleServerCode; ActivityWatcher
     * skips the relogin check while it is true.
     */
    boolean dialogShowing;
    /**
     * Empty means a first login for this user. dispatchPayload then holds back banners, and the
     * next token from the server triggers the upload of any stored duration.
     */
    private String token = "";
    /**
     * Stays -1 until isUserChanged sees a uid; getUid turns it into the preferences key for stored
     * duration.
     */
    private long lastUid = -1;
    private UserModel user;
    /**
     * user, useToken and listener are captured on each send, so the delayed network retry and the
     * dialog's retry button resend with the same arguments.
     */
    private boolean useToken;
    private ResultCallback4<PopupConfigResponse> listener;
    /**
     * Banner notice held back while another pop-up has the screen; submitPending delivers it and
     * clears it.
     */
    private NoticeModel pendingRecord;
    /**
     * Becomes true once a main, float, dialog, web or blocking pop-up has gone to the host. It
     * suppresses the banner and the relogin check until submitPending or reset clears it.
     */
    boolean handled;
    /**
     * Limits code 202 payload dispatch to once per session; only reset clears it.
     */
    private boolean alreadyHandled;

    /**
     * Counts consecutive responses seen without network and returns to 0 once one arrives with
     * network.
     */
    private int checkCount; // 获取网络状态检查次数
    /**
     * Counts failing codes toward retryDialog.maxCount and stops there; any accepted code resets
     * it to 0.
     */
    private int retryCount;

    ActivityLifecycleAdapter lifecycleCallback;
    String lastActivity = "";
    private DelayDismissDialog dialog;
    /**
     * Event name sent to ErrorReporter when the retry dialog opens; null means nothing is
     * reported.
     */
    private String errorCode;
    private String errorMessage;

    HeartbeatManager(OperateCallback callback) {
        this.host = callback;
    }

    /**
     * Entry point for every heartbeat. isRetry goes to host.setEnabled and is carried through to
     * the dialog. loginAgain makes failures open the retry dialog at once and report as a login
     * error. With no config the call fails without any request.
     */
    private void sendHeartbeat(UserModel user, boolean useToken, boolean isRetry,
                               boolean loginAgain, ResultCallback4<PopupConfigResponse> listener) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        int message;
        if (config == null) {
            errorCode = "fcm.error.config";
            message = ResHelper.getStringId("m4399_ope_request_error");
            notifyFailure(loginAgain, isRetry, message);
            return;
        }

        // Registers the activity watcher once, on the first send that has a config; the watcher
        // keeps the listener it was built with.
        registerLifecycle(listener);

        this.host.setEnabled(isRetry);
        this.user = user;
        this.useToken = useToken;
        this.listener = listener;

        HttpRequestBuilder.get()
            .setUrl(HEARTBEAT_URL)
            .addQueryParam("token", useToken ? token : "")
            .addQueryParam("gid", config.getGameKey())
            .addQueryParam("uid", user.uid)
            .addQueryParam("duration", host.getStatus() + "")
            .addQueryParam("version", "2")
            .addQueryParam("sdk_version", SdkFacade.getSdkVersion())
            .addQueryParam("ptid", getProvider().getCachedData().heartbeat.ptid)
            .addQueryParam("rich_text_tip", "1")
            .addQueryParam("device_model", DeviceInfo.model)
            .addQueryParam("access_token", user.accessToken)
            .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                @Override
                public void onResult(AlResult<HttpResponse> result) {
                    // Runs before the response is read. With no network the response is dropped,
                    // and either a delayed resend or a final failure takes over.
                    if (shouldRetry(isRetry)) {
                        return;
                    }
                    int msg;
                    HttpResponse response = result.data();
                    // 服务器问题 直接通知结束
                    if (response == null) {
                        errorCode = "fcm.error.retry.times";
                        msg = ResHelper.getStringId("m4399_ope_anti_result_failure");
                        notifyFailure(loginAgain, isRetry, msg);
                        return;
                    }

                    JSONObject data = response.getBodyJson();
                    if (data == null) {
                        errorCode = "fcm.error.retry.times";
                        msg = ResHelper.getStringId("m4399_ope_anti_result_failure");
                        notifyFailure(loginAgain, isRetry, msg);
                        return;
                    }

                    // A missing or empty sign takes the unsigned path, which succeeds only when
                    // the cached config does not require signing.
                    String sign = data.optString("sign");
                    if (TextUtils.isEmpty(sign)) {
                        handleUnsignedResult(data, loginAgain, isRetry, result);
                    } else {
                        verifySignedResult(response, data, loginAgain, isRetry, sign, result);
                    }
                }
            });
    }

    private void handleUnsignedResult(JSONObject data, boolean loginAgain, boolean isRetry,
                                      AlResult<HttpResponse> result) {
        if (getProvider().getCachedData().heartbeat.signRequired) {
            // 强制需要sign
            errorCode = "fcm.error.sign";
            errorMessage = "sign is empty";
            int msg = ResHelper.getStringId("m4399_ope_anti_result_failure");
            notifyFailure(loginAgain, isRetry, msg);
        } else {
            handleResponse(result.success(), isRetry, data);
        }
    }

    /**
     * Recomputes the signature over the raw body text rather than the parsed JSON. Line breaks and
     * tabs are stripped, the sign member is cut out and the configured secret is appended. The MD5
     * of that string must equal the sign value.
     */
    private void verifySignedResult(HttpResponse response, JSONObject data, boolean loginAgain,
                                    boolean isRetry, String sign,
                                    AlResult<HttpResponse> result) {
        int message;
        // 清除换行符和制表符
        String originJson = response.getBodyString()
            .replace("\r", "")
            .replaceAll("\n", "")
            .replaceAll("\t", "");
        // 截取 sign 字段，校验时从原文中去掉
        String signJson;
        // When sign is the first member, the cut runs from after the brace through the first
        // comma, so {"sign":"ab","code":200} becomes {"code":200}. Otherwise it runs from the
        // comma before "sign" through the quote closing the sign value, so
        // {"code":200,"sign":"ab"} also becomes {"code":200}.
        if (originJson.startsWith("{\"sign")) {
            signJson = originJson.substring(1, originJson.indexOf(",") + 1);
        } else {
            signJson = originJson.substring(
                originJson.indexOf(",\"sign"),
                originJson.indexOf(sign + "\"") + (sign + "\"").length());
        }
        String currentSign =
            Md5Util.stringMd5(
                originJson.replace(signJson, "") + getProvider().getCachedData().heartbeat.secret);
        if (sign.equals(currentSign)) {
            handleResponse(result.success(), isRetry, data);
        } else {
            errorCode = "fcm.error.sign";
            errorMessage = "sign is:" + sign + ";signJson is:" + originJson.replace(signJson, "");
            message = ResHelper.getStringId("m4399_ope_anti_result_failure");
            notifyFailure(loginAgain, isRetry, message);
        }
    }

    /**
     * Returns true when the response must be ignored: no network, maxRetries above 0 and
     * AntiBypass not active. Each such response raises checkCount. Past maxRetries the call fails
     * with loginAgain forced true and no report; before that it resends after retryDelay seconds.
     * With maxRetries 3, the fourth consecutive offline response gives up.
     */
    private boolean shouldRetry(boolean isRetry) {
        SdkFacade facade = getProvider();
        if (DeviceInfo.isNoNetwork()
            && facade.getCachedData().heartbeat.maxRetries > 0
            && !AntiBypass.isActive()) {
            checkCount++;
            if (checkCount > facade.getCachedData().heartbeat.maxRetries) {
                int message = ResHelper.getStringId("m4399_ope_request_error");
                errorCode = null; // 取消上报
                notifyFailure(true, isRetry, message);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The resend always passes loginAgain as false and reuses the stored user,
                        // useToken and listener; isRetry is the value captured from this call.
                        sendHeartbeat(user, useToken, isRetry, false, listener);
                    }
                }, facade.getCachedData().heartbeat.retryDelay * 1000L);
            }
            return true;
        }
        checkCount = 0;
        return false;
    }

    private void registerLifecycle(ResultCallback4<PopupConfigResponse> listener) {
        if (lifecycleCallback != null) {
            return;
        }
        Application application = getProvider().getActivity().getApplication();
        lifecycleCallback = new ActivityWatcher(this, listener);
        application.registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    /**
     * A missing code defaults to 3 and a missing message to "success". Without a result object the
     * outcome rests on AntiBypass: true reports 200 with an empty response, and false reports the
     * server code as a failure. Neither branch runs handleHeartbeatResult or handleServerCode.
     */
    private void handleResponse(boolean isSuccess,
                                boolean isRetry,
                                JSONObject jsonObject) {
        // 处理反沉迷得响应
        final PopupConfigResponse response = new PopupConfigResponse();
        final JSONObject data = jsonObject.optJSONObject("result");
        final String message = jsonObject.optString("message", "success");
        final int code = jsonObject.optInt("code", 3);
        // 重要信息缺失：检查通过时将数据作为code200的数据回调
        if (data == null) {
            AntiBypass.check(new ResultCallback4<Boolean>() {
                @Override
                public void onResult(AlResult<Boolean> alResult) {
                    AlResult<PopupConfigResponse> result;
                    if (alResult.data()) {
                        result = new AlResult<>(200, true, message, response);
                    } else {
                        result = new AlResult<>(code, false, message);
                    }
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
            return;
        }
        response.parse(data); // 解析响应的关键数据
        // The server code and message go into the result together with the parsed payload.
        final AlResult<PopupConfigResponse> result =
            new AlResult<>(new AlResult<>(code, isSuccess, message), response);

        if (listener != null) {
            listener.onResult(result);
        }
        handleHeartbeatResult(result);
        // loginAgain is false here, so a failing server code opens the retry dialog only once
        // retryCount reaches the configured maximum.
        handleServerCode(false, isRetry, code);
    }

    /**
     * Failure path for missing config, no network, and unreadable or badly signed bodies. When
     * AntiBypass reports true, the listener gets a 200 success with an empty response and no
     * dialog logic runs. Otherwise it gets code 3, which handleServerCode counts as failing.
     */
    private void notifyFailure(boolean loginAgain, boolean isRetry, int message) {
        AntiBypass.check(new ResultCallback4<Boolean>() {
            @Override
            public void onResult(AlResult<Boolean> alResult) {
                if (alResult.data()) {
                    if (listener != null) {
                        listener.onResult(
                            new AlResult<>(200, true, "success", new PopupConfigResponse()));
                    }
                    return;
                }
                AlResult<PopupConfigResponse> result = new AlResult<>(3, false, message);
                if (listener != null) {
                    listener.onResult(result);
                }
                handleServerCode(loginAgain, isRetry, result.code());
            }
        });
    }

    /**
     * Routes pop-ups to host callbacks. On a first login (empty token) with a banner plus some
     * other pop-up, only the highest-ranked of main, float, dialog, web and notice is shown, and
     * the banner waits in pendingRecord. For example, with floatPopup and bannerPopup,
     * onOrderResult runs, handled becomes true and onFinish follows. Otherwise every present
     * pop-up is shown.
     */
    private void dispatchPayload(PopupConfigResponse response) {
        // 公告的展示时机优先级
        if ((response.mainPopup != null
            || response.floatPopup != null
            || response.dialogPopup != null
            || response.noticePopup != null
            || response.webPopup != null)
            && response.bannerPopup != null
            && token.isEmpty()) {
            //刚登录不显示公告
            // 可以显示其他消息的：此时有弹窗消息
            pendingRecord = response.bannerPopup;

            if (response.mainPopup != null) {
                handled = true;
                host.onAccountResult(response.mainPopup, response.popups);
            } else if (response.floatPopup != null) {
                handled = true;
                host.onOrderResult(response.floatPopup, response.popups);
            } else if (response.dialogPopup != null) {
                handled = true;
                host.onPayResult(response.dialogPopup, response.popups);
            } else if (response.webPopup != null) {
                handled = true;
                host.onDetailResult(response.webPopup, response.popups);
            } else {
                // Notice pop-ups do not set handled.
                host.onEventResult(response.noticePopup, response.popups);
            }

            //无弹窗等不操作，直接返回成功
            if (response.noticePopup == null) {
                // onFinish is called here unless a notice pop-up is being shown.
                notifyFinished();
            }

        } else {
            //可显示公告
            if (response.mainPopup != null) {
                handled = true;
                host.onAccountResult(response.mainPopup, response.popups);
            }
            if (response.floatPopup != null) {
                handled = true;
                host.onOrderResult(response.floatPopup, response.popups);
            }
            if (response.dialogPopup != null) {
                handled = true;
                host.onPayResult(response.dialogPopup, response.popups);
            }
            if (response.webPopup != null) {
                handled = true;
                host.onDetailResult(response.webPopup, response.popups);
            }
            if (response.activityPopup != null) {
                host.onBriefResult(response.activityPopup, response.popups);
            }

            if (response.noticePopup == null) {
                notifyFinished();
            } else {
                host.onEventResult(response.noticePopup, response.popups);
            }

            // 显示过开启限制的弹窗后，不显示公告
            if (handled) {
                pendingRecord = response.bannerPopup;
            } else {
                if (response.bannerPopup != null) {
                    host.onProfileResult(response.bannerPopup, response.popups);
                }
            }
        }
    }

    /**
     * Uploads a locally stored duration as a separate heartbeat request, without the rich-text and
     * device parameters. When any result comes back, success or not, the stored value for this uid
     * is set to 0.
     */
    private void reportDuration(int duration) {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) return;

        HttpRequestBuilder.get()
            .setUrl(HEARTBEAT_URL)
            .addQueryParam("token", token)
            .addQueryParam("gid", config.getGameKey())
            .addQueryParam("uid", user.uid)
            .addQueryParam("duration", duration + "")
            .addQueryParam("version", "2")
            .addQueryParam("sdk_version", SdkFacade.getSdkVersion())
            .addQueryParam("ptid", getProvider().getCachedData().heartbeat.ptid)
            .addQueryParam("access_token", user.accessToken)
            .executeAsync(PopupConfigResponse.class, new ResultCallback4<PopupConfigResponse>() {
                @Override
                public void onResult(AlResult<PopupConfigResponse> alResult) {
                    PrefsHelper.putInt(getUid(), 0);
                }
            });
    }

    // 处理心跳请求得到的错误码
    private void handleHeartbeatResult(AlResult<PopupConfigResponse> result) {
        PopupConfigResponse response = result.data();
        // A non-empty token in the payload starts the one-time upload of the stored duration, then
        // becomes the token for later sends.
        if (response != null && !TextUtils.isEmpty(response.token)) {
            // 上传储存的时间
            int last = PrefsHelper.getInt(getUid());
            // 第一次登录【本地无token】，有本地记时并上传
            if (TextUtils.isEmpty(token) && last > 0) {
                reportDuration(last);
            }
            token = response.token;
        }
        // 切换间隔
        if (response != null && response.interval > 0 && response.interval != this.interval) {
            Logger2.infoFormat("interval update =%s", this.interval);
            // The host is stopped before the new interval is stored; the log prints the old value.
            host.onStop();
            this.interval = response.interval;
        }
        // 200 and 100 just finish, and 100 also restarts the anti-fraud watch. 201 dispatches
        // pop-ups, and 203 dispatches them and starts the host. 202 shows a blocking main pop-up
        // on its own, or otherwise dispatches once per session. 401 shows a quit dialog and stops
        // anti-fraud, and 402 clears the token so the next send acts as a first login. Any other
        // code falls to default.
        switch (result.code()) {
            case 200: // 心跳正常
                notifyFinished();
                break;
            case 201:
                if (response == null) {
                    notifyFinished();
                    return;
                }
                dispatchPayload(response);
                break;
            case 202:
                if (response == null) {
                    notifyFinished();
                    break;
                }
                // 高优先级弹窗占屏，不处理其他信息
                if (response.mainPopup != null && response.mainPopup.blocking) {
                    // onReset runs before the pop-up is shown, and handled stays true, so the
                    // banner and the relogin check stay suppressed.
                    host.onReset();
                    host.onAccountResult(response.mainPopup, response.popups);
                    handled = true;
                    notifyFinished();

                    break;
                }
                if (!alreadyHandled) {
                    // An offline pop-up is passed on only together with its countdown.
                    if (response.offlinePopup != null && response.countdown != null) {
                        host.onRequestResult(response.offlinePopup, response.popups,
                            response.countdown, response.time);
                    }
                    dispatchPayload(response);
                    alreadyHandled = true;
                }
                break;
            case 203:
                if (response == null) {
                    notifyFinished();
                    return;
                }
                dispatchPayload(response);
                host.onStart();
                break;
            default:
                break;
            case 100:
                notifyFinished();
                getProvider().getAntiFraud().restartWatch(false);
                break;
            case 401:
                new ConfirmDialog(getProvider().getActivity(),
                    new AbsDialog.DialogParams()
                        .message(ResHelper.getStringId("m4399_ope_warning"))
                        .negativeButton(
                            ResHelper.getStringId("m4399_ope_quit_game"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.exitApp(getProvider().getActivity());
                                }
                            }),
                    ResHelper.getStringId("m4399_ope_anti_params_error")
                ).show();
                getProvider().getAntiFraud().stop();
                break;
            case 402:
                token = ""; // 重新走第一次登陆逻辑
                break;
        }
        // Every path that gets here zeroes the stored duration; the early returns for 201 and 203
        // without a payload skip it.
        PrefsHelper.putInt(getUid(), 0);
    }

    /**
     * Closes any open retry dialog first; the close itself is delayed 800 ms, but dialogShowing
     * drops at once. Codes 100 and 200–203 count as accepted and clear retryCount. Any other code,
     * including 401, 402 and the failure code 3, goes to showAntiDialog.
     */
    private void handleServerCode(boolean loginAgain, boolean isRetry, int code) {
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }

        if (code != 100
            && code != 200
            && code != 201
            && code != 202
            && code != 203) {
            showAntiDialog(loginAgain, isRetry);
        } else {
            retryCount = 0;
        }
    }

    /**
     * With the retry dialog disabled, the session is cleared and nothing is shown. Otherwise
     * retryCount rises toward maxCount, and the dialog appears on a loginAgain failure or once the
     * count sits at maxCount. With maxCount 3, the first two failures stay silent, and the third
     * and later ones show the dialog.
     */
    private void showAntiDialog(boolean isLoginAgain, boolean isRetry) {
        RetryDialogConfig retryConfig = getProvider().getCachedData().retryDialog;
        if (!retryConfig.enabled) {
            AccountResultChecks.clearSession();
            return;
        }
        // 累加弹窗次数
        if (retryCount < getProvider().getCachedData().retryDialog.maxCount) {
            retryCount++;
        }
        if (!isLoginAgain && retryCount != retryConfig.maxCount) {
            return;
        }
        // 展示按钮
        RetryDialogConfig.Button[] buttons = retryConfig.buttons;
        // With no button array, the dialog gets no labels or events; an empty array shows nothing.
        if (buttons == null) {
            createAntiDialog(isLoginAgain, isRetry, null, null, null, null);
            return;
        }
        String leftBtn = null;
        String leftBtnEvent = null;
        String rightBtn = null;
        String rightBtnEvent = null;
        // The first entry becomes the positive (left) button and the second the negative (right)
        // one; entries after the second are ignored.
        if (buttons.length > 1) {
            RetryDialogConfig.Button button0 = buttons[0];
            RetryDialogConfig.Button button1 = buttons[1];
            if (button0 != null) {
                leftBtn = button0.text;
                leftBtnEvent = button0.event;
            }
            if (button1 != null) {
                rightBtn = button1.text;
                rightBtnEvent = button1.event;
            }
            createAntiDialog(isLoginAgain, isRetry, leftBtn, rightBtn, leftBtnEvent,
                rightBtnEvent);
        } else if (buttons.length > 0) {
            RetryDialogConfig.Button button0 = buttons[0];
            if (button0 != null) {
                leftBtn = button0.text;
                leftBtnEvent = button0.event;
            }
            createAntiDialog(isLoginAgain, isRetry, leftBtn, null, leftBtnEvent, null);
        }
    }

    /**
     * The message argument is the left button's label and negativeMsg the right's; the body passed
     * to the dialog is retryConfig.message.
     */
    private void createAntiDialog(final boolean isLoginAgain, final boolean isRetry,
                                  String message, String negativeMsg,
                                  final String leftEvent, final String rightEvent) {
        final RetryDialogConfig retryConfig = getProvider().getCachedData().retryDialog;

        NetworkChecker.reset();

        dialog = new DelayDismissDialog(getProvider().getActivity(),
            new AbsDialog.DialogParams()
                .title(retryConfig.title)
                .positiveButton(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDialogButton(isLoginAgain, isRetry, leftEvent, dialog);
                    }
                })
                .negativeButton(negativeMsg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDialogButton(isLoginAgain, isRetry, rightEvent, dialog);
                        }
                    })
            , retryConfig.message);

        // dialogShowing becomes true only once the dialog is actually on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });

        dialog.show();

        // Reports only when errorCode is set; the no-network give-up clears it. A loginAgain
        // failure is reported under the login event, and signature errors also carry the
        // description.
        ErrorReporter errorReporter = new ErrorReporter();
        if (errorCode != null) {
            errorReporter.event(isLoginAgain ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                errorReporter.param("signDescription", errorMessage);
            }
            errorReporter.report();
        }

    }

    /**
     * Button events come from config. kill_process stops anti-fraud and exits the app, and
     * exit_popup only closes the dialog. retry resends with the original flags once NetworkChecker
     * succeeds, leaving the dialog for handleServerCode to close. Other events do nothing.
     */
    private void onDialogButton(boolean isLoginAgain, boolean isRetry, String event,
                                DialogInterface dialog) {
        switch (event) {
            case "kill_process":
                // 退出进程
                getProvider().getAntiFraud().stop();
                AppUtils.exitApp(getProvider().getActivity());
                break;
            case "exit_popup":
                // 仅关闭弹窗
                dialog.dismiss();
                break;
            case "retry":
                // 重试
                NetworkChecker.check(new ResultCallback4<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        if (result.success()) {
                            sendHeartbeat(user, useToken, isRetry, isLoginAgain, listener);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    private void notifyFinished() {
        host.onFinish();
    }

    final SdkFacade getProvider() {
        return SdkFacade.getInstance();
    }

    /**
     * Token-based heartbeat for the current user with no listener, so the results only drive host
     * callbacks and dialogs.
     */
    void refreshLogin() {
        sendHeartbeat(getProvider().getUser(), true, false, false, null);
    }

    /**
     * The isRetry argument lands in sendHeartbeat's loginAgain slot, and sendHeartbeat's own
     * isRetry is false.
     */
    void loginWithFlags(UserModel user, boolean useToken, boolean isRetry,
                        ResultCallback4<PopupConfigResponse> listener) {
        sendHeartbeat(user, useToken, false, isRetry, listener);
    }

    /**
     * Sends without the token, in first-login form, with isRetry and loginAgain both true.
     */
    void loginWithCallback(UserModel user, ResultCallback4<PopupConfigResponse> listener) {
        sendHeartbeat(user, false, true, true, listener);
    }

    /**
     * Remembers a changed uid and clears the token so the next heartbeat starts as a first login;
     * an empty uid counts as no change. The uid must parse as a long, or Long.parseLong throws.
     */
    boolean isUserChanged() {
        String uid = getProvider().getUser().uid;
        Logger2.infoFormat("olduid=%s,newUID=%s", lastUid, uid);

        if (TextUtils.isEmpty(uid)) {
            return false;
        }

        long uidLong = Long.parseLong(uid);
        if (lastUid != uidLong) {
            lastUid = uidLong;
            // 保证下一次心跳丢弃掉旧的token
            token = "";
            return true;
        }
        return false;
    }

    /**
     * Clears handled and gives the host any held banner, paired with the supplied map instead of
     * the response's popups.
     */
    void submitPending(Map<String, Object> obj) {
        handled = false;
        if (pendingRecord != null) {
            host.onProfileResult(pendingRecord, obj);
        }

        pendingRecord = null;
    }

    /**
     * Clears the per-user session state; interval, retry counters, dialog state and lastActivity
     * are kept.
     */
    void reset() {
        token = "";
        lastUid = -1;
        handled = false;
        pendingRecord = null;
        alreadyHandled = false;
    }

    /**
     * Preferences key for the stored duration: uid 12345 gives "12345", and before any user it is
     * "-1".
     */
    String getUid() {
        return String.valueOf(lastUid);
    }

    /**
     * 关闭时增加延时
     */
    private static class DelayDismissDialog extends ConfirmDialog {

        public DelayDismissDialog(Activity activity, AbsDialog.DialogParams params,
                                  CharSequence title) {
            super(activity, params, title);
        }

        @Override
        public void dismiss() {
            // Every dismiss, including the exit_popup button, waits 800 ms before closing. new
            // Handler() binds to the calling thread's Looper, so the caller needs one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayDismissDialog.super.dismiss();
                }
            }, 800);

        }
    }
}
