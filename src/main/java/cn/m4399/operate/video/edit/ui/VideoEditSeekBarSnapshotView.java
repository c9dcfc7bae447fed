/*
 * Draws a row of video frame thumbnails across the view's width. startLoading creates a
 * FrameLoader, which reads the first frame to size the thumbnails, fills a list with empty slots
 * and splits the decoding across a thread pool. Worker threads fill the slots and post redraws,
 * and onDraw paints whatever slots are filled so far. A new load or detaching from the window
 * cancels the current loader, and detaching also shuts the pool down.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Show the snapshots of the video.
 */
public class VideoEditSeekBarSnapshotView extends View {
    // Number of threads used to load frames.
    private static final int threadCount = Runtime.getRuntime().availableProcessors() + 2;
    private final Paint paint = new Paint();

    /**
     * The data source handed to MediaMetadataRetriever by each loader.
     */
    private String path;
    /**
     * startTime and endTime are multiplied by 1000 in FrameLoader; frames are taken from startTime
     * at steps of endTime divided by the frame count.
     */
    private int startTime;
    private int endTime;

    private ExecutorService executor;
    private FrameLoader loader;

    public VideoEditSeekBarSnapshotView(Context context) {
        super(context);
    }

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPath(@NonNull String path) {
        this.path = path;

        // With an end of 0 a loader's start returns at once, so nothing loads until setTimeRange
        // supplies a positive end.
        setTimeRange(0, 0);
    }

    public void setTimeRange(int startTime, int endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Synchronized with onDetachedFromWindow so the loader and executor are not swapped while
     * being torn down. The old loader stops before its next frame; the pool is reused unless it
     * was shut down. The frame layout is computed on the calling thread, only decoding runs on the
     * pool.
     */
    public synchronized void startLoading() {
        if (loader != null) {
            loader.cancel();
        }

        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(threadCount);
        }
        loader = new FrameLoader(path, startTime, endTime, threadCount, executor);
        loader.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (loader == null) return;

        float left = 0;
        // The list is copy-on-write, so this loop reads a snapshot while workers set slots. Empty
        // slots still advance left, keeping each frame at its own position.
        for (Bitmap frame : loader.frames) {
            if (frame != null) {
                canvas.drawBitmap(frame, left, 0, paint);
            }
            left += loader.frameWidth;
        }

    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (loader != null) {
            loader.cancel();
            loader = null;
        }

        if (executor != null) {
            // shutdownNow interrupts the workers; the next startLoading builds a new pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Holds the frame slots of one load; its state is fixed when start runs and is not reused
     * after cancel.
     */
    private class FrameLoader {
        private final String dataSource;
        private final long startMs;
        private final long endMs;
        private final int parallelism;
        private final ExecutorService executor;
        private final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private int frameCount;
        private float frameWidth;
        private float frameHeight;
        private long stepMs;

        public FrameLoader(@NonNull String dataSource, int startTime, int endTime, int parallelism,
                @NonNull ExecutorService executor) {
            this.dataSource = dataSource;
            this.startMs = toMillis(startTime);
            this.endMs = toMillis(endTime);
            this.parallelism = parallelism;
            this.executor = executor;
        }

        private long toMillis(int time) {
            return time * 1000L;
        }

        /**
         * Computes the number, size and time step of the frame bitmaps.
         */
        private void prepareFrames() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(dataSource);
            // Only the first frame's width and height are used, to get the video's aspect ratio.
            Bitmap source = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Guess the number of frames and left margin of each.
            float frameHeight = getHeight();
            // Example: view 1000x100 px and a 1280x720 source give frameWidth 177.8, frameCount 5
            // + 1 = 6 and a drawn width of 166.7, so the frames are narrowed to fill the width
            // with no gap.
            float frameWidth = frameHeight / source.getHeight() * source.getWidth();
            int frameCount = (int) (getWidth() / frameWidth) + 1;
            float leftImageSide = (float) getWidth() / frameCount;
            source.recycle();

            this.frameCount = frameCount;
            this.frameWidth = leftImageSide;
            this.frameHeight = frameHeight;
            // Example: endMs 60000 and 6 frames give a step of 10000 ms between frames.
            this.stepMs = (long) ((float) endMs / frameCount);
        }

        private void submitTasks() {
            frames.clear();
            Bitmap[] elements = new Bitmap[frameCount];
            Arrays.fill(elements, null);
            // Pre-filling with nulls gives every index a slot, so workers can set any index in any
            // order and onDraw sees the full row.
            frames.addAll(Arrays.asList(elements));

            // Each task decodes every parallelism-th frame, starting at its own position.
            for (int position = 0; position < parallelism; position++) {
                // Example: 10 frames, parallelism 4: base 8; positions 0 and 1 end at 8 and 9
                // (0,4,8 and 1,5,9); positions 2 and 3 pass 10 and step back to 6 and 7 (2,6 and
                // 3,7). With fewer frames than threads the extra positions get an end below their
                // start and do nothing.
                int round = frameCount / parallelism * parallelism + position;
                final int start = position;
                final int end = round >= frameCount ? round - parallelism : round;
                executor.submit(new Runnable() {
                    @Override public void run() {
                        decodeRange(start, end, parallelism);
                    }
                });
            }
        }

        @NonNull
        private Bitmap scaleBitmap(@NonNull Bitmap bitmap, float scaleWidth, float scaleHeight) {
            Matrix matrix = new Matrix();
            // Scale factors map the decoded frame to exactly frameWidth by frameHeight, ignoring
            // its own aspect ratio.
            matrix.setScale(scaleWidth / bitmap.getWidth(), scaleHeight / bitmap.getHeight());
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
                    true);
        }

        private void decodeRange(int start, int end, int step) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(dataSource);
            try {
                // cancelled is read before each frame, so a cancel takes effect after the frame
                // being decoded.
                for (int index = start; !cancelled.get() && index <= end; index += step) {
                    Bitmap frame =
                            retriever.getFrameAtTime(startMs + stepMs * index,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    Bitmap resized = scaleBitmap(frame, frameWidth, frameHeight);
                    frames.set(index, resized);
                    // Called from a worker thread, so the invalidate is posted to the UI thread.
                    postInvalidate();
                }
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public void start() {
            // A loader runs at most once; repeat calls return.
            if (!started.compareAndSet(false, true)) return;
            // An end of zero or less, as left by setPath, loads nothing.
            if (endMs <= 0) return;

            prepareFrames();
            submitTasks();
        }

        public void cancel() {
            cancelled.set(true);
        }
    }
}
