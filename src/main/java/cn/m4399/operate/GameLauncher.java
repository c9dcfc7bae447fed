/*
 * Keeps one static GameConfig and uses it to send users to a game URL by downloading or installing
 * an APK. parseConfig has to run first, since every launch method returns silently while no config
 * is set. resolveDownloadUrl replaces the config's downloadUrl with the redirect target found by a
 * background HEAD request. Each launch queries the download state for downloadUrl, stores the
 * target URL in the config, then toasts, installs a finished file or opens a DownloadDialog.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.Method;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GameLauncher {
    /**
     * Shared by every instance and returned by getConfig; replaced whole on each parseConfig call
     * with non-null JSON.
     */
    private static GameConfig currentConfig;

    public static GameConfig getConfig() {
        return currentConfig;
    }

    /**
     * Runs asynchronously; until onPostExecute the old downloadUrl stays in place, so a launch in
     * between uses the unresolved URL.
     */
    public void resolveDownloadUrl() {
        if (!TextUtils.isEmpty(currentConfig.downloadUrl)) {
            new RedirectResolveTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, currentConfig.downloadUrl);
        }
    }

    public void parseConfig(JSONObject json) {
        // Null JSON keeps the previous config.
        if (null != json) {
            currentConfig = new GameConfig();
            currentConfig.fromJson(json);
        }
    }

    public void launchGameBox(Activity activity, boolean isLandscape, int txtId) {
        if (null == currentConfig) {
            return;
        }
        StatKeyBuilder builder = new StatKeyBuilder();
        // The stat key comes from the resolved text of the resource and is handed on to the
        // DownloadDialog.
        String key = builder.append(ResHelper.getString(txtId)).build();
        launchGameUrlWithText(activity, currentConfig.boxUrl, isLandscape, key);
    }

    public void launchGameUrl(Activity activity, String gameUrl, boolean isLandscape, int buttonNameId) {
        if (null == currentConfig) {
            return;
        }
        StatKeyBuilder builder = new StatKeyBuilder();
        String key = builder.append(ResHelper.getString(buttonNameId)).build();

        final DownloadInfo info = ApkDownloader.query(currentConfig.downloadUrl);
        info.setPackageName("com.m4399.gamecenter");
        startDownload(activity, info, gameUrl, isLandscape, key);
    }

    public void launchGameUrlWithText(Activity activity, String gameUrl, boolean isLandscape, final String statKey) {
        if (null == currentConfig) {
            return;
        }
        DownloadInfo info = ApkDownloader.query(currentConfig.downloadUrl);
        info.setPackageName("com.m4399.gamecenter");
        startDownload(activity, info, gameUrl, isLandscape, statKey);
    }

    private void startDownload(final Activity activity, DownloadInfo downloadInfo,
                               String gameUrl, final boolean isLandscape, final String statKey) {
        // Overwrites the shared config's target URL, so the most recent launch decides it for
        // every reader of getConfig.
        currentConfig.target.url = gameUrl;

        new ApkDownloader() {
            @Override
            protected void onStatus(DownloadInfo downInfo) {
                // The dialog appears unless a download is running or a finished file exists; a
                // finished status whose file is gone falls through to the dialog so it can
                // download again.
                boolean notRunning = true;
                // 2: download running, 8: download finished
                switch (ApkDownloader.query(downInfo.getUrl()).getStatus()) {
                    case 2:
                        notRunning = false;
                        ToastUtils.show(ResHelper.getStringId("m4399_download_toast_running"));
                        break;
                    case 8:
                        if (new File(downInfo.getFilePath()).exists()) {
                            // A failed install still counts as handled: it toasts the open-file
                            // message and shows no dialog.
                            if (AppUtils.installApkPath(downInfo.getFilePath())) {
                                ToastUtils.show(ResHelper.getStringId("m4399_download_toast_success"));
                            } else {
                                ToastUtils.show(ResHelper.getStringId("m4399_download_toast_open_file"));
                            }
                            notRunning = false;
                        }
                        break;
                    default:
                        break;
                }
                if (notRunning) {
                    new DownloadDialog(activity, downInfo, isLandscape, statKey).show();
                }
            }
        }.download(downloadInfo.getUrl());
    }

    @SuppressLint("StaticFieldLeak")
    private class RedirectResolveTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection con = Method.HEAD.openConnection(
                        HttpRequestBuilder.head().setUrl(params[0]));
                // Redirects are not followed, so the first response's Location header stays
                // readable; the request is sent when the header is read.
                con.setInstanceFollowRedirects(false);

                String redirected = con.getHeaderField("Location");
                if (TextUtils.isEmpty(redirected)) {
                    // Not redirected
                    redirected = params[0];
                }
                // Returns the Location value, or the input URL when that header is empty; any
                // exception falls back to the input URL.
                return params[0] = redirected;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(String redirected) {
            if (!(redirected.startsWith("http://")
                    || redirected.startsWith("https://"))) {
                redirected = "https://" + redirected;
            }

            currentConfig.downloadUrl = redirected;
        }
    }
}
