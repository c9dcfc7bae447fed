// Stand-in for the Shumei SDK's request error (not in the tree): a code and an optional message.
package com.ishumei.mirror.cache.retry;

public class ResponseError extends Exception {
    public final int code;

    public ResponseError(int code) {
        this("error " + code, code);
    }

    public ResponseError(String message, int code) {
        super(message);
        this.code = code;
    }
}
