/*
 * A viewless fragment that gets the permissions needed for screen recording, in order. onCreate
 * asks for the microphone, or goes straight to the screen capture prompt if it is already held.
 * onRequestPermissionsResult then moves on to capture, shows the settings dialog when the denial
 * looks permanent, or finishes and shows the menu again. onActivityResult passes a granted capture
 * result to RecordService.startFromPermission and handles returns from the settings page.
 * permanentlyDenied is written before the user answers and read afterwards, and retryDelay is
 * raised by PermissionSettingsDialog.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Flows:
 * <ol>
 * <li>Request record permissions
 * <li>Request screen capture
 * <li>Forward result to RecordService for real recording
 * </ol>
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PermissionFragment extends AbsFragment {
    private static final int REQUEST_RECORD_AUDIO = 1;
    private static final int REQUEST_SCREEN_CAPTURE = 2;
    private static final int REQUEST_SETTINGS = 3;

    /**
     * Holds the result of the last updatePermanentDenial call: true when the system would not show
     * a rationale for the microphone permission.
     */
    private boolean permanentlyDenied;
    /**
     * A single entry; index 0 is used throughout, and PermissionSettingsDialog reads it by its
     * loop index.
     */
    final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Delay in milliseconds before the menu is shown again after capture is not granted; it is 0
     * until PermissionSettingsDialog sets it to 50.
     */
    int retryDelay = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A null view makes this fragment headless; layoutId returning 0 and the empty initViews
        // match this.
        return null;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A return from settings that still lacks the microphone permission shows the dialog again
        // and does not finish; every other result ends with the activity finishing.
        if (requestCode == REQUEST_SETTINGS &&
                ActivityCompat.checkSelfPermission(
                        getActivity(), permissions[0]) != PERMISSION_GRANTED) {
            // Open settings, but denied.
            showSettingsDialog(activity);
        } else {
            // Only an OK capture result starts recording; a return from settings with the
            // permission now held has requestCode 3, so it takes the menu branch.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SCREEN_CAPTURE) {
                // Screen capture permission
                RecordService.startFromPermission(activity, resultCode, data);
            } else if (!SuspensionManager.getInstance().isShowing()) {
                // Capture not granted; show the menu again unless the suspension is showing.
                RecordContainer.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecordMenus.showMenu(SdkFacade.getInstance().getActivity());
                    }
                }, retryDelay);
            }
            activity.finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flow starts as soon as the fragment is created; requestRecordPermission returns
        // early if the activity is not alive.
        requestRecordPermission(getActivity());
    }

    @Override
    protected int layoutId() {
        return 0;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // In reverse landscape (ROTATION_270) the exit uses left slide animations instead of the
        // default transition.
        if (getActivity() != null &&
                getActivity().getWindowManager()
                        .getDefaultDisplay().getOrientation() == Surface.ROTATION_270) {
            getActivity().overridePendingTransition(ResHelper.getAnimId("m4399_ope_support_slide_in_left"),
                    ResHelper.getAnimId("m4399_ope_support_slide_out_left"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the microphone request (code 1) is handled here.
        if (requestCode != REQUEST_RECORD_AUDIO) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // granted starts false, so an empty grantResults counts as denied; the loop stops at the
        // first non-granted entry, so [GRANTED, DENIED] gives false.
        boolean granted = false;
        for (int result : grantResults) {
            granted = result == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                break;
            }
        }

        // permission grant
        if (granted && hasRecordPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }
        // Permanent denial, show dialog.
        if (permanentlyDenied && updatePermanentDenial(activity)) {
            showSettingsDialog(activity);
            return;
        }
        // Denied; close and show the menu again.
        activity.finish();
        RecordMenus.showMenu(SdkFacade.getInstance().getActivity());
    }

    /**
     * Entry point from onCreate; the result arrives either in onActivityResult (capture) or in
     * onRequestPermissionsResult (microphone).
     */
    private void requestRecordPermission(Activity activity) {
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        if (hasRecordPermission(activity)) {
            // Permission is granted.
            requestScreenCapture(activity);
        } else {
            requestPermissions(permissions, REQUEST_RECORD_AUDIO);
        }

        // This runs after requestPermissions returns but before the user answers, so
        // permanentlyDenied records the state before the answer.
        updatePermanentDenial(activity);
    }

    /**
     * On API 23 and later, except for the brand named below, this is a normal permission check.
     * Otherwise it opens a 44100 Hz stereo 16-bit microphone recorder and counts
     * RECORDSTATE_RECORDING as granted. Any exception gives false.
     */
    private boolean hasRecordPermission(Activity activity) {
        try {
            // Black Shark devices and older systems are probed with a real recording attempt
            if (DeviceInfo.sdkInt >= Build.VERSION_CODES.M && !Build.BRAND.equalsIgnoreCase("blackshark")) {
                return ActivityCompat.checkSelfPermission(activity,
                        permissions[0]) == PERMISSION_GRANTED;
            }
            // Probe by briefly starting a recording.
            final int size = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, size);
            boolean isRecording = false;
            try {
                // startRecording may throw on a recorder that did not initialize; catching it lets
                // the state check, stop and release still run.
                recorder.startRecording();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                isRecording = true;
            }
            try {
                recorder.stop();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            // Releasing frees the microphone after the probe; this is skipped only when an earlier
            // step threw into the outer catch.
            recorder.release();
            return isRecording;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the system capture consent screen; its answer comes back in onActivityResult with
     * request code 2.
     */
    private void requestScreenCapture(Activity activity) {
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(),
                REQUEST_SCREEN_CAPTURE);
    }

    /**
     * No rationale either means the permission was never asked for or was denied with "don't ask
     * again"; onRequestPermissionsResult tells these apart by calling this before and after the
     * request.
     */
    private boolean updatePermanentDenial(Activity activity) {
        permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
        return permanentlyDenied;
    }

    /**
     * If the permission was granted in the meantime, the dialog is skipped and the flow goes on to
     * screen capture.
     */
    private void showSettingsDialog(Activity activity) {
        if (hasRecordPermission(activity)) {
            requestScreenCapture(activity);
            return;
        }

        // The activity is passed both as the dialog context and as host; CloseDialogListener and
        // OpenSettingsListener use host to finish it or read the package name.
        AbsDialog dialog = new PermissionSettingsDialog(this, activity,
                new AbsDialog.DialogParams()
                        .message(ResHelper.getStringId("m4399_record_permission_open_title"))
                        .width(ResHelper.getDimenId("m4399_ope_dialog_width_304"))
                        .layout(ResHelper.getLayoutId("m4399_record_permission_set_dialog")),
                activity);
        dialog.show();
    }

    /**
     * Called by PermissionSettingsDialog for each item. The row and the switch both take the
     * listener's click; the switch is tagged with the permission string, and its image follows the
     * microphone check in hasRecordPermission.
     */
    final void addPermissionItem(LinearLayout parent, int[] props, String permission,
                                 View.OnClickListener listener) {
        View item = new PermissionGuide().addItem(parent, props, true);
        item.setOnClickListener(listener);

        ImageView micSwitch = item.findViewById(ResHelper.getViewId("m4399_record_id_micro_switch"));
        micSwitch.setVisibility(View.VISIBLE);
        micSwitch.setTag(permission);
        micSwitch.setBackgroundResource(hasRecordPermission(getActivity()) ?
                ResHelper.getDrawableId("m4399_record_set_voice_switch_on") :
                ResHelper.getDrawableId("m4399_record_sett_voice_switch_off"));
    }
}
