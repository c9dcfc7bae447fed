/*
 * Forwards connectivity broadcasts to one static listener and skips any broadcast whose network
 * type equals the last one reported. register stores the listener and registers a single shared
 * receiver on the application context. unregister removes that receiver and swallows any exception
 * from the removal. All state is static, so a second register call replaces the earlier listener
 * for every caller.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.DeviceInfo;

public class NetworkChangeMonitor {
    private static boolean registered = false;
    /**
     * Last network type handed to the listener; null until the first delivery.
     */
    private static String lastNetworkState;

    private static NetworkChangeListener listener;

    public static void register(Context context, NetworkChangeListener listener) {
        // Overwrites any listener set earlier.
        NetworkChangeMonitor.listener = listener;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Uses the application context so the registration does not depend on the caller's
        // activity.
        context.getApplicationContext().registerReceiver(connectivityReceiver, filter);
        registered = true;
    }

    public static void unregister(Context context) {
        try {
            if (registered) {
                context.getApplicationContext().unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception ignore) {
        }
    }

    private static final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                // A null lastNetworkState means nothing has been reported yet, so the first
                // connectivity broadcast always gets through; later ones pass only when the type
                // differs from the stored value.
                if (lastNetworkState != null && lastNetworkState.equals(DeviceInfo.getNetworkType())) {
                    return;
                }

                if (listener != null) {
                    listener.onNetworkChanged(DeviceInfo.getNetworkType());
                    // Stored only after a delivery, so a change seen while no listener is set is
                    // not remembered and is reported once a listener exists.
                    lastNetworkState = DeviceInfo.getNetworkType();
                }
            }
        }
    };

    public interface NetworkChangeListener {
        void onNetworkChanged(String newState);
    }
}
