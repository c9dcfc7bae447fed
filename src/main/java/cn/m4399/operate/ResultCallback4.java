/*
 * Receives the typed result of a request or a check.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

public interface ResultCallback4<T> {
    void onResult(AlResult<T> result);
}
