/*
 * Dialog that asks for an image captcha answer before an SMS code is sent to a phone number. Each
 * show clears the input and requests a fresh captcha image through SmsCodeSender. Confirming sends
 * the typed answer, the caller-set captchaCode and the phone number. Results come back through
 * SmsSendCallback: a sent SMS calls the Listener's onVerified and closes the dialog, a failure
 * reloads the captcha and clears the input, and a phone-number error closes the dialog with a
 * toast.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.AbsDialog;

public class SMSCaptchaDialog extends AbsDialog
        implements View.OnClickListener, SmsCodeSender.SmsSendCallback {
    private static final String EMPTY = "";
    private final String phoneNumber;

    private EditText codeInput;
    private ImageView captchaImage;
    private TextView loadingText;
    private Button confirmButton;
    private View loadingView;

    /**
     * Created in initViews with this dialog as its callback target.
     */
    private SmsCodeSender presenter;
    /**
     * Supplied through setCaptchaCode; stays null if the caller never sets it.
     */
    private String captchaCode;
    private Listener listener;

    public SMSCaptchaDialog(Activity activity, String phoneNumber) {
        super(activity, new DialogParams().theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base"))
                .layout(ResHelper.getLayoutId("m4399_ope_verify_sms_dialog")));
        this.phoneNumber = phoneNumber;
    }

    /**
     * Sends the request, then hides the image until onCaptchaImage or onCaptchaFailed replaces the
     * loading state.
     */
    private void requestCaptcha() {
        presenter.requestCaptcha(phoneNumber);
        showImageLoading();
    }

    private void showSubmitLoading() {
        loadingView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    private void hideSubmitLoading() {
        loadingView.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void showCaptchaImage() {
        captchaImage.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
    }

    private void showImageLoading() {
        captchaImage.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Disabled while loading, so taps on the text do not start another request.
        loadingText.setEnabled(false);
        loadingText.setText(ResHelper.getString(ResHelper.getStringId("m4399_ope_loading")));
    }

    private void showImageLoadFailed() {
        captchaImage.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        // Enabled again, so tapping the failure text retries through onClick.
        loadingText.setEnabled(true);
        loadingText.setText(ResHelper.getStringId("m4399_ope_verify_loading_fail_text"));
    }

    @Override
    protected void initViews() {
        codeInput = (EditText) findViewById(ResHelper.getViewId("m4399_ope_sms_verify_dialog_editor"));
        codeInput.setImeActionLabel(ResHelper.getString(
                ResHelper.getStringId("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);
        captchaImage = (ImageView) findViewById(ResHelper.getViewId("m4399_ope_sms_verify_pic_view"));
        loadingText = (TextView) findViewById(ResHelper.getViewId("m4399_ope_sms_verify_loading_view"));
        confirmButton = (Button) findViewById(ResHelper.getViewId("m4399_ope_sms_verify_dialog_confirm_btn"));
        loadingView = findViewById(ResHelper.getViewId("m4399_ope_sms_verify_dialog_confirm_loading"));

        presenter = new SmsCodeSender(this);

        setOnClick(ResHelper.getViewId("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        captchaImage.setOnClickListener(this);
        loadingText.setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void show() {
        // super.show() runs first; codeInput and presenter come from initViews and must exist
        // before these calls.
        super.show();

        codeInput.setText(EMPTY);
        requestCaptcha();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ResHelper.getViewId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            showSubmitLoading();
            // The typed answer is sent as is; this method does not reject an empty field.
            presenter.sendSmsCode(codeInput.getText().toString(), captchaCode, phoneNumber);
        } else if (viewId == ResHelper.getViewId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            dismiss();
            // The dialog is dismissed before the listener hears of the cancel.
            if (listener != null) {
                listener.onCancel();
            }
        } else if (viewId == ResHelper.getViewId("m4399_ope_sms_verify_pic_view")
                || viewId == ResHelper.getViewId("m4399_ope_sms_verify_loading_view")) {
            // Tapping either the image or the failure text loads a new captcha.
            requestCaptcha();
        }
    }

    @Override
    public void onSmsSent() {
        hideSubmitLoading();
        // onVerified is called before the dialog is dismissed.
        if (listener != null) {
            listener.onVerified();
        }
        dismiss();
    }

    @Override
    public void onSmsSendFailed(String message) {
        hideSubmitLoading();
        // A failed send makes the old answer useless, so a new image is fetched and the input
        // cleared; empty messages are not toasted.
        requestCaptcha();
        codeInput.setText(EMPTY);
        if (!message.isEmpty()) {
            ToastUtils.show(message);
        }
    }

    @Override
    public void onCaptchaImage(Bitmap bitmap) {
        showCaptchaImage();
        captchaImage.setImageBitmap(bitmap);
    }

    @Override
    public void onCaptchaFailed(String message) {
        // The message is not shown; only the tappable retry text appears.
        showImageLoadFailed();
    }

    @Override
    public void onPhoneNumberError(String message) {
        ToastUtils.show(message);
        hideSubmitLoading();
        // Closes without notifying the Listener.
        dismiss();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public interface Listener {
        void onCancel();

        void onVerified();
    }
}
