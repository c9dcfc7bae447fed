/*
 * Drives the screen recorder end to end under Robolectric. Each test goes through
 * ScreenRecordHelper, the RecordContainer singleton or the recorder's dialogs and pages, then
 * checks the container's state, its storage listing, started services and activities, or toasts.
 * The container is obtained through getInstance and keeps its fields between tests, so the @Before
 * method sets its state back to none and drops its watcher. Videos are empty files whose duration
 * is registered on the shadow media retriever, so rules that depend on length run without real
 * media. Idling the main looper moves time on, await waits for a condition, and the helpers at the
 * end chain the menu, permission and activity steps that several tests share.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.VideoEditor;
import cn.m4399.operate.VideoTips;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.storage.StorageRecord;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import example.CaptureDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recorder as the player meets it: menu, permissions, settings, lists, publishing, tips and
 * ffmpeg. The device's screen capture is the example host's CaptureDevice; it has no ffmpeg library the SDK's key
 * has signed.
 */
public class ScreenRecordTest extends SdkTestBase {
    private RecordContainer container;

    @Before
    public void resetRecorder() throws Exception {
        init("example-game");
        await(() -> shown("InterceptDialog"));
        container = RecordContainer.getInstance();
        // The singleton keeps whatever state the previous test left, such as recording or
        // starting, which would change what the helper and the dialogs do.
        container.state = RecordContainer.STATE_NONE;
        // The lifecycle watcher keeps the activity it was first given: an earlier test's, unless dropped.
        Field watcher = RecordContainer.class.getDeclaredField("watcher");
        // The field is private, so reflection is the only way to clear it from here.
        watcher.setAccessible(true);
        watcher.set(container, null);
    }

    @Test
    public void recorderOpensWithTheHelpOnFirstVisitThenTheMenu() {
        // A first visit shows the help dialog; the menu only appears once its button is clicked.
        ScreenRecordHelper.startRecord(activity);
        assertTrue(shown("HelpDialog"));
        click(ResHelper.getString("m4399_record_menu_introduce_btn"));
        assertTrue(shown("RecordMenuDialog"));
        // Mode 1 is what entering the menu leaves; permissionHost shows that choosing plain
        // recording changes it to 2.
        assertEquals(1, container.recordMode);
        // Forgets the dialogs Robolectric has recorded so far, so the help dialog from the first
        // call cannot satisfy the second call's checks.
        ShadowDialog.reset();
        ScreenRecordHelper.startRecord(activity);
        assertFalse(shown("HelpDialog"));
        assertTrue(shown("RecordMenuDialog"));
    }

    @Test
    public void microphoneRefusedForGoodEndsWithTheSettingsGuide() {
        Activity host = permissionHost();
        answer(host, PackageManager.PERMISSION_DENIED);
        assertTrue(shown("PermissionSettingsDialog"));
        // Denial keeps the translucent host open behind the settings guide instead of finishing
        // it.
        assertFalse(host.isFinishing());
    }

