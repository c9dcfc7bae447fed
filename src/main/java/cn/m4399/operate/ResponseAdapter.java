package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Hands a request's result to a ResultCallback5 without data: server code 200 becomes 0, any
 * other code passes through.
 */
public class ResponseAdapter {
    public static <T> ResultCallback4<T> adapt(final ResultCallback5<?> callback) {
        return new ResultCallback4<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                callback.onFinished(result.code() == 200 ? 0 : result.code(), result.message(), null);
            }
        };
    }
}
