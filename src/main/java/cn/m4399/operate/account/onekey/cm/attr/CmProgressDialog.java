package cn.m4399.operate.account.onekey.cm.attr;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The China Mobile auth page's loading dialog.
 */
public class CmProgressDialog extends ProgressDialog {

    public CmProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
