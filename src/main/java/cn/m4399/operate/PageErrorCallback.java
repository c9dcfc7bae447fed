package cn.m4399.operate;

/**
 * Told when a page fails to load, with a message for the user.
 */
public interface PageErrorCallback {
    void showErrorView(String url, String message);
}
