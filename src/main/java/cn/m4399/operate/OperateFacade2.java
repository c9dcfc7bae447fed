/*
 * Static entry points that forward init, request and login to OperateCore and read the version
 * from FaceVerifySdk. initAndLogin chains the two steps, calling init before login.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

public class OperateFacade2 {

    public static String getVersion() {
        return FaceVerifySdk.getInstance().getVersion();
    }

    public static void init(Context activity, FvClient info) {
        OperateCore.init(activity, info);
    }

    public static void request(String method, int gameId, FaceVerifyListener listener) {
        OperateCore.request(method, gameId, listener);
    }

    public static void login(Activity activity, FvWorkOrder data, FaceVerifyListener listener) {
        OperateCore.login(activity, data, listener);
    }

    public static void initAndLogin(Activity activity, String appStr, String idStr, String timeStr, FaceVerifyListener listener) {
        // The application context is passed instead of the activity, and the client is built with
        // a fixed second argument, "2".
        init(activity.getApplicationContext(), new FvClient(appStr, "2"));
        login(activity, new FvWorkOrder(idStr, timeStr), listener);
    }
}
