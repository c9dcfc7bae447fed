/*
 * Keeps one lazily created manager that holds several value stores plus an in-memory id, and
 * answers device id lookups from them. init must run first to build the stores; until then
 * loadDeviceId logs an error and falls back to SMSDK.z2(). setDeviceId writes an id to the memory
 * copy and the content store, writes it to the file-backed fallback store only when SMSDK.idType
 * reports 1, and may then notify the server id callback. loadDeviceId checks the memory copy
 * first, then the content store, then the system property store, and caches the first non-empty
 * value it finds.
 */
package com.ishumei.mirror.cache;

import android.text.TextUtils;
import android.util.Log;

import com.ishumei.mirror.cache.ResourceStore;
import com.ishumei.mirror.dfp.SMSDK;
import com.ishumei.mirror.smantifraud.SmAntiFraud;
import com.ishumei.mirror.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备id存储与获取
 */
public class DeviceIdManager {

  private static String TAG = "Smlog";
  private static DeviceIdManager instance;
  private ResourceStore.ValueStore primaryStore;
  private ResourceStore.ValueStore secondaryStore;
  private ResourceStore.ValueStore tertiaryStore;
  private ResourceStore.ValueStore fileStore;
  private ResourceStore.ValueStore fallbackStore;
  private ResourceStore.ValueStore listStore;
  /**
   * Memory copy of the id; once it is non-empty, loadDeviceId returns it without reading any
   * store, and setDeviceId overwrites it.
   */
  private String cachedId;

  private DeviceIdManager() {
  }

  /**
   * 单例获取
   */
  public static DeviceIdManager getInstance() {
    // The outer check skips the lock once the instance exists; the inner check stops two threads
    // that both saw null from each creating a manager.
    if (instance == null) {
      synchronized (DeviceIdManager.class) {
        if (instance == null) {
          instance = new DeviceIdManager();
        }
      }
    }
    return instance;
  }

  /**
   * 外部获取id
   */
  public static String getDeviceId() {
    // Returns an empty string without touching any store while SmAntiFraud.option is unset.
    if (SmAntiFraud.option == null) {
      return "";
    }
    return getInstance().loadDeviceId();
  }

  /**
   * Tries the primary, content and system property stores in that order and returns the first
   * non-empty value, or an empty string when none has one or init has not run.
   */
  private String findStoredValue() {
    final List<ResourceStore.ValueStore> candidateStorage = new ArrayList<>();

    if (primaryStore != null) {
      candidateStorage.add(primaryStore);
    }

    if (fileStore != null) {
      candidateStorage.add(fileStore);
    }

    if (tertiaryStore != null) {
      candidateStorage.add(tertiaryStore);
    }

    for (ResourceStore.ValueStore store : candidateStorage) {

      if (store == null) {
        continue;
      }

      String value = store.getValue();

      if (!TextUtils.isEmpty(value)) {
        return value;
      }
    }

    return "";
  }

  public static String readSdkId() throws IOException {

    return SMSDK.z2();
  }

  public final void init(final String storageRoot, final String storageName) {



    // All six stores are built inside one try, so if a constructor throws, the stores after it
    // stay null and their getters return an empty string.
    try {
      this.primaryStore = new PropertyStore(storageName);
      this.secondaryStore = new PrefsStore(storageName, storageRoot);
      this.tertiaryStore = new SystemPropStore();
      this.listStore = new ListCache();
      this.fileStore = new ContentStore();
      this.fallbackStore = new FileStore(storageRoot);
    } catch (Exception ex) {
      // The result of this call is discarded, so the exception does not leave init.
      StringUtils.decodeHexInverted("ac92969bb29e919e989a8ddf9691968bdf999e96939a9bc5dfda8c");
    }
  }

  /**
   * Same lookup as findStoredValue: the first non-empty value of the primary, content and system
   * property stores, else an empty string.
   */
  public final String getStoredValue() {
    final List<ResourceStore.ValueStore> candidateStorage = new ArrayList<>();

    if (primaryStore != null) {
      candidateStorage.add(primaryStore);
    }

    if (fileStore != null) {
      candidateStorage.add(fileStore);
    }

    if (tertiaryStore != null) {
      candidateStorage.add(tertiaryStore);
    }

    for (ResourceStore.ValueStore store : candidateStorage) {

      if (store == null) {
        continue;
      }

      String value = store.getValue();

      if (!TextUtils.isEmpty(value)) {
        return value;
      }
    }

    return "";
  }

  public final synchronized void setDeviceId(String id, boolean isCallback) {
    // Null or empty ids are ignored, leaving the memory copy and every store unchanged.
    if (TextUtils.isEmpty(id)) {
      return;
    }

    this.cachedId = id;

    if (fileStore != null) {
      fileStore.setValue(id);
    }

    if (fallbackStore != null) {
      try {
        // Only ids for which SMSDK.idType returns 1 reach the fallback store; any exception from
        // the check or the write is swallowed, so the callback step still runs.
        if (SMSDK.idType(id) == 1) {
          fallbackStore.setValue(id);
        }
      } catch (Exception ignored) {
      }
    }
    // The callback fires only when isCallback is true and a server id callback is registered, and
    // only after the stores are written.
    if (isCallback && SmAntiFraud.getServerIdCallback() != null) {
      SmAntiFraud.getServerIdCallback().onSuccess(id);
    }
  }

  /**
   * Synchronized on the manager, unlike the other single-store getters; each of these getters
   * returns an empty string when its store was not built.
   */
  public final synchronized String getPrimaryValue() {
    if (primaryStore == null) {
      return "";
    }
    return primaryStore.getValue();
  }

  public final String getSecondaryValue() {
    if (secondaryStore == null) {
      return "";
    }
    return secondaryStore.getValue();
  }

  public final synchronized String loadDeviceId() {
    if (!TextUtils.isEmpty(this.cachedId)) {
      return this.cachedId;
    }

    // If either the content store or the system property store is null, init has not completed.
    if (!(null != this.fileStore && null != this.tertiaryStore)) {
      // Not initialized
      try {
        final String errorMessage = "must be call SmAntiFraud.create(...) first.";
        Log.e(TAG, errorMessage);
        // Returns the SDK's own id instead; if that call throws, the error is logged and an empty
        // string is returned.
        return SMSDK.z2();
      } catch (Throwable ignored) {
        Log.e(TAG, "", ignored);
      }
      return "";
    }

    // Unlike getStoredValue, this lookup skips the primary store and caches whatever value it
    // finds.
    final List<ResourceStore.ValueStore> candidateStorage = Arrays.asList(
        this.fileStore, this.tertiaryStore
    );

    for (ResourceStore.ValueStore store : candidateStorage) {
      String value = store.getValue();

      if (!TextUtils.isEmpty(value)) {
        this.cachedId = value;
        return this.cachedId;
      }
    }
    // Nothing is cached on a miss, so the next call reads the stores again.
    return "";
  }

  public final String getTertiaryValue() {
    if (tertiaryStore == null) {
      return "";
    }
    return tertiaryStore.getValue();
  }

  public final String getListValue() {
    if (listStore == null) {
      return "";
    }
    return listStore.getValue();
  }

  public final String getFileValue() {
    if (fileStore == null) {
      return "";
    }
    return fileStore.getValue();
  }

  public final String getFallbackValue() {
    if (fallbackStore == null) {
      return "";
    }
    return fallbackStore.getValue();
  }
}
