/*
 * Caches a value produced by the subclass's load() and reloads it on read once it is null or older
 * than expireMillis.
 */
package cn.m4399.operate;

public abstract class ExpiringValue<T> {
    final long expireMillis;
    long lastLoadTime;
    volatile T value;

    public ExpiringValue(long expireMillis) {
        this.expireMillis = expireMillis;
    }

    protected boolean isExpired() {
        // A null value counts as expired, so clear() forces a reload and a load that returns null
        // is retried on every read.
        return value == null || System.currentTimeMillis() - lastLoadTime > expireMillis;
    }

    protected abstract T load();

    /**
     * The held value, reloaded first when it has expired.
     */
    public T getRefreshed() {
        if (isExpired()) {
            value = load();
            lastLoadTime = System.currentTimeMillis();
        }
        return value;
    }

    public void clear() {
        value = null;
    }

    protected static final int TIMEOUT_MS = 30 * 1000;
}
