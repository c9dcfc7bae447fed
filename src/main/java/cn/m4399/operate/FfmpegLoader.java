/*
 * Loads a native ffmpeg library at runtime, fetching a newer build from the server when one is
 * offered. load() either reports success at once, because the process already loaded the library,
 * or starts startAbiQuery. That query sends the device ABI code and the cached md5 to the server.
 * A reply is trusted only when its RSA-decrypted sign equals its md5. If an upgrade is offered,
 * downloadSo saves the file, saveCache records it in Prefs through FfmpegCache, and loadLocalSo
 * re-verifies the file and calls System.load. Otherwise the cached file is loaded. Failures that
 * allow a retry open a retry/close dialog, and the progress dialog stays hidden while that dialog
 * is showing.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.video.edit.ui.ProgressBarDialog;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

/**
 * 动态加载ffmpeg.so
 */
public class FfmpegLoader {
    /**
     * Signing key passed to ApiHost.signParams together with the query URL and parameters.
     */
    private static final String appKey = "YOUR_SIGN_KEY";
    /**
     * PEM text of the RSA public key; loadPublicKey strips the header, footer and newlines before
     * Base64-decoding the body into an X.509 key spec.
     */
    private static final String publicKeyPem =
            "-----BEGIN PUBLIC KEY-----\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
                    "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
                    "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
                    "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
                    "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
                    "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
                    "6QIDAQAB\n" +
                    "-----END PUBLIC KEY-----";

    /**
     * Maps the value of Build.CPU_ABI to the server's type code; an ABI missing from this map,
     * such as x86_64, makes startAbiQuery report an unsupported-ABI failure.
     */
    private static final Map<String, String> cpuAbiCodes = new LinkedHashMap<>();

    static {
        cpuAbiCodes.put("armeabi", "1");
        cpuAbiCodes.put("armeabi-v7a", "2");
        cpuAbiCodes.put("arm64-v8a", "3");
        cpuAbiCodes.put("x86", "4");
    }

    private final static String abiLoadUrl = "https://api.example/openapiv2/abiLoad-get.html";
    /**
     * Static, so it is shared by every loader in the process; once markLoaded sets it, later
     * load() calls report success without any network request.
     */
    private static final AtomicBoolean soLoaded = new AtomicBoolean(false);

    /**
     * Guards load() per instance: only the first compareAndSet succeeds, and nothing in this class
     * sets it back to false, so each instance starts the flow at most once. Retries call
     * startAbiQuery or downloadSo directly instead.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private final FfmpegCache cache = new FfmpegCache();
    private final Activity activity;
    private final ResultCallback4<Void> callback;

    /**
     * Created by showDialog and cleared by dismissDialog; every access goes through synchronized
     * methods, so the dialogs share this instance's lock.
     */
    private ProgressBarDialog progressDialog;
    /**
     * Non-null while the retry/close dialog is showing; showUpgradeFailure refuses to open a
     * second one, and showDialog keeps the progress dialog hidden meanwhile.
     */
    private ConfirmDialog confirmDialog;

    public FfmpegLoader(@NonNull Activity activity, @NonNull ResultCallback4<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Prefs-backed record of the last downloaded library: file path, md5, download URL and time
     * saved. Empty strings and zero mean nothing is cached.
     */
    private static class FfmpegCache {
        private static final String SO_PATH_KEY = "ffmpeg_so_path";
        private static final String SO_MD5_KEY = "ffmpeg_so_md5";
        private static final String SO_URL_KEY = "ffmpeg_so_download_url";
        private static final String SO_TIME_KEY = "ffmpeg_so_upgrade_time";

        @NonNull
        public String getSoPath() {
            return Prefs.getString(SO_PATH_KEY, "");
        }

        public void setSoPath(@NonNull String path) {
            Prefs.putString(SO_PATH_KEY, path);
        }

        @NonNull
        public String getSoMd5() {
            return Prefs.getString(FfmpegCache.SO_MD5_KEY, "");
        }

        public void setSoMd5(@NonNull String md5) {
            Prefs.putString(SO_MD5_KEY, md5);
        }

        @NonNull
        public String getDownloadUrl() {
            return Prefs.getString(FfmpegCache.SO_URL_KEY, "");
        }

        public void setDownloadUrl(@NonNull String url) {
            Prefs.putString(SO_URL_KEY, url);
        }

        public long getUpgradeTime() {
            // The time is stored as a string, so a missing key yields "0", which parses to 0; a
            // non-numeric stored value would make Long.parseLong throw NumberFormatException.
            return Long.parseLong(Prefs.getString(FfmpegCache.SO_TIME_KEY, "0"));
        }

        public void setUpgradeTime(long timeMs) {
            Prefs.putString(SO_TIME_KEY, String.valueOf(timeMs));
        }
    }

    /**
     * Sets the process-wide flag; the path argument is not read.
     */
    private void markLoaded(@NonNull String path) {
        // 设置已加载
        soLoaded.set(true);
    }

    /**
     * Server reply for the ABI query. isSuccess accepts it only when code is 200 and result is
     * non-empty. parse fills the fields with optString, which returns "" for missing keys, so the
     * getters do not return null after parse.
     */
    private static class AbiUpgradeInfo implements ResponseParser {
        private String md5;
        private String url;
        private boolean upgrade;
        private String time;
        private String sign;

        @Override
        public void parse(JSONObject json) {
            md5 = json.optString("md5");
            url = json.optString("url");
            // Only the value 1 means upgrade; a missing key defaults to 0, and that means no
            // upgrade.
            upgrade = json.optInt("isUpgrade", 0) == 1;
            time = json.optString("time");
            sign = json.optString("sign");
        }

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return new JsonChecker()
                    .requireEquals(200, "code")
                    .requireNotEmpty("result")
                    .check(json);
        }

        @NonNull
        public String getMd5() {
            return md5;
        }

        @NonNull
        public String getUrl() {
            return url;
        }

        public boolean isUpgrade() {
            return upgrade;
        }

        @NonNull
        public String getTime() {
            return time;
        }

        @NonNull
        public String getSign() {
            return sign;
        }
    }

