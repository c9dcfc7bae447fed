package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts APK downloads, one {@link DownloadInfo} per url. Subclasses decide in {@link #onStatus}
 * what to do with a download's state; as a WebView's DownloadListener it takes the page's downloads.
 */
public class ApkDownloader implements android.webkit.DownloadListener {
    private static final Map<String, DownloadInfo> DOWNLOADS = new HashMap<>();

    public static synchronized DownloadInfo query(String url) {
        DownloadInfo info = DOWNLOADS.get(url);
        if (info == null) {
            info = new DownloadInfo(url);
            DOWNLOADS.put(url, info);
        }
        return info;
    }

    public static DownloadInfo query(String url, String packageName) {
        DownloadInfo info = query(url);
        info.setPackageName(packageName);
        return info;
    }

    public void download(String url) {
        onStatus(query(url));
    }

    public void download(String url, String packageName) {
        onStatus(query(url, packageName));
    }

    /**
     * Status 2 only toasts; otherwise the download starts.
     */
    protected void onStatus(DownloadInfo info) {
        if (info.getStatus() == 2) {
            ToastUtils.show(ResHelper.getStringId("m4399_download_toast_running"));
        } else {
            info.download();
            ToastUtils.show(ResHelper.getStringId("m4399_download_toast_pending"));
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        download(url);
    }
}
