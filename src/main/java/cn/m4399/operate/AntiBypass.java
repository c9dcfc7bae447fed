package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/**
 * Whether a failed anti-addiction check may pass as a success. This build grants no bypass.
 */
public class AntiBypass {

    public static boolean isActive() {
        return false;
    }

    public static void check(ResultCallback4<Boolean> callback) {
        callback.onResult(new AlResult<>(AlResult.OK, isActive()));
    }
}
