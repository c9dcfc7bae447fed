// Stand-in for the Shumei SDK's retry policy (not in the tree): the first timeout, how many
// retries follow, and how much each retry adds to the timeout.
package com.ishumei.mirror.cache.retry;

public class BackoffPolicy {
    public final int timeoutMs;
    public final int maxRetries;
    public final float multiplier;

    public BackoffPolicy(int timeoutMs, int maxRetries, float multiplier) {
        this.timeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.multiplier = multiplier;
    }
}
