package cn.m4399.operate;

/**
 * Hears one upgrade step: check, download or install. onProgress gets (bytes, total) while
 * downloading, and a state code while installing: 4 merging the patch, 5 handed to the installer.
 */
public abstract class UpgradeProgress<T> {

    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    /**
     * Code 0 when the step is done; otherwise the code and message say why not.
     */
    public abstract void onFinished(int code, String msg, T data);
}
