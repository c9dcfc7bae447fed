// Stand-in for the Shumei SDK's queued request (not in the tree). The parser clears cachedState
// (the last response) to ask the queue for another try.
package com.ishumei.mirror.cache.retry;

public abstract class RetryRequest<T> {
    public final String url;
    public final Response.ResponseListener<T> listener;
    public final Response.ErrorListener errorListener;
    public BackoffPolicy backoffPolicy = new BackoffPolicy(2500, 1, 1f);
    protected NetworkResponse cachedState;

    protected RetryRequest(String url, Response.ResponseListener<T> listener, Response.ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void setBackoffPolicy(BackoffPolicy backoffPolicy) {
        this.backoffPolicy = backoffPolicy;
    }

    public abstract byte[] getBody();

    public abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * One try: answers the listeners and returns true, or returns false when it should be tried
     * again.
     */
    public boolean deliver(NetworkResponse response, boolean lastTry) {
        cachedState = response;
        Response<T> parsed = parseNetworkResponse(response);
        if (parsed.error == null) {
            listener.onResponse(parsed.result);
            return true;
        }
        if (cachedState == null && !lastTry) {
            return false;
        }
        errorListener.onError(parsed.error);
        return true;
    }
}
