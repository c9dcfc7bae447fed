package cn.m4399.operate;

/**
 * Gets the back key first.
 */
public interface BackPressListener {
    /**
     * @return true if the back press was handled here
     */
    boolean interceptBackPress();
}
