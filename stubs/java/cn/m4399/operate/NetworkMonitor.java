// Stand-in for the China Mobile one-key-login SDK's network monitor (not in the tree): asks the
// device for its mobile-data network, as the SDK's copy of WifiChangeInterceptor needs.
package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

class NetworkMonitor {
    private static NetworkMonitor instance;
    private final ConnectivityManager manager;

    private NetworkMonitor(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The first call without a context takes the SDK's. */
    static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context != null ? context : AppContext.getContext());
        }
        return instance;
    }

    void requestNetwork(final NetworkListener listener) {
        manager.requestNetwork(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        listener.onNetworkReady(network, this);
                    }
                });
    }

    void unregisterCallback(ConnectivityManager.NetworkCallback callback) {
        manager.unregisterNetworkCallback(callback);
    }

    interface NetworkListener {
        void onNetworkReady(Network network, ConnectivityManager.NetworkCallback callback);
    }
}
