/*
 * Finds a channel identifier once and caches it in Prefs under CANAL_KEY. resolveChannel does
 * nothing while a non-empty value is saved. Otherwise it reads the FTNN_CHANNEL_ID manifest
 * meta-data, and if that is empty it scans the installed APK on the thread pool. The static
 * loading flag lets at most one scan start per process, and nothing here resets it, so a scan that
 * yields "" stores "" and is not retried in that process.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.AppContext;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ChannelResolver {
    private final static String CHANNEL_KEY = "FTNN_CHANNEL_ID";
    private final static String CANAL_KEY = "CANAL_IDENTIFIER";
    /**
     * Shared by all instances because it is static; set to true before the background scan is
     * launched.
     */
    protected static boolean loading = false;

    /**
     * Returns "" when meta-data is absent, the key is missing or the package lookup fails.
     * String.valueOf turns a numeric meta-data value into its decimal text.
     */
    private String readManifestChannel() {
        Context context = AppContext.getContext();
        try {
            PackageManager pm = context.getPackageManager();
            String name = context.getPackageName();
            ApplicationInfo ai = pm.getApplicationInfo(name, PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return "";
            }
            if (ai.metaData.containsKey(CHANNEL_KEY)) {
                return String.valueOf(ai.metaData.get(CHANNEL_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    void resolveChannel() {
        String existedChannel = getSavedChannel();
        if (TextUtils.isEmpty(existedChannel)) {
            String channel = readManifestChannel();
            if (!TextUtils.isEmpty(channel)) {
                Prefs.putString(CANAL_KEY, channel);
            } else {
                if (!loading) {
                    loading = true;
                    new ChannelLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * An empty string means no channel has been resolved yet.
     */
    String getSavedChannel() {
        return Prefs.getString(CANAL_KEY, "");
    }

    private static class ChannelLoadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                ApplicationInfo appInfo = AppUtils.getCurrentAppInfo();
                if (appInfo == null) {
                    return "";
                }
                // Opens the installed APK itself as a zip archive, through the sourceDir path.
                ZipFile zipfile = new ZipFile(appInfo.sourceDir);
                try {
                    // The channel is encoded in an empty assets directory name after the first '_'.
                    for (Enumeration entries = zipfile.entries(); entries.hasMoreElements(); ) {
                        ZipEntry entry = ((ZipEntry) entries.nextElement());
                        String entryName = entry.getName();
                        // Example: the empty directory entry "assets/m4399_abc/" passes this test,
                        // and the substring runs from after the first '_' up to the last '/',
                        // giving "abc".
                        if (entry.isDirectory() && (entry.getSize() == 0)
                                && entryName.contains("assets/m4399")) {
                            return entryName.substring(entryName.indexOf('_') + 1,
                                    entryName.lastIndexOf("/"));
                        }
                    }
                } finally {
                    zipfile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String channelResolved) {
            super.onPostExecute(channelResolved);
            // onPostExecute runs on the main thread and saves the result even when the scan
            // returned "".
            Prefs.putString(CANAL_KEY, channelResolved);
        }
    }
}
