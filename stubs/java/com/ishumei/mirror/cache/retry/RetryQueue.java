// Stand-in for the Shumei SDK's request queue interface (not in the tree).
package com.ishumei.mirror.cache.retry;

public interface RetryQueue {
    void init();

    void add(RetryRequest<?> request);

    void release();
}
