package cn.m4399.operate;

/**
 * The result of a face verification started through OperateFacade2.
 */
public interface FaceVerifyListener {
    void onVerifyResult(int code, String msg, String data);
}
