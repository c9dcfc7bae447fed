/*
 * Streams a URL to a file path on AsyncTask's background thread, then checks the file against an
 * expected MD5. The caller's headers are set on the request; each buffer written publishes the
 * running byte count with the Content-Length, which onProgressUpdate passes to the callback.
 * onPreExecute and onPostExecute bracket the work with onStart and onResult on the main thread.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads a file to a path and checks its MD5. execute takes the url, the path and the md5.
 * The callback gets the progress as (bytes read, total bytes) and the result on the main thread;
 * an MD5 mismatch fails with the m4399_download_error_md5 message.
 */
public class DownloadTask extends AsyncTask<String, Long, AlResult<Void>> {
    private final ProgressCallback<Void> callback;
    private final Map<String, String> headers;

    public DownloadTask(@NonNull ProgressCallback<Void> callback, @NonNull Map<String, String> headers) {
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        // params must hold at least three entries, in the order url, path, md5.
        String path = params[1];
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(DomainRecovery.redirect(params[0])).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                // A non-200 answer fails with the HTTP status as the result code and the response
                // message, and nothing is written to the path.
                return new AlResult<>(conn.getResponseCode(), false, conn.getResponseMessage());
            }
            // getContentLength gives -1 when the server sends no length, so with an unknown size
            // the first 8192-byte buffer publishes (8192, -1).
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(path);
                try {
                    byte[] buffer = new byte[8192];
                    long read = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        read += n;
                        publishProgress(read, total);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                conn.disconnect();
            }
        } catch (IOException e) {
            Logger2.errorValue(e);
            return new AlResult<>(AlResult.BAD.code(), false, e.getMessage());
        }
        // Runs only after a complete copy; a mismatch fails with BAD's code and the localized md5
        // message, and the written file stays on disk.
        if (!Md5Util.verifyFile(path, params[2])) {
            return new AlResult<>(AlResult.BAD.code(), false,
                    ResHelper.getString(ResHelper.getStringId("m4399_download_error_md5")));
        }
        return new AlResult<>(AlResult.OK);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        callback.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        callback.onResult(result);
    }
}
