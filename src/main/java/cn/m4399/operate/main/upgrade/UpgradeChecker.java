/*
 * Asks the upgrade endpoint whether a newer app version exists, sending the common parameters plus
 * the cached version code. requestUpgrade posts in the background. For any response code other
 * than 10501, 610 or 200 it shows an error dialog whose retry button repeats the whole request
 * with the same callback, so the callback fires only once an accepted code arrives. checkUpgrade
 * is the blocking variant: it also sends a file MD5 and, on success, fills the model with source
 * path and MD5 data. Both paths hand back a non-null model, which is empty when the request
 * failed.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.ResultCallback4;

public class UpgradeChecker {
    private static final String checkUpgradeUrl = "https://m.sdkapi.example/openapiv2/check-upgrade.html";

    public static void check(ResultCallback4<UpgradeModel> callback) {
        new UpgradeChecker().requestUpgrade(callback);
    }

    public static void showUpgradeDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        UpgradeDialog dialog = new UpgradeDialog(SdkFacade.getInstance().getActivity(), model);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * Blocks on executeSync, so the caller gets the finished AlResult directly rather than through
     * a callback.
     */
    static AlResult<UpgradeModel> checkUpgrade(String sourcePath, String sourceMD5, String localMD5) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("versioncode", String.valueOf(AppUtils.getCachedCode()));
        params.put("md5File", sourceMD5);

        AlResult<UpgradeModel> r = HttpRequestBuilder.post()
                .setUrl(checkUpgradeUrl)
                .addBodyParams(params)
                .executeSync(UpgradeModel.class);

        final UpgradeModel model;
        // On failure a fresh UpgradeModel is used, so the setCode and setMessage chain below never
        // runs on null and the local file preparation is skipped.
        if (!r.success()) {
            model = new UpgradeModel();
        } else {
            model = r.data();
            model.setSourceDir(sourcePath)
                    .setSourceMd5(sourceMD5)
                    .prepareLocalFiles(localMD5);
        }
        // The response code and message are copied onto the model whether or not the request
        // succeeded, so callers can read them from either the model or the wrapping AlResult.
        return new AlResult<>(r, model.setCode(r.code()).setMessage(r.message()));
    }

    private void showErrorDialog(String message, final ResultCallback4<UpgradeModel> callback) {
        new ConfirmDialog(SdkFacade.getInstance().getActivity(), new AbsDialog.DialogParams()
                .message(ResHelper.getStringId("m4399_ope_upd_check_error"))
                .negativeButton(ResHelper.getStringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The retry sends a new request and reuses the original callback, which
                        // has not been called for the failed attempt.
                        requestUpgrade(callback);
                    }
                }), message).show();
    }

    void requestUpgrade(final ResultCallback4<UpgradeModel> callback) {
        ChainedMap params = SdkFacade.getInstance().getCommonParams();
        params.put("versioncode", String.valueOf(AppUtils.getCachedCode()));

        HttpRequestBuilder.post()
                .setUrl(checkUpgradeUrl)
                .addBodyParams(params)
                .executeAsync(UpgradeModel.class, new ResultCallback4<UpgradeModel>() {
                    @Override
                    public void onResult(AlResult<UpgradeModel> r) {
                        // Only these three codes reach the callback; r.success() can still be
                        // false for them, in which case the model is empty but carries the result
                        // through setResult.
                        int code = r.code();
                        // Bypass the following codes.
                        if (code != 10501 &&
                                code != 610 &&
                                code != 200) {
                            // Show the error message, then offer a retry.
                            showErrorDialog(r.message(), callback);
                            return;
                        }

                        UpgradeModel model = r.success() ? r.data() : new UpgradeModel();
                        model.setResult(r);
                        callback.onResult(new AlResult<>(r, model));
                    }
                });
    }
}
