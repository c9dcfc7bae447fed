/*
 * Drives the three upgrade steps through UpgradeProgress callbacks: check hashes the installed apk
 * off the main thread and posts the checker's result back, download fetches the patch or the full
 * apk into the model's temp path, and install merges a downloaded patch into a full apk when
 * needed before starting the system installer. download and install cast their UpgradeInfo, so it
 * must be an UpgradeModel.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.ProgressCallback;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.UpdateReporter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

import java.io.File;
import java.util.HashMap;

/**
 * Runs the upgrade steps: check (with the installed apk's MD5, preparing the local files), download
 * of the apk or patch, and install through the system installer.
 */
public class UpgradeManager {

    public static void check(Activity activity, UpgradeProgress<UpgradeInfo> progress) {
        // Only this overload remembers the activity with SdkFacade.
        SdkFacade.getInstance().rememberActivity(activity);
        check(progress);
    }

    public static void check(final UpgradeProgress<UpgradeInfo> progress) {
        progress.onStart();
        AppContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Hashing the installed apk is file I/O, so it runs on the shared executor; a null
                // sourceDir passes a null file, and a null hash is sent as an empty string.
                String source = AppContext.getContext().getApplicationInfo().sourceDir;
                String sourceMd5 = Md5Util.fileMd5(source == null ? null : new File(source));
                String downloadDir = AppContext.getInstance().getRootDir() + File.separator + "upgrade";
                final AlResult<UpgradeModel> result = UpgradeChecker.checkUpgrade(source,
                        sourceMd5 == null ? "" : sourceMd5, downloadDir);
                // onFinished is posted to the main looper, while onStart ran on the caller's
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.onFinished(result.code(), result.message(), result.data());
                    }
                });
            }
        });
    }

    public static void download(UpgradeInfo info, final UpgradeProgress<Void> progress) {
        final UpgradeModel model = (UpgradeModel) info;
        UpdateReporter.reportInsideDownload();
        // The task gets the patch or apk url, the model's temp path and the matching MD5, each
        // picked by isPatchUpgrade.
        new DownloadTask(new ProgressCallback<Void>() {
            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... current) {
                progress.onProgress(current);
            }

            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    // Success is reported as code 0 after the model is marked patch-ready; a
                    // failure passes the task's code and message through.
                    model.markPatchReady();
                    progress.onFinished(0, result.message(), null);
                } else {
                    progress.onFinished(result.code(), result.message(), null);
                }
            }
        }, new HashMap<String, String>()).executeOnExecutor(AppContext.getExecutor(),
                model.isPatchUpgrade() ? model.patchUrl() : model.apkUrl(),
                model.tempFilePath(),
                model.isPatchUpgrade() ? model.patchMd5() : model.apkMd5());
    }

    /**
     * A patch is first merged with the installed apk into the apk path (code 4 while merging) and
     * checked against the apk's md5; then the apk goes to the installer.
     */
    public static void install(UpgradeInfo info, final UpgradeProgress<Void> progress) {
        final UpgradeModel model = (UpgradeModel) info;
        progress.onStart();
        // Merging happens only for a patch upgrade whose hasLocalApk is false; otherwise the file
        // at tempFilePath is installed at once.
        if (model.isPatchUpgrade() && !model.hasLocalApk()) {
            // Stage 4 marks merging, and installApk later sends 5.
            progress.onProgress(4);
            AppContext.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String patch = model.tempFilePath();
                    // The apk path drops the ".patch" suffix, e.g. upgrade/game.apk.patch becomes
                    // upgrade/game.apk; a temp path without that suffix loses its last six
                    // characters instead.
                    String apk = patch.substring(0, patch.length() - ".patch".length());
                    boolean merged;
                    try {
                        PatchMerger.merge(model.getSourceDir(), patch, apk);
                        // An MD5 mismatch is treated like an exception: both end with code 1 and
                        // the merge-error text.
                        merged = Md5Util.verifyFile(apk, model.apkMd5());
                    } catch (Exception e) {
                        Logger2.errorValue(e);
                        merged = false;
                    }
                    final boolean ok = merged;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!ok) {
                                progress.onFinished(1, ResHelper.getString("m4399_ope_upd_merge_error"), null);
                                return;
                            }
                            // Ordered before installApk, which reads the model's tempFilePath.
                            model.markApkReady();
                            installApk(model, progress);
                        }
                    });
                }
            });
            return;
        }
        installApk(model, progress);
    }

    private static void installApk(UpgradeModel model, UpgradeProgress<Void> progress) {
        UpdateReporter.reportInsideInstall();
        // Code 0 with an empty message when the installer could be started, otherwise code 1 with
        // the open-file error text; onProgress(5) is sent either way.
        boolean started = AppUtils.installApkPath(model.tempFilePath());
        progress.onProgress(5);
        progress.onFinished(started ? 0 : 1, started ? ""
                : ResHelper.getString("m4399_download_toast_open_file"), null);
    }
}
