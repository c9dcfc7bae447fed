/*
 * Confirmation dialog that fixes the ActionDialog layout and width. When it is given a message as
 * text or as a string resource, it shows that message in a scrollable text view inflated from a
 * stub.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;

public class ConfirmDialog extends ActionDialog {
    private CharSequence message;

    /**
     * Sets width and layout on the given params before AbsDialog receives them, so any width or
     * layout the caller set is replaced.
     */
    public ConfirmDialog(Activity context, DialogParams params) {
        super(context, params.width(ResHelper.getDimenId("m4399_dialog_width_304"))
                .layout(ResHelper.getLayoutId("m4399_ope_support_dialog_confirm_layout")));
    }

    public ConfirmDialog(Activity context, DialogParams params, CharSequence message) {
        this(context, params);
        this.message = message;
    }

    public ConfirmDialog(Activity context, DialogParams params, int resId) {
        this(context, params);
        this.message = context.getString(resId);
    }

    @Override
    protected void initViews() {
        // Without a message the stub stays uninflated and no message view exists.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        ViewStub stub = findViewById(ResHelper.getViewId("m4399_component_stub_msg_view"));
        stub.inflate();
        TextView msg = findViewById(ResHelper.getViewId("m4399_component_tv_message"));
        // The scrolling movement method lets a long message scroll within its TextView.
        msg.setMovementMethod(new ScrollingMovementMethod());
        msg.setText(message);
    }
}
