package cn.m4399.operate;

/**
 * Whether the SDK may take the exclusive facade's calls.
 */
public class SdkChecker {

    /**
     * True once init has finished, whether it succeeded or failed.
     */
    public static boolean isReady() {
        return SdkInitializer.isInitialized();
    }
}
