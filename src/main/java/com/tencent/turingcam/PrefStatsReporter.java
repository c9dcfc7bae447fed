/*
 * Collects stats in a SharedPreferences file and sends them all in one HTTPS GET. init must run
 * first, because until it sets prefs every other method returns without doing anything. saveEntry
 * and saveLong write entries, and reportAll takes a snapshot, clears the file, builds a query
 * string from fixed device fields plus every entry, and sends it on a three-thread pool. The prefs
 * file name, report id, token and URL are decoded once when the class loads.
 */
package com.tencent.turingcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class PrefStatsReporter implements StatsReporter {
  private static final String prefsName = Base64XteaUtil.decodeText("");
  
  private static final String attaId = Base64XteaUtil.decodeText("");
  
  private static final String token = Base64XteaUtil.decodeText("");
  
  private static final String reportUrl = Base64XteaUtil.decodeText("");
  
  private SharedPreferences prefs;
  
  private ExecutorService executor = Executors.newFixedThreadPool(3);
  
  @Override
  public void init(Context context) {
    this.prefs = context.getSharedPreferences(prefsName, 0);
  }
  
  @Override
  public void saveEntry(String name, String key, String val) {
    if (this.prefs == null)
      return; 
    // Entries under one name pile up as a comma-separated list: existing "x:1" plus key "y" and
    // value "2" becomes "x:1,y:2".
    String entry = this.prefs.getString(name, null);
    SharedPreferences.Editor editor = this.prefs.edit();
    if (entry == null) {
      editor.putString(name, key + ":" + val);
    } else {
      editor.putString(name, entry + "," + key + ":" + val);
    } 
    // apply updates the in-memory values at once and writes to disk in the background.
    editor.apply();
  }
  
  @Override
  public void saveLong(String key, long val) {
    if (this.prefs == null)
      return; 
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putLong(key, val);
    editor.apply();
  }
  
  @Override
  public void reportAll() {
    if (this.prefs == null)
      return; 
    Map<String, ?> entries = this.prefs.getAll();
    if (entries == null || entries.isEmpty())
      return; 
    // The file is cleared before the request goes out, so stored entries are gone whether or not
    // the send works; only the entries snapshot is reported.
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.clear();
    editor.apply();
    StringBuilder sb = new StringBuilder();
    sb.append("attaid=").append(attaId).append("&");
    sb.append("token=").append(token).append("&");
    sb.append("sdk_version=").append("1.9.6").append("&");
    sb.append("device=").append(DeviceInfo.device).append("&");
    sb.append("brand=").append(Build.BRAND).append("&");
    sb.append("channel=").append(108158);
    // Each stored key becomes one query parameter holding its value's toString form, so saveEntry
    // lists keep their commas and colons unchanged.
    for (Map.Entry<String, ?> entry : entries.entrySet())
      sb.append("&").append((String)entry.getKey()).append("=").append(entry.getValue()); 
    // A random _dc value gives every request a different URL.
    sb.append("&_dc=").append(Math.random());
    final String postData = sb.toString();
    this.executor.execute(new Runnable() {
          @Override
          public void run() {
            InputStream stream = null;
            try {
              // The query string is appended straight to reportUrl, so all data travels in the URL
              // and no request body is written.
              HttpsURLConnection connection = (HttpsURLConnection) new URL(reportUrl + postData).openConnection();
              connection.setRequestMethod("GET");
              connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              connection.setReadTimeout(30000);
              connection.setConnectTimeout(30000);
              connection.setDoOutput(false);
              connection.setDoInput(true);
              connection.setUseCaches(false);
              // Opening the input stream sends the request; the response body is never read, only
              // closed.
              stream = connection.getInputStream();
              connection.getResponseCode();
            } catch (Throwable e) {
              // failed reports are dropped
            }
            if (stream == null)
              return;
            try {
              stream.close();
            } catch (IOException e) {
            }
          }
        });
  }
}
