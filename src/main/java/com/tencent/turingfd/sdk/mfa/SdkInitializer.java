/*
 * Starts up the SDK and reports its readiness. init stores the config and, on the first call only,
 * binds the application context, starts the core worker thread and wires the switch store and
 * detect thread into shared singletons. On every call it also sets up click tracking and auto
 * detection when their flags are on, and starts a report task. loadNative sets the shared
 * initialized flag that checkState reads first. checkState also needs AppUtil.ready, soLoaded and
 * a non-null config, and returns the first failing code.
 */
package com.tencent.turingfd.sdk.mfa;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.tencent.turingcam.AppUtil;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkInitializer
{
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final AtomicBoolean soLoaded = new AtomicBoolean(false);
    public static final Object lock = new Object();
    public static final AtomicBoolean detecting = new AtomicBoolean(false);

    public static InitConfig config;

    /**
     * 初始化
     * @param config 初始化配置实例
     */
    public static void init(InitConfig config)
    {
        // The config is replaced on every call, even when startup already ran.
        TuringCore core = TuringCore.instance;
        core.config = config;
        // Only the first call gets past this check; later calls skip straight to the per-call
        // wiring below.
        if (!core.started)
        {
            core.started = true;
            Context ctx = config.context;
            synchronized (ContextHolder.class) {
                Context applicationContext;
                // The first non-null application context is kept and never overwritten.
                if (ContextHolder.context == null && ctx != null
                        && (applicationContext = ctx.getApplicationContext()) != null)
                    ContextHolder.context = applicationContext;
            }

            String threadName = "TuringFdCore_73_" + AppUtil.ready + "_" + "mfa";
            // The worker thread's name carries the value of AppUtil.ready, and -8 is passed as its
            // priority.
            HandlerThread handlerThread = new HandlerThread(threadName, -8);
            handlerThread.start();
            core.handler = core.new WorkHandler(handlerThread.getLooper(), config.context);

            // The store posts through the core handler, so the handler must exist before the store
            // is built and handed to Registry.
            SwitchStore store = new SwitchStore(core.handler);
            core.store = store;

            Registry registry = Registry.instance;
            registry.config = config;
            registry.store = store;
            new DetectThread(core).start();
        }

        // Everything from here runs on every init call, so each call with a flag on starts another
        // thread or adds another listener.
        Context context = config.context;
        RiskHandler.config = config;
        RiskCallbacks.context = context;
        FlagReader reader = FlagReader.instance;

        boolean enableFlag = reader.isEnabled(context, "enable_risk_click", false);
        if (enableFlag)
        {
            Log.i("TRCDM", "erc");
            ClickListener listener = RiskCallbacks.listener;
            ClickCallback callback = RiskCallbacks.callback;
            // The listener is added on every enabled call, while the tracker thread and lifecycle
            // callbacks are set up only once, guarded by ActivityTracker.started.
            synchronized (ListenerRegistry.class) {
                ListenerRegistry.listeners.add(listener);
                ListenerRegistry.callback = callback;

                Context app = context.getApplicationContext();
                ActivityTracker.sink = ListenerRegistry.sink;
                if (!ActivityTracker.started) {
                    ActivityTracker.started = true;

                    // getApplicationContext must return an Application, or the cast in the next
                    // block throws ClassCastException.
                    synchronized(ActivityTracker.class) {
                        HandlerThread thread = new HandlerThread("TuringDispatch");
                        thread.start();
                        ActivityTracker.handler = new ActivityTracker.TrackerHandler(thread.getLooper());
                    }

                    // Unregistering before registering keeps the callback from being registered
                    // twice with the same Application.
                    synchronized(ActivityTracker.class) {
                        ((Application)app).unregisterActivityLifecycleCallbacks(ActivityTracker.callback);
                        ((Application)app).registerActivityLifecycleCallbacks(ActivityTracker.callback);
                    }
                }
            }

            ActivityTracker.enabled = true;
        }

        boolean isEnableAutoDetect = reader.isEnabled(context, "enable_auto_detect", false);
        // Each enabled call starts a new looper thread and sends message 1 to a fresh worker
        // handler.
        if (isEnableAutoDetect)
        {
            HandlerThread thread =
                    new HandlerThread("TuringRiskThread", 0);
            thread.start();
            Handler mHandler = new RiskHandler.Worker(thread.getLooper(), context);
            Set mListeners = RiskHandler.listeners;
            mHandler.sendEmptyMessage(1);
        }

        DetectorHolder holder = DetectorHolder.instance;
        holder.config = config;
        Context context1 = config.context;
        ReportTask task = new ReportTask(context1);
        task.start();

    }

    /**
     * Returns 0 at once if initialized is already set. Otherwise it either loads the library and
     * sets the flag from the outcome, or sets the flag directly when loading is turned off; it
     * returns 0 on success and -10001 on failure.
     */
    public static int loadNative(InitConfig config)
    {
        int result = 0;
        if (SdkInitializer.initialized.get())
            return result;

        if (config.loadLibrary)
        {
            TextUtils.isEmpty(config.libraryPath);
            String libraryPath = config.libraryPath;
            boolean state = false;
            try {
                // An empty path loads "turingmfa" by library name; any other value is treated as a
                // full file path for System.load.
                if (TextUtils.isEmpty(libraryPath))
                    System.loadLibrary("turingmfa");
                else
                    System.load(libraryPath);

                state = true;
            } catch (Throwable throwable)
            {
                Log.w("TuringFdJava", throwable);
            }

            // After a failed load the flag stays false, so a later call tries again.
            SdkInitializer.initialized.set(state);
            if (!state)
                Log.e("TuringFdJava", "load so failure");
        }
        else
        {
            // With loading turned off the SDK counts as initialized without any native library.
            SdkInitializer.initialized.set(true);
        }

        boolean value = SdkInitializer.initialized.get();
        result = -10001;
        if (value)
            result = 0;

        return result;
    }

    /**
     * Builds four switch entries keyed "2008" to "2011" with values "1" or "0" and hands them to
     * the native call. Their defaults are false, true, false and true, so with no stored flags the
     * map is 2008=0, 2009=1, 2010=0, 2011=1. Both a Throwable from the native call and a non-zero
     * check result give -10020.
     */
    public static int collectSwitches(InitConfig config) {
        Context context = config.context;
        FlagReader reader = FlagReader.instance;
        HashMap<String, String> flags = new HashMap<String, String>();
        flags.put("2008", (reader.isEnabled(context, "e_w_d", false)) ? "1" : "0");
        flags.put("2009", (reader.isEnabled(context, "e_r_d", true)) ? "1" : "0");
        flags.put("2010", (reader.isEnabled(context, "e_w_nd", false)) ? "1" : "0");
        flags.put("2011", (reader.isEnabled(context, "e_r_nd", true)) ? "1" : "0");


        SparseArray result;
        try {
            result = TNative$aa.i73(new SparseArray(), context, flags);
        } catch (Throwable e) {
            return -10020;
        }

        int ledcode = ContextHolder.check(result);
        if (ledcode != 0)
            return -10020;
        else
            return 0;
    }

    /**
     * Checks run in a fixed order, so the first failure wins: -10001 if not initialized, -10018 if
     * AppUtil.ready is 0, -10002 if soLoaded is false, and -10019 if the validator rejects.
     * SdkInitializer.config must be set before this is called, since its validator is read.
     */
    public static int checkState() {
        if (!SdkInitializer.initialized.get())
            return -10001;
        if (AppUtil.ready == 0)
            return -10018;
        if (!SdkInitializer.soLoaded.get())
            return -10002;
        SdkValidator validator = SdkInitializer.config.validator;
        // With no validator in the config, InitConfig.defaultValidator decides.
        if (validator == null)
            validator = InitConfig.defaultValidator;

        if (!validator.check())
            return -10019;
        else
            return 0;
    }

}
