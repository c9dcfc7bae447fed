/*
 * A non-cancelable network error dialog with two actions: one opens the system Wi-Fi settings, the
 * other opens a help page in a browser. The help page is chosen by DeviceInfo.isMiui() and
 * receives the source tag and the Android ID as query parameters. When no activity can handle an
 * intent, both actions log instead of throwing.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class NetworkErrorDialog extends ActionDialog {
    private static final String miuiHelpUrl = "https://www.vendor.example/help/abox_guide_miui.html";
    private static final String commonHelpUrl = "https://www.vendor.example/help/abox_guide_common.html";

    /**
     * Width, layout, message and the non-cancelable flag are written into the caller's params
     * before the parent receives them.
     */
    public NetworkErrorDialog(@NonNull Activity activity, AbsDialog.DialogParams params) {
        super(activity, params
                .width(ResHelper.getDimenId("m4399_ope_dialog_width_304"))
                .layout(ResHelper.getLayoutId("m4399_ope_network_error_dialog"))
                .cancelable(false)
                .message(ResHelper.getStringId("m4399_ope_network_error_dialog_title"))
        );
    }

    @Override
    protected void initViews() {
        setOnClick(ResHelper.getViewId("m4399_id_btn_check_network"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = getContext();
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // Checks for a handler before starting, because starting an intent that
                        // nothing resolves throws ActivityNotFoundException.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            Logger2.errorValue("can not open wifi settings");
                        }
                    }
                });

        setOnClick(ResHelper.getViewId("m4399_id_btn_enable_permission"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: the chosen help URL gains "?from=sdk&name=" followed by the
                        // Android ID, with both values encoded by Uri.Builder.
                        Uri url = Uri.parse(DeviceInfo.isMiui() ?
                                miuiHelpUrl : commonHelpUrl).buildUpon()
                                .appendQueryParameter("from", "sdk")
                                .appendQueryParameter("name", AppUtils.getAndroidId())
                                .build();

                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        // Here the missing-handler case is caught rather than checked beforehand.
                        try {
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Logger2.errorValue("can not open webpage");
                        }
                    }
                });
    }
}
