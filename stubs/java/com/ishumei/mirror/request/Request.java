// Stand-in for the Shumei SDK's base HTTP request (not in the tree). The body is requestBody
// when one was built, else the content given.
package com.ishumei.mirror.request;

import com.ishumei.mirror.cache.retry.Response;
import com.ishumei.mirror.cache.retry.RetryRequest;

import java.nio.charset.Charset;
import java.util.Map;

public abstract class Request<T> extends RetryRequest<T> {
    protected String requestBody;
    private final String content;

    protected Request(int method, String url, String content, Map<String, String> headers,
                      Response.ResponseListener<T> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.content = content;
    }

    @Override
    public byte[] getBody() {
        String body = requestBody != null ? requestBody : content;
        return body == null ? null : body.getBytes(Charset.forName("UTF-8"));
    }
}
