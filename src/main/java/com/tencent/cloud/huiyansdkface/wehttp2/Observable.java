/*
 * Wraps an asynchronous result that a subclass delivers through subscribe, optionally holding the
 * WeReq that cancel forwards to; the error factory builds one that reports a local failure with no
 * request.
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

/**
 * 异步调用封装类；被订阅后通过回调返回结果；cancel 可取消关联的 WeReq 请求
 */
public abstract class Observable<T> {

    private WeReq request;

    public Observable() {
    }

    public Observable(WeReq request) {
        this.request = request;
    }

    /**
     * 被订阅；结果会通过callback回调
     *
     * @param callback 请求结果回调
     */
    public abstract void subscribe(WeReq.Callback<T> callback);

    /**
     * 取消请求
     */
    public void cancel() {
        // Instances made with the no-argument constructor, such as those from error, have no
        // request, so cancel does nothing.
        if (request != null) {
            request.cancel();
        }
    }

    public static <T> Observable<T> error(final int code, final String message) {
        return new Observable<T>() {
            private int code1 = code;
            private String msg = message;

            @Override
            public final void subscribe(WeReq.Callback<T> callback) {
                // Reports at once on the subscriber's thread, with null request and exception,
                // each time subscribe is called.
                callback.onFailed(null, WeReq.ErrType.LOCAL, code1, msg, null);
            }
        };
    }

}
