/*
 * Two static factories that wrap an activity, a Loader and a result callback in an AbsLoader.
 * createAsyncTask returns a RetryableTask and createDirectTask a DirectTask, so callers depend
 * only on the AbsLoader type.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

public class TaskFactory {
    @NonNull
    public static <T> AbsLoader<T> createAsyncTask(
            @NonNull Activity activity, @NonNull Loader<T> loader, @NonNull ResultCallback4<T> callback) {
        return new RetryableTask<>(activity, loader, callback);
    }

    @NonNull
    public static <T> AbsLoader<T> createDirectTask(
            @NonNull Activity activity, @NonNull Loader<T> loader, @NonNull ResultCallback4<T> callback) {
        return new DirectTask<>(activity, loader, callback);
    }
}
