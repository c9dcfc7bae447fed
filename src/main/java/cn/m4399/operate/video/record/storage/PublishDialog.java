/*
 * Shows a dialog that previews a recorded video and lets the user publish it through one of three
 * channels: the game box, or one of two other apps reached by an explicit share intent. publish
 * stores the path in the static videoPath, looks up its StorageRecord and wraps the caller's
 * callback; initViews then builds the preview and the channel grid. A tap checks the network and
 * the target app, then shareToApp makes sure a record exists, creating one in the background when
 * none was found and reading it back 500 ms later. The game box path fetches video tips to enforce
 * a minimum length and hands the files over, as content URIs from API 30 on.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.VideoTips;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameLauncher;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.ChannelAdapter.ChannelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The popover to publish a recorded video.
 * <p>
 * The popover lists these channels to publish the video:
 * <ul>
 * <li>Game Box</li>
 * <li>QQ</li>
 * <li>WeChat</li>
 * </ul>
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PublishDialog extends ActionDialog {

    /**
     * Explicit activity class names used by startShareIntent; setupChannels passes the matching
     * package names alongside them.
     */
    private static final String QQ_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
    /**
     * Game box version thresholds. They are compared part by part as numbers against the installed
     * game box version name.
     */
    private static final String VERSION_6_7 = "6.7.0";
    private static final String VERSION_6_8 = "6.8.0";

    /**
     * Null until a record exists for videoPath; shareToApp may fill it in later by reading storage
     * again.
     */
    private StorageRecord video;
    private final ResultCallback4<Void> callback;
    /**
     * Static, so every instance reads the path set by the latest publish call, including initViews
     * and the delayed lookup in shareToApp.
     */
    private static String videoPath;

    /**
     * Set once shareToApp has started creating a record itself; later lookups then re-read
     * storage, and launchGameBox may delete that record when the video is too short. Despite its
     * name, it is set for every channel.
     */
    private boolean gameBoxPending;

    PublishDialog(@NonNull Activity activity, StorageRecord video,
                  ResultCallback4<Void> callback) {
        super(activity, new AbsDialog.DialogParams()
                .width(ResHelper.getDimenId("m4399_ope_dialog_width_304"))
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base"))
                .layout(ResHelper.getLayoutId("m4399_record_publish_dialog")));
        this.video = video;
        this.callback = callback;
        // setupChannels, initViews and startShareIntent read the activity back through
        // getOwnerActivity.
        setOwnerActivity(activity);
    }

    /**
     * Show {@link PublishDialog}.
     *
     * @param activity Owner Activity of dialog.
     * @param path     Media file path of video which is need to publish.
     * @param callback Callback to deal the result.
     */
    public static void publish(@NonNull Activity activity, String path,
                               final ResultCallback4<Void> callback) {
        videoPath = path;

        // A null record means the video was never stored; isNew keeps that fact even after
        // shareToApp later creates a record.
        final StorageRecord record = getContainer().storage.find(videoPath);
        final boolean isNew = record == null;

        AbsDialog popover = new PublishDialog(activity, record, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Forward callback
                callback.onResult(result);

                // After a failed or cancelled result nothing is removed from storage.
                if (!result.success()) {
                    return;
                }
                // isNew is tested first, so record is only read when it is non-null; stored
                // records of other types are left alone.
                if (isNew || record.type == StorageRecord.TYPE_LOCAL) {
                    getContainer().storage.remove(videoPath);
                }
            }
        });
        popover.show();
        StatsReporter.report(65);
    }

    private void setupChannels(final Activity activity, GridView gridView) {
        List<ChannelItem> channels = new ArrayList<>();
        String name = ResHelper.getString(ResHelper.getStringId("m4399_ope_share_game_store"));
        channels.add(new ChannelItem(name, ResHelper.getDrawableId("m4399_ope_share_gamebox_icon")));
        channels.add(new ChannelItem(ResHelper.getString(ResHelper.getStringId("m4399_ope_share_qq")),
                ResHelper.getDrawableId("m4399_ope_share_qq_icon")));
        channels.add(new ChannelItem(ResHelper.getString(ResHelper.getStringId("m4399_record_publish_wechat")),
                ResHelper.getDrawableId("m4399_ope_share_weixin")));

        // One column per channel puts all three cells in a single row.
        gridView.setNumColumns(channels.size());
        int itemLayout = ResHelper.getLayoutId("m4399_ope_share_channel_item");
        gridView.setAdapter(new ItemAdapter<>(gridView, channels, ChannelAdapter.class, itemLayout));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a network no channel proceeds; the toast is the only feedback and the
                // dialog stays open.
                if (!PackageChecker.isNetworkAvailable()) {
                    ToastUtils.show(ResHelper.getStringId("m4399_network_error_no_connection"));
                    return;
                }

                ChannelItem item = (ChannelItem) parent.getAdapter().getItem(position);
                // Names are compared with the same localized strings the channels were built from,
                // so a renamed string changes both sides together.
                if (item.name.equals(ResHelper.getString(ResHelper.getStringId("m4399_ope_share_game_store")))) {
                    if (PackageChecker.isGameCenterInstalled()) {
                        launchGameBox(activity);
                    } else {
                        // Without the game box installed, the tap goes to GameLauncher with the
                        // from-publish trace text and no video data.
                        new GameLauncher().launchGameBox(activity, false,
                                ResHelper.getStringId("m4399_ope_game_box_from_publish"));
                    }
                } else if (item.name.equals(ResHelper.getString(ResHelper.getStringId("m4399_ope_share_qq")))) {
                    if (PackageChecker.isQqInstalled()) {
                        // go QQ publish video.
                        shareToApp(activity, "com.tencent.mobileqq", QQ_ACTIVITY);
                    } else {
                        ToastUtils.show(ResHelper.getStringId("m4399_ope_share_install_qq_worn"));
                    }
                } else if (item.name.equals(ResHelper.getString(ResHelper.getStringId("m4399_record_publish_wechat")))) {
                    if (PackageChecker.isWechatInstalled()) {
                        // go WeChat publish video.
                        shareToApp(activity, "com.tencent.mm", WECHAT_ACTIVITY);
                    } else {
                        ToastUtils.show(ResHelper.getStringId("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    private void launchGameBox(final Activity activity) {
        // Version names are compared part by part as numbers. At or above VERSION_6_7 the video
        // tips are fetched first; below it the game box is only opened.
        if (ActionRouter.compareVersion(AppUtils.fetchGameCenterVersionName(), VERSION_6_7) >= 0) {
            // A failed tips request ends the tap silently and leaves the dialog open.
            VideoTips.fetchVideoTips(new ResultCallback4<VideoTips.VideoTipsData>() {
                @Override
                public void onResult(AlResult<VideoTips.VideoTipsData> result) {
                    if (!result.success()) {
                        return;
                    }

                    // With no record yet, shareToApp creates one and calls back into launchGameBox
                    // after the lookup, so the tips are fetched a second time on that pass.
                    if (video == null) {
                        shareToApp(activity, "com.m4399.gamecenter", "");
                        return;
                    }

                    // Too short for the game box: show its tip and drop the record made for this dialog.
                    if (Math.round(video.duration / 1000.0F) < result.data().shareTime) {
                        ToastUtils.show(result.data().shareTips);

                        // Only a record this dialog created is deleted, and with removeFiles
                        // false, so the video and thumbnail files stay on disk.
                        if (gameBoxPending) {
                            getContainer().storage.delete(video, false);
                        }
                        return;
                    }

                    shareVideoFile(activity, "com.m4399.gamecenter", Math.round(video.duration / 1000.0F));
                }
            });
        } else {
            // Older game boxes are only opened with the trace text and get no video data.
            GameBoxLauncher launcher = new GameBoxLauncher();
            launcher.withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_publish")).launch(activity);
        }
    }

    /**
     * Makes sure a record exists before the hand-off. On the first tap without a record, a
     * ThumbnailTask is started with TYPE_NONE; the flag stops later taps from starting another
     * one.
     */
    private void shareToApp(final Activity activity, final String appName, final String appPath) {
        if (video == null && !gameBoxPending) {
            gameBoxPending = true;
            // createThumbnail returns at once; the record is inserted from a background thread.
            getContainer().storage.createThumbnail(videoPath, StorageRecord.TYPE_NONE);
        }

        // The record is written in the background, so look it up a little later.
        getContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Storage is queried again only when this dialog created the record; otherwise
                // video already holds the record found by publish.
                if (gameBoxPending) {
                    video = getContainer().storage.find(videoPath);
                }

                // If the background insert has not finished within 500 ms, or the task stored
                // nothing, the tap ends silently; a later tap looks again without creating another
                // record.
                if (video == null) {
                    return;
                }

                // appPath is not used for the game box; launchGameBox runs again, now with video
                // set.
                if (appName.equals("com.m4399.gamecenter")) {
                    launchGameBox(activity);
                } else {
                    startShareIntent(appName, appPath);
                }
            }
        }, 500L);
    }

    /**
     * Hands the icon, video and thumbnail paths to the game box. From API 30 on the paths become
     * content URIs with read grants, and game box versions below VERSION_6_8 (by numeric order) are
     * only opened.
     */
    private void shareVideoFile(final Activity activity, final String packageName, final int videoDuration) {
        // saveAppIcon returns its path even when writing the icon failed.
        String iconPath = saveAppIcon();
        // This local shadows the static videoPath and holds the record's own file path.
        String videoPath = video.mp4;
        String thumbnailPath = video.thumbnail;

        // Below API 30 the game box receives plain file system paths.
        if (DeviceInfo.sdkInt >= 30) {
            String appVersion = AppUtils.fetchGameCenterVersionName();

            // A negative result means the installed version is older than 6.8.0, for example
            // "6.7.5", so the game box is only opened.
            if (ActionRouter.compareVersion(appVersion, VERSION_6_8) < 0) {
                GameBoxLauncher launcher = new GameBoxLauncher();
                launcher.withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_publish")).launch(activity);
                return;
            }
            // Hand the files over through the FileProvider.
            String clientPkgName = activity.getApplicationInfo().packageName;
            // The authority is the host package, the configured provider name and "FileProvider"
            // joined by dots; it must match a provider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException.
            String configAuthorities = clientPkgName + "." + AppContext.getSettings().providerName + ".FileProvider";
            Uri videoPathUri = FileProvider.getUriForFile(activity, configAuthorities, new File(videoPath));
            Uri iconPathUri = FileProvider.getUriForFile(activity, configAuthorities, new File(iconPath));
            Uri thumbnailPathUri = FileProvider.getUriForFile(activity, configAuthorities, new File(thumbnailPath));

            // Each URI gets a read grant for the receiving package, so that package can open the
            // file.
            activity.grantUriPermission(packageName, videoPathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, iconPathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(packageName, thumbnailPathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // From here on the three variables hold URI strings instead of paths.
            iconPath = String.valueOf(iconPathUri);
            videoPath = String.valueOf(videoPathUri);
            thumbnailPath = String.valueOf(thumbnailPathUri);
        }

        // The size is read from the real file path, since a content URI string can't be opened as
        // a file.
        final long fileSize = getFileSize(video.mp4);
        GameBoxLauncher launcher = new GameBoxLauncher();
        // Unlike startShareIntent, this method does not call callback itself; it hands callback to
        // launchOrFallback.
        launcher.withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_publish"))
                .toVideoPublish(iconPath, videoPath, thumbnailPath, fileSize, videoDuration)
                .launchOrFallback(activity, callback);

        StatsReporter.report(104);
    }

    /**
     * page is the target package name and activity is the target activity class name, as passed in
     * from shareToApp.
     */
    private void startShareIntent(String page, String activity) {
        // 其他渠道的分享，行为日志在当前位置手动上报

        // Set callback result OK since we had done by opening intent
        callback.onResult(AlResult.OK);

        // From Android N on, the video is shared through the FileProvider
        Uri uri = Uri.fromFile(new File(video.mp4));
        if (DeviceInfo.sdkInt >= 24) {
            String packageName = getOwnerActivity().getApplicationInfo().packageName;
            // The second parameter of getUriForFile must be equal to the configuration of authorities in AndroidManifest
            String authority = packageName + "." + AppContext.getSettings().providerName + ".FileProvider";
            uri = FileProvider.getUriForFile(getOwnerActivity(), authority, new File(video.mp4));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        shareIntent.setComponent(new ComponentName(page, activity));
        // The intent is started from the SDK facade's activity, not from the dialog's owner
        // activity.
        SdkFacade.getInstance().getActivity().startActivity(shareIntent);

        int behaviorCode;
        // Only the two chat-app packages reach this method, because the game box goes through
        // launchGameBox, so the else branch is the other share target.
        if (page.equals("com.tencent.mobileqq")) {
            behaviorCode = 105;
        } else {
            behaviorCode = 106;
        }
        StatsReporter.report(behaviorCode);
    }

    /**
     * Keeps one icon file per user, "<uid>icon.jpg", in the op_video folder; an existing file is
     * reused as is. Otherwise the icon of the top task's app is drawn at its intrinsic size and
     * written out. A failure is only logged, and the path is still returned even if the file is
     * missing.
     */
    private String saveAppIcon() {
        Context context = AppContext.getContext();
        String fileSavePath =
                FileUtils.joinPath(context.getExternalFilesDir(null).getAbsolutePath(),
                        VideoStorage.DIR_NAME);
        String uid = SdkFacade.getInstance().getUser().uid;
        final String iconPath = FileUtils.joinPath(fileSavePath, uid + "icon." + "jpg");
        if (FileUtils.exists(iconPath)) {
            return iconPath;
        }

        try {
            // Icon of the app at the top of the current task
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            @SuppressWarnings("deprecation")
            ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
            String pkgName = runningTaskInfo.topActivity.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
            Drawable drawable = applicationInfo.loadIcon(packageManager);
            // A drawable with no intrinsic size reports -1, which makes createBitmap throw; the
            // catch below handles that too.
            Bitmap iconBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());
            drawable.draw(new Canvas(iconBitmap));
            File file = new File(iconPath);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // The data is written as PNG at full quality, under the .jpg-named path.
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iconPath;
    }

    /**
     * The size is FileInputStream.available, an int count of the bytes left in the freshly opened
     * file; any failure, such as a missing file, gives 0.
     */
    private long getFileSize(String fileUrl) {
        long size = 0;
        try (FileInputStream fis = new FileInputStream(fileUrl)) {
            size = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * The single RecordContainer, whose storage and postDelayed this dialog uses.
     */
    private static RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

    @Override
    protected void initViews() {
        // Closing reports BAD, so the wrapper set up in publish removes nothing.
        setOnClick(ResHelper.getViewId("m4399_ope_share_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onResult(AlResult.BAD);
                        dismiss();
                    }
                });

        GridView gridView = (GridView) findViewById(ResHelper.getViewId("m4399_ope_share_gv_channel"));
        ImageView imageView = (ImageView) findViewById(ResHelper.getViewId("m4399_ope_share_iv_pic"));

        RoundedBitmapDrawable drawable = null;
        // Without a record, the preview comes from the video itself: the frame closest to 500 µs,
        // since getFrameAtTime takes microseconds.
        if (video == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500L, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The retriever is released on every path, even when extracting the frame
                    // failed.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), video.thumbnail);
        }

        // drawable stays null only when frame extraction threw; the image view is then cleared.
        if (drawable != null)
            drawable.setCornerRadius(ResHelper.dpToPx(12f));
        imageView.setImageDrawable(drawable);

        // The channel grid is set up last, after the preview.
        setupChannels(getOwnerActivity(), gridView);
    }
}
