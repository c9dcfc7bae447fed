/*
 * A confirmation dialog with a title, a tip and up to two buttons, built from layout and view
 * resources looked up by name at runtime. Callers set texts through chained setters and a
 * ClickCallback, then call show(). onCreate reads those fields when the dialog first builds its
 * content, so they must be set beforehand. In mode "2" the button texts and callbacks are swapped
 * between the two buttons, and every click dismisses the dialog; show() hides the system bars in
 * immersive sticky mode.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.cloud.huiyansdkface.facelight.util.ResourceUtil;
import com.tencent.cloud.huiyansdkface.facelight.common.WbFaceVerifyInnerControl;

public class TwoButtonDialog extends Dialog implements View.OnClickListener {

    private String title;
    private String tip;
    private String yesText;
    private String noText;
    private ClickCallback callback;
    private Context context;
    // "1": buttons in normal order, "2": yes/no texts and callbacks swapped
    private String mode;

    public TwoButtonDialog(Context context) {
        super(context);
        this.context = context;
        // Without a mode argument the buttons keep their normal order.
        this.mode = "1";
    }

    public TwoButtonDialog(Context context, String mode) {
        super(context);
        this.context = context;
        this.mode = mode;
    }

    private void applyImmersiveFlags(View decorView) {
        // The immersive sticky flags are only applied from API 19, so older devices keep their
        // system bars.
        if (Build.VERSION.SDK_INT >= 19) {
            int flags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(flags);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getResourceId(context,"wbcf_dialog_layout", "layout"));
        LinearLayout rootView = (LinearLayout) findViewById(ResourceUtil.getResourceId(context,"wbcf_root_view", "id"));
        // In custom color mode the layout background is replaced with the wbcf_custom_dialog_bg
        // color.
        if(WbFaceVerifyInnerControl.getInstance().getSdkSetting().getColorMode().equals("custom")){
            rootView.setBackgroundColor(context.getResources().getColor(ResourceUtil.getResourceId(context,"wbcf_custom_dialog_bg", "color")));
        }
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams)rootView.getLayoutParams();
        // The width is the display width minus a 48 dp margin on each side; on a 1080 px wide
        // screen at 3x density that is 1080 - 144*2 = 792 px.
        rootParams.width = getWindow().getWindowManager().getDefaultDisplay().getWidth() - ResourceUtil.dpToPx(getContext(), 48f)*2;
        rootView.setLayoutParams(rootParams);
        TextView titleTv = (TextView) findViewById(ResourceUtil.getResourceId(context,"wbcf_dialog_title", "id"));
        titleTv.setText(title);
        TextView tipTv = (TextView) findViewById(ResourceUtil.getResourceId(context,"wbcf_dialog_tip", "id"));
        tipTv.setText(tip);

        TextView yesBtn = (TextView) findViewById(ResourceUtil.getResourceId(context,"wbcf_button_yes", "id"));
        // These wording defaults remain only when mode is neither "1" nor "2"; otherwise the block
        // below overwrites them.
        yesBtn.setText(WbFaceVerifyInnerControl.getInstance().getKycWording().kyc_make_sure);
        TextView noBtn = (TextView) findViewById(ResourceUtil.getResourceId(context,"wbcf_button_no", "id"));
        noBtn.setText(WbFaceVerifyInnerControl.getInstance().getKycWording().kyc_cancel);
        if(WbFaceVerifyInnerControl.getInstance().getSdkSetting().getColorMode().equals("custom")){
            yesBtn.setTextColor(context.getResources().getColor(ResourceUtil.getResourceId(context,"wbcf_custom_dialog_right_text", "color")));
            noBtn.setTextColor(context.getResources().getColor(ResourceUtil.getResourceId(context,"wbcf_custom_dialog_left_text", "color")));
        }
        if (mode.equals("1")){
            yesBtn.setText(yesText);
            noBtn.setText(noText);
        }else if (mode.equals("2")){
            yesBtn.setText(noText);
            noBtn.setText(yesText);
        }
        LinearLayout.LayoutParams yesParams = (LinearLayout.LayoutParams)yesBtn.getLayoutParams();
        LinearLayout.LayoutParams noParams = (LinearLayout.LayoutParams)noBtn.getLayoutParams();
        yesBtn.setLayoutParams(yesParams);
        noBtn.setLayoutParams(noParams);
        noBtn.setOnClickListener(this);
        yesBtn.setOnClickListener(this);
        // Both buttons start hidden, and each is shown only when its yesText or noText field is
        // non-null, whatever the mode, so a dialog with neither text has no buttons.
        yesBtn.setVisibility(View.GONE);
        noBtn.setVisibility(View.GONE);
        if (yesText != null) {
            yesBtn.setVisibility(View.VISIBLE);
        }
        if (noText != null) {
            noBtn.setVisibility(View.VISIBLE);
        }
        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);
    }

    public TwoButtonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TwoButtonDialog setTip(String tip) {
        this.tip = tip;
        return this;
    }

    /**
     * The setters return this for chaining, and they only take effect if called before onCreate
     * runs.
     */
    public TwoButtonDialog setYesText(String yesText) {
        this.yesText = yesText;
        return this;
    }

    public TwoButtonDialog setNoText(String noText) {
        this.noText = noText;
        return this;
    }

    public interface ClickCallback {
        void onPositiveClick();
        void onNegativeClick();
    }

    /**
     * onClick calls the callback without a null check, so it must be set before a button can be
     * tapped.
     */
    public void setCallback(ClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Resource ids are resolved again on each click to find which button was hit; in mode "2"
        // the yes button fires onNegativeClick and the no button fires onPositiveClick.
        if (id == ResourceUtil.getResourceId(context,"wbcf_button_yes", "id")) {
            if (mode.equals("1")){
                callback.onPositiveClick();
            }else if (mode.equals("2")){
                callback.onNegativeClick();
            }
        } else if (id == ResourceUtil.getResourceId(context,"wbcf_button_no", "id")) {
            if (mode.equals("1")){
                callback.onNegativeClick();
            }else if (mode.equals("2")){
                callback.onPositiveClick();
            }
        }
        // Any click dismisses the dialog after the callback, even when the mode matched no branch.
        dismiss();
    }

    @Override
    public void show() {
        // keep the window unfocusable while showing so the system bars stay hidden
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        // The immersive flags are applied after super.show() has created the window's decor view.
        // Focusability is then restored so the buttons can take input.
        applyImmersiveFlags(getWindow().getDecorView());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
