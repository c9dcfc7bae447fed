/*
 * Listener handed to NetworkMonitor, holding what a waiting request needs to resume: the
 * interceptor, request, responder, environment and monitor. The first network-ready event
 * schedules a NetworkCheckTask. An AtomicBoolean makes any later event, from any thread, a no-op.
 */
package cn.m4399.operate;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.atomic.AtomicBoolean;

class NetworkReadyCallback implements NetworkMonitor.NetworkListener {

    private final AtomicBoolean called;
    final ConcurrentCache environment;
    final Request request;
    final RequestResponder responder;
    final NetworkMonitor monitor;

    final WifiChangeInterceptor interceptor;

    NetworkReadyCallback(WifiChangeInterceptor interceptor, ConcurrentCache environment,
            Request request, RequestResponder responder, NetworkMonitor cm) {
        this.interceptor = interceptor;
        this.environment = environment;
        this.request = request;
        this.responder = responder;
        this.monitor = cm;
        this.called = new AtomicBoolean(false);
    }

    @Override
    public void onNetworkReady(final Network network,
            ConnectivityManager.NetworkCallback networkCallback) {

        // getAndSet is atomic, so if two events race, only the one that flips false to true
        // schedules a task.
        if (!called.getAndSet(true)) {
            // The task is built with a null context.
            TaskExecutor2.execute(new NetworkCheckTask(this, null,
                    environment, network, networkCallback));
        }
    }
}
