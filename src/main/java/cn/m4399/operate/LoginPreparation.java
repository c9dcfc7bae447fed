package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

/**
 * The step between a saved login and the anti-fraud check: reports whether the SDK's run-time
 * config is loaded.
 */
public class LoginPreparation {
    public static void start(ResultCallback4<Boolean> callback) {
        callback.onResult(new AlResult<>(AlResult.OK, SdkFacade.getInstance().isReady()));
    }
}
