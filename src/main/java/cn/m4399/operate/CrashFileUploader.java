/*
 * Uploads crash record files in the background and deletes each one the server accepts.
 * doInBackground takes the directory as params[0] and the upload URL as params[1], lists the files
 * ending in .crash, and POSTs each file's raw bytes through uploadFile. A successful upload is
 * reported with publishProgress, so the deletion in onProgressUpdate runs on the UI thread after
 * that file's response came back as 200.
 */
package cn.m4399.operate;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class CrashFileUploader extends AsyncTask<String, File, Void> {
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Streams the file in 16 KiB chunks as the request body and returns true only for an HTTP 200
     * response; any IOException while connecting, writing or reading is logged and yields false,
     * so the caller keeps the file.
     */
    private boolean uploadFile(final String uploadUrl, final File attachFile) {
        boolean result = false;
        HttpsURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            conn = createConnection(uploadUrl);
            out = conn.getOutputStream();
            in = new DataInputStream(new FileInputStream(attachFile));
            int bytes;
            byte[] bufferOut = new byte[BUFFER_SIZE];
            while ((bytes = in.read(bufferOut)) != -1) {
                out.write(bufferOut, 0, bytes);
            }

            // Reading the response makes the request complete; for error statuses
            // HttpURLConnection throws here, which lands in the catch.
            conn.getInputStream();
            result = (conn.getResponseCode() == HttpsURLConnection.HTTP_OK);
        } catch (IOException e) {
            Logger2.debugFormat("Upload exception failed: %s, %s", uploadUrl, e.getMessage());
        } finally {
            // The first failing close stops the remaining cleanup
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.flush();
                    out.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                Logger2.errorFormat("Close stream failed: %s, %s", uploadUrl, e.getMessage());
            }
        }
        return result;
    }

    private HttpsURLConnection createConnection(final String uploadUrl) throws IOException {
        int timeout = 45 * 1000;
        HttpsURLConnection conn = (HttpsURLConnection) new URL(uploadUrl).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        conn.setRequestProperty("Cache-Control", "no-cache");
        return conn;
    }

    /**
     * Returns an empty array when the directory is missing, but File.listFiles gives null if the
     * path is not a directory or cannot be read, which is why doInBackground checks for null.
     */
    private File[] listCrashFiles(final String path) {
        File parent = new File(path);
        if (!parent.exists()) {
            Logger2.debugFormat("Parent of exception files not exists: %s", path);
            return new File[0];
        }
        return parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".crash");
            }
        });
    }

    @Override
    protected void onProgressUpdate(File... values) {
        // Runs on the UI thread once for each file whose upload returned 200; a failed delete is
        // only logged, so the file would be listed and sent again if the task runs again.
        boolean result = values[0].delete();
        Logger2.debugFormat("Delete exception record file %s %s",
                values[0].getAbsoluteFile(),
                result ? "success" : "failed");
    }

    @Override
    protected Void doInBackground(String... params) {
        File[] crashFiles = listCrashFiles(params[0]);
        if (crashFiles == null) {
            return null;
        }
        for (File file : crashFiles) {
            if (uploadFile(params[1], file)) {
                publishProgress(file);
            }
        }
        return null;
    }
}
