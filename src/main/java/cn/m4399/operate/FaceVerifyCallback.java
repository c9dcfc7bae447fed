package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;

/**
 * The steps of one face verification, in the order OperateCore runs them: fetching the vendor
 * inputs, the vendor SDK's login and verification, then the server's check of the order.
 */
interface FaceVerifyCallback {
    void onFetchStart();

    void onFetchEnd(AlResult<FaceVerifyArgs> result);

    void onTxInit();

    void onTxLogin(FaceVerifyArgs verifyArgs, FvResult result);

    void onTxFaceVerifyStart(Activity activity);

    void onTxFaceVerifyEnd(FaceVerifyArgs verifyArgs, FvResult result);

    void onCheckStart();

    void onCheckEnd(AlResult<Void> result);
}
