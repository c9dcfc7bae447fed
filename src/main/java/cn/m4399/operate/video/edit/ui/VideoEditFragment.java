/*
 * Previews an input video on a SurfaceView through a MediaPlayer on a portrait full-screen page,
 * lets the user pick a trimmed range on a seek bar, and then publishes or saves the result. The
 * player is created when the surface is created and released when it is destroyed, and the last
 * position is kept so playback resumes there. Publishing or saving with a changed range first goes
 * through checkStorage, which checks free space, loads the ffmpeg helper and clips the range to
 * outputPath behind a progress dialog; publishing with an unchanged range uses the input file as
 * is. A shared atomic click lock serialises the publish and exit flows, and exitPage runs its
 * teardown only once before finishing the host activity.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.ArrayUtils;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.DownloadListener;
import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.VideoTips;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This page for video editing.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoEditFragment extends AbsFullScreenFragment {
    /**
     * Argument key read in checkEnvironment for the video file to preview and clip.
     */
    public static final String INPUT_KEY = "input";
    /**
     * Argument key read in checkEnvironment for the path that clipped output is written to.
     */
    public static final String OUTPUT_KEY = "output";
    /**
     * Prefs key set once the user taps the tips OK button; while it is true, initViews never
     * fetches tips.
     */
    public static final String TIPS_OKAYED_KEY = "video_edit_tips_okayed";

    /**
     * A seek-bar time within this many milliseconds of the range end counts as being at the end,
     * so play restarts from the range start instead of resuming.
     */
    private static final int SEEK_TOLERANCE = 100; // in ms

    /**
     * Created in checkEnvironment; load is called before any clip and again in exitPage before the
     * activity is finished.
     */
    FfmpegDynamicLoadHelper ffmpegHelper;
    /**
     * Created in checkEnvironment, used by showClipProgress, and released once in exitPage.
     */
    VideoClipper clipper;

    private FrameLayout tipsLayout;
    private FrameLayout videoLayout;
    private SurfaceView surfaceView;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;

    /**
     * Runs progressUpdater and the delayed unlocks on the UI thread, so the seek bar is only
     * touched from that thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Taken by tryLock at the start of the publish and exit flows and cleared by unlock when each
     * flow ends or its dialog is closed; while it is held, further back or publish taps do
     * nothing.
     */
    private final AtomicBoolean clickLocked = new AtomicBoolean(false);
    /**
     * Guards exitPage so its teardown runs at most once, even though the error dialog, the exit
     * dialog, publishing and a failed ffmpeg load can all call it.
     */
    private final AtomicBoolean exiting = new AtomicBoolean(false);

    private String inputPath;
    String outputPath;

    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    /**
     * Stored by releasePlayer when the surface goes away and sought to in onPrepared when it comes
     * back; starts at 0, so the first preparation seeks to the beginning.
     */
    private int resumePosition;
    /**
     * True between start and pause or completion; onCompletion only resets the UI while it is set.
     */
    private boolean playing;
    /**
     * Parameters of the last successful clip; checkStorage skips space checks and clipping when
     * the new range equals these, because outputPath already holds that clip.
     */
    ClipParams lastClipParams;

    private ValueAnimator seekAnimator;

    /**
     * Every animation frame seeks the player to the interpolated position, so the preview scrubs
     * toward the target over 500 ms and slows down near the end.
     */
    private void setupSeekAnimator() {
        seekAnimator = new ValueAnimator();
        seekAnimator.setDuration(500);
        seekAnimator.setInterpolator(new DecelerateInterpolator());
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekTo((int) animation.getAnimatedValue(), null);
            }
        });
    }

    /**
     * Creates a fresh player bound to the holder's surface and prepares it asynchronously; the
     * listeners do the rest once the video is ready. Throws if the player rejects the data source,
     * and the surfaceCreated caller turns that into the error dialog.
     */
    private void preparePlayer(@NonNull SurfaceHolder holder) throws Exception {
        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mediaPlayer.setAudioAttributes(attributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setDisplay(holder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(inputPath);

        // Stores the decoded size and re-fits the surface; adjustVideoSize does nothing until both
        // the video and the parent have non-zero sizes.
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
                videoWidth = w;
                videoHeight = h;
                adjustVideoSize();
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                View sv = surfaceView;
                // Color.alpha(0) is 0, so the view's background becomes fully transparent once the
                // video is prepared.
                sv.setBackgroundColor(Color.alpha(0));
                // The seek bar spans the whole video in milliseconds, from 0 to the player's
                // duration.
                seekBar.updateRange(0, mediaPlayer.getDuration(), 1000);
                // Restores the saved position; when it equals the range end, the move is animated
                // from at most 5 s before it.
                animateSeekTo(resumePosition);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Leaving the seek bar at the range end means the next play call sees the current
                // time within SEEK_TOLERANCE of the end and seeks back to the range start before
                // starting.
                if (playing) {
                    stopProgressUpdates();
                    seekBar.setCurrentTime(seekBar.getEndTime());
                    showPlayButton();
                    playing = false;
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Logs the codes only when logging is on; returning true marks the error as
                // handled, so the player does not also fire onCompletion.
                if (Logger2.isEnabled()) {
                    Logger2.errorFormat("video error: what %d, extra %d", new Object[]{what, extra});
                }
                showErrorDialog();
                return true;
            }
        });

        mediaPlayer.prepareAsync();
    }

    /**
     * The position is read before reset clears the player state, and the field is nulled so the
     * null checks in play, pause, seekTo and progressUpdater skip a released player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Fits the surface inside its parent while keeping the video's aspect ratio. For a 1920x1080
     * video in a 1000x1600 parent, 1920*1600 is greater than 1080*1000, so the width is 1000 and
     * the height is 1000*1080/1920 = 562.
     */
    private void adjustVideoSize() {
        ViewGroup parent = (ViewGroup) surfaceView.getParent();
        int containerWidth = parent.getWidth();
        int containerHeight = parent.getHeight();
        if (videoWidth == 0 || videoHeight == 0 || containerWidth == 0 || containerHeight == 0) {
            return;
        }

        SurfaceView sv = surfaceView;
        ViewGroup.LayoutParams lp = sv.getLayoutParams();
        // Compares the two aspect ratios by cross-multiplying, which avoids floating-point
        // division; when it is true the video is relatively wider than the container and the width
        // is the limit.
        if (videoWidth * containerHeight > videoHeight * containerWidth) {
            lp.width = containerWidth;
            lp.height = containerWidth * videoHeight / videoWidth;
        } else {
            lp.width = containerHeight * videoWidth / videoHeight;
            lp.height = containerHeight;
        }
        sv.setLayoutParams(lp);
    }

    private boolean isTipsOkayed() {
        return Prefs.getBoolean(TIPS_OKAYED_KEY, false);
    }

    private void markTipsOkayed() {
        Prefs.putBoolean(TIPS_OKAYED_KEY, true);
    }

    /**
     * With the tips banner gone, the video area gets equal 40 dp margins above and below.
     */
    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        params.topMargin = ResHelper.dpToPx(40);
        params.bottomMargin = params.topMargin;
        videoLayout.setLayoutParams(params);
    }

    /**
     * Shows the banner text and shrinks the video margins to 16 dp above and 22 dp below to make
     * room for it.
     */
    private void showTips(@NonNull String tips) {
        setText(ResHelper.getViewId("m4399_ope_id_tv_tips_text"), tips);
        tipsLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        params.topMargin = ResHelper.dpToPx(16);
        params.bottomMargin = ResHelper.dpToPx(22);
        videoLayout.setLayoutParams(params);
    }

    /**
     * Shows a banner only when the request succeeds and editTips is non-empty; otherwise the tips
     * stay hidden.
     */
    private void fetchTips() {
        VideoTips.fetchVideoTips(new ResultCallback4<VideoTips.VideoTipsData>() {
            @Override
            public void onResult(AlResult<VideoTips.VideoTipsData> result) {
                if (result.success()) {
                    String tips = result.data().editTips;
                    if (ArrayUtils.allNotEmpty(new CharSequence[]{tips})) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    /**
     * The range counts as changed when either handle has moved, and only a changed range needs
     * clipping.
     */
    private boolean isClipChanged() {
        return seekBar.isStartChanged() || seekBar.isEndChanged();
    }

    /**
     * Atomically takes the click lock and returns false if another flow already holds it.
     */
    private boolean tryLock() {
        return clickLocked.compareAndSet(false, true);
    }

    final void unlock() {
        clickLocked.set(false);
    }

    /**
     * Keeps the lock held for the given delay after a publish starts, so a quick second tap cannot
     * start a second publish.
     */
    private void unlockDelayed(long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unlock();
            }
        }, delay);
    }

    /**
     * With a changed range the clip is made or reused first and outputPath is published; otherwise
     * the input file is published directly. A failed storage check or clip releases the lock at
     * once.
     */
    private void onPublish() {
        if (!tryLock()) {
            return;
        }

        if (isClipChanged()) {
            checkStorage(new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (result.success()) {
                        publishVideo(outputPath);
                        unlockDelayed(500);
                    } else {
                        unlock();
                    }
                }
            });
        } else {
            publishVideo(inputPath);
            unlockDelayed(500);
        }
    }

    /**
     * The page exits only when recording reports success; on failure it stays open for another
     * try.
     */
    private void publishVideo(String path) {
        ScreenRecordHelper.startRecordWithTag(hostActivity(), path, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    exitPage();
                }
            }
        });
    }

    /**
     * Asks before leaving when the range has changed. One dialog button leaves without saving, the
     * other clips, saves outputPath and then leaves, and the close icon only dismisses the dialog.
     * Each of these paths releases the lock. With an unchanged range the page exits at once.
     */
    private void confirmExit() {
        if (!tryLock()) {
            return;
        }

        if (isClipChanged()) {
            AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                    .layout(ResHelper.getLayoutId("m4399_ope_video_edit_exit_dialog"))
                    .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                    .message(ResHelper.getStringId("m4399_ope_video_edit_exit_dialog_title"))
                    .cancelable(false)
                    .positiveButton(ResHelper.getStringId("m4399_ope_video_edit_exit_dialog_negative_text"),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitPage();
                            unlock();
                        }
                    })
                    .negativeButton(ResHelper.getStringId("m4399_ope_video_edit_exit_dialog_positive_text"),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkStorage(new ResultCallback4<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {
                                    if (result.success()) {
                                        ScreenRecordHelper.saveRecord(outputPath);
                                        exitPage();
                                    }
                                    // Unlocks whether or not the clip succeeded, so after a
                                    // failure or cancel the user can try again.
                                    unlock();
                                }
                            });
                        }
                    });
            new ActionDialog(hostActivity(), params) {
                @Override
                protected void initViews() {
                    setOnClick(ResHelper.getViewId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                            unlock();
                        }
                    });
                }
            }.show();
        } else {
            exitPage();
            unlock();
        }
    }

    /**
     * The dialog cannot be cancelled, so its single button, which exits the page, is the only way
     * out after a playback or setup error.
     */
    private void showErrorDialog() {
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .message(ResHelper.getStringId("m4399_ope_video_edit_video_error_dialog_title"))
                .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                .cancelable(false)
                .negativeButton(ResHelper.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitPage();
                    }
                });
        new ConfirmDialog(hostActivity(),
                params, ResHelper.getStringId("m4399_ope_video_edit_video_error_dialog_message")).show();
    }

    /**
     * Calls back with OK when outputPath holds a clip of the current range. It either reuses an
     * identical earlier clip, or chains a space check, the ffmpeg load and the clip. Any failing
     * step reports BAD.
     */
    private void checkStorage(@NonNull final ResultCallback4<Void> callback) {
        // Start and end come from the seek bar in milliseconds, so start 2000 and end 9000 give a
        // duration of 7000.
        final ClipParams clip = new ClipParams(inputPath, seekBar.getStartTime(),
                seekBar.getEndTime() - seekBar.getStartTime(), outputPath);

        // No need to check if params are the same with the last.
        if (clip.equals(lastClipParams)) {
            callback.onResult(AlResult.OK);
            return;
        }

        // Requires the input file size plus 50,000,000 bytes, so a 200,000,000-byte input needs
        // 250,000,000 bytes free in the output directory.
        long needed = new File(inputPath).length() + 50000000L; // +50MB
        // Concatenating with an empty string yields a non-null String even when getParent returns
        // null.
        String path = new File(outputPath).getParent() + "";
        final StorageChecker checker = new StorageChecker(needed);
        checker.checkSpace(hostActivity(), path, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    ffmpegHelper.load(new ResultCallback4<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                showClipProgress(clip, new ResultCallback4<Void>() {
                                    @Override
                                    public void onResult(AlResult<Void> result) {
                                        if (result.success()) {
                                            // Only a successful clip is remembered; a failure or
                                            // cancel leaves the old value, so the next attempt
                                            // clips again.
                                            lastClipParams = clip;
                                        }
                                        callback.onResult(result);
                                    }
                                });
                            } else {
                                callback.onResult(AlResult.BAD);
                            }
                        }
                    });
                } else {
                    callback.onResult(AlResult.BAD);
                }
            }
        });
    }

    /**
     * Runs the clip inside a non-cancelable progress dialog and reports success or failure through
     * the callback once the task finishes or is cancelled.
     */
    private void showClipProgress(@NonNull final ClipParams clip, @NonNull final ResultCallback4<Void> callback) {
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_video_edit_progress_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_medium"))
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .message(ResHelper.getStringId("m4399_ope_video_edit_progress_bar_dialog_title"));
        new ProgressBarDialog(hostActivity(), params) {
            boolean cancelled = false;

            @Override
            protected void initViews() {
                super.initViews();

                // A maximum of 10000 gives progress in 0.01% steps; a fraction of 0.25 from
                // onProgress becomes 2500.
                setMax(10000);
                setProgress(0);

                final FfmpegTask task = clipper.clip(
                        clip.inputPath, clip.startMs, clip.durationMs, clip.outputPath, new DownloadListener() {
                    @Override
                    public void onStart() {
                        setProgress(0);
                    }

                    @Override
                    public void onProgress(float percent) {
                        setProgress((int) (getMax() * percent));
                    }

                    @Override
                    public void onResult(boolean success, @Nullable String message) {
                        setProgress(getMax());
                        dismiss();

                        // Skips the failure toast when the user cancelled, although the callback
                        // still receives BAD.
                        if (!cancelled && !success) {
                            ToastUtils.show(ResHelper.getStringId("m4399_ope_video_clip_failed"));
                        }

                        if (success) {
                            // Only successful clips report their duration in milliseconds.
                            reportDuration(clip.durationMs);
                        }

                        callback.onResult(success ? AlResult.OK : AlResult.BAD);
                    }
                });
                setOnClick(ResHelper.getViewId("m4399_ope_id_btn_cancel"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the flag before cancelling so onResult can tell a user cancel from
                        // a real failure.
                        cancelled = true;
                        task.cancel();
                    }
                });
            }

        }.show();
    }

    /**
     * Sends the duration as a string in a JSON object under event code 77; a JSON error is only
     * printed.
     */
    private void reportDuration(long duration) {
        try {
            JSONObject data = new JSONObject();
            data.put("duration", Long.toString(duration));
            StatsReporter.reportEvent(77, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback and progress updates, releases the player and clipper, then finishes the
     * activity from the ffmpeg load callback whatever its result. The compareAndSet lets only the
     * first call through.
     */
    final void exitPage() {
        if (exiting.compareAndSet(false, true)) {
            pause(); // Stop updating the progress before releasing player.
            releasePlayer();
            clipper.release();

            ffmpegHelper.load(new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    finishActivity();
                }
            });
        }
    }

    /**
     * Makes the button visible, then fades it in from transparent to opaque over 300 ms.
     */
    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        playButton.startAnimation(animation);
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
    }

    private void startProgressUpdates() {
        mainHandler.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        mainHandler.removeCallbacks(progressUpdater);
    }

    /**
     * While playing, moves the seek bar to the player position and reschedules itself until the
     * range end. With end 10000 and current 9980 the next run is in 20 ms. At the end it pauses
     * when the range ends before the video does; otherwise it stops rescheduling and onCompletion
     * resets the UI.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int end = seekBar.getEndTime();
                int cur = mediaPlayer.getCurrentPosition();
                if (cur < end) {
                    seekBar.setCurrentTime(cur);
                    mainHandler.postDelayed(this, Math.min(33, end - cur)); // max fps 30
                } else if (end != mediaPlayer.getDuration()) {
                    pause();
                }
            }
        }
    };

    /**
     * Compares against the range end, not the start: with an end of 10000, a position of 9950 is
     * near and 9800 is not.
     */
    private boolean isNearSeekPosition(int position) {
        return Math.abs(position - seekBar.getEndTime()) <= SEEK_TOLERANCE;
    }

    /**
     * True when the seek bar's current time is within SEEK_TOLERANCE of the range end, which is
     * where onCompletion and progressUpdater leave it.
     */
    private boolean isNearSeekStart() {
        return isNearSeekPosition(seekBar.getCurrentTime());
    }

    /**
     * At the range end, play first seeks to the range start and only starts in the seek-complete
     * callback; otherwise it starts at once. Progress updates are posted right away in both cases.
     */
    private void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            if (isNearSeekStart()) {
                stopAnimationThenSeek(seekBar.getStartTime(), new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        hidePlayButton();
                        mediaPlayer.start();
                        playing = true;
                    }
                });
            } else {
                hidePlayButton();
                mediaPlayer.start();
                playing = true;
            }
            startProgressUpdates();
        }
    }

    private void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;
            stopProgressUpdates();
            showPlayButton();
        }
    }

    /**
     * The listener is replaced on every call, so passing null clears a pending play callback left
     * by an earlier seek. From API 26 the seek lands on the closest frame; older versions use the
     * one-argument seek.
     */
    private void seekTo(int msec, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(msec);
            }
        }
    }

    /**
     * Cancels a running scrub first so its next frame cannot pull the player away from this
     * target.
     */
    private void stopAnimationThenSeek(int msec, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        cancelSeekAnimation();
        seekTo(msec, listener);
    }

    private void cancelSeekAnimation() {
        if (seekAnimator != null && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    /**
     * Animates only when the target is the range end, starting from the later of the current
     * position and 5 s before the target. With current 2000 and target 20000 it runs from 15000 to
     * 20000; any other target is sought at once.
     */
    private void animateSeekTo(int msec) {
        cancelSeekAnimation();
        if (mediaPlayer != null) {
            if (seekAnimator != null && msec == seekBar.getEndTime()) {
                int start = Math.max(mediaPlayer.getCurrentPosition(), msec - 5000); // within 5s.
                seekAnimator.setIntValues(start, msec);
                seekAnimator.start();
            } else {
                seekTo(msec, null);
            }
        }
    }

    @Override
    protected int layoutId() {
        return ResHelper.getLayoutId("m4399_ope_video_edit");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Starts loading ffmpeg and exits the page if that fails, creates the clipper and reads both
     * paths from the arguments. It always returns true.
     */
    @Override
    protected boolean checkEnvironment() {
        ffmpegHelper = new FfmpegDynamicLoadHelper(hostActivity());
        ffmpegHelper.loadWithCallback(false, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (!result.success()) {
                    exitPage();
                }
            }
        });
        clipper = new VideoClipper();
        Bundle arguments = getArguments();
        inputPath = arguments.getString(INPUT_KEY);
        outputPath = arguments.getString(OUTPUT_KEY);
        return true;
    }

    /**
     * Looks up the views, then wires the back, publish and tips buttons, the seek bar, video
     * tap-to-toggle and the surface lifecycle that owns the player.
     */
    @Override
    protected void initViews() {
        videoLayout = (FrameLayout) findView(ResHelper.getViewId("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(ResHelper.getViewId("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResHelper.getViewId("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResHelper.getViewId("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResHelper.getViewId("m4399_ope_id_sb_seek_bar"));

        setupSeekAnimator();

        setOnClick(ResHelper.getViewId("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        setOnClick(ResHelper.getViewId("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPublish();
            }
        });

        // Tips start hidden and only appear if fetchTips later returns non-empty text.
        hideTips();
        if (!isTipsOkayed()) {
            fetchTips();
        }
        setOnClick(ResHelper.getViewId("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markTipsOkayed();
                hideTips();
            }
        });

        seekBar.setPath(inputPath);
        // Only user-driven changes pause playback and move the preview; deltaMs is passed directly
        // as the target position.
        seekBar.setOnChangedListener(new VideoEditSeekBarView.SeekBarChangeListener() {
            @Override
            public void onRangeChanged(int deltaMs, boolean fromUser) {
                if (fromUser) {
                    pause();
                    animateSeekTo(deltaMs);
                }
            }
        });

        // Tapping the video toggles play and pause and does nothing before a player exists.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
            }
        });

        // Re-fits the surface whenever its bounds change, since the parent size adjustVideoSize
        // needs can be zero before the first layout.
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    adjustVideoSize();
                }
            }
        });

        // The player lives only while the surface exists: it is prepared on creation and released
        // on destruction, with the position kept in resumePosition.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    preparePlayer(holder);
                } catch (Exception e) {
                    Logger2.errorValue(e);
                    showErrorDialog();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Pausing first stops progressUpdater before the player is released.
                pause();
                releasePlayer();
            }
        });
    }

    /**
     * Back presses go through the same confirm flow as the back button and are always consumed.
     */
    @Override
    public boolean interceptBackPress() {
        confirmExit();
        return true;
    }

    /**
     * Describes one clip request so checkStorage can tell whether the current range was already
     * clipped. equals compares all four fields, and TextUtils.equals treats two null paths as
     * equal.
     */
    static class ClipParams {
        public final String inputPath;
        public final long startMs;
        public final long durationMs;
        public final String outputPath;

        public ClipParams(@NonNull String inputPath, long startMs, long durationMs, @NonNull String outputPath) {
            this.inputPath = inputPath;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof ClipParams) {
                ClipParams params = (ClipParams) obj;
                return TextUtils.equals(inputPath, params.inputPath)
                        && startMs == params.startMs
                        && durationMs == params.durationMs
                        && TextUtils.equals(outputPath, params.outputPath);
            }
            return false;
        }
    }
}
