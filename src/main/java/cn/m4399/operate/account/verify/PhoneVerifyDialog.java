/*
 * Full-screen phone verification form. The user types an 11-digit number and a code of up to 6
 * digits, and two watchers keep confirm enabled only while both are filled. Send asks
 * PhoneValidator whether a captcha is needed, which opens SMSCaptchaDialog; when that dialog
 * reports onVerified, a 60-second countdown replaces the send button. Confirm runs local checks
 * and then validateSmsCode, and on success the dialog reports AlResult.OK with the RetValue and
 * closes. Dismissing tears down the timer, the captcha dialog, the watchers and the progress
 * dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class PhoneVerifyDialog extends BaseVerifyDialog
        implements View.OnClickListener, SMSCaptchaDialog.Listener, PhoneValidator.ValidatorCallback {

    private static final int PHONE_LENGTH = 11;
    private static final int CODE_LENGTH = 6;
    /**
     * The timer ticks every 1000 ms and onTick shows millisUntilFinished / 1000, truncated to
     * whole seconds.
     */
    private static final int COUNTDOWN_SECONDS = 60;
    private final ProgressDialog progressDialog;
    private final SMSCaptchaDialog captchaDialog;
    /**
     * Number passed in by the caller. It is sent as verifiedNumber for captcha requests and given
     * to SMSCaptchaDialog, and it is separate from the number typed into phoneInput.
     */
    private final String phone;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private TextView countDownText;
    private Button confirmButton;
    /**
     * The initializer runs before initViews, but the callbacks touch countDownText and
     * sendCodeButton only after onVerified starts the timer, by which point the views are bound.
     */
    private final CountDownTimer countDownTimer =
            new CountDownTimer(COUNTDOWN_SECONDS * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String timerTips =
                            ResHelper.getFormattedStringById(
                                    ResHelper.getStringId("m4399_ope_verify_sms_down_timer_text"),
                                    new Object[] {millisUntilFinished / 1000});
                    countDownText.setText(timerTips);
                }

                @Override
                public void onFinish() {
                    // When the countdown ends the timer text hides and the send button returns, so
                    // a new code can be requested.
                    countDownText.setVisibility(View.GONE);
                    sendCodeButton.setVisibility(View.VISIBLE);
                }
            };
    private PhoneValidator validator;
    /**
     * Each watcher fires only for its own field, so both check the same rule from opposite sides;
     * for example, typing the 11th digit while the code field is empty still leaves confirm
     * disabled.
     */
    private final TextWatcher phoneWatcher =
            new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    confirmButton.setEnabled(
                            s.toString().length() == PHONE_LENGTH
                                    && !codeInput.getText().toString().isEmpty());
                }
            };
    private final TextWatcher codeWatcher =
            new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    confirmButton.setEnabled(
                            !s.toString().isEmpty() && phoneInput.getText().toString().length() == PHONE_LENGTH);
                }
            };

    public PhoneVerifyDialog(
            @NonNull Activity host, String phone, ResultCallback4<RetValue> callback) {
        // Only the layout is set here; BaseVerifyDialog adds the width and theme.
        super(
                host,
                new DialogParams().layout(ResHelper.getLayoutId("m4399_ope_verify_sms_fragment")),
                callback);
        setOwnerActivity(host);
        // Created once and shared by showLoading and hideLoading; both check isShowing, so
        // repeated calls neither stack nor fail.
        progressDialog = new ProgressDialog(host, ResHelper.getStringId("m4399_ope_loading"));
        // Built in the constructor so the dismiss listener can dismiss it even if it was never
        // shown.
        captchaDialog = new SMSCaptchaDialog(host, phone);
        this.phone = phone;
    }

    @Override
    protected void initViews() {
        // Must run first, because it sets up the navigation bar and back action around this form.
        super.initViews();

        phoneInput =
                (EditText) findViewById(
                        ResHelper.getViewId("m4399_sms_verify_phone_number"));
        phoneInput.setImeActionLabel(
                ResHelper.getString(ResHelper.getStringId("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);

        codeInput = (EditText) findViewById(ResHelper.getViewId("m4399_sms_verify_sms_code"));
        sendCodeButton = (Button) findViewById(ResHelper.getViewId("m4399_sms_verify_code_btn"));
        confirmButton = (Button) findViewById(ResHelper.getViewId("m4399_ope_sms_verify_confirm_btn"));
        countDownText = (TextView) findViewById(ResHelper.getViewId("m4399_sms_verify_down_timer_text"));
        validator = new PhoneValidator(this);

        // 拉取短信验证提示
        TipsFetcher.fetchTips(
                "sdk_captcha_sms",
                new ResultCallback4<String>() {
                    @Override
                    public void onResult(AlResult<String> result) {
                        setText(
                                ResHelper.getViewId("m4399_ope_verify_sms_tips"),
                                result.data());
                    }
                });

        // The LengthFilter caps input at 11 digits, so the length == 11 checks elsewhere mean the
        // field is exactly full.
        phoneInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(PHONE_LENGTH)});
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.addTextChangedListener(phoneWatcher);

        codeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(CODE_LENGTH)});
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.addTextChangedListener(codeWatcher);
        codeInput.setImeActionLabel(
                ResHelper.getString(ResHelper.getStringId("m4399_action_done")),
                EditorInfo.IME_ACTION_DONE);
        sendCodeButton.setOnClickListener(this);
        captchaDialog.setListener(this);
        confirmButton.setOnClickListener(this);
        // Runs however the dialog closes, including the back action and success. It stops the
        // countdown so its callbacks no longer touch the views, and it detaches both watchers.
        setOnDismissListener(
                new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        countDownTimer.cancel();
                        captchaDialog.dismiss();
                        codeInput.removeTextChangedListener(codeWatcher);
                        phoneInput.removeTextChangedListener(phoneWatcher);
                        // Closes the progress dialog if a validation request is still pending when
                        // the form is dismissed.
                        hideLoading();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // View ids are looked up at runtime through ResHelper rather than being constants, hence
        // the if/else chain instead of a switch.
        int id = v.getId();
        if (id == ResHelper.getViewId("m4399_sms_verify_code_btn")) {
            // Sends the typed number together with the number the dialog was built with; the
            // outcome returns through onCaptchaRequired or showConfirm.
            validator.requestPhoneCaptcha(phoneInput.getText().toString(), phone);
        } else if (id == ResHelper.getViewId("m4399_ope_sms_verify_confirm_btn")) {
            submitCode();
        }
    }

    /**
     * Cancelling the captcha dialog leaves this form unchanged, with the send button still
     * available.
     */
    @Override
    public void onCancel() {
    }

    /**
     * Called when SMSCaptchaDialog succeeds. cancel() before start() restarts the countdown from
     * 60 seconds if an earlier one is still running.
     */
    @Override
    public void onVerified() {
        countDownText.setVisibility(View.VISIBLE);
        sendCodeButton.setVisibility(View.INVISIBLE);

        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onVerifySuccess(RetValue retValue) {
        // 隐藏进度弹窗
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The message is the server text that PhoneValidator put into the RetValue.
        ToastUtils.show((CharSequence) retValue.get("message"));
        // The result is reported before dismissing; the dismiss then triggers the listener's
        // cleanup.
        callback.onResult(new AlResult<>(AlResult.OK, retValue));
        super.dismiss();
    }

    @Override
    public void showToast(String msg) {
        ToastUtils.show(msg);
    }

    @Override
    public void showLoading() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        // 隐藏进度弹窗
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCaptchaRequired() {
        // The typed number is checked locally only here, after the server has asked for a captcha.
        showCaptchaDialog();
    }

    @Override
    public void showConfirm(JSONObject jsonObject) {
        // A response without a config object shows nothing.
        if (jsonObject == null) {
            return;
        }
        // Only the name of the first entry in buttons is used; a missing array or entry leaves the
        // label empty.
        JSONArray buttonArray = jsonObject.optJSONArray("buttons");
        String buttonName = "";
        if (buttonArray != null) {
            JSONObject buttonJsonObject = buttonArray.optJSONObject(0);
            if (buttonJsonObject != null) {
                buttonName = buttonJsonObject.optString("name", "");
            }
        }
        // The single button closes the confirm dialog and also finishes the owner activity, not
        // just this form.
        new ConfirmDialog(
                getOwnerActivity(),
                new DialogParams()
                        .negativeButton(
                                buttonName,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getOwnerActivity().finish();
                                    }
                                }),
                jsonObject.optString("content"))
                .show();
    }

    private void showCaptchaDialog() {
        String no = phoneInput.getText().toString();

        // For example, a 10-digit entry shows the phone-number error toast and the captcha dialog
        // stays closed.
        if (no.length() != PHONE_LENGTH) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        captchaDialog.show();
        captchaDialog.setCaptchaCode(no);
    }

    private void submitCode() {
        String code = codeInput.getText().toString();
        // This local shadows the phone field, so the typed number is checked and sent, not the one
        // given to the constructor.
        String phone = phoneInput.getText().toString();

        // The phone is checked before the code, so when both are wrong only the phone error
        // appears.
        if (phone.length() != PHONE_LENGTH) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }

        if (code.isEmpty()) {
            ToastUtils.show(ResHelper.getStringId("m4399_ope_verify_sms_code_err_text"));
            return;
        }

        // Arguments are in validateSmsCode's order: code first, then phone.
        validator.validateSmsCode(code, phone);
    }
}
