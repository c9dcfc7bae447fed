/*
 * Keeps one process-wide flag for showing info in the UI; getInstance returns the single instance,
 * which the nested holder class creates on first access.
 */
package com.tencent.cloud.huiyansdkface.facelight.api;

/**
 * 刷脸扩展UI相关配置
 */
public class FaceVerifyConfig {
    /**
     * Starts false, and enableDisplayInfoInUI is its only writer, so once turned on it stays on.
     */
    private boolean displayInfoEnabled = false;

    private FaceVerifyConfig() {

    }

    private static class SingletonHolder {
        private static final FaceVerifyConfig INSTANCE = new FaceVerifyConfig();
    }

    public static FaceVerifyConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 允许在UI中显示信息
     */
    public void enableDisplayInfoInUI() {
        this.displayInfoEnabled = true;
    }

    /**
     * 是否在UI中显示信息
     * @return true 在UI中显示信息
     */
    public boolean displayInfoInUI() {
        return this.displayInfoEnabled;
    }
}
