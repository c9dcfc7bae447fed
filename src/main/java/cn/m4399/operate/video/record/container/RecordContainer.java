/*
 * Process-wide singleton that drives screen recording: it holds the state, the voice flag, the
 * video storage and a main-looper handler that every delayed step here uses. prepare moves to
 * READY, shows the permission guide and registers an ActivityWatcher once; the watcher or its load
 * callback then calls startRecordingNow, which shows the floating control and sends action 2 to
 * RecordService. interruptRecording and startClip send action 3, then after 100 ms read the file's
 * duration, report it and either schedule a ClipTask keeping the last limit milliseconds or
 * thumbnail the file as is. stop and onFinished stop the service.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordContainer {
    /**
     * Only NONE and STOPPED let canStartRecording succeed, and prepare acts only in READY or
     * STARTING.
     */
    public static final int STATE_NONE = -1, STATE_PENDING = 1, STATE_READY = 2,
            STATE_RESUMED = 3, STATE_RECORDING = 4, STATE_STARTING = 5,
            STATE_STOPPED = 6;
    private static final RecordContainer INSTANCE = new RecordContainer();
    /**
     * Bound to the main looper, so every posted step runs on the UI thread whatever thread posts
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Package-private so ActivityWatcher and DynamicLoadCallback read and assign it directly.
     */
    int state = STATE_NONE;
    /**
     * Set by prepare; it decides whether a resume goes through the ffmpeg load, whether an
     * interruption clips or stops, and whether resumeRecording sends anything.
     */
    boolean voiceEnabled;
    /**
     * 1 once the menu opens, 2 once plain recording is chosen from it.
     */
    int recordMode;
    /**
     * Non-null while registered; prepare registers only when it is null and stop unregisters and
     * clears it, so these paths never register two watchers at once.
     */
    private ActivityLifecycleAdapter watcher;
    public final VideoStorage storage = new VideoStorage();

    private RecordContainer() {
    }

    public static RecordContainer getInstance() {
        return INSTANCE;
    }

    /**
     * Posted 10 ms later on the main thread; the floating control is shown before the service
     * intent goes out.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    final void startRecordingNow(final Activity activity) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().show(voiceEnabled);
                Intent i = new Intent(activity, RecordService.class);
                i.putExtra("RecordService.KEY_ACTION", 2);
                RecordService.startServiceCompat(activity, i);
            }
        }, 10);
    }

    /**
     * Registered on the Application, so it hears every activity; the watcher itself limits resume
     * handling to this activity.
     */
    private void registerWatcher(Activity activity) {
        watcher = new ActivityWatcher(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(watcher);
    }

    /**
     * The destination path is taken now, but the trim only runs one second later on the main
     * thread.
     */
    private void scheduleClip(String p, long start, long duration) {
        String newP = storage.newVideoPath();
        postDelayed(new ClipTask(this, p, start, duration, newP), 1000);
    }

    /**
     * Without voice this sends nothing.
     */
    final void resumeRecording(Activity activity) {
        if (voiceEnabled) {
            Intent resume = new Intent(activity, RecordService.class);
            resume.putExtra("RecordService.KEY_ACTION", 4);
            RecordService.startServiceCompat(activity, resume);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public void checkStorage(final Activity activity) {
        // The menu is shown only on a successful space check; nothing further happens here
        // otherwise.
        new StorageChecker().checkSpace(activity, storage.getVideoDir(), new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    RecordMenus.showMenu(activity);
                }
            }
        });
    }

    public void publish(Activity activity, String path, ResultCallback4<Void> callBack) {
        PublishDialog.publish(activity, path, callBack);
    }

    public void createThumbnail(String videoPath) {
        storage.createThumbnail(videoPath, 1);
    }

    public boolean isRecording() {
        return getState() == STATE_RECORDING;
    }

    /**
     * Paused: the recorder was stopped for a clip and has not been started again.
     */
    public boolean isPaused() {
        return getState() == STATE_STARTING;
    }

    public boolean isSupported() {
        return DeviceInfo.sdkInt >= Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean isFirstEnter() {
        return HelpDialog.checkFirstEnter(false);
    }

    /**
     * ready true forces READY; otherwise the call proceeds only when the state is already READY or
     * STARTING. Unsupported devices return before the state changes.
     */
    public void prepare(final Activity activity, boolean recordVoice, boolean ready) {
        if (!isSupported()) {
            return;
        }

        if (ready) {
            state = STATE_READY;
        }

        if (state == STATE_READY || state == STATE_STARTING) {
            voiceEnabled = recordVoice;
            // The guide runs on every qualifying call; only its dialog is limited to the first
            // time.
            new PermissionGuide().guide(activity);
            if (watcher == null) {
                registerWatcher(activity);
            }
        }
    }

    /**
     * Only a RECORDING state is acted on: with voice the current file is clipped and action 4 sent
     * 200 ms later, without voice the service is stopped and the file kept. The floating control
     * is stopped in every state.
     */
    public void interruptRecording(final Activity activity) {
        if (state == RecordContainer.STATE_RECORDING) {
            if (voiceEnabled) {
                // startClip sets STARTING at once, so further interrupts skip this branch until
                // the state is RECORDING again.
                startClip(activity, storage.obtainVideoPath(false));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resumeRecording(activity);
                    }
                }, 200);
            } else {
                stop(activity, false);
            }
            ToastUtils.show(ResHelper.getStringId("m4399_record_suspension_interrupt_save"));
        }
        SuspensionManager.getInstance().stop();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startRecordService(Activity activity) {
        // The floating control gets true here whatever voiceEnabled holds.
        SuspensionManager.getInstance().show(true);
        Intent start = new Intent(activity, RecordService.class);

        // The same intent is dispatched with action 1, then with action 2.
        start.putExtra("RecordService.KEY_ACTION", 1);
        RecordService.startServiceCompat(activity, start);

        start.putExtra("RecordService.KEY_ACTION", 2);
        RecordService.startServiceCompat(activity, start);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stop(Activity activity, boolean delete) {
        if (delete) {
            FileUtils.delete(storage.obtainVideoPath(false));
        }

        if (state == STATE_RECORDING) {
            if (watcher != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(watcher);
                watcher = null;
            }
            activity.stopService(new Intent(activity, RecordService.class));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startClip(final Activity activity, final String videoPath) {
        state = STATE_STARTING;
        Intent clip = new Intent(activity, RecordService.class);
        clip.putExtra("RecordService.KEY_ACTION", 3);
        RecordService.startServiceCompat(activity, clip);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check the length of the video to avoid it is zero.
                long duration = 0;
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(videoPath);
                    String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    duration = Long.parseLong(time);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        mmr.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A duration of zero, or one that could not be read, ends the step with no
                // reports, no clip and no thumbnail, and the state stays STARTING.
                if (duration <= 0) {
                    return;
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("duration", String.valueOf(duration));
                    StatsReporter.reportEvent(74, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: a 95000 ms file with a 60 s setting gives limit 60000, so the clip
                // starts at 35000 and keeps the last 60000 ms; a 40000 ms file is thumbnailed
                // unchanged.
                long limit = RecordSettings.getRecordDuration() * 1000L;
                if (duration > limit) {
                    scheduleClip(videoPath, duration - limit, limit);
                } else {
                    storage.createThumbnail(videoPath, 0);
                }

                try {
                    // The same object is reused with its duration overwritten, so event 75 carries
                    // the kept length: 60000 rather than 95000 in the example above.
                    data.put("duration",
                            duration > limit ? String.valueOf(limit) : String.valueOf(
                                    duration));
                    StatsReporter.reportEvent(75, String.valueOf(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Fails with a toast when the current activity is not the same instance as the floating
     * button's, or when a recording is neither NONE nor STOPPED.
     */
    public boolean canStartRecording() {
        Activity current = SdkFacade.getInstance().getActivity();
        Activity fabbed = SdkFacade.getInstance().getFabController().getActivity();
        if (current != fabbed) {
            ToastUtils.show(ResHelper.getStringId("m4399_record_msg_current_not_support"));
            return false;
        }

        if (state == RecordContainer.STATE_NONE || state == RecordContainer.STATE_STOPPED) {
            return true;
        }

        ToastUtils.show(ResHelper.getStringId("m4399_record_msg_already_started"));
        return false;
    }

    public void markStopped() {
        state = STATE_STOPPED;
    }

    /**
     * Called once the floating control is closed. The service is stopped and the state left at
     * STOPPED, so a new recording may start.
     */
    public void onFinished(Activity activity) {
        // Unlike stop, this does not unregister the watcher and stops the service whatever the
        // state was.
        markStopped();
        activity.stopService(new Intent(activity, RecordService.class));
    }

    /**
     * Public, so callers outside this class post onto the same main-thread handler.
     */
    public void postDelayed(Runnable action, long delay) {
        handler.postDelayed(action, delay);
    }
}
