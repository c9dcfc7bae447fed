package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;

/**
 * Whether the SDK finished init, so a call may go out.
 */
public class SessionGuard {
    public static boolean isReady() {
        return SdkFacade.getInstance().isReady();
    }
}
