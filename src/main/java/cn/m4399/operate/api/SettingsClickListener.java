/*
 * Handles a tap on the error view header by starting the system Settings screen from the handler's
 * activity.
 */
package cn.m4399.operate.api;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {

    final ErrorPageHandler handler;

    SettingsClickListener(ErrorPageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        this.handler.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
