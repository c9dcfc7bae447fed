/*
 * One link in an interceptor chain that holds back requests whose needsWifi is true. Other
 * requests pass straight on. On API 21 and up, a NetworkReadyCallback asks NetworkMonitor for a
 * network and resumes the chain later from a background task; older versions fail at once with
 * error 102508. passToNext wraps the responder and forwards the request to the next interceptor
 * set by setNext.
 */
package cn.m4399.operate;

import android.content.Context;
import android.os.Build;

public class WifiChangeInterceptor implements Interceptor {

    private Interceptor next;

    @Override
    public void intercept(Request request, RequestResponder responder, ConcurrentCache environment) {
        if (!request.needsWifi()) {
            passToNext(request, responder, environment);
            return;
        }

        final NetworkMonitor cm = NetworkMonitor.getInstance((Context) null);
        if (Build.VERSION.SDK_INT >= 21) {
            cm.requestNetwork(new NetworkReadyCallback(WifiChangeInterceptor.this,
                    environment, request, responder, cm));
        } else {
            Logger2.errorFormat("%s: %s", "WifiChangeInterceptor", "低版本不在支持wifi切换");
            responder.onError(OpeErrorCode.of(102508));
        }
    }

    public void passToNext(final Request request, final RequestResponder responder,
                    final ConcurrentCache environment) {
        // With no next interceptor set, the request goes nowhere and the responder is never
        // called.
        if (next != null) {
            // The wrapper forwards success and error unchanged to the caller's responder.
            next.intercept(request, new RequestResponder() {
                @Override
                public void onSuccess(Response response) {
                    responder.onSuccess(response);
                }

                @Override
                public void onError(OpeErrorCode err) {
                    responder.onError(err);
                }
            }, environment);
        }
    }

    public void setNext(Interceptor next) {
        this.next = next;
    }
}
