/*
 * Receiver tied to one CheckFragment that re-reads its check steps on every broadcast, plus a
 * helper that opens the system wireless settings.
 */
package cn.m4399.operate.flavor.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the checker's steps when the network or an installed package changes.
 */
class NetworkCheck extends BroadcastReceiver {
    private final CheckFragment fragment;

    NetworkCheck(CheckFragment fragment) {
        this.fragment = fragment;
    }

    static void openSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast can arrive after the fragment is detached, and refreshing is skipped then.
        if (fragment.isAdded()) {
            fragment.refreshStatus();
        }
    }
}
