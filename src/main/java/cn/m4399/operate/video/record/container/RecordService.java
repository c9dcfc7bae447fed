/*
 * A foreground service driven by start intents whose KEY_ACTION picks the step. START turns the
 * capture result into a MediaProjection and prepares a ScreenRecorder. CHECK_STORAGE checks free
 * space, and RecordingStartCallback then starts the MediaRecorder and schedules periodic checks.
 * STOP halts the recorder, and RELEASE frees everything and stops the service. recorder, executor,
 * recorderStopped and storageInsufficient are written by the package's callbacks, and START must
 * come first because it creates recorder and executor. onDestroy tears down, makes a thumbnail and
 * may show a low-storage warning.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Foreground service that records the screen and checks the storage space while recording.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    /**
     * Package-visible so other classes in the package can send actions to this service.
     */
    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    private static final String KEY_PERMISSION_CODE = "RecordService.KEY_PERMISSION_CODE";
    private static final String KEY_PERMISSION_DATA = "RecordService.KEY_PERMISSION_DATA";

    /**
     * Static and random, from 4399 to 13397 (nextInt(8999) gives 0..8998, plus 4399); it also
     * serves as the channel id and is cancelled in onDestroy.
     */
    private static int notificationId;

    /**
     * Any other value, including a missing extra (-1), skips every branch in onStartCommand.
     */
    static final int ACTION_START = 1;
    static final int ACTION_CHECK_STORAGE = 2;
    static final int ACTION_STOP = 3;
    static final int ACTION_RELEASE = 4;

    private NotificationManager notificationManager;
    private MediaProjection mediaProjection;

    /**
     * Null until START succeeds and again after RELEASE or onDestroy; RecordingStartCallback
     * checks for null before starting.
     */
    ScreenRecorder recorder;
    /**
     * Created on every START with one thread; it runs StorageCheckTask and is shut down by STOP,
     * RELEASE and onDestroy.
     */
    ScheduledThreadPoolExecutor executor;
    /**
     * True after a successful STOP, so RELEASE only releases resources; false after a failed STOP
     * or a new start, so RELEASE calls stopRecording.
     */
    boolean recorderStopped;
    /**
     * Set by StorageCheckCallback just before stopSelf; onDestroy reads it to decide on the
     * warning dialog.
     */
    boolean storageInsufficient;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service is only started, never bound.
        return null;
    }

    /**
     * Carries the capture consent result code and data to START, where getMediaProjection reads
     * them back.
     */
    static void startFromPermission(Activity activity, int resultCode, Intent data) {
        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(KEY_PERMISSION_CODE, resultCode);
        intent.putExtra(KEY_PERMISSION_DATA, data);
        intent.putExtra(KEY_ACTION, ACTION_START);
        startServiceCompat(activity, intent);
    }

    static void startServiceCompat(Context context, Intent intent) {
        // On Android 10 and later the service is started as a foreground service; startRecording
        // calls startForeground first, through showForegroundNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing runs.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        int action = intent.getIntExtra(KEY_ACTION, -1);
        if (action == ACTION_START) {
            boolean started = startRecording(intent);
            // The executor is created whether or not startRecording succeeded; only success moves
            // the controller state to 3.
            executor = new ScheduledThreadPoolExecutor(1);
            if (started) {
                getController().state = 3;
            }
        } else if (action == ACTION_CHECK_STORAGE) {
            // The check runs against the SDK's current activity; RecordingStartCallback either
            // starts the recorder or stops the suspension window.
            StorageChecker checker = new StorageChecker();
            checker.checkSpace(SdkFacade.getInstance().getActivity(),
                    getController().storage.getVideoDir(),
                    new RecordingStartCallback(this, checker));
        } else if (action == ACTION_STOP) {
            try {
                // The surface is detached before the MediaRecorder stops. A failure leaves
                // recorderStopped false, so a later RELEASE goes through stopRecording.
                recorder.virtualDisplay.setSurface(null);
                recorder.recorder.stop();
                recorderStopped = true;
                executor.shutdownNow();
            } catch (Exception ex) {
                recorderStopped = false;
                ex.printStackTrace();
            }
        } else if (action == ACTION_RELEASE) {
            // With no recorder only stopSelf runs, and onDestroy then does just the notification
            // and state cleanup.
            if (recorder != null) {
                if (recorderStopped) {
                    recorder.virtualDisplay.release();
                    recorder.recorder.release();
                } else {
                    recorder.stopRecording();
                }

                recorder = null;
                mediaProjection.stop();
                mediaProjection = null;
                executor.shutdownNow();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private boolean startRecording(Intent intent) {
        // The notification comes first so startForeground runs even if getting the projection
        // fails.
        showForegroundNotification();

        MediaProjection mediaProjection = getMediaProjection(intent);
        if (mediaProjection != null) {
            try {
                recorder = new ScreenRecorder(getApplicationContext())
                        .setOutputPath(getController().storage.obtainVideoPath(true))
                        .startRecording(mediaProjection);

                // Recording errors show a toast and log the error type and extra; they do not stop
                // the service.
                recorder.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mediaRecorder, int type, int extra) {
                        ToastUtils.show(ResHelper.getStringId("m4399_record_msg_error_recording"));
                        Logger2.errorValue(ResHelper.getFormattedStringById(ResHelper
                                .getStringId("m4399_record_msg_cap_error_recording"), type, extra));
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                // The local mediaProjection hides the field, so the field is cleared through this.
                // If recorder was already set, the projection is left for onDestroy to stop.
                if (recorder == null) {
                    mediaProjection.stop();
                    this.mediaProjection = null;
                }
                stopSelf();
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    @Nullable
    private MediaProjection getMediaProjection(Intent intent) {
        if (mediaProjection == null) {
            Intent data = intent.getParcelableExtra(KEY_PERMISSION_DATA);
            int resultCode = intent.getIntExtra(KEY_PERMISSION_CODE, -1);

            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, data);
        }
        return mediaProjection;
    }

    private void showForegroundNotification() {
        // A non-null manager means startForeground already ran for this instance, so a repeated
        // START does not post a second notification.
        if (notificationManager != null) {
            return;
        }

        Notification notification = null;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence name = getString(ResHelper.getStringId("m4399_record_ntf_title_fallback"));
        try {
            // Falls back to the resource title if the app label lookup throws.
            name = getPackageManager().getApplicationLabel(getApplicationInfo());
        } catch (Throwable ignored) {
        }
        notificationId = new Random().nextInt(8999) + 4399;
        String channelId = String.valueOf(notificationId);
        // On Android 8 and later a channel with the same id as the notification is created at
        // default importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(ResHelper.getDrawableId("m4399_ope_share_gamebox_icon"))
                    .setContentTitle(name)
                    .setContentText(getString(ResHelper.getStringId("m4399_record_ntf_content")))
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(ResHelper.getDrawableId("m4399_ope_share_gamebox_icon"))
                    .setContentTitle(name)
                    .setContentText(getString(ResHelper.getStringId("m4399_record_ntf_content")))
                    .build();
        }
        startForeground(notificationId, notification);
    }

    /**
     * Runs on the executor thread through StorageCheckTask and reports OK or BAD to the callback
     * at once.
     */
    void checkStorage(StorageChecker checker, @NonNull ResultCallback4<Void> callback) {
        if (checker.hasEnoughSpace(getController().storage.getVideoDir())) {
            callback.onResult(AlResult.OK);
        } else {
            callback.onResult(AlResult.BAD);
        }
    }

    private void showStorageWarning(@NonNull Activity activity, final String content) {
        // The dialog is not cancelable, so it closes only through its buttons; the negative button
        // just dismisses it.
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                .layout(ResHelper.getLayoutId("m4399_ope_insufficient_storage_space_dialog"))
                .cancelable(false)
                .negativeButton(ResHelper.getStringId("m4399_record_insufficient_storage_space_positive_continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        final StorageWarningDialog dialog =
                new StorageWarningDialog(this, activity, params, content);
        dialog.show();
    }

    /**
     * Everything goes through the RecordContainer singleton: state, storage and the delayed posts.
     */
    final RecordContainer getController() {
        return RecordContainer.getInstance();
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            // The path is saved before recorder is cleared, because the thumbnail and the warning
            // below need it.
            final String outputPath = recorder.outputPath;

            recorder.stopRecording();
            recorder = null;
            mediaProjection.stop();
            mediaProjection = null;
            executor.shutdownNow();

            // A thumbnail is made only if the output file exists.
            if (FileUtils.exists(outputPath)) {
                getController().storage.createThumbnail(outputPath, 0);
            }

            if (storageInsufficient) {
                // Posted 400 ms later. The duration is 0 if the output path is not found in
                // storage, otherwise the latest entry's duration, wrapped in a green font tag that
                // StorageWarningDialog renders with Html.fromHtml.
                getController().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SuspensionManager.getInstance().stop();

                        String duration = getController().storage
                                .formatDuration(getController().storage.find(outputPath) == null ?
                                        0 : getController().storage.getLatest().getDuration());
                        duration = "<font color='#27c089'>" + duration + "</font>";

                        showStorageWarning(SdkFacade.getInstance().getActivity(), getString(
                                ResHelper.getStringId("m4399_record_insufficient_storage_space_content"),
                                duration));
                    }
                }, 400);
            }
        }
        // In case promised notification present.
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            notificationManager = null;
        }
        // The state goes back to 2 on every destroy unless it is 6.
        if (getController().state != 6) {
            getController().state = 2;
        }
    }
}
