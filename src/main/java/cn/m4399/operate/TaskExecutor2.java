/*
 * Runs SafeTask jobs on a shared pool and routes their failures to a handler chosen when each task
 * is built. A task installs its handler on the worker thread for the length of doWork. A task the
 * pool refuses goes to that same handler on the caller's thread.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor2 {
    /**
     * No core threads and a SynchronousQueue: a task runs only if an idle thread takes it or a new
     * one can start, up to 30, and idle threads end after 60 seconds; a 31st concurrent task is
     * rejected, not queued.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(0, 30, 60L,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    public static void execute(SafeTask task) {
        try {
            EXECUTOR.execute(task);
        } catch (Exception e) {
            // The rejection reaches the task's handler synchronously, and doWork never runs.
            task.exceptionHandler.uncaughtException(Thread.currentThread(), e);
        }
    }

    /**
     * 带未捕获异常处理的 Runnable
     */
    public abstract static class SafeTask implements Runnable {
        private final Thread.UncaughtExceptionHandler exceptionHandler;

        protected SafeTask() {
            this.exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    ex.printStackTrace();
                }
            };
        }

        protected SafeTask(final Context context, final ConcurrentCache cache) {
            this.exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // Failures are added to the cache's log bean, then sent as error event 200025.
                    cache.getLogBean().errors.add(ex);
                    new ErrorReporter().event("200025").message("发生未知错误").error(ex).report();
                }
            };
        }

        @Override
        public void run() {
            // Set on the pool thread itself, so an exception escaping doWork goes to this task's
            // handler rather than the thread's default.
            Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);

            doWork();

            // Reset to default after task done
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }

        protected abstract void doWork();
    }
}
