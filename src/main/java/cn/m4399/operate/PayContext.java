package cn.m4399.operate;

/**
 * The page showing a pay result.
 */
public interface PayContext {
    /**
     * Shows the page for the result as it now stands.
     */
    void refresh();
}
