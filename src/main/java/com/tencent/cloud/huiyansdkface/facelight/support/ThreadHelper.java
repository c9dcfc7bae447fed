/*
 * Runs work on one shared background thread and can hand a result back on the main thread. Tasks
 * run one at a time in the order they are submitted. executeWithResult calls the callable on the
 * worker, then posts its result to the main Looper.
 */
package com.tencent.cloud.huiyansdkface.facelight.support;

import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHelper {
	private static final String TAG = "com.tencent.cloud.huiyansdkface.facelight.b.b.c";
	
	static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void execute(Runnable runnable) {
		// Because submit is used, an exception from the runnable is kept in the ignored Future and
		// not thrown.
		executor.submit(runnable);
	}
	
	public interface ResultCallback<T> {
		void onResult(T result);
	}

	public static <T> void executeWithResult(final Callable<T> callable, final ResultCallback<T> callback) {
		// A shut-down executor would reject the submit, so the call is logged and dropped.
		if (executor.isShutdown()) {
			WLogger.w(TAG, "already shutDown!");
			return;
		}
		
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// If the callable throws, the callback still runs, with null.
				T result = null;
				try {
					result = callable.call();
				} catch (Exception e) {
					e.printStackTrace();
				}

				final T value = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null callback is allowed; the callable still runs for its side
						// effects.
						if (callback != null) {
							try {
								callback.onResult(value);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});
	}
}
