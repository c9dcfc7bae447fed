package cn.m4399.operate;

/**
 * Told once SingleGame's init has finished, whatever its result.
 */
public interface OpeInitedListener {
    void onInitFinished();
}
