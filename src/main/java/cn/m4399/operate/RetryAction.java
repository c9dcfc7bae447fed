package cn.m4399.operate;

/**
 * What a retry button runs.
 */
public interface RetryAction {
    void retry();
}
