/*
 * Ties a page's layout to a scheduled task. The constructor creates the task, keyed by the
 * subclass's class plus the slot and task ids. It also creates a bus listener that lays the page
 * out on message 1 and calls stop on message 2. start attaches that listener and schedules the
 * task. stop detaches it and finishes the task, while destroy detaches it and clears the queue
 * instead.
 */
package cn.m4399.operate;

import android.app.Activity;

public abstract class ActivityPresenter {
    protected final ScheduledTask pageState;
    private final EventListener eventListener;

    public ActivityPresenter(int slotId, int taskId, final Activity activity) {
        pageState = new ScheduledTask(getClass(), slotId, taskId);
        eventListener =
                new EventListener() {
                    @Override
                    public void onEvent(Message2 msg) {
                        switch (msg.what()) {
                            // Task scheduled: lay out the page.
                            case 1:
                                ActivityPresenter.this.layoutPage(activity);
                                break;
                            // Task finished.
                            case 2:
                                ActivityPresenter.this.stop();
                                break;
                        }
                    }
                };
    }

    /** Registers for the task's events and schedules it. */
    public void start() {
        // Registering before schedule means the listener is already attached when scheduling runs.
        BusRouter.getInstance().register(pageState.holder, eventListener);
        pageState.schedule();
    }

    /** Start to layout page. */
    protected abstract void layoutPage(Activity activity);

    public void stop() {
        BusRouter.getInstance().unregister(eventListener);
        pageState.finishTask();
    }

    /** Unregisters from events and clears the pending tasks. */
    public void destroy() {
        BusRouter.getInstance().unregister(eventListener);
        pageState.clearQueue();
    }
}
