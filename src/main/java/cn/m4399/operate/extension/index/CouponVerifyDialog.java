/*
 * Shows a coupon-verify dialog with a title, content, an optional close button and an optional
 * confirm button. Confirm hands off to ConfirmClickListener, which opens the bind-phone dialog;
 * BindPhoneDismissListener then reports AlResult.OK through callback and dismisses this dialog
 * when that dialog ends with result 1 or 2. The listeners reach callback, bindSource and
 * lastClickTime directly, which is why those fields are package-visible. From initViews until
 * dismiss the dialog observes SdkFacade, and it closes itself when a UserModel is published while
 * it is showing.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.Observable;
import java.util.Observer;

/**
 * 礼包验证弹窗
 **/
public class CouponVerifyDialog extends AbsDialog implements Observer {

    private final String title;
    private final String content;
    private final String buttonText;
    private final boolean closable;

    /**
     * Called by BindPhoneDismissListener with AlResult.OK after the bind-phone dialog ends with
     * result 1 or 2.
     */
    final ResultCallback4<Void> callback;
    final String bindSource;
    /**
     * Time in ms of the last accepted confirm tap, used by ConfirmClickListener for its 2000 ms
     * guard; 0 until the first tap.
     */
    long lastClickTime;

    public CouponVerifyDialog(
            @NonNull Activity ownerActivity, String title, String content,
            String buttonText, String bindSource, boolean closable,
            ResultCallback4<Void> callback) {
        super(ownerActivity,
                new DialogParams()
                        .layout(ResHelper.getLayoutId("m4399_ope_coupon_verify_dialog"))
                        .cancelable(true)
                        .width(ResHelper.getDimenId("m4399_ope_dialog_width_304")));
        // Back can still cancel the dialog (cancelable true), but a touch outside it cannot.
        setCanceledOnTouchOutside(false);
        // ConfirmClickListener reads this back through getOwnerActivity() to host the bind-phone
        // dialog.
        setOwnerActivity(ownerActivity);

        this.title = title;
        this.content = content;
        this.buttonText = buttonText;
        this.bindSource = bindSource;
        this.closable = closable;
        this.callback = callback;
    }

    @Override
    protected void initViews() {
        View closeButton = findViewById(ResHelper.getViewId("m4399_ope_id_iv_close"));
        // INVISIBLE rather than GONE, so the close button keeps its space in the layout when
        // closable is false.
        closeButton.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        AlignTextView title = findViewById(ResHelper.getViewId("m4399_ope_id_atv_coupon_verify_title"));
        AlignTextView content = findViewById(ResHelper.getViewId("m4399_ope_id_atv_coupon_verify_content"));
        Button confirm = findViewById(ResHelper.getViewId("m4399_ope_id_btn_coupon_verify_confirm"));
        title.bindContent(this.title, ResHelper.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        content.bindContent(this.content, ResHelper.getColorId("m4399_ope_color_666666"), 2f, 14);
        // Confirm is offered only when both a label and a bind source exist, because the
        // bind-phone dialog it opens takes bindSource; e.g. buttonText "Bind" with an empty
        // bindSource hides the button.
        if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(bindSource)) {
            confirm.setVisibility(View.GONE);
        } else {
            confirm.setText(this.buttonText);
            confirm.setOnClickListener(new ConfirmClickListener(this));
        }

        // Registered here and removed in dismiss(), so update() only acts between setup and close.
        SdkFacade.getInstance().addObserver(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        SdkFacade.getInstance().deleteObserver(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Only a UserModel argument closes the dialog, and other notifications are ignored;
        // isShowing() stops a late notification from dismissing a dialog that is already closed.
        if (arg instanceof UserModel && isShowing()) {
            dismiss();
        }
    }
}
