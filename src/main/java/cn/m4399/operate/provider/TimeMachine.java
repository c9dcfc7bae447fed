/*
 * Tracks how long the app has run and how much of that time it was active, and drives periodic
 * callbacks. startTicking first dispatches APP_DID_FINISH_LAUNCHING, then schedules TickTask every
 * interval seconds on a one-thread scheduler. Each tick samples AppUtils.isCheckAllowed() on that
 * thread and posts the result to a main-looper Handler, so activeSecs, active and all listener
 * callbacks run on the main thread. TickHandler credits active time, dispatches RESIGN or BECOME
 * actions on a state change, and then calls every TimeListener. Listener lists are copy-on-write,
 * so tasks can remove themselves through cancel while a tick is being delivered.
 */
package cn.m4399.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import cn.m4399.operate.AppUtils;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeMachine {
    private final CopyOnWriteArrayList<TimeListener> timeListeners =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ActionListener> actionListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Taken at construction rather than at start; elapsed real time also counts deep sleep, so
     * elapsedSecs includes time spent asleep.
     */
    private final long startRealtime = SystemClock.elapsedRealtime();
    private final long interval;
    private long activeSecs;
    private boolean active;
    private boolean started;
    /**
     * Bound to the main looper, so the tick state is changed only on the main thread even though
     * ticks are scheduled elsewhere.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new TickHandler());
    private ScheduledFuture<?> tickFuture;
    private ScheduledExecutorService tickExecutor;
    private static final int MSG_TICK = 255;

    public TimeMachine(long duration) {
        // The interval is in seconds. It is both the scheduling period and the active time
        // credited per tick, and it must be positive or scheduleAtFixedRate throws
        // IllegalArgumentException.
        this.interval = duration;
    }

    private void notifyTimeListeners(boolean appReallyActive) {
        long elapsedSecs = (SystemClock.elapsedRealtime() - startRealtime) / 1000;

        for (TimeListener listener : timeListeners) {
            listener.onTick(appReallyActive, activeSecs, elapsedSecs, interval);
        }
    }

    private void dispatchAction(Action action) {
        for (ActionListener listener : actionListeners) {
            listener.onAction(action);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Starts ticking without delay.
     */
    public void start() {
        startTicking(0);
    }

    /**
     * Starts ticking after the given delay in seconds.
     */
    public void startTicking(final long delay) {
        // started is set only after scheduling and stop() never clears it, so later calls,
        // including calls after stop, are ignored.
        if (started) {
            return;
        }

        // Tell launched.
        dispatchAction(Action.APP_DID_FINISH_LAUNCHING);
        // The app is assumed active at launch, so a first tick where isCheckAllowed is false
        // counts as a resign.
        active = true;

        tickExecutor = Executors.newScheduledThreadPool(1);
        tickFuture = tickExecutor.scheduleAtFixedRate(
                new TickTask(), delay, interval, TimeUnit.SECONDS);

        started = true;
    }

    /**
     * Add a time listener to the TimeMachine.
     *
     * @param listener Delegate that will be invoked on every tick.
     */
    public void addTimeListener(TimeListener listener) {
        timeListeners.add(listener);
    }

    public void removeTimeListener(TimeListener listener) {
        timeListeners.remove(listener);
    }

    public void stop() {
        if (tickFuture != null) {
            // cancel(true) interrupts a tick in progress and shutdownNow drops pending ones;
            // messages already posted to the handler are still handled.
            tickFuture.cancel(true);
        }
        if (tickExecutor != null) {
            tickExecutor.shutdownNow();
        }
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    private class TickHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            final boolean appReallyActive = (boolean) msg.obj;
            if (appReallyActive != active) {
                // On a state change half an interval is credited, as if the switch happened
                // mid-period. With interval 60, a change in either direction adds 30, a steady
                // active tick adds 60 and a steady inactive tick adds 0.
                activeSecs += interval / 2;

                // The action is dispatched before active is updated, so an ActionListener that
                // calls isActive() sees the previous state.
                dispatchAction(appReallyActive ? Action.APP_DID_BECOME_ACTIVE
                        : Action.APP_WILL_RESIGN_ACTIVE);
                active = appReallyActive;
            } else if (appReallyActive) {
                activeSecs += interval;
            }

            notifyTimeListeners(appReallyActive);
            return false;
        }
    }

    private class TickTask implements Runnable {
        @Override
        public void run() {
            // isCheckAllowed() is evaluated on the scheduler thread and its boolean is boxed into
            // msg.obj for the handler to unbox.
            handler.obtainMessage(MSG_TICK, AppUtils.isCheckAllowed()).sendToTarget();
        }
    }

    /**
     * Application state action.
     */
    public enum Action {
        APP_DID_FINISH_LAUNCHING,
        // Indicates that the app resigned active.
        APP_WILL_RESIGN_ACTIVE,
        // Indicates that the app has become active.
        APP_DID_BECOME_ACTIVE
    }

    public interface ActionListener {
        void onAction(Action activeState);
    }

    /**
     * Notified on every tick.
     */
    public interface TimeListener {
        /**
         * totalActive is the credited activeSecs and totalPassed is whole seconds since
         * construction, both counted in seconds.
         */
        void onTick(boolean reallyForeground, long totalActive, long totalPassed, long interval);
    }

    /**
     * A task that can be called back with interval of seconds.
     */
    public static abstract class TimedTask implements TimeListener {
        protected final long interval;
        protected long prevTime;

        public TimedTask(long intervalInSec) {
            this.interval = intervalInSec;
        }
    }

    /**
     * A task that can be called back after the conditions established.
     */
    public static abstract class RelativeConditionTask implements TimeListener {
        protected final long conditionTime;
        protected long totalActiveTime;

        /**
         * If you want to keep records of actived times, you can use this constructor.
         *
         * @param seconds         Interval of seconds.
         * @param prevActiveTimer Accumulated active time that if user has.
         */
        public RelativeConditionTask(long seconds, long prevActiveTimer) {
            this.conditionTime = seconds;
            // Starting from a carried-over total lets a countdown continue across sessions instead
            // of restarting at zero.
            this.totalActiveTime = prevActiveTimer;
        }

        public RelativeConditionTask(long countingTimerSeconds) {
            this(countingTimerSeconds, 0L);
        }

        /**
         * Removing from the list during onTick is allowed because iteration runs over a snapshot;
         * the task is not called on later ticks.
         */
        protected final void cancel() {
            SdkFacade.getInstance().getTimeMachine().removeTimeListener(this);
        }

        @android.support.annotation.NonNull
        @Override
        public String toString() {
            return String.format(Locale.CHINA,
                    "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]",
                    hashCode(), conditionTime, totalActiveTime);
        }
    }

    /**
     * A task that can be called back using the current system time.
     */
    public static abstract class AbsoluteConditionTask implements TimeListener {
        protected final long conditionTime;

        /**
         * @param timePoint The threshold time point.
         */
        public AbsoluteConditionTask(long timePoint) {
            this.conditionTime = timePoint;
        }

        protected final void cancel() {
            SdkFacade.getInstance().getTimeMachine().removeTimeListener(this);
        }

        @android.support.annotation.NonNull
        @Override
        public String toString() {
            return String.format(Locale.CHINA,
                    "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(), conditionTime);
        }
    }
}
