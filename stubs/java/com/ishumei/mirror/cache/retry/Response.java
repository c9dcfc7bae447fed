// Stand-in for the Shumei SDK's parsed response and its listeners (not in the tree): either a
// result or an error.
package com.ishumei.mirror.cache.retry;

public class Response<T> {
    public final T result;
    public final ResponseError error;

    private Response(T result, ResponseError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Response<T> create(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> create(ResponseError error) {
        return new Response<>(null, error);
    }

    public interface ResponseListener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(ResponseError error);
    }
}
