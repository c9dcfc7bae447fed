/*
 * Base callback with empty start, progress and result hooks, so a subclass overrides only the ones
 * it needs.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

public class ProgressCallback<R> {

    public void onStart() {

    }

    public void onProgress(long... current) {

    }

    public void onResult(AlResult<R> p) {

    }
}