    /**
     * Called from the download progress callback with bytes done and total, narrowed to int for
     * the dialog; it does nothing when no progress dialog exists.
     */
    private synchronized void updateProgress(long progress, long max) {
        if (progressDialog != null) {
            progressDialog.setMax((int) max);
            progressDialog.setProgress((int) progress);
        }
    }

    /**
     * Re-shows the progress dialog after the retry/close dialog is dismissed.
     */
    private synchronized void showProgress() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * Asks the user to retry or close. Retry, the negative button, gives retryCallback OK; Close,
     * the positive button, gives BAD. If a dialog is already showing, it returns without calling
     * retryCallback at all. If the activity is no longer alive, it reports BAD at once, so callers
     * treat that as Close.
     */
    private synchronized void showUpgradeFailure(@NonNull final ResultCallback4<Void> retryCallback) {
        if (confirmDialog != null) {
            return;
        }

        if (!PackageChecker.isActivityAlive(activity)) {
            Logger2.errorValue("activity no valid");
            retryCallback.onResult(AlResult.BAD);
            return;
        }

        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                .message(ResHelper.getStringId("m4399_ope_video_edit_upgrade_library_failure_title"))
                .cancelable(false)
                .negativeButton(ResHelper.getStringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        retryCallback.onResult(AlResult.OK);
                    }
                }).positiveButton(ResHelper.getStringId("m4399_action_close"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        retryCallback.onResult(AlResult.BAD);
                    }
                });

        confirmDialog = new ConfirmDialog(
                activity, params,
                ResHelper.getStringId("m4399_ope_video_edit_upgrade_library_failure_message"));
        // Dismissal by either button clears the field so a later failure can open a new dialog,
        // and brings the progress dialog back if one exists.
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                confirmDialog = null;
                showProgress();
            }
        });
        confirmDialog.show();
    }

    private void startAbiQuery() {
        // Build.CPU_ABI is the device's primary ABI; it is used both for the type code and in the
        // saved file name.
        final String abi = Build.CPU_ABI;

        String code = getAbiCode(abi);
        // Unsupported ABI ends the flow with a localized message and no retry dialog.
        if (code == null) {
            reportFailure(ResHelper.getString(ResHelper.getStringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("type", code);
        // Sends the cached md5, or an empty string when nothing is cached, so the server can
        // decide whether an upgrade is needed.
        params.put("md5", cache.getSoMd5());

        // The signed map, not params, becomes the POST body.
        Map<String, String> signParams = ApiHost.signParams(abiLoadUrl, params, appKey);

        HttpRequestBuilder request = HttpRequestBuilder.post()
                .setUrl(abiLoadUrl)
                .addBodyParams(signParams);
        
        ResultCallback4<AbiUpgradeInfo> listener = new ResultCallback4<AbiUpgradeInfo>() {
            @Override
            public void onResult(AlResult<AbiUpgradeInfo> result) {
                // The && short-circuit means verifyDownload runs only on a successful result. A
                // failed request or a sign that does not match both fall back to checkAndLoad.
                if (result.success() && verifyDownload(result.data())) {
                    AbiUpgradeInfo data = result.data();
                    if (data.isUpgrade()) {
                        // The file name embeds the ABI and md5, for example
                        // ffmpeg_arm64-v8a_<md5>.so, so each build gets its own file.
                        String savePath = getSoFile(activity, abi, data.getMd5()).getPath();
                        downloadSo(data.getUrl(), savePath, data.getMd5());
                    } else {
                        loadLocalSo();
                    }
                } else {
                    // 没有最新数据，使用旧的
                    checkAndLoad();
                }
            }
        };
        request.executeAsync(AbiUpgradeInfo.class, listener);
    }

    /**
     * Returns the server type code for an ABI, for example "arm64-v8a" gives "3", or null for an
     * ABI not in cpuAbiCodes.
     */
    @Nullable
    private String getAbiCode(@NonNull String abi) {
        if (cpuAbiCodes.containsKey(abi)) {
            return cpuAbiCodes.get(abi);
        }
        return null;
    }

    /**
     * @return 根据公钥字符串构造公钥对象
     */
    @NonNull
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        String publicKeyBase64 = publicKeyPem
                // 去掉前+后缀
                .replaceAll("(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)", "");
        byte[] buffer = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        KeySpec keySpec = new X509EncodedKeySpec(buffer);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Base64-decodes the sign field, decrypts it with the embedded public key, and requires the
     * UTF-8 text to equal the reply's md5 exactly. Any exception, such as bad Base64 or a padding
     * error, is logged and counts as not verified.
     */
    private boolean verifyDownload(@NonNull AbiUpgradeInfo info) {
        try {
            byte[] buffer = rsaDecrypt(Base64.decode(info.getSign(), Base64.DEFAULT));
            String text = new String(buffer, "UTF-8");
            return text.equals(info.getMd5());
        } catch (Throwable e) {
            Logger2.errorValue(e);
            return false;
        }
    }

    @NonNull
    private File getSoFile(@NonNull Context context, @NonNull String abi, @NonNull String md5) {
        // The folder is <files dir>/<sdk package>/ffmpeg and is created if absent before the file
        // path is built.
        File folder = new File(new File(context.getFilesDir(), SdkFacade.sdkPackage), "ffmpeg");
        FileUtils.ensureDirExists(folder);
        return new File(folder, "ffmpeg_" + abi + "_" + md5 + ".so");
    }

    /**
     * Fallback when the server reply is unusable. A cached file that still matches its md5 is
     * loaded. Otherwise the retry dialog appears: Retry reruns the whole query, and Close reports
     * failure.
     */
    private void checkAndLoad() {
        if (hasCachedSo()) {
            loadLocalSo();
        } else {
            showUpgradeFailure(new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (result.success()) {
                        startAbiQuery();
                    } else {
                        onLoadFailure();
                    }
                }
            });
        }
    }

    private void downloadSo(@NonNull final String downloadUrl,
                            @NonNull final String path, @NonNull final String md5) {
        // 开始下载最新so文件
        DownloadTask task = new DownloadTask(new ProgressCallback<Void>() {
            @Override
            public void onProgress(long... values) {
                super.onProgress(values);
                // values[0] is the amount downloaded and values[1] the total.
                updateProgress(values[0], values[1]);
            }

            @Override
            public void onResult(AlResult<Void> result) {
                super.onResult(result);
                boolean success = result.success();
                // An md5 mismatch is recognised only by comparing the result message with the
                // localized md5-error string.
                boolean equal = ResHelper.getString(ResHelper.getStringId("m4399_download_error_md5")).equals(result.message());

                // 触发下载md5验证失败时，删除下的文件
                if (!success || equal) {
                    if (equal) {
                        // Only on an md5 mismatch is the downloaded file deleted; other failures
                        // leave it in place before the retry dialog.
                        FileUtils.delete(path);
                    }

                    retryDownload(downloadUrl, path, md5);
                } else {
                    // 下载成功，缓存已下载文件信息
                    saveCache(downloadUrl, path, md5);
                    // loadLocalSo reads the path and md5 back from the cache and verifies the file
                    // again before loading it.
                    loadLocalSo();
                }
            }
        }, Collections.singletonMap("Referer", abiLoadUrl));
        task.execute(downloadUrl, path, md5);
    }

    /**
     * Offers the retry dialog for the same URL, path and md5; Retry downloads again, and Close
     * reports failure.
     */
    private void retryDownload(@NonNull final String url,
                               @NonNull final String path, @NonNull final String md5) {
        showUpgradeFailure(new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    downloadSo(url, path, md5);
                } else {
                    onLoadFailure();
                }
            }
        });
    }

    /**
     * False for an empty path or md5; otherwise the result of checking the file's md5 with
     * Md5Util.verifyFile.
     */
    private boolean isSoValid(@NonNull String path, @NonNull String md5) {
        if (!ArrayUtils.allNotEmpty(path)) {
            return false;
        }

        if (!ArrayUtils.allNotEmpty(md5)) {
            return false;
        }

        return Md5Util.verifyFile(path, md5);
    }

    private boolean hasCachedSo() {
        return isSoValid(cache.getSoPath(), cache.getSoMd5());
    }

    /**
     * Any Throwable from System.load, including UnsatisfiedLinkError, is logged and returns false;
     * the flag is set only after a successful load.
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadSo(@NonNull String path) {
        try {
            System.load(path);
            markLoaded(path);
            return true;
        } catch (Throwable e) {
            Logger2.errorValue(e);
            return false;
        }
    }

    /**
     * Loads the cached file if it matches its md5. A mismatch or a missing entry clears the cache
     * and its file and reports failure directly, with no retry dialog.
     */
    private void loadLocalSo() {
        String path = cache.getSoPath();
        String md5 = cache.getSoMd5();

        if (Logger2.isEnabled()) {
            Logger2.infoFormat("load local so: %s %s", path, md5);
        }

        if (isSoValid(path, md5)) {
            if (loadSo(path)) {
                onLoadSuccess();
            } else {
                onLoadFailure();
            }
        } else {
            if (Logger2.isEnabled()) {
                Logger2.printChunked("local so file corruption");
            }

            clearCache();
            onLoadFailure();
        }
    }

    /**
     * Deletes the file at the cached path, if any, then resets every cached field to empty or
     * zero.
     */
    private void clearCache() {
        String path = cache.getSoPath();
        if (ArrayUtils.allNotEmpty(path)) {
            FileUtils.delete(path);
        }

        cache.setSoPath("");
        cache.setDownloadUrl("");
        cache.setSoMd5("");
        cache.setUpgradeTime(0L);
    }

    private void saveCache(@NonNull String downloadUrl,
                           @NonNull String path, @NonNull String md5) {
        // Clearing first deletes the file at the previously cached path before the new entry is
        // written.
        clearCache();

        cache.setSoPath(path);
        cache.setDownloadUrl(downloadUrl);
        cache.setSoMd5(md5);
        // The time saved is wall-clock milliseconds.
        cache.setUpgradeTime(System.currentTimeMillis());
    }

    private void onLoadFailure() {
        reportFailure("failure");
    }

    private void reportFailure(String message) {
        if (Logger2.isEnabled()) {
            Logger2.infoFormat("ffmpeg dynamic load failure: %s", message);
        }

        // Failures reach the caller as code 3 with success false and the message.
        callback.onResult(new AlResult<Void>(3, false, message));
    }

    private void onLoadSuccess() {
        if (Logger2.isEnabled()) {
            Logger2.printChunked("ffmpeg dynamic load success");
        }

        callback.onResult(AlResult.OK);
    }

    /**
     * Public entry point; the outcome, success or failure, arrives through the constructor's
     * callback.
     */
    public void load() {
        if (loading.compareAndSet(false, true)) {
            if (soLoaded.get()) {
                onLoadSuccess();
            } else {
                startAbiQuery();
            }
        }
    }

    /**
     * Creates and shows the single progress dialog, starting at 0 of 100. It does nothing if one
     * already exists or the activity is gone. While the retry/close dialog is up, the dialog is
     * created but not shown, and showProgress shows it later.
     */
    public synchronized void showDialog() {
        if (progressDialog != null) {
            return;
        }

        if (!PackageChecker.isActivityAlive(activity)) {
            Logger2.errorValue("activity no valid");
            return;
        }

        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .message(ResHelper.getStringId("m4399_ope_loading"));
        progressDialog = new ProgressBarDialog(activity, params) {
            @Override
            protected void initViews() {
                super.initViews();
                setMax(100);
                setProgress(0);
            }
        };
        // 确认框显示时不显示进度框
        if (confirmDialog == null) {
            progressDialog.show();
        }
    }

    /**
     * Clearing the field makes updateProgress and showProgress no-ops and lets showDialog create a
     * fresh dialog.
     */
    public synchronized void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Decrypts with the public key under PKCS#1 v1.5 padding; the key is parsed from the PEM text
     * on every call.
     */
    @NonNull
    public byte[] rsaDecrypt(@NonNull byte[] encrypted)
            throws NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, InvalidKeySpecException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());
        return cipher.doFinal(encrypted);
    }
}
