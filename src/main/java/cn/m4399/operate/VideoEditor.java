/*
 * Offers two entry points for video editing. openEditor opens a screen hosting VideoEditFragment,
 * and trimVideo cuts a time range out of a file with VideoClipper and reports only success or
 * failure.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;

/**
 * 剪辑视频的入口类.
 */

public class VideoEditor {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void openEditor(@NonNull Activity activity, @NonNull String videoFile, @NonNull String outputFile) {
        // platform theme style ids
        AbsActivity
                .builder(activity, OperateActivity.class)
                .themeRes(AppContext.getInstance().fullScreen
                        ? 16973834
                        : 16973833)
                .fragment(VideoEditFragment.class)
                .withString("input", videoFile)
                .withString("output", outputFile)
                .start();
    }

    public static void trimVideo(@NonNull String videoFile, long start, long duration, @NonNull String outputFile, @Nullable ResultCallback4<Void> callback) {
        // A new clipper is created for each call; it is released in onResult, before the caller's
        // callback runs.
        VideoClipper clipper = new VideoClipper();
        clipper.clip(videoFile, start, duration, outputFile, new DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onResult(boolean succeed, @Nullable String causeWhenFailed) {
                clipper.release();

                if (callback != null) {
                    // The failure cause string is not forwarded, so callers see only AlResult.OK
                    // or AlResult.BAD.
                    callback.onResult(succeed ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }
}
