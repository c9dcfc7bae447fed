/*
 * Runs FFmpeg with the given arguments and returns its exit status, the elapsed time and an
 * optional log path. While the native command runs, ProgressAnimator posts simulated progress on
 * the main thread through the task's ProgressReporter. Ffmpeg.exec returns an id; when that id is
 * positive, waitFor blocks until FFmpeg finishes. The animator is stopped only after waitFor
 * returns. cancel shares the same id through the volatile exitCode field, so it can act from
 * another thread.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.ffmpeg.Ffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FfmpegTask extends AsyncTaskBase<StatusInfo> {
    /**
     * A simple progress simulator for FFmpeg:
     * <li> Moves the progress linearly by elapsed time until 94%.
     * <li> Then moves it slowly by a small step per frame until 99%.
     * <li> Stops moving once stopped.
     */
    protected static class ProgressAnimator {
        /**
         * Every step runs on the main looper, so callback.report is always invoked on the UI
         * thread.
         */
        private static final Handler uiHandler = new Handler(Looper.getMainLooper());

        // The frame delay.
        private static final long frameDelayMs = 33;
        /**
         * Added once per 33 ms frame after the linear phase, so going from 0.94 to 0.99 takes
         * about 1819 frames, roughly 60 seconds.
         */
        private static final float stepIncrement = 2.7500006e-5f;
        // The max progress of linear motion.
        private static final float fastStopRatio = 0.94f;
        // The max progress of ease motion.
        private static final float slowStopRatio = 0.99f;

        /**
         * In execute this is the FfmpegProgress start value, treated here as milliseconds for the
         * linear phase.
         */
        private final float durationMs;
        private final float maxProgress;
        private final ProgressReporter callback;
        /**
         * Atomic because stop is called from the thread running execute, while the steps read the
         * flag on the main thread.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);

        public ProgressAnimator(float durationMs, float maxProgress,
                                @NonNull ProgressReporter callback) {
            this.durationMs = durationMs;
            this.maxProgress = maxProgress;
            this.callback = callback;
        }

        public void start() {
            running.set(true);
            // Phases are chained through listeners: the linear step hands its final value to an
            // ease step, which then runs a final step that reports nothing further.
            uiHandler.post(new LinearStep(new ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    new EaseStep(new ProgressListener() {
                        @Override
                        public void onProgress(float progress) {
                            new FinalStep(null).run();
                        }
                    }, progress).run();
                }
            }));
        }

        public void stop() {
            running.set(false);
        }

        private abstract static class StepRunnable implements Runnable {
            private final ProgressListener listener;

            public StepRunnable(@Nullable ProgressListener listener) {
                this.listener = listener;
            }

            protected void dispatchProgress(float progress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        }

        private class LinearStep extends StepRunnable {
            /**
             * Fixed when start() creates the step; the same instance is reposted each frame, so
             * elapsed time is always measured from start.
             */
            final long startTime = SystemClock.elapsedRealtime();

            public LinearStep(@Nullable ProgressListener listener) {
                super(listener);
            }

            @Override
            public void run() {
                if (running.get()) {
                    long duration = SystemClock.elapsedRealtime() - startTime;
                    // Linear progress.
                    float progress = maxProgress * duration / durationMs;
                    if (progress <= fastStopRatio) {
                        callback.report(progress);
                        uiHandler.postDelayed(this, frameDelayMs);
                    } else {
                        // Hands over exactly 0.94 rather than the overshoot, so the ease phase
                        // starts from that ratio.
                        dispatchProgress(fastStopRatio);
                    }
                }
            }
        }

        private class EaseStep extends StepRunnable {
            float progress;

            public EaseStep(@Nullable ProgressListener listener, float progress) {
                super(listener);
                this.progress = progress;
            }

            @Override
            public void run() {
                if (running.get()) {
                    // Increments before checking, so the first eased report is already above 0.94,
                    // and no value above 0.99 is ever reported.
                    progress += stepIncrement;
                    if (progress <= slowStopRatio) {
                        // Ease progress.
                        callback.report(progress);
                        uiHandler.postDelayed(this, frameDelayMs);
                    } else {
                        dispatchProgress(progress);
                    }
                }
            }
        }

        private static class FinalStep extends StepRunnable {

            public FinalStep(@Nullable ProgressListener listener) {
                super(listener);
            }

            @Override
            public void run() {
            }
        }

        private interface ProgressListener {
            void onProgress(float progress);
        }
    }

    /**
     * Passed unchanged to Ffmpeg.exec.
     */
    private final String[] ffmpegArgs;
    private final FfmpegProgress progressListener;
    // The ffmpeg current running id.
    private volatile int exitCode;

    public FfmpegTask(@NonNull String[] ffmpegArgs,
                      @NonNull FfmpegProgress progressListener) {
        this.ffmpegArgs = ffmpegArgs;
        this.progressListener = progressListener;
    }

    @NonNull
    private File createTempDir() {
        // A subdirectory of the app's private files directory, created if absent.
        File tempDir = new File(AppContext.getContext().getFilesDir(), "m4399_temp");
        FileUtils.ensureDirExists(tempDir);
        return tempDir;
    }

    @Nullable
    private String createLogFile() {
        String logFile = null;
        try {
            // createTempFile gives each run a unique name; on IOException this returns null, and
            // FFmpeg then runs without a log file.
            logFile = File.createTempFile("ffmpeg_cmd_", ".log", createTempDir()).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logFile;
    }

    @Override
    @NonNull
    protected StatusInfo execute(@NonNull ProgressReporter progressReporter) {
        long start = SystemClock.elapsedRealtime();
        // It reports log to file and console by default in debug mode.
        String ffmpegLog = (Logger2.isEnabled()) ? createLogFile() : null;

        final ProgressAnimator animator = new ProgressAnimator(progressListener.getStart(),
                progressListener.getEnd(), progressReporter);
        // Started before the blocking exec, so progress moves while FFmpeg works.
        animator.start();
        // Exec FFmpeg here:
        this.exitCode = Ffmpeg.exec(ffmpegArgs, ffmpegLog);
        // Stays -1 when exec returns no positive id, and waitFor is then skipped.
        int exitStatus = -1;
        if (this.exitCode > 0) {
            exitStatus = Ffmpeg.waitFor(exitCode);
        }
        if (ffmpegLog != null) {
            // Echo to console only in debug mode.
            Logger2.printChunked(FileUtils.readText(ffmpegLog));
        }
        // Pending frames see running as false and stop rescheduling; the last reported progress
        // stays at most 0.99.
        animator.stop();

        long stop = SystemClock.elapsedRealtime();
        if (Logger2.isEnabled()) {
            Logger2.infoFormat("duration:%d", stop - start);
        }

        // The duration covers exec, the wait and reading the log.
        return new StatusInfo(exitStatus, stop - start, ffmpegLog);
    }

    public void cancel() {
        if (exitCode > 0) {
            Ffmpeg.cancel(exitCode);
        }
    }

    public interface FfmpegProgress {
        float getStart();

        float getEnd();
    }
}
