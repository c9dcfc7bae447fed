package cn.m4399.operate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

// Tasks are queued per presenter class by priority; state changes are posted as messages.
public class ScheduledTask implements Comparable<ScheduledTask> {
    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_STOPPED = 2;
    /**
     * One queue per presenter class name, shared by all tasks of that class and created in the
     * constructor. The map is not synchronized.
     */
    private static final Map<String, Queue<ScheduledTask>> QUEUES = new HashMap<>();
    private final Class<? extends ActivityPresenter> taskClass;
    private final int priority;
    final TaskHolder holder;
    int state;
    long enqueueTime;

    public ScheduledTask(
            Class<? extends ActivityPresenter> presenterClass,
            int slot, int priority
    ) {
        holder = new TaskHolder(presenterClass, slot);
        this.taskClass = presenterClass;
        this.priority = priority;

        final String clsName = taskClass.getName();
        if (!QUEUES.containsKey(clsName)) {
            QUEUES.put(clsName, new PriorityQueue<ScheduledTask>());
        }
    }

    private void startTask() {
        this.state = STATE_ACTIVE;
        BusRouter.getInstance().post(buildMessage());
    }

    private void cancelTask() {
        this.state = STATE_STOPPED;
        BusRouter.getInstance().post(buildMessage());
    }

    private Message2 buildMessage() {
        // The message's what carries the current state.
        final Message2 message = new TaskMessage(holder);
        message.what(state);
        return message;
    }

    private Queue<ScheduledTask> getQueue() {
        return QUEUES.get(taskClass.getName());
    }

    @Override
    public int compareTo(ScheduledTask another) {
        // Higher priority sorts first, so the queue head is the highest priority. For example,
        // with this=5 and another=2, 2-5 gives -3, which puts 5 ahead of 2.
        final int priorityDiffer = another.priority - priority;
        if (priorityDiffer != 0) {
            return priorityDiffer;
        }

        // Equal priorities fall back to enqueue time, with earlier times first.
        return -Long.compare(another.enqueueTime, enqueueTime);
    }

    public int getSlot() {
        return holder.slot();
    }

    void schedule() {
        state = STATE_IDLE;
        // Restamped on every schedule, so a rescheduled task goes behind others of equal priority.
        enqueueTime = System.currentTimeMillis();
        final Queue<ScheduledTask> queue = getQueue();

        // An empty queue runs the task at once.
        if (queue.isEmpty()) {
            queue.offer(this);
            startTask();
            return;
        }

        final ScheduledTask head = queue.peek();
        if (head != null) {
            // Ignore, current task has the same slot as the head task.
            if (getSlot() == head.getSlot()) {
                return;
            }

            // The current task has a higher priority than the head task.
            if (this.priority > head.priority) {
                // 1. Stop the head task and remove it from the queue.
                final ScheduledTask current = queue.poll();
                if (current != null) {
                    // The preempted task is removed for good. It only receives a STATE_STOPPED
                    // message and is never requeued.
                    current.cancelTask();
                }

                // 2. Place the current task in the queue and run it.
                queue.offer(this);
                startTask();
                return;
            }

            // 3. Lower priority: wait in the queue according to the priority level.
            queue.offer(this);
        }
    }

    void finishTask() {
        final Queue<ScheduledTask> queue = getQueue();
        if (queue.isEmpty()) {
            return;
        }

        final ScheduledTask head = queue.peek();

        // If the finished task is the one in head of the queue, run the next one.
        if (head != null && head.getSlot() == this.getSlot()) {
            final ScheduledTask finished = queue.poll();
            if (finished != null) {
                final ScheduledTask waiting = queue.peek();
                if (waiting != null) {
                    // Waiting tasks start only here. The new head gets STATE_ACTIVE.
                    waiting.startTask();
                }
            }
        }
    }

    void clearQueue() {
        final Collection<ScheduledTask> queue = getQueue();
        if (!queue.isEmpty()) {
            queue.clear();
        }
    }

    private static class TaskMessage extends Message2 {
        public TaskMessage(TaskHolder holder) {
            super(holder);
        }
    }
}
