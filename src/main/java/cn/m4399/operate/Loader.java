/*
 * Contract for asynchronously loading a T and reporting it through a callback.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public interface Loader<T> {
    void load(@NonNull ResultCallback4<T> resultCallback);
}
