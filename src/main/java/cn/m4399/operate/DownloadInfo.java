/*
 * Tracks one APK download by URL. download sets status 1 and hands the work to AppContext's
 * executor; save streams the file to a path named by the URL's MD5 under the root directory's
 * download folder, raising status to 2 once the server answers 200, and the worker then stores 8
 * or 16 from save's result. Only on 8 is the installer started, posted to the main looper.
 * getStatus reports 0 instead of the stored value whenever the set package is installed.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One APK download. Its status follows DownloadManager's codes (1 pending, 2 running, 8 done,
 * 16 failed), 0 when its package is installed already, -1 before it starts. A finished file goes
 * to the system installer.
 */
public class DownloadInfo {
    private final String url;
    private String packageName;
    /**
     * volatile because the executor thread writes it while callers read it from other threads.
     */
    private volatile int status = -1;

    DownloadInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFilePath() {
        // The same URL always maps to the same file, so downloading one URL again overwrites the
        // earlier file.
        return AppContext.getInstance().getRootDir() + File.separator + "download"
                + File.separator + Md5Util.stringMd5(url) + ".apk";
    }

    public int getStatus() {
        if (packageName != null && PackageChecker.isPackageInstalled(packageName)) {
            return 0;
        }
        return status;
    }

    public void download() {
        // Repeat calls are ignored while pending or running; an unstarted, finished or failed
        // download starts over.
        if (status == 1 || status == 2) {
            return;
        }
        status = 1;
        AppContext.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                status = save() ? 8 : 16;
                if (status == 8) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.installApkPath(getFilePath());
                        }
                    });
                }
            }
        });
    }

    private boolean save() {
        File file = new File(getFilePath());
        try {
            FileUtils.prepareFile(file);
            // DomainRecovery.redirect may change the request URL; the file name still comes from
            // the URL given at construction.
            HttpURLConnection conn = (HttpURLConnection) new URL(DomainRecovery.redirect(url)).openConnection();
            // Any answer other than 200 fails before a single byte is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return false;
            }
            status = 2;
            // The nested finally blocks close the output, then the input, then the connection,
            // even when the copy throws.
            try {
                InputStream in = conn.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            return true;
        } catch (Exception e) {
            Logger2.errorValue(e);
            return false;
        }
    }
}
