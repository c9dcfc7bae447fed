/*
 * Routes server-described actions to Android behaviour. An ActionInfo is either fetched by key
 * from the enter-index endpoint or supplied by the caller, stored in the static currentInfo, and
 * then dispatchLaunch switches on its action type on the UI thread to open a web page, a view
 * intent, a download, an app intent, a toast or a popup. When an app or box intent cannot be
 * resolved, the fallback type and args of the same currentInfo are dispatched instead, and
 * intentUnsupported carries that fact into the download path. The static fields resultCode,
 * fromUiThread, currentInfo, intentUnsupported and externalTrace are shared by all calls, so
 * overlapping launches see each other's values. Two jump helpers open other apps by component or
 * URI scheme and send a stats event, and compareVersion orders dotted numeric version strings.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Method;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionRouter {
    private static final String ENTER_INDEX_URL = "https://m.openapi.example/openapiv2/enter-index.html";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    /**
     * Set only by parseRuntime; while true, both jump methods show a toast and return before doing
     * anything else.
     */
    private static boolean cloudNotSupported;

    static int resultCode; // Code returned to the caller for the last dispatched action.
    static boolean fromUiThread; // Set by launchFromUi, cleared by the other launch methods.
    static ActionInfo currentInfo;
    /**
     * True after an app or box intent failed to resolve and its fallback was dispatched; while it
     * is true, downloadApk skips its early return for an installed package, so a fallback download
     * still proceeds.
     */
    private static boolean intentUnsupported;
    /**
     * Last intent_external_trace read from an app or box action's extra object, used by
     * reportTrace and showDownloadPrompt when their param has no trace of its own. It starts empty
     * and is overwritten with an empty string when an extra object lacks the key.
     */
    private static String externalTrace = "";

    /**
     * Shows a progress dialog on the provider's activity, posts the SDK common parameters plus key
     * to the enter-index endpoint, and reports through taskListener: code 0 after storing the
     * parsed ActionInfo in currentInfo, or code 3 on failure. Only that stored info lets a later
     * launchByKey with the same key dispatch.
     */
    public static void fetchActionInfo(String key, final OpeResultListener taskListener) {
        final ProgressDialog dialog =
                ProgressDialog.show(getProvider().getActivity(), ResHelper.getStringId("m4399_ope_loading"));

        ChainedMap<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("key", key);

        HttpRequestBuilder.post()
                .setUrl(ENTER_INDEX_URL)
                .addBodyParams(params)
                .executeAsync(
                        ActionInfo.class,
                        new ResultCallback4<ActionInfo>() {
                            @Override
                            public void onResult(AlResult<ActionInfo> result) {
                                // Dismissed before either branch so the dialog goes away on
                                // success and failure alike.
                                dialog.dismiss();
                                if (result.success()) {
                                    currentInfo = result.data();
                                    taskListener.onResult(0, result.message());
                                } else {
                                    // Only network failures are toasted; other failures reach the
                                    // listener with their message and no toast.
                                    if (result.isNetworkError()) {
                                        ToastUtils.show(result.message());
                                    }
                                    taskListener.onResult(3, result.message());
                                }
                            }
                        });
    }

    /**
     * To launch action by key
     *
     * @param key    The key obtained by successfully requesting {@link #fetchActionInfo(String,
     *               OpeResultListener)}.
     * @param intent Optional, provide an {@link Intent} if you launch an app via your custom
     *               {@link Intent} with extra data. Otherwise, a new Intent is used.
     * @return Int code indicating that the action is performed.
     */
    public static int launchByKey(String key, Intent intent) {
        // 37 is what a key that does not match currentInfo returns; dispatchLaunch overwrites it
        // for recognised action types.
        resultCode = 37;
        // Cleared so downloadAndInstall uses the action's own url rather than
        // FallbackArgsFetcher's cached one, and the download case does not fetch fallback args.
        fromUiThread = false;

        if (intent == null) {
            intent = new Intent();
        }

        // Requires a prior successful fetchActionInfo for this exact key. Example: currentInfo.key
        // "a1" with key "a2" returns 37 without dispatching.
        if (currentInfo != null && key.equals(currentInfo.key)) {
            return dispatchLaunch(getProvider().getActivity(), intent, currentInfo.actionType,
                    currentInfo.actionArgs);
        }
        return resultCode;
    }

    /**
     * To launch the action directly without preceding {@link #fetchActionInfo(String,
     * OpeResultListener)}
     * performed.
     *
     * @param activity Any alive activity for dispatching the action.
     * @param info     For holding the description of a specific action to be performed, a valid
     *                 {@link ActionInfo} parsed by {@link ActionInfo#parse(JSONObject)}.
     * @return Int code indicating that the action is performed.
     */
    public static int launchAction(@NonNull Activity activity, @NonNull ActionInfo info) {
        // Replaces the shared info, so a later launchByKey compares against this info's key.
        currentInfo = info;
        fromUiThread = false;

        Intent intent = new Intent();
        return dispatchLaunch(activity, intent, currentInfo.actionType, currentInfo.actionArgs);
    }

    /**
     * To launch the action on the UI thread after fetching the fallback arguments.
     *
     * @param activity This load only takes effect while the activity is alive.
     * @param info     For holding the description of a specific action to be performed, a valid
     *                 {@link ActionInfo} parsed by {@link ActionInfo#parse(JSONObject)}.
     */
    public static void launchFromUi(final Activity activity, ActionInfo info) {
        currentInfo = info;
        // Set so that a download action without args fetches them first, and downloadAndInstall
        // prefers a url from FallbackArgsFetcher.cachedArgs.
        fromUiThread = true;

        // When the activity is no longer alive, nothing is posted and no fetch is made.
        if (PackageChecker.isActivityAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fetch result itself is not read here; the dispatch uses currentInfo's
                    // own type and args once the callback fires.
                    FallbackArgsFetcher.fetchFallbackArgs(new ResultCallback4<JSONObject>() {
                        @Override
                        public void onResult(AlResult<JSONObject> result) {
                            dispatchLaunch(activity, new Intent(), currentInfo.actionType,
                                    currentInfo.actionArgs);
                        }
                    });
                }
            });
        }
    }

    // Jumping to other platforms is not supported in the cloud ("yun") runtime.
    public static void parseRuntime(JSONObject response) {
        // An absent runtime key yields an empty string, which clears the flag; example:
        // {"runtime":"yun"} sets it, {"runtime":"app"} clears it.
        cloudNotSupported = "yun".equals(response.optString("runtime"));
    }

    /**
     * Jump to Wechat
     */
    public static void jumpToWechat(
            final Activity activity, String search,
            final OpeResultListener taskListener) {
        if (cloudNotSupported) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        // Built before the branch so the delayed jump and the stats event share it; only the
        // not-installed branch adds jumpResult failed.
        final JSONObject payload = new JSONObject();
        try {
            payload.put(
                    "jumpPlatform",
                    ResHelper.getString(ResHelper.getStringId("m4399_record_publish_wechat")));

            if (PackageChecker.isWechatInstalled()) {
                // The search text is put on the clipboard and a long toast is shown before the
                // other app is opened.
                ClipboardManager copy = (ClipboardManager) activity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                copy.setText(search);
                Toast.makeText(
                        activity,
                        ResHelper.getStringId("m4399_ope_action_toast_copy_search"),
                        Toast.LENGTH_LONG).show();

                // The jump runs 1000 ms later on the main looper, after this method has returned
                // and the stats event has been sent; awaitJumpResult is registered just before
                // startActivity.
                new Handler(Looper.getMainLooper())
                        .postDelayed(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        ProtocolHelper.awaitJumpResult(activity, taskListener, payload);

                                        // Targets the other app's launcher activity by explicit
                                        // component and starts it in a new task.
                                        Intent launchIntent =
                                                new Intent(Intent.ACTION_VIEW)
                                                        .addCategory(Intent.CATEGORY_LAUNCHER)
                                                        .addFlags(
                                                                Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        .setComponent(
                                                                new ComponentName(
                                                                        "com.tencent.mm",
                                                                        "com.tencent.mm.ui.LauncherUI"));

                                        activity.startActivity(launchIntent);
                                    }
                                },
                                1000);
            } else {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_action_toast_wechat_install"));
                // Reported as code 3, the same code the exception handler below uses.
                taskListener.onResult(3, "wechat not installed");
                payload.put("jumpResult", "failed");
            }
            // Sent in both branches with event id 203 and the payload as a JSON string; in the
            // installed branch it goes out before the delayed jump runs.
            StatsReporter.reportEvent(203, payload.toString());

        } catch (Exception e) {
            // A JSONException from put or a failure while getting or using the clipboard lands
            // here; the listener receives code 3 and the exception message, which may be null.
            e.printStackTrace();
            taskListener.onResult(3, e.getMessage());
        }
    }

    /**
     * Jump to weibo
     *
     * @param activity  The activity passed by you.
     * @param weiboId   The weibo user id that will be visited.
     * @param listener  The listener that receives the result of the jump.
     */
    public static void jumpToWeibo(
            Activity activity, String weiboId, OpeResultListener listener) {
        if (cloudNotSupported) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_action_toast_cloud_not_support"));
            return;
        }

        final JSONObject payload = new JSONObject();
        try {
            payload.put(
                    "jumpPlatform",
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_action_name_weibo")));

            // Unlike the other jump, this one starts at once: the listener is registered with
            // awaitJumpResult, then a view intent on the app's URI scheme carries weiboId as the
            // uid query value.
            if (PackageChecker.isPackageInstalled(WEIBO_PACKAGE)) {
                ProtocolHelper.awaitJumpResult(activity, listener, payload);

                Intent jump = new Intent(Intent.ACTION_VIEW);
                jump.setData(Uri.parse("sinaweibo://userinfo?uid=" + weiboId));
                activity.startActivity(jump);
            } else {
                ToastUtils.show(ResHelper.getStringId("m4399_ope_action_toast_weibo_install"));
                listener.onResult(3, "weibo client not installed");
                payload.put("jumpResult", "failed");
            }
            // Same event id and payload handling as the other jump.
            StatsReporter.reportEvent(203, payload.toString());

        } catch (Exception e) {
            e.printStackTrace();
            listener.onResult(3, e.getMessage());
        }
    }

    /**
     * Runs the action for actionType on the UI thread and returns resultCode as that action set
     * it: 32 inner link, 33 outer link, 34 download, 35 popup, 36 toast, or 31 from
     * startActivitySafely for app and box. Each branch except app and box sends its own stats
     * event with the raw info JSON plus a trace event. It reads currentInfo.rawJson, so
     * currentInfo must be non-null; the fallback path re-enters this method with the fallback
     * type.
     */
    private static int dispatchLaunch(
            final Activity activity, final Intent intent, final String actionType,
            final JSONObject param) {
        // Captured before posting so the stats events carry the info that was current at call
        // time.
        final String actionInfo = currentInfo.rawJson;

        activity.runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        // A null actionType throws in the switch; an empty one, as optString gives
                        // for a missing key, falls to default.
                        switch (actionType) {
                            case "inner_link":
                                resultCode = 32;
                                openInnerLink(activity, param);
                                StatsReporter.reportEvent(46, actionInfo);
                                reportTrace(actionType, param);
                                break;
                            case "outer_link":
                                resultCode = 33;
                                intent.setAction(Intent.ACTION_VIEW);
                                // A missing url gives an empty string to Uri.parse; param must be
                                // non-null for this branch.
                                intent.setData(Uri.parse(param.optString("url")));
                                activity.startActivity(intent);
                                StatsReporter.reportEvent(47, actionInfo);
                                reportTrace(actionType, param);
                                break;
                            case "download":
                                resultCode = 34;
                                // Only a launch through launchFromUi with no args takes this path;
                                // its stats event carries no info JSON, and downloadApk gets
                                // statable false, so the download prompt reports 196 instead of
                                // 198 on confirm.
                                if (fromUiThread && param == null) {
                                    // Launched from launchFromUi without args: fetch them first.
                                    FallbackArgsFetcher
                                            .fetchFallbackArgs(new ResultCallback4<JSONObject>() {
                                                @Override
                                                public void onResult(AlResult<JSONObject> result) {
                                                    // Nothing happens when the fetch yields no data.
                                                    if (result.data() != null) {
                                                        downloadApk(activity, result.data(), false);
                                                        StatsReporter.report(48);
                                                    }
                                                }
                                            });
                                } else {
                                    downloadApk(activity, param, true);
                                    StatsReporter.reportEvent(
                                            48, actionInfo);
                                }
                                reportTrace(actionType, param);
                                break;
                            case "app":
                            case "box":
                                // No resultCode or stats here: launchIntentFromInfo either starts
                                // the intent, where startActivitySafely sets 31 and reports, or
                                // dispatches the fallback type, whose branch sets its own code.
                                launchIntentFromInfo(activity, intent, param, actionType);
                                break;
                            case "toast":
                                resultCode = 36;
                                ToastUtils.show(param.optString("prompt"));
                                StatsReporter.reportEvent(50, actionInfo);
                                reportTrace(actionType, param);
                                break;
                            case "popup":
                                resultCode = 35;
                                openPopup(activity, param);
                                StatsReporter.reportEvent(49, actionInfo);
                                reportTrace(actionType, param);
                                break;
                            // Unknown types do nothing and leave resultCode as it was.
                            default:
                                break;
                        }
                    }
                });

        // On the main thread runOnUiThread ran the action inline, so resultCode is already set.
        // From another thread the action was only queued; a second Runnable posted to the same
        // main queue runs after it, so awaiting its latch means the action has finished. Example:
        // from a worker thread with outer_link, the return is 33 and not the previous code.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Wait until the posted action has run so the returned code matches it.
            final CountDownLatch done = new CountDownLatch(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            try {
                done.await();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and whatever resultCode holds at that moment
                // is returned, possibly before the action ran.
                Thread.currentThread().interrupt();
            }
        }
        return resultCode;
    }

    /**
     * Builds the intent from the args: action, optional package and data URI, and typed extras.
     * Box actions also get a fixed package plus account and client id extras, and require that
     * package's installed version to be non-empty and at least min_box_version. If the intent
     * cannot resolve or that check fails, the fallback type and args are dispatched instead;
     * otherwise the intent is started.
     */
    private static void launchIntentFromInfo(
            Activity activity, Intent intent, JSONObject param, String actionType) {
        // param must be non-null; a missing action key sets an empty action.
        intent.setAction(param.optString("action"));
        if (!TextUtils.isEmpty(param.optString("package"))) {
            intent.setPackage(param.optString("package"));
        }
        String uriData = param.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }

        JSONObject extra = param.optJSONObject("extra");
        if (extra != null) {
            // JSON ints and booleans become int and boolean extras; every other value, including
            // longs, doubles and nested objects, is put as its string form. Example:
            // {"level":3,"vip":true,"id":"x"} gives int 3, boolean true and string x.
            for (Iterator keys = extra.keys(); keys.hasNext(); ) {
                String key = (String) keys.next();
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
            // Record external trace for report.
            externalTrace = extra.optString("intent_external_trace");
        }

        String gcVersion = "";
        if ("box".equals(actionType)) { // Fill extra for gc.
            intent.setPackage("com.m4399.gamecenter");
            // These read the provider's current user and cached game data, which must be present
            // for a box action.
            intent.putExtra("uid", getProvider().getUser().uid);
            intent.putExtra("access_token", getProvider().getUser().accessToken);
            intent.putExtra("client_id", getProvider().getCachedData().game.clientId);

            // An empty result counts as unusable in the check below.
            gcVersion = AppUtils.fetchGameCenterVersionName();
        }

        // Example: gcVersion "5.2" with min_box_version "5.10" compares 2 against 10, gets -1 and
        // falls back; an empty min_box_version makes compareVersion return 1, so only resolution
        // and a non-empty version matter.
        if (!PackageChecker.canResolveIntent(intent) ||
                ("box".equals(actionType) &&
                        (TextUtils.isEmpty(gcVersion) ||
                                compareVersion(gcVersion, param.optString("min_box_version")) < 0))) {
            Logger2.infoFormat("intent is not supported");
            // No matter what target the actionType is, jump to fallback actionType while the
            // intent is not supported.
            intentUnsupported = true;
            // Called from inside the UI-thread Runnable, so the nested dispatch runs inline and
            // its resultCode is what the outer call returns; a fallback that is itself app or box
            // comes back into this method.
            dispatchLaunch(activity, new Intent(), currentInfo.fallbackType,
                    currentInfo.fallbackArgs);
        } else {
            intentUnsupported = false;
            // Started on the provider's activity rather than the one passed in; reportTrace then
            // uses the extra object, so no trace event is sent when extra is null.
            startActivitySafely(getProvider().getActivity(), intent);
            reportTrace(actionType, extra);
        }
    }

    /**
     * Missing title, url or orientation keys pass empty strings to HtmlOrientation.
     */
    static void openInnerLink(Activity activity, JSONObject param) {
        HtmlOrientation.showByOrientation(
                activity,
                param.optString("title"),
                param.optString("url"),
                param.optString("orientation"));
    }

    /**
     * Shows a toast and stops when PackageChecker.isGameCenterInstalled() is true, unless this
     * call comes from an unresolved intent's fallback. A url without .apk is first resolved on a
     * background thread with a HEAD request, whose Location header replaces the url only when it
     * contains .apk; object's url entry is overwritten in place. The download then continues on
     * the UI thread in every case, even after an exception.
     */
    static void downloadApk(final Activity activity, final JSONObject object,
                            final boolean statable) {
        if (PackageChecker.isGameCenterInstalled() && !intentUnsupported) {
            ToastUtils.show(ResHelper.getStringId("m4399_download_toast_install_already"));
            return;
        }

        final String url = object.optString("url");
        // Not an apk, may be a url for resolving the real apk.
        if (!url.contains(".apk")) {
            final ProgressDialog dialog =
                    new ProgressDialog(activity, ResHelper.getStringId("m4399_ope_loading"));
            dialog.show();

            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HttpURLConnection redirect =
                                        Method.HEAD.openConnection(
                                                HttpRequestBuilder.head().setUrl(url));
                                // Read the redirect target instead of following it.
                                redirect.setInstanceFollowRedirects(false);
                                String realUrl = redirect.getHeaderField("Location");
                                object
                                        .put("url", TextUtils.isEmpty(realUrl)
                                                || !realUrl.contains(".apk")
                                                ? url : realUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // In finally so the dialog is dismissed and the download attempted
                                // whether or not the HEAD request succeeded.
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                downloadAndInstall(
                                                        activity, object,
                                                        statable);
                                            }
                                        });
                            }
                        }
                    })
                    .start();
        } else {
            downloadAndInstall(activity, object, statable);
        }
    }

    /**
     * Starts an ApkDownloader and reacts to its status callback: status 0 and 2 only toast, 8
     * installs from the downloaded file path, and any other status asks the user.
     */
    static void downloadAndInstall(
            final Activity activity, final JSONObject object,
            final boolean statable) {
        // The downloaded url is FallbackArgsFetcher.cachedArgs' url only when launched through
        // launchFromUi and that url is non-empty; otherwise it is object's url. Example: with
        // fromUiThread false, object's url is always used.
        new ApkDownloader() {
            @Override
            protected void onStatus(DownloadInfo info) {
                switch (ApkDownloader.query(info.getUrl()).getStatus()) {
                    case 0:
                        ToastUtils.show(ResHelper.getStringId("m4399_download_toast_install_already"));
                        break;
                    case 2:
                        ToastUtils.show(ResHelper.getStringId("m4399_download_toast_running"));
                        break;
                    case 8:
                        // A false return from installApkPath shows a different toast instead.
                        if (AppUtils.installApkPath(info.getFilePath())) {
                            ToastUtils.show(ResHelper.getStringId("m4399_download_toast_success"));
                        } else {
                            ToastUtils.show(ResHelper.getStringId("m4399_download_toast_open_file"));
                        }
                        break;
                    default:
                        // optString's default makes a missing package key count as the fixed
                        // package, so it gets the download prompt; any other package gets the
                        // confirm dialog.
                        if (object.optString("package", "com.m4399.gamecenter")
                                .equals("com.m4399.gamecenter")) {
                            showDownloadPrompt(activity, info, object, statable);
                        } else {
                            showConfirm(activity, info, object);
                        }
                        break;
                }
            }
        }.download(fromUiThread && FallbackArgsFetcher.cachedArgs != null
                        && !TextUtils.isEmpty(FallbackArgsFetcher.cachedArgs
                        .optString("url")) ? FallbackArgsFetcher.cachedArgs.optString("url")
                        : object.optString("url"));
    }

    /**
     * A null DownloadInfo makes the confirm button only dismiss the dialog.
     */
    static void openPopup(Activity activity, JSONObject param) {
        showConfirm(activity, null, param);
    }

    /**
     * Cancelable dialog with param's title and its prompt rendered as HTML; the button labelled
     * from positive_text starts info's download when info is non-null, and the one labelled from
     * negative_text only dismisses.
     */
    private static void showConfirm(
            final Activity activity, final DownloadInfo info, final JSONObject param) {
        new ConfirmDialog(
                activity,
                new AbsDialog.DialogParams()
                        .cancelable(true)
                        .title(param.optString("title"))
                        .positiveButton(param.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .negativeButton(
                                param.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (info != null) {
                                            info.download();
                                            ToastUtils.show(
                                                    ResHelper.getStringId(
                                                            "m4399_download_toast_running"));
                                        }
                                    }
                                }),
                Html.fromHtml(param.optString("prompt")))
                .show();
    }

    /**
     * Unlike showConfirm it is not made cancelable and the prompt is plain text. Both buttons send
     * a DownloadDialog report with the trace: 197 for the button labelled from negative_text, and
     * 198 or 196, chosen by statable, for the other, which also starts info's download.
     */
    private static void showDownloadPrompt(
            final Activity activity, final DownloadInfo info, final JSONObject param,
            final boolean statable) {
        // Prefers the trace inside param and falls back to the one recorded from the last app or
        // box extras.
        final String trace = TextUtils.isEmpty(param.optString("intent_external_trace"))
                ? externalTrace : param.optString("intent_external_trace");
        new DownloadDialog(
                activity,
                new AbsDialog.DialogParams()
                        .title(param.optString("title"))
                        .positiveButton(param.optString("negative_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        DownloadDialog.report(
                                                197,
                                                trace);
                                    }
                                })
                        .negativeButton(
                                param.optString("positive_text"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (info != null) {
                                            info.download();
                                            ToastUtils.show(
                                                    ResHelper.getStringId(
                                                            "m4399_download_toast_running"));
                                        }
                                        DownloadDialog.report(
                                                statable
                                                        ? 198
                                                        : 196,
                                                trace);
                                    }
                                }),
                param.optString("prompt"))
                .show();
    }

    /**
     * Fire {@link Intent} to launch activity safely.
     */
    private static void startActivitySafely(Activity activity, Intent intent) {
        // resultCode becomes 31 only for an alive activity, and is set before startActivity, so a
        // start that throws still leaves 31.
        try {
            if (PackageChecker.isActivityAlive(activity)) {
                resultCode = 31;
                activity.startActivity(intent);
                // Applies the configured enter and exit animations to this transition.
                AppContext.Settings2 style = AppContext.getSettings();
                activity.overridePendingTransition(style.enterAnim, style.exitAnim);
                StatsReporter.reportEvent(45, currentInfo.rawJson);
            } else if (activity != null) {
                Logger2.errorFormat("use Intent Failed, activity '%s' invalid",
                        activity.getClass().getName());
            } else {
                Logger2.infoFormat("use Intent Failed, null activity");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported with the event name, the intent, the error and the activity's
            // class name.
            new ErrorReporter()
                    .event("operate.action.launch_app")
                    .intent(intent)
                    .error(e)
                    .source(activity.getClass().getSimpleName())
                    .report();
        }
    }

    /**
     * Compare version.
     *
     * @param v1 Version string.
     * @param v2 Version string.
     * @return If v1 > v2, return 1; else if v1 < v2, return -1; else return 0.
     */
    public static int compareVersion(String v1, String v2) {
        // Equality is checked first, so two empty strings give 0, and an empty v2 against any
        // other v1 gives 1. Parts are parsed with Integer.parseInt, so a non-numeric part throws
        // NumberFormatException.
        if (v1.equals(v2)) {
            return 0;
        }
        if (TextUtils.isEmpty(v2)) {
            return 1;
        }
        String[] v1Arr = v1.split("\\.");
        String[] v2Arr = v2.split("\\.");
        int minLen = Math.min(v1Arr.length, v2Arr.length);
        int diff = 0;
        // Walks the shared parts and stops at the first nonzero difference, which stays in diff.
        for (int i = 0; i < minLen && (diff = Integer.parseInt(v1Arr[i])
                - Integer.parseInt(v2Arr[i])) == 0; i++) ;
        if (diff == 0) {
            for (int i = minLen; i < v1Arr.length; i++) {
                if (Integer.parseInt(v1Arr[i]) > 0) {
                    return 1;
                }
            }

            for (int i = minLen; i < v2Arr.length; i++) {
                if (Integer.parseInt(v2Arr[i]) > 0) {
                    return -1;
                }
            }

            return 0;
        } else {
            // Only the sign of the difference is kept, so "1.10" vs "1.9" gives 1.
            return diff > 0 ? 1 : -1;
        }
    }

    private static SdkFacade getProvider() {
        return SdkFacade.getInstance();
    }

    /**
     * Sends event 199 with the action type and the url-encoded trace and location; a null param
     * sends nothing. The trace comes from param, or externalTrace when param has none, and a
     * JSONException is only printed.
     */
    private static void reportTrace(String type, JSONObject param) {
        if (param == null) {
            return;
        }

        try {
            String trace = param.optString("intent_external_trace");
            StatsReporter.reportEvent(199,
                    new JSONObject()
                            .put("type", type)
                            .put("intent_external_trace",
                                    EncodeUtils.urlEncode(
                                            TextUtils.isEmpty(trace) ? externalTrace : trace))
                            .put("location", EncodeUtils.urlEncode(param.optString("location")))
                            .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One action description parsed from JSON; its package-visible fields are read directly by the
     * router. actionArgs and fallbackArgs are null when their keys are absent or not objects, and
     * the string fields are empty when absent.
     */
    public static class ActionInfo implements ResponseParser {
        String key; // The key of item
        String actionType; // Action type, such as app/toast/popup
        JSONObject actionArgs; // Argument values for performing the action
        String fallbackType; // Action type used when the action cannot be performed
        JSONObject fallbackArgs; // Argument for the fallback action

        String rawJson;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Needs both a code of 200 and a non-null result entry.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            JSONObject all = new JSONObject();
            try {
                all.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // rawJson is the parsed object wrapped under a result key, the form sent with the
            // stats events in dispatchLaunch and startActivitySafely. Example: {"key":"a"} becomes
            // {"result":{"key":"a"}}.
            rawJson = all.toString();
            key = json.optString("key");
            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }
}
