/*
 * Shows the outcome of a face verification and delivers that outcome to the caller's callback.
 * onCreate reads the result from the fragment arguments, and initViews picks one of three views:
 * local error, success or server failure. The complete, exit and back-key handlers each build a
 * WbFaceVerifyResult and finish the activity, while retry switches back to the live page. The
 * resultHandled flag is shared by all these paths: the first one sets it, later ones return early,
 * and onStop and onDestroy send a result through sendResultIfNeeded only when no handler has done
 * so.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.common.ReportManager;
import com.tencent.cloud.huiyansdkface.facelight.util.ResourceUtil;
import com.tencent.cloud.huiyansdkface.facelight.common.WbFaceVerifyInnerControl;
import com.tencent.cloud.huiyansdkface.facelight.net.model.result.RiskInfo;
import com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class ResultFragment extends FaceBaseFragment {
    private Context appContext;
    private TextView tipText;
    private ImageView successIcon;
    private ImageView failIcon;
    private TextView completeButton;
    private TextView retryButton;
    private TextView exitButton;
    private LinearLayout reasonLayout;
    private TextView reasonText;
    private TextView reasonText2;
    private TextView reasonText3;

    private WbFaceVerifyInnerControl verifyControl;
    // 结果页是否处理过，防止多次跳转
    private boolean resultHandled;

    // 传递过来的信息，用于返回给结果页
    private String faceCode;
    private String faceMsg;
    private String sign;
    private String userImage;

    private boolean uploadSuccess;
    private boolean retryClicked;
    
    /**
     * Retry is offered only when this equals "1"; any other value, null included, hides the retry
     * button.
     */
    private String isRetry;

    private String faceShowMsg;
    private String domain;
    /**
     * Local errors get a fixed error domain, never offer retry, and take priority over
     * uploadSuccess.
     */
    private boolean faceLocalError;

    private RiskInfo riskInfo;
    private String liveRate;
    private String similarity;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WLogger.d("FaceResultFragment", "onCreate");
        appContext = getActivity().getApplicationContext();
        // Without arguments the flags stay false and the strings null, so initViews shows the
        // server-failure view.
        if (getArguments() != null) {
            Bundle data = getArguments();
            uploadSuccess = data.getBoolean("FACE_UPLOAD_VERIFY_SUCCESS");
            faceLocalError = data.getBoolean("faceLocalError");
            domain = data.getString("domain");
            faceShowMsg = data.getString("faceShowMsg");
            faceCode = data.getString("faceCode");
            faceMsg = data.getString("faceMsg");
            sign = data.getString("sign");
            riskInfo=(RiskInfo)data.getSerializable("riskInfo");
            liveRate = data.getString("liveRate");
            similarity = data.getString("similarity");
            isRetry = data.getString("isRetry");
            userImage = data.getString("userImage");

            WLogger.d("FaceResultFragment", "FaceResult收到的结果：" + "isUploadSuccess =" + uploadSuccess + "; isFaceLocalError=" + faceLocalError
                    + "; domain=" + domain + "; showMsg=" + faceShowMsg + "; faceCode=" + faceCode + "; faceMsg=" + faceMsg + "; sign=" + sign + "; riskInfo="
                    + riskInfo+"; liveRate="+liveRate+"; similarity="+similarity+"; retry=" + isRetry);
        }
        // Shared singleton that supplies the retry count, callback and order number used by every
        // result path below.
        verifyControl = WbFaceVerifyInnerControl.getInstance();
    }

    @Override
    public void setFragmentView() {
        WLogger.d("FaceResultFragment", "setFragmentView");
        // The layout and every view below are found by resource name at runtime, so these names
        // must exist in the app's resources.
        setContentView(ResourceUtil.getResourceId(appContext, "wbcf_verify_result_layout", "layout"));
        initViews();
    }

    private void initViews() {
        WLogger.d("FaceResultFragment", "init");
        successIcon = (ImageView) findView("verify_result_sucess");
        failIcon = (ImageView) findView("verify_result_fail");
        tipText = (TextView) findView("tip_type");
        reasonLayout = (LinearLayout) findView("reasonLl");
        reasonText = (TextView) findView("reason");
        reasonText2 = (TextView) findView("reason2");
        reasonText3 = (TextView) findView("reason3");
        completeButton = (TextView) findButton("complete_button");
        retryButton = (TextView) findButton("retry_button");
        exitButton = (TextView) findButton("exit_button");

        // Local error is checked first, so when faceLocalError and uploadSuccess are both true the
        // failure view wins.
        if (faceLocalError) {
            showFailureView();
        } else {
            if (uploadSuccess) {
                showSuccessView();
            } else {
                showFailedView();
            }
        }
    }

    // 人脸验证成功
    private void showSuccessView() {
        tipText.setText(ResourceUtil.getResourceId(appContext, "wbcf_verify_success", "string"));
        successIcon.setVisibility(View.VISIBLE);
        reasonLayout.setVisibility(View.GONE);
        completeButton.setVisibility(View.VISIBLE);
    }

    // 本地错误不支持重试
    private void showFailureView() {
        WLogger.d("FaceResultFragment", "goToFailView");
        tipText.setText(ResourceUtil.getResourceId(appContext, "wbcf_verify_failed", "string"));
        failIcon.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        // The exit button gets the quit text, white text colour and button background set in code
        // rather than from the layout.
        exitButton.setText(ResourceUtil.getResourceId(appContext, "wbcf_quit_verify", "string"));
        exitButton.setTextColor(getColorRes("wbcf_white"));
        exitButton.setBackgroundResource(ResourceUtil.getResourceId(appContext, "wbcf_button_bg", "drawable"));
        exitButton.setVisibility(View.VISIBLE);
        showReasons(faceShowMsg);
    }

    // 人脸比对失败
    private void showFailedView() {
        WLogger.d("FaceResultFragment", "showFailView");
        tipText.setText(ResourceUtil.getResourceId(appContext, "wbcf_verify_failed", "string"));
        failIcon.setVisibility(View.VISIBLE);
        // Example: isRetry "1" with retry count 2 shows retry; one more retry stores 3, and the
        // next result page hides it. When retry is offered the exit button keeps its layout
        // styling, otherwise it takes the same styling as in showFailureView.
        if ("1".equals(isRetry)) {
            if (verifyControl.getRetryCount() < 3) {
                retryButton.setVisibility(View.VISIBLE);
            } else {
                retryButton.setVisibility(View.GONE);
            }
        } else {
            retryButton.setVisibility(View.GONE);
            exitButton.setText(ResourceUtil.getResourceId(appContext, "wbcf_quit_verify", "string"));
            exitButton.setTextColor(getColorRes("wbcf_white"));
            exitButton.setBackgroundResource(ResourceUtil.getResourceId(appContext, "wbcf_button_bg", "drawable"));
        }
        exitButton.setVisibility(View.VISIBLE);
        showReasons(faceShowMsg);
    }

    /**
     * Returns false and does nothing if a button or the back key already handled the result.
     * Otherwise it marks the verify control finished and sends one of three results: local error
     * with the fixed native domain, upload success with the user image and no error, or server
     * failure with the passed domain. It returns true even when no callback is registered.
     */
    private boolean sendResultIfNeeded() {
        WLogger.d("FaceResultFragment", "checkIsNeedReturn");
        if (resultHandled) {
            WLogger.d("FaceResultFragment", "click page btn,no more operates!");
            return false;
        }
        verifyControl.markFinished(true);
        if (faceLocalError) {
            if (verifyControl.getCallback() != null) {
                WbFaceVerifyResult result = new WbFaceVerifyResult();
                result.setIsSuccess(false);
                result.setOrderNo(verifyControl.getOrderNo());
                result.setSign(sign);
                result.setRiskInfo(riskInfo);
                result.setLiveRate(liveRate);
                result.setSimilarity(similarity);
                WbFaceError error = new WbFaceError();
                error.setDomain("WBFaceErrorDomainNativeProcess");
                error.setCode(faceCode);
                error.setDesc(faceShowMsg);
                error.setReason(faceMsg);
                result.setError(error);
                verifyControl.getCallback().onFinish(result);
            }
        } else {
            if (uploadSuccess) {
                if (verifyControl.getCallback() != null) {
                    WbFaceVerifyResult result = new WbFaceVerifyResult();
                    result.setIsSuccess(true);
                    result.setOrderNo(verifyControl.getOrderNo());
                    result.setSign(sign);
                    result.setRiskInfo(riskInfo);
                    result.setLiveRate(liveRate);
                    result.setSimilarity(similarity);
                    result.setUserImageString(userImage);
                    result.setError(null);
                    verifyControl.getCallback().onFinish(result);
                }
            } else {
                if (verifyControl.getCallback() != null) {
                    WbFaceVerifyResult result = new WbFaceVerifyResult();
                    result.setIsSuccess(false);
                    result.setOrderNo(verifyControl.getOrderNo());
                    result.setSign(sign);
                    result.setRiskInfo(riskInfo);
                    result.setLiveRate(liveRate);
                    result.setSimilarity(similarity);
                    WbFaceError error = new WbFaceError();
                    error.setDomain(domain);
                    error.setCode(faceCode);
                    error.setDesc(faceShowMsg);
                    error.setReason(faceMsg);
                    result.setError(error);
                    verifyControl.getCallback().onFinish(result);
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each button id is resolved by resource name on every click and compared with the clicked
        // view's id.
        Bundle bundle = new Bundle();
        FaceVerifyActivity faceVerifyActivity;
        if (v.getId() == ResourceUtil.getResourceId(appContext, "complete_button", "id")) {//返回结果
            WLogger.d("FaceResultFragment", "complete_button click:" + resultHandled);
            if (resultHandled) {
                return;
            }
            // Set before sending, so a second tap, the back key, onStop or onDestroy send nothing
            // more.
            resultHandled = true;
            WLogger.d("FaceResultFragment", "complete_button click return");
            verifyControl.markFinished(true);
            if (verifyControl.getCallback() != null) {
                WbFaceVerifyResult result = new WbFaceVerifyResult();
                result.setIsSuccess(true);
                result.setOrderNo(verifyControl.getOrderNo());
                result.setSign(sign);
                result.setRiskInfo(riskInfo);
                result.setLiveRate(liveRate);
                result.setSimilarity(similarity);
                result.setUserImageString(userImage);
                result.setError(null);
                verifyControl.getCallback().onFinish(result);
            }
            // If the fragment is detached the result has still been sent; only the finish is
            // skipped.
            if (getActivity() == null) {
                return;
            }
            getActivity().finish();
        } else if (v.getId() == ResourceUtil.getResourceId(appContext, "retry_button", "id")) {//重试
            WLogger.d("FaceResultFragment", "retry_button click:" + resultHandled);
            if (resultHandled) {
                return;
            }
            // Marked handled so that when this page stops after the switch, onStop neither sends a
            // result nor finishes the activity while verification continues on the live page.
            resultHandled = true;
            retryClicked = true;
            // Example: a count of 0 becomes 1 and is stored before the report, so the next
            // showFailedView compares 1 with 3.
            int retryCount = verifyControl.getRetryCount();
            WLogger.d("FaceResultFragment", "origin retryCount=" + retryCount);
            retryCount++;
            WLogger.d("FaceResultFragment", "after click retryCount=" + retryCount);
            verifyControl.setRetryCount(retryCount);
            ReportManager.getInstance().reportEvent(getActivity(), "resultpage_retry_clicked", "retryCount="+retryCount, null);
            bundle.putBoolean("isTryAgain", true);
            // The host activity must be a FaceVerifyActivity or this cast throws
            // ClassCastException.
            faceVerifyActivity = (FaceVerifyActivity) getActivity();
            faceVerifyActivity.switchPage(FaceVerifyActivity.PageType.FaceLiveFragment, bundle);
        } else if (v.getId() == ResourceUtil.getResourceId(appContext, "exit_button", "id")) {// 退出
            WLogger.d("FaceResultFragment", "exit_button click:" + resultHandled);
            if (resultHandled) {
                return;
            }
            resultHandled = true;
            // When detached, the click is marked handled but no result is sent.
            if (getActivity() == null) {
                return;
            }
            verifyControl.markFinished(true);
            // Same error mapping as sendResultIfNeeded for the failure cases; exit never reports
            // success.
            if (faceLocalError) {
                if (verifyControl.getCallback() != null) {
                    WbFaceVerifyResult result = new WbFaceVerifyResult();
                    result.setIsSuccess(false);
                    result.setOrderNo(verifyControl.getOrderNo());
                    result.setSign(sign);
                    result.setRiskInfo(riskInfo);
                    result.setLiveRate(liveRate);
                    result.setSimilarity(similarity);
                    WbFaceError error = new WbFaceError();
                    error.setDomain("WBFaceErrorDomainNativeProcess");
                    error.setCode(faceCode);
                    error.setDesc(faceShowMsg);
                    error.setReason(faceMsg);
                    result.setError(error);
                    verifyControl.getCallback().onFinish(result);
                }
            } else {
                if (verifyControl.getCallback() != null) {
                    WbFaceVerifyResult result = new WbFaceVerifyResult();
                    result.setIsSuccess(false);
                    result.setOrderNo(verifyControl.getOrderNo());
                    result.setSign(sign);
                    result.setRiskInfo(riskInfo);
                    result.setLiveRate(liveRate);
                    result.setSimilarity(similarity);
                    WbFaceError error = new WbFaceError();
                    error.setDomain(domain);
                    error.setCode(faceCode);
                    error.setDesc(faceShowMsg);
                    error.setReason(faceMsg);
                    result.setError(error);
                    verifyControl.getCallback().onFinish(result);
                }
            }
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WLogger.d("FaceResultFragment", "onResume");
        // Re-registered on each resume, which also requests focus again so the view can receive
        // the back key.
        registerBackKeyListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        WLogger.d("FaceResultFragment", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        WLogger.d("FaceResultFragment", "onStop");
        // Leaving the page without pressing a button, such as when the app goes to the background,
        // sends the result here and finishes the activity.
        if (sendResultIfNeeded()) {
            WLogger.d("FaceResultFragment", "onStop return");
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WLogger.d("FaceResultFragment", "onDestroy");
        // 若回传过结果，则不再处理
        if (verifyControl.isHandled()) {
            return;
        }
        // Falls back to sendResultIfNeeded, which still sends nothing once resultHandled is set.
        if (sendResultIfNeeded()) {
            WLogger.d("FaceResultFragment", "onDestroy return");
        }
    }

    // 注册监听
    private void registerBackKeyListener() {
        // Key events reach only the focused view, so the root view is made focusable and given
        // focus before the listener is set.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled. Returning true consumes it, and
                // returning false after the result was already handled lets the normal back
                // handling run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (resultHandled) {
                        return false;
                    }
                    resultHandled = true;
                    // On success the result is sent before the detached check. The failure branch
                    // checks first and sends nothing if the fragment is detached.
                    if (uploadSuccess) {
                        verifyControl.markFinished(true);
                        if (verifyControl.getCallback() != null) {
                            WbFaceVerifyResult result = new WbFaceVerifyResult();
                            result.setIsSuccess(true);
                            result.setOrderNo(verifyControl.getOrderNo());
                            result.setSign(sign);
                            result.setRiskInfo(riskInfo);
                            result.setLiveRate(liveRate);
                            result.setSimilarity(similarity);
                            result.setError(null);
                            verifyControl.getCallback().onFinish(result);
                        }
                        if (getActivity() == null) {
                            return true;
                        }
                    } else {
                        if (getActivity() == null) {
                            return true;
                        }
                        verifyControl.markFinished(true);
                        if (verifyControl.getCallback() != null) {
                            WbFaceVerifyResult result = new WbFaceVerifyResult();
                            result.setIsSuccess(false);
                            result.setOrderNo(verifyControl.getOrderNo());
                            result.setSign(sign);
                            result.setRiskInfo(riskInfo);
                            result.setLiveRate(liveRate);
                            result.setSimilarity(similarity);
                            WbFaceError error = new WbFaceError();
                            // The domain follows the same rule as the other paths: the fixed
                            // native domain for local errors, the passed domain otherwise.
                            error.setDomain(faceLocalError ? "WBFaceErrorDomainNativeProcess" : domain);
                            error.setCode(faceCode);
                            error.setDesc(faceShowMsg);
                            error.setReason(faceMsg);
                            result.setError(error);
                            verifyControl.getCallback().onFinish(result);
                        }
                    }
                    getActivity().finish();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Splits msg at its first two semicolons into up to three reason lines and hides the unused
     * ones. For example, "a;b;c;d" gives a, b and cd, since later semicolons are removed; "a;b"
     * gives a and b with the third line hidden; "a;" shows a and an empty second line. msg must be
     * non-null, as contains throws on null.
     */
    private void showReasons(String msg) {
        String reason1;
        String reason2;
        String reason3;
        WLogger.d("FaceResultFragment", "to show msg=" + msg);
        if (msg.contains(";")) {
            int i = msg.indexOf(";");
            reason1 = msg.substring(0, i);
            String temp = msg.substring(i + 1);
            WLogger.d("FaceResultFragment", "i=" + i + " ;reason1=" + reason1 + " ;temp=" + temp);
            if (temp.contains(";")) {
                i = temp.indexOf(";");
                reason2 = temp.substring(0, i);
                temp = temp.substring(i + 1);
                WLogger.d("FaceResultFragment", "i=" + i + " ;reason2=" + reason2 + " ;temp=" + temp);
                reason3 = temp.replaceAll(";", "");
                WLogger.d("FaceResultFragment", "i=" + i + " ;reason3=" + reason3);
                reasonText.setText(reason1);
                reasonText2.setText(reason2);
                reasonText3.setText(reason3);
            } else {
                reason2 = temp;
                WLogger.d("FaceResultFragment", "no more msg! reason2=" + reason2);
                reasonText.setText(reason1);
                reasonText2.setText(reason2);
                reasonText3.setVisibility(View.GONE);
            }
        } else {
            reason1 = msg;
            reasonText.setText(reason1);
            reasonText2.setVisibility(View.GONE);
            reasonText3.setVisibility(View.GONE);
        }
    }


}
