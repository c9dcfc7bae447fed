/*
 * Shows a captcha dialog during order posting: it fetches a captcha image for the current user,
 * lets the user type an answer, and posts that answer to the same pay notify endpoint for
 * checking. Subclasses learn the outcome only through onCaptchaResult, which gets 0 after the
 * server reports success and 1 when the cancel-labelled button is pressed. loadCaptcha runs when
 * the views are built, when the image is tapped and after every rejected answer, so each failed
 * attempt gets a fresh image. setLoading brackets each request, and showMessage reports problems
 * under the input.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ApiHost;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import cn.m4399.operate.support.network.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {
    /**
     * Hidden by every loadCaptcha and made visible again only by showMessage.
     */
    private TextView messageView;
    private EditText captchaInput;

    public OrderCaptcha(Activity act) {
        super(act, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_pay_order_catpcha_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_304")));
        // The positive slot carries the cancel label and the negative slot the confirm label; the
        // cancel one reports 1 to the subclass and then dismisses.
        params.positiveButton(
                ResHelper.getStringId("m4399_action_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCaptchaResult(1);

                        dismiss();
                    }
                })
                .negativeButton(ResHelper.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // filter command with empty network.
                                if (PackageChecker.isNetworkAvailable()) {
                                    // With no network the dialog stays open and only a toast
                                    // appears, so no request is sent.
                                    submitCaptcha();
                                } else {
                                    ToastUtils.show(
                                            ResHelper.getStringId("m4399_ope_pay_captcha_error_network"));
                                }
                            }
                        });
    }

    protected abstract void onCaptchaResult(int result);

    @Override
    protected void initViews() {
        messageView = findViewById(ResHelper.getViewId("m4399_ope_pay_captcha_message"));
        captchaInput = findViewById(ResHelper.getViewId("m4399_ope_pay_captcha_edt"));
        captchaInput.clearFocus();

        // Must follow the two findViewById calls above, because loadCaptcha clears captchaInput
        // and hides messageView.
        loadCaptcha();

        // Tapping the captcha image throws away the current one and requests a new one.
        setOnClick(ResHelper.getViewId("m4399_ope_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
    }

    private void loadCaptcha() {
        captchaInput.setText("");
        messageView.setVisibility(View.GONE);

        setLoading(true);

        final Map<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("label", "u");
        params.put("uid", SdkFacade.getInstance().getUser().uid);
        // time carries the current epoch milliseconds, so no two request bodies are the same.
        params.put("time", String.valueOf(System.currentTimeMillis()));

        HttpRequestBuilder.post()
                .setUrl(ApiHost.payNotifyUrl)
                .addBodyParams(params)
                .executeAsyncResponse(new ResultCallback4<HttpResponse>() {
                    @Override
                    public void onResult(AlResult<HttpResponse> result) {
                        if (result.success()) {
                            // The body bytes are decoded as an image; BitmapFactory returns null
                            // for bytes it cannot decode, which ends in the hasBitmap false
                            // branch.
                            CaptchaImage image = new CaptchaImage(result.data());

                            if (image.hasBitmap()) {
                                ImageView iv = (ImageView) findViewById(
                                        ResHelper.getViewId("m4399_ope_pay_captcha_iv"));
                                iv.setImageBitmap(image.bitmap);
                            } else {
                                showError(ResHelper.getStringId("m4399_ope_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showError(ResHelper.getStringId("m4399_ope_pay_captcha_msg_request_failed"));
                        }

                        // Loading ends on every path, whether an image arrived or an error was
                        // shown.
                        setLoading(false);
                    }
                });
    }

    private void submitCaptcha() {
        CharSequence text = ((TextView) findViewById(
                ResHelper.getViewId("m4399_ope_pay_captcha_edt"))).getText();

        // Rejects short input before any request: "abc" (3 characters) shows the length error,
        // while "abcd" is sent.
        if (TextUtils.isEmpty(text) || text.length() < 4) {
            showError(ResHelper.getStringId("m4399_ope_pay_captcha_error_length"));
            return;
        }

        // messageView may still be hidden from loadCaptcha; setText alone does not make it
        // visible.
        messageView.setText(ResHelper.getStringId("m4399_ope_pay_captcha_msg_validating"));

        setLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("label", "u");
        params.put("captcha", String.valueOf(text));
        UserModel user = SdkFacade.getInstance().getUser();
        params.put("uid", user.uid);
        // Unlike the image request, the check also sends the user's access token.
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        HttpRequestBuilder.post()
                .setUrl(ApiHost.payNotifyUrl)
                .addBodyParams(params)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        // Only this branch turns loading off itself; on success the dialog is
                        // dismissed, and on rejection loadCaptcha sets loading on and then off
                        // when its own response arrives.
                        if (!result.success() || result.data() == null) {
                            setLoading(false);
                            showError(ResHelper.getStringId("m4399_ope_pay_captcha_error_network"));
                            return;
                        }
                        JSONObject json = result.data().getJson();
                        // A missing stat reads as "error", so only an explicit "success" passes.
                        String stat = json.optString("stat", "error");

                        if ("success".equals(stat)) {
                            onCaptchaResult(0);
                            dismiss();
                        } else {
                            // Must run before showMessage: loadCaptcha hides the message view, and
                            // showMessage then shows the server's msg again; in the reverse order
                            // the message would be hidden at once.
                            loadCaptcha();

                            // Falls back to the localized network error text when the response has
                            // no msg.
                            String msg = json.optString("msg",
                                    ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_captcha_error_network")));
                            showMessage(msg);
                        }
                    }
                });
    }

    /**
     * true starts the AnimUtils animation on the m4399_id_iv_cpb image and passes false for
     * m4399_id_tv_positive and true for the image to setInvisibleUnless; false reverses both flags
     * and drops the image's drawable.
     */
    private void setLoading(boolean show) {
        setInvisibleUnless(ResHelper.getViewId("m4399_id_tv_positive"), !show);

        ImageView pb = (ImageView) findViewById(ResHelper.getViewId("m4399_id_iv_cpb"));

        if (show) {
            AnimUtils.startLoading(pb);
            setInvisibleUnless(ResHelper.getViewId("m4399_id_iv_cpb"), true);
        } else {
            setInvisibleUnless(ResHelper.getViewId("m4399_id_iv_cpb"), false);
            pb.setImageDrawable(null);
        }
    }

    private void showError(int messageId) {
        showMessage(ResHelper.getString(messageId));
    }

    /**
     * Every message also wipes the typed answer, so the user has to retype after an error.
     */
    private void showMessage(String message) {
        TextView messageTv = (TextView) findViewById(
                ResHelper.getViewId("m4399_ope_pay_captcha_message"));
        messageTv.setVisibility(View.VISIBLE);
        messageTv.setText(message);

        TextView editTv = (TextView) findViewById(
                ResHelper.getViewId("m4399_ope_pay_captcha_edt"));
        editTv.setText("");
    }

    /**
     * Holds the decoded image of one captcha response; bitmap stays null when the body is not a
     * decodable image.
     */
    static class CaptchaImage {
        Bitmap bitmap;

        public CaptchaImage(HttpResponse response) {
            byte[] data = response.getBody();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        boolean hasBitmap() {
            return bitmap != null;
        }
    }
}
