package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

/**
 * Passes a result on to the next handler of a chain.
 */
public interface Responder<T> {
    void proceed(@NonNull AlResult<T> result);
}
