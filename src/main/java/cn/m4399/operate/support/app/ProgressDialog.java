/*
 * Progress dialog with an animated spinner and an optional message. Both constructors fix the
 * layout, a wrap-content width and the base dialog theme. The message is stored at construction
 * and applied in initData, while initViews starts the spinner animation. setMessage replaces the
 * text afterwards.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.ResHelper;

public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    public ProgressDialog(Activity context, @StringRes int resId) {
        super(context,
                new DialogParams().layout(ResHelper.getLayoutId("m4399_ope_support_dialog_progress_layout"))
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base")));
        // Resolved in the constructor, so initData only has to set the text.
        message = ResHelper.getString(resId);
    }

    public ProgressDialog(Activity context, CharSequence msg) {
        super(context,
                new DialogParams().layout(ResHelper.getLayoutId("m4399_ope_support_dialog_progress_layout"))
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base")));
        message = msg;
    }

    /**
     * Creates and shows the dialog in one call and returns it so the caller can dismiss it later.
     */
    public static ProgressDialog show(Activity context, @StringRes int resId) {
        ProgressDialog dialog = new ProgressDialog(context, resId);
        dialog.show();
        return dialog;
    }

    @Override
    protected void initViews() {
        // The spinner is tinted with m4399_color_progress.
        AnimUtils.startProgressAnim((ImageView) findViewById(ResHelper.getViewId("m4399_id_iv_cpb")),
                ResHelper.getColor(ResHelper.getColorId("m4399_color_progress")), 0);
    }

    @Override
    protected void initData() {
        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            setText(ResHelper.getViewId("m4399_id_tv_progress_message"), message);
        }
    }

    /**
     * Can be called after the dialog is shown to switch the text to another string resource.
     */
    public void setMessage(@StringRes int resId) {
        setTextRes(ResHelper.getViewId("m4399_id_tv_progress_message"), resId);
    }
}
