/*
 * Process-wide singleton that forwards retryable requests to the RetryQueueImpl singleton. It
 * initialises that queue lazily on the first add, and again on the first add after each release.
 */
package com.ishumei.mirror.request;

import com.ishumei.mirror.cache.retry.RetryQueue;
import com.ishumei.mirror.cache.retry.RetryRequest;
import com.ishumei.mirror.cache.retry.impl.RetryQueueImpl;

/**
 * SDK manager
 */
public final class SdkManager {
    private static SdkManager instance;
    private RetryQueue delegate;

    /**
     * True while the queue still needs init; add clears it once init has run, and release sets it
     * again.
     */
    private boolean check = true;

    public synchronized static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    private SdkManager() {
    }

    public final synchronized void add(RetryRequest<?> request) {
        if (check) {
            delegate = RetryQueueImpl.getInstance();
            delegate.init();
            check = false;
        }
        delegate.add(request);
    }

    public final synchronized void release() {
        delegate.release();
        check = true;
    }
}
