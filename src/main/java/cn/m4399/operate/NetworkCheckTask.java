/*
 * Background task that runs once a requested network answers. If a network is given, it binds the
 * pending request to it and sends the request down the interceptor chain; if not, it reports error
 * 102508 to the responder. Either way it then unregisters the network callback, so no further
 * network events reach this request.
 */
package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

class NetworkCheckTask extends TaskExecutor2.SafeTask {

    final Network network;
    final NetworkReadyCallback owner;
    final ConnectivityManager.NetworkCallback callback;

    /*package*/
    NetworkCheckTask(NetworkReadyCallback owner, Context context, ConcurrentCache environment,
            Network network, ConnectivityManager.NetworkCallback callback) {
        super(context, environment);
        this.owner = owner;
        this.network = network;
        this.callback = callback;
    }

    @Override
    protected void doWork() {
        if (network != null) {
            Logger2.infoFormat("%s: %s", "WifiChangeInterceptor", "onAvailable");
            owner.request.setNetwork(network);
            owner.interceptor.passToNext(owner.request, owner.responder,
                    owner.environment);
        } else {
            OpeErrorCode error = OpeErrorCode.of(102508);
            owner.responder.onError(error);
        }
        // 停止监听网络变化
        owner.monitor.unregisterCallback(callback);
    }
}
