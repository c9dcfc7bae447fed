/*
 * Subclasses supply the request as a Callable and the result to fall back on, and startInquiry
 * resets the count before the first attempt. Each attempt runs the call on a shared cached thread
 * pool, then moves to the main thread to decide what happens next. A success goes to the callback,
 * a failure schedules another attempt after INTERVAL_MS, and after MAX_ATTEMPTS failures the
 * fallback result is delivered instead.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for a pay result until it is paid, a few times a few seconds apart; then the fallback
 * result stands. The callback runs on the main thread.
 */
public abstract class Inquiry {
    private static final int MAX_ATTEMPTS = 5;
    private static final long INTERVAL_MS = 2000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected String inquiryUrl;
    protected final AtomicInteger retryCount = new AtomicInteger();
    private final ResultCallback4<Void> callback;

    protected Inquiry(ResultCallback4<Void> callback) {
        this.callback = callback;
    }

    protected abstract Callable<AlResult<Void>> buildCall();

    protected abstract AlResult<Void> fallbackResult();

    public void startInquiry() {
        retryCount.set(0);
        attempt();
    }

    private void attempt() {
        // buildCall runs again for each attempt, so a subclass can build a new request for every
        // try.
        final Callable<AlResult<Void>> call = buildCall();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AlResult<Void> result;
                try {
                    result = call.call();
                } catch (Exception e) {
                    // A thrown exception counts as a failed attempt with code 185 and the
                    // exception text, so it is retried like any other failure.
                    result = new AlResult<>(185, false, e.toString());
                }
                final AlResult<Void> last = result;
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (last.success()) {
                            callback.onResult(last);
                        } else if (retryCount.incrementAndGet() < MAX_ATTEMPTS) {
                            MainThreadHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    attempt();
                                }
                            }, INTERVAL_MS);
                        } else {
                            callback.onResult(fallbackResult());
                        }
                    }
                }, 0);
            }
        });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{url='" + inquiryUrl + "', attempts=" + retryCount + '}';
    }
}
