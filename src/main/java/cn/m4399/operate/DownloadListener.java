package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * Progress runs from 0 to 1. The cause is given only when the work failed.
 */
public interface DownloadListener {
    void onStart();

    void onProgress(float progress);

    void onResult(boolean succeed, @Nullable String causeWhenFailed);
}