    @Test
    public void grantedCaptureStartsTheServiceWhichFindsNoCaptureDevice() {
        Activity host = permissionHost();
        // The app-level grant is needed as well as the dialog answer, because the recorder may
        // check the permission again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(host, PackageManager.PERMISSION_GRANTED);
        // A granted microphone leads the host to ask for screen capture through
        // startActivityForResult; this pops that request so it can be answered.
        ShadowActivity.IntentForResult capture = shadowOf(host).getNextStartedActivityForResult();
        // An empty result Intent carries no capture data, which is why the service below ends up
        // ready but not recording.
        shadowOf(host).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecordService.ACTION_START, start.getIntExtra(RecordService.KEY_ACTION, 0));
        // Flags 0 and start id 1; the service is built from the exact Intent the host sent, so its
        // action extra reaches onStartCommand.
        Robolectric.buildService(RecordService.class, start).create().startCommand(0, 1);
        assertEquals(RecordContainer.STATE_READY, container.state);
        assertFalse(ScreenRecordHelper.isRecording());
    }

    @Test
    public void plainRecordingOnTheCaptureDeviceIsStoppedStoredAndListed() {
        Activity host = permissionHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(host, PackageManager.PERMISSION_GRANTED);
        // Unlike the empty Intent of the previous test, CaptureDevice.grant() supplies capture
        // data, so the service reaches the resumed state.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, CaptureDevice.grant());
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(RecordContainer.STATE_RESUMED, container.state);
        // The game comes to the front again: the floating timer shows and the storage check starts the recorder.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Resuming the game starts the service a second time; delivering that Intent with start id
        // 2 is what moves the recorder into recording.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(ScreenRecordHelper.isRecording());
        assertTrue(SuspensionManager.getInstance().isShowing());
        // Three seconds of looper time is the recording's length, which the duration check at the
        // end reads back as "00:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The path is taken while recording, before the stop, so the test can find the stored
        // entry afterwards.
        String path = container.storage.obtainVideoPath(false);
        // The timer's stop: the confirm dialog, and the service stopped, which stores the video.
        SuspensionManager.getInstance().onResult(3, "00:03");
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // Destroying the service is what stores the video, so the await below only succeeds after
        // this.
        service.destroy();
        await(() -> container.storage.find(path) != null);
        assertEquals(StorageRecord.TYPE_NONE, container.storage.find(path).getType());
        assertEquals("00:03", container.storage.formatDuration(container.storage.find(path).getDuration()));
    }

    @Test
    public void settingsKeepTheDurationAndTheMicrophoneSwitch() {
        menu();
        tap("m4399_ope_id_record_menu_set");
        GridView durations = ShadowDialog.getLatestDialog().findViewById(ResHelper.getViewId("m4399_record_setting_durations"));
        // Only the position is used; position 1 of the duration grid yields a 60-second limit, as
        // asserted next.
        durations.performItemClick(null, 1, 0);
        assertEquals(60, RecordSettings.getRecordDuration());
        // The microphone is on by default, so a single tap of the switch turns it off.
        assertTrue(RecordSettings.isVoiceOn());
        tap("m4399_record_id_micro_switch");
        assertFalse(RecordSettings.isVoiceOn());
    }

    @Test
    public void savedVideoIsADraftAndDraftsAreDeletedFromTheList() {
        String path = video("saved.mp4", 20);
        // A saved video is listed as local, the type the list's drafts tab shows.
        ScreenRecordHelper.saveRecord(path);
        await(() -> container.storage.find(path) != null);
        assertEquals(StorageRecord.TYPE_LOCAL, container.storage.find(path).getType());
        menu();
        tap("m4399_ope_id_record_menu_my_video");
        Activity list = next();
        list.findViewById(ResHelper.getViewId("m4399_record_id_nav_tv_drafts")).performClick();
        // Switching tabs posts work to the main looper; idling lets the drafts grid fill before
        // edit mode is entered.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(ResHelper.getViewId("m4399_record_id_nav_tv_edit")).performClick();
        GridView grid = list.findViewById(ResHelper.getViewId("m4399_record_video_grid_videos"));
        // Selects the first, and here only, draft before the delete button is pressed.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        list.findViewById(ResHelper.getViewId("m4399_ope_record_video_delete")).performClick();
        // Deletion only happens after the confirm dialog's button is clicked.
        click(ResHelper.getString("m4399_record_video_delete"));
        await(() -> container.storage.find(path) == null);
    }

    @Test
    public void publishingADraftToQqSendsTheVideoAndMakesItMyVideo() {
        // Installing QQ makes it appear as a share channel; without it the channel grid would not
        // offer it at position 1.
        install("com.tencent.mobileqq", "8.0");
        String path = video("shared.mp4", 20);
        ScreenRecordHelper.saveRecord(path);
        await(() -> container.storage.find(path) != null);
        List<AlResult<Void>> results = new ArrayList<>();
        ScreenRecordHelper.startRecordWithTag(activity, path, results::add);
        GridView channels = ShadowDialog.getLatestDialog().findViewById(ResHelper.getViewId("m4399_ope_share_gv_channel"));
        channels.performItemClick(null, 1, 0);
        // The share is sent after a delay; 600 ms of looper time lets it run before the callback
        // result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(results.get(0).success());
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mobileqq", send.getComponent().getPackageName());
        assertEquals("video/*", send.getType());
        // Publishing moves the entry from local (draft) to none, the type a finished recording
        // also gets.
        assertEquals(StorageRecord.TYPE_NONE, container.storage.find(path).getType());
    }

    @Test
    public void serverTipsAreReadFromTheLabelOncePerProcess() {
        List<AlResult<VideoTips.VideoTipsData>> results = new ArrayList<>();
        VideoTips.fetchVideoTips(results::add);
        await(() -> !results.isEmpty());
        assertEquals(5, results.get(0).data().shareTime);
        assertTrue(results.get(0).data().shareTips.contains("5 s"));
        assertFalse(results.get(0).data().editTips.isEmpty());
        // Changing the server's value between two fetches shows whether the second fetch asks the
        // server again.
        server.config.set("video_share_time", "12");
        try {
            VideoTips.fetchVideoTips(results::add);
            await(() -> results.size() == 2);
            // Still 5 after the server changed to 12, so the first answer is kept for the rest of
            // the process.
            assertEquals(5, results.get(1).data().shareTime);
        } finally {
            // Restored in finally so later tests that read this setting see the default even if an
            // assertion above fails.
            server.config.set("video_share_time", "5");
        }
    }

    @Test
    public void helperReportsTheStateAndDropsOnlyARecordingInProgress() {
        // The in-progress path (argument true), created as an empty file so its deletion can be
        // observed.
        String path = container.storage.obtainVideoPath(true);
        touch(path);
        container.state = RecordContainer.STATE_READY;
        // In the ready state nothing is recording, so the file must survive this call.
        ScreenRecordHelper.stopRecordIfRecording();
        assertTrue(new File(path).exists());
        container.state = RecordContainer.STATE_RECORDING;
        assertTrue(ScreenRecordHelper.isRecording());
        ScreenRecordHelper.stopRecordIfRecording();
        // Only while recording does stopping drop the unfinished file.
        assertFalse(new File(path).exists());
    }

    @Test
    public void editorClosesWhenFfmpegCannotBeLoaded() {
        // The second argument is the source video and the third a new output path from storage.
        VideoEditor.openEditor(activity, video("edit.mp4", 20), container.storage.newVideoPath());
        Activity editor = next();
        // The ABI query's answer can't be verified against the SDK's key, and no library is on the device.
        await(() -> shown("ConfirmDialog"));
        click(ResHelper.getString("m4399_action_close"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void clipKeepsTheLastWindowOnlyOfLongerVideos() {
        String shortOne = video("short.mp4", 20), longOne = video("long.mp4", 45);
        // The 20 s video is within the clip window and is listed as is, while the 45 s one needs
        // trimming.
        container.startClip(activity, shortOne);
        container.startClip(activity, longOne);
        await(() -> container.storage.find(shortOne) != null);
        assertEquals(StorageRecord.TYPE_NONE, container.storage.find(shortOne).getType());
        // While the long video is being clipped, the container stays in the starting state with
        // recording paused.
        assertEquals(RecordContainer.STATE_STARTING, container.state);
        assertTrue(ScreenRecordHelper.isPaused());
        // The 45 s video goes to ffmpeg for its last 30 s, which fails here: the original stays, unlisted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(new File(longOne).exists());
        assertNull(container.storage.find(longOne));
    }

    @Test
    public void storageCheckNeedsTheSpaceAskedFor() {
        String dir = container.storage.getVideoDir();
        assertTrue(new StorageChecker(1).hasEnoughSpace(dir));
        assertFalse(new StorageChecker(Long.MAX_VALUE).hasEnoughSpace(dir));
        List<AlResult<Void>> results = new ArrayList<>();
        // The failure is reported synchronously, which is why the result is read right after the
        // call without await.
        new StorageChecker(Long.MAX_VALUE).checkSpace(activity, dir, results::add);
        assertFalse(results.get(0).success());
        assertEquals(ResHelper.getString("m4399_record_insufficient_storage_space_tip"), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the menu past the first visit's help. */
    private void menu() {
        // Lets main-looper work scheduled within 600 ms by earlier steps run before the menu is
        // asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ScreenRecordHelper.startRecord(activity);
        // Only a first visit shows the help, so later calls go straight to the menu.
        if (shown("HelpDialog")) {
            click(ResHelper.getString("m4399_record_menu_introduce_btn"));
        }
    }

    /** Taps the view with this id name in the latest dialog. */
    private static void tap(String id) {
        ShadowDialog.getLatestDialog().findViewById(ResHelper.getViewId(id)).performClick();
        // Click handlers may post their work; idling runs it before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the SDK started last, brought up as the device would. */
    private static Activity next() {
        // Pops the Intent, so each call returns the activity started after the one the previous
        // call returned.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // All SDK pages here run in OperateActivity, so the popped Intent is used to create that
        // class through setup.
        return Robolectric.buildActivity(OperateActivity.class, i).setup().get();
    }

    /** Menu → plain recording → the one-time guide: the translucent page asking for the microphone. */
    private Activity permissionHost() {
        menu();
        tap("m4399_record_id_entrance_recording");
        // Plain recording sets mode 2, in contrast to the 1 that entering the menu leaves.
        assertEquals(2, container.recordMode);
        click(ResHelper.getString("m4399_record_menu_introduce_btn"));
        Activity host = next();
        assertNotNull(shadowOf(host).getLastRequestedPermission());
        return host;
    }

    /** The permission dialog's answer; the rationale stays off, as after "don't ask again". */
    private static void answer(Activity host, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // One result entry, so this fits a request for exactly one permission, the microphone.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A video of this length (no frame decodes) in the recorder's folder, as the device's media retriever reads it. */
    private String video(String name, int seconds) {
        String path = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "op_video/" + name).getPath();
        touch(path);
        // The retriever reports milliseconds as a string, so 20 seconds is registered as "20000".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return path;
    }

    private static void touch(String path) {
        new File(path).getParentFile().mkdirs();
        try {
            // Creates or truncates the file to zero bytes; the recorder only needs it to exist.
            new FileOutputStream(path).close();
        } catch (java.io.IOException e) {
            // Turns a file-system failure into a test failure, since the helper's callers declare
            // no checked exception.
            throw new AssertionError(e);
        }
    }

    private static void install(String pkg, String version) {
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.versionName = version;
        // Sets the application info with the same package name so package-manager lookups that
        // read it find the app.
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }
}
