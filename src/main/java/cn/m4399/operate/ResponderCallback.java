/*
 * Callback receiving a non-null result together with a Responder of the same type.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public interface ResponderCallback<T> {

    void onResult(@NonNull AlResult<T> result, @NonNull Responder<T> responder);
}
