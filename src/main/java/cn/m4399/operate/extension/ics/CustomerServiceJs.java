/*
 * Bridges JavaScript in the customer service WebView to native actions. Methods marked
 * JavascriptInterface are invoked on a WebView thread rather than the UI thread. So each UI action
 * is packed into a Message with a numeric code and posted to a Handler on the main looper, which
 * performs it against the activity and question EditText given to the constructor. The codes are:
 * 0 focus input, 1 open the feedback page, 2 close and finish, 3 open a URL, 4 dial. The data
 * methods (device, reportDomain, forwardEvent, lookupUrl) call SDK services directly on the
 * calling thread and return at once.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.NetworkClient;

@Keep
public class CustomerServiceJs {
    private final FragmentActivity fragmentActivity;
    private final EditText edtQuestion;

    /**
     * Each bridge call overwrites this field with a fresh Message; it is only used to build and
     * send that one message.
     */
    private Message msg;
    /**
     * Bound to the main looper so every case below runs on the UI thread, where views and
     * activities may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // If either constructor argument is null, every message is dropped, including the dial
            // and open-page codes that do not use the EditText.
            if (fragmentActivity == null || edtQuestion == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    showSoftInputFromWindow();
                    break;
                case 1:
                    showFeedbackFullScreenDialog();
                    break;
                case 2:
                    // The close broadcast lets other pages listening for it shut down before this
                    // activity finishes.
                    CloseCenterHelper.sendCloseBroadcast(fragmentActivity);
                    ((Activity) fragmentActivity).finish();
                    break;
                case 3:
                    HtmlFragment.newBuilder()
                            .setFragmentClass(HtmlFullScreenFragment.class)
                            .setEntryUrl((String) msg.obj)
                            .startIn(fragmentActivity, OperateActivity.class);
                    break;
                case 4:
                    // The phone number is prefixed with "tel:", for example "10086" becomes
                    // "tel:10086". ACTION_DIAL opens the dialer with the number filled in but does
                    // not place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragmentActivity.startActivity(intent);
                    break;
            }
        }
    };

    public CustomerServiceJs(final FragmentActivity fragmentActivity, final EditText edtQuestion) {
        this.fragmentActivity = fragmentActivity;
        this.edtQuestion = edtQuestion;
    }

    /**
     * Requests the complaint-add page; on success it opens FeedbackFragment in OperateActivity
     * with the returned title and the URL with sdk_version appended. On failure ComplaintHelper
     * only shows a toast.
     */
    private void showFeedbackFullScreenDialog() {
        ComplaintHelper.fetchComplaintPage(fragmentActivity, ComplaintHelper.TYPE_COMPLAINT_ADD,
                new ResultCallback4<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<ComplaintHelper.ComplaintInfo> result) {
                        ComplaintHelper.ComplaintInfo complaint = result.data();

                        HtmlFragment.newBuilder()
                                .setFragmentClass(FeedbackFragment.class)
                                .setTitle(complaint.title)
                                .setEntryUrl(UrlBuilder.appendParams(complaint.url,
                                        "sdk_version=" + SdkFacade.getSdkVersion()))
                                .startIn(fragmentActivity, OperateActivity.class);
                    }
                });
    }

    @JavascriptInterface
    public void inputQuestion() {
        // Code 0 is handled on the UI thread by showSoftInputFromWindow.
        msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void startFeedback() {
        msg = new Message();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void backToGame() {
        msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void startPage(String url) {
        // The URL travels in msg.obj and is cast back to String by the handler's case 3.
        msg = new Message();
        msg.what = 3;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void makePhone(final String phoneNumber) {
        msg = new Message();
        msg.what = 4;
        msg.obj = phoneNumber;
        handler.sendMessage(msg);
    }

    /**
     * Returns synchronously to JavaScript, without going through the handler.
     */
    @JavascriptInterface
    public String device() {
        return SdkFacade.getInstance().getDeviceInfo();
    }

    @JavascriptInterface
    public void reportDomain(String domain, int statusCode) {
        // Runs on the JavaScript bridge thread, passing the domain and HTTP status straight to the
        // network client.
        NetworkClient.getClient().reportHighError(domain, statusCode);
    }

    @JavascriptInterface
    public void forwardEvent(int eventId, String param) {
        StatsReporter.reportEvent(eventId, param);
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        // Returns the network client's restored form of the given URL directly to the page.
        return NetworkClient.getClient().restoreUrl(url);
    }

    /**
     * Makes the question box focusable, focuses it and moves the caret after any existing text,
     * then asks the input method to show the keyboard for it.
     */
    void showSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }

        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        // Selecting at length() places the cursor at the end, so typing appends to what is already
        // there.
        edtQuestion.setSelection(edtQuestion.length());

        InputMethodManager inputManager = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(edtQuestion, 0);
        }
    }

    /**
     * The reverse of showSoftInputFromWindow: it hides the keyboard using the EditText's window
     * token, then moves the caret back to the start.
     */
    void hideSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        edtQuestion.setSelection(0);
    }
}
