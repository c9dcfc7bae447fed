/*
 * Fetches the game's user agreement, shows it in a dialog and reports the player's choice through
 * a shared static listener. loadAndShow posts the stored agreement version. On success a
 * ProtocolDialog appears; on a server error the listener gets the server code and message; on a
 * network error a retry dialog is offered. Agreeing reports code 0 and posts the accepted version
 * through submitAgreement, which also stores it. Declining opens a confirm dialog that either
 * reopens the agreement or exits the app. resultListener, agreePending and retryCount are static
 * and shared by all of these calls.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

public class GameProtocol {

    private static final String PROTOCOL_INDEX_URL =
            "https://m.gameapi.example/openapiv2/gameProtocol-index.html";
    private static final String PROTOCOL_AGREE_URL =
            "https://m.gameapi.example/openapiv2/gameProtocol-agree.html";
    /**
     * Preferences key for the last agreement version submitted; 0 is read when none is stored.
     */
    private static final String VERSION_KEY = "key_game_protocol_version";

    /**
     * Each loadAndShow call replaces this listener, and the dialog buttons and RetryCallback read
     * it later, so only the latest listener gets results.
     */
    static OpeResultListener resultListener;
    /**
     * Set when the agreement post fails with a network error and cleared when it succeeds.
     * retryAgree acts only while it is set.
     */
    private static boolean agreePending;
    /**
     * Counts retryAgree submissions; once it reaches three, retryAgree does nothing.
     */
    private static int retryCount;

    public static void show10(Activity activity, OperateConfig config, OpeResultListener listener) {
        loadAndShow(activity, config, listener, null);
    }

    /**
     * toDismiss is the dialog that started a retry. It is dismissed once a result dialog or
     * listener callback takes its place, and while it is set a network error shows no further
     * retry dialog.
     */
    static void loadAndShow(final Activity activity, final OperateConfig config,
            OpeResultListener listener, final DialogInterface toDismiss) {
        // A null config skips core setup.
        if (config != null) {
            SdkInitializer.configureSdkCore(activity, config);
        }
        resultListener = listener;

        final ChainedMap params = SdkFacade.getInstance().getCommonParams();
        // Sends the last submitted version, or 0 if none was stored.
        params.put("version", String.valueOf(Prefs.getInt(VERSION_KEY, 0)));

        HttpRequestBuilder.post().setUrl(PROTOCOL_INDEX_URL)
                .addBodyParams(params).executeAsync(ProtocolInfo.class,
                new ResultCallback4<ProtocolInfo>() {

                    @Override
                    public void onResult(AlResult<ProtocolInfo> result) {
                        if (result.success()) {
                            new ProtocolDialog(activity, result).show();
                            if (toDismiss != null) {
                                toDismiss.dismiss();
                            }
                        } else if (result.code() == 160001 || !result.isNetworkError()) {
                            // For code 160001 or any other server error no dialog is shown. The
                            // listener gets the server code and message directly.
                            resultListener.onResult(result.code(), result.message());
                            if (toDismiss != null) {
                                toDismiss.dismiss();
                            }
                        } else if (result.isNetworkError()) {
                            if (toDismiss == null) {
                                showRetryDialog(activity, config);
                            }
                        }
                    }
                });
    }

    /**
     * Shows the agreement content with agree and disagree buttons, whose texts come from the
     * server's ProtocolInfo.
     */
    private static class ProtocolDialog extends ActionDialog {

        private final String content;

        private ProtocolDialog(final Activity activity, final AlResult<ProtocolInfo> result) {
            super(activity, new AbsDialog.DialogParams()
                    .layout(ResHelper.getLayoutId("m4399_ope_game_procotol_dialog"))
                    .title(result.data().title)
                    .positiveButton(result.data().agreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports code 0, with the agree button text as the message, before
                            // the agreement is submitted.
                            resultListener.onResult(0,
                                    result.data().agreeText);
                            submitAgreement(result.data().version);
                            dialog.dismiss();
                        }
                    })
                    .negativeButton(result.data().disagreeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes this dialog and asks for confirmation. The confirm
                            // dialog's review button builds a fresh ProtocolDialog from the same
                            // result.
                            dialog.dismiss();
                            showUpdateConfirm(activity, result);
                        }
                    })
            );
            content = result.data().content;
            // initViews reads the owner activity later, when a link in the content is tapped.
            setOwnerActivity(activity);
        }

        @Override
        protected void initViews() {
            AlignTextView atvContent = (AlignTextView) findViewById(
                    ResHelper.getViewId("m4399_ope_protocol_id_atv_content"));
            atvContent.bindContent(content,
                    ResHelper.getColorId("m4399_ope_color_666666"), 2F, 14);
            // Tapping a link in the content routes its URL through ActionRouter against the owner
            // activity.
            atvContent.setOnALabelClick(new ResultCallback4<String>() {
                @Override
                public void onResult(AlResult<String> proto) {
                    ActionRouter.routeUrl(getOwnerActivity(), this, proto.data());
                }
            });
        }
    }

    /**
     * Offers a retry, handled by RetryClickListener, or quitting, which dismisses the dialog and
     * exits the app.
     */
    private static void showRetryDialog(final Activity activity, final OperateConfig config) {
        new NetworkErrorDialog(activity, new AbsDialog.DialogParams()
                .positiveButton(ResHelper.getStringId("m4399_ope_retry"),
                        new RetryClickListener(activity, config))
                .negativeButton(ResHelper.getStringId("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppUtils.exitApp(activity);
                            }
                        })).show();
    }

    /**
     * Resubmits the stored version while a submit is pending and fewer than three retries were
     * made. For example, counts 0, 1 and 2 pass, and a call made when the count is 3 does nothing.
     */
    public static void retryAgree() {
        if (agreePending && retryCount < 3) {
            submitAgreement(Prefs.getInt(VERSION_KEY, 0));
            retryCount++;
        }
    }

    private static void showUpdateConfirm(final Activity activity, final AlResult<ProtocolInfo> result) {
        new ConfirmDialog(activity, new AbsDialog.DialogParams()
                .title(result.data().exitTip)
                .positiveButton(result.data().reviewText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new ProtocolDialog(activity, result).show();
                    }
                })
                .negativeButton(result.data().exitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        AppUtils.exitApp(activity);
                    }
                })
        ).show();
    }

    /**
     * Posts the accepted version with the user's uid, then stores the version at once, before any
     * response, so retryAgree resubmits this same version.
     */
    private static void submitAgreement(final int version) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("version", String.valueOf(version));
        params.put("uid", SdkFacade.getInstance().getUser().uid);

        HttpRequestBuilder.post().setUrl(PROTOCOL_AGREE_URL).addBodyParams(params)
                .executeAsyncResponse(new ResultCallback4<HttpResponse>() {

                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        if (result.success()) {
                            agreePending = false;
                        } else if (result.isNetworkError()) {
                            agreePending = true;
                            // A first network failure only marks the submit as pending. Once
                            // retryAgree has run at least once, each network failure calls it
                            // again, so retries chain until the three-submission limit.
                            if (retryCount > 0) {
                                retryAgree();
                            }
                        }
                    }
                });

        // Runs synchronously, so the stored version changes even if the post later fails.
        Prefs.putInt(VERSION_KEY, version);
    }
}
