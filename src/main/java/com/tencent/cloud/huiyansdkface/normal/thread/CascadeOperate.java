/*
 * Chains Runnables so each one runs only after the one before it has finished, each on the UI
 * thread or on a background thread as it was queued.
 */
package com.tencent.cloud.huiyansdkface.normal.thread;

import java.util.LinkedList;

public class CascadeOperate {

    /**
     * push adds at the head and start removes from the tail, so tasks run in the order they were
     * added.
     */
    private LinkedList<Task> mStack = new LinkedList<Task>();

    private CascadeOperate() {
    }

    /**
     * Each call returns a new, separate chain, not a shared instance.
     */
    public static CascadeOperate getInstance() {
        return new CascadeOperate();
    }

    /**
     * 操作执行
     */
    private void start(final LinkedList<Task> list) {
        // An empty list ends the chain, and that is how the recursion stops.
        if (list.isEmpty()) {
            return;
        }
        final Task current = list.removeLast();

        // The thread type decides which helper hands the task off; nothing runs on the calling
        // thread.
        if (ThreadType.UI.equals(current.threadType)) {
            ThreadOperate.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current.runnable.run();
                    // The next task is scheduled only after this runnable returns, so if it
                    // throws, the tasks after it never run.
                    start(list);
                }
            });
        }


        if (ThreadType.SUB.equals(current.threadType)) {
            ThreadOperate.runOnSubThread(new Runnable() {
                @Override
                public void run() {
                    current.runnable.run();
                    start(list);
                }
            });
        }

    }

    enum ThreadType {
        UI,  // 主线程
        SUB  // 子线程
    }

    final class Task {
        final ThreadType threadType;
        final Runnable runnable;

        Task(ThreadType threadType, Runnable runnable) {
            this.threadType = threadType;
            this.runnable = runnable;
        }
    }

    public CascadeOperate runOnUiThread(Runnable runnable) {
        Task task = new Task(ThreadType.UI, runnable);
        mStack.push(task);
        return this;
    }

    public CascadeOperate runOnSubThread(Runnable runnable) {
        Task task = new Task(ThreadType.SUB, runnable);
        mStack.push(task);
        return this;
    }

    /**
     * This uses up the chain's own list, so tasks that have run are gone from it.
     */
    public void start() {
        start(mStack);
    }
}
