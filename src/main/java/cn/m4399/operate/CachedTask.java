package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;

/**
 * Serves the last fetched value for ttl ms; after that, or while isStale says so, query fetches
 * again. Only a code-0 result is kept.
 */
public abstract class CachedTask<T> {
    private final long ttl;
    private long cachedAt;
    private T cached;

    public CachedTask(long ttl) {
        this.ttl = ttl;
    }

    protected boolean isStale() {
        return cached == null || System.currentTimeMillis() - cachedAt > ttl;
    }

    protected abstract void fetchList(ChainedMap<String, Object> params, ResultCallback5<T> callback);

    public void query(ChainedMap<String, Object> params, final ResultCallback5<T> callback) {
        if (!isStale()) {
            callback.onFinished(0, null, cached);
            return;
        }
        fetchList(params, new ResultCallback5<T>() {
            @Override
            public void onFinished(int code, String msg, T data) {
                if (code == 0) {
                    cached = data;
                    cachedAt = System.currentTimeMillis();
                }
                callback.onFinished(code, msg, data);
            }
        });
    }
}
