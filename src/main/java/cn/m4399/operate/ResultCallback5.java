package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * The callback invoked when an operation finishes.
 *
 * @param <T> The value type of the result.
 */
public interface ResultCallback5<T> {
    /**
     * msg and dictionary may each be null.
     */
    void onFinished(int code, @Nullable String msg, @Nullable T dictionary);
}
