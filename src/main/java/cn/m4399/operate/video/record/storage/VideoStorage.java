/*
 * Keeps recorded videos as .mp4 files, named by a millisecond timestamp, in an op_video folder
 * under the app's external files directory, with one database row per video. Path helpers hand out
 * new file paths. createThumbnail runs ThumbnailTask on the thread pool; the task reads the
 * duration, grabs a frame, writes a thumbnail and inserts a StorageRecord. The query and delete
 * methods wrap the database, and every database call holds the static LOCK, so background inserts
 * and UI-thread reads never overlap.
 */
package cn.m4399.operate.video.record.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Operating the local video files and their records: query, insert and delete.
 */
public class VideoStorage {
    private static final String DB_NAME = "OpVideo.db";
    private static final String EXTENSION = ".mp4";
    private static final String TABLE_NAME = "op_video";
    /**
     * Static, so it serializes database access across all VideoStorage instances and the
     * background task.
     */
    private static final Object LOCK = new Object();
    static final String DIR_NAME = "op_video";

    private final String videoDir;
    private final VideoModelDatabase database;
    /**
     * The last path made by obtainVideoPath(true); null until then.
     */
    private String currentFile;

    {
        Context ctx = AppContext.getContext();

        // getExternalFilesDir can return null when shared storage is unavailable, and construction
        // then throws.
        videoDir = FileUtils.joinPath(ctx.getExternalFilesDir(null).getAbsolutePath(), DIR_NAME);
        database = new VideoModelDatabase(DB_NAME, TABLE_NAME);
    }

    public String getVideoDir() {
        // Creates the folder on demand; the result of ensureDirExists is ignored.
        FileUtils.ensureDirExists(videoDir);
        return videoDir;
    }

    /**
     * Only builds the path; neither the folder nor the file is created.
     */
    public String newVideoPath() {
        return FileUtils.joinPath(videoDir, System.currentTimeMillis() + EXTENSION);
    }

    /**
     * With reset_path true, creates the folder and a new empty file and returns its path, or null
     * when either step fails; with false, returns the last path as it is, or null if none was ever
     * made.
     */
    public String obtainVideoPath(boolean reset_path) {

        if (reset_path) {
            boolean ret = FileUtils.ensureDirExists(videoDir);
            if (ret) {
                // currentFile is set before the file is created, so after a failed create a later
                // obtainVideoPath(false) still returns this path.
                currentFile = FileUtils.joinPath(videoDir, System.currentTimeMillis() + EXTENSION);
                try {
                    File file = new File(currentFile);
                    // createNewFile returns false when the file already exists, for example on a
                    // second call in the same millisecond, and the method then returns null.
                    ret = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }

                if (ret) {
                    Logger2.debugFormat("use video file: %s", currentFile);
                    return currentFile;
                }
            }

            return null;
        }

        return currentFile;
    }

    public void createThumbnail(String path, int type) {
        // The type travels as text and is parsed back in doInBackground; the call returns at once
        // and the record appears later.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, String.valueOf(type));
    }

    public boolean exists(StorageRecord model) {
        return new File(model.mp4).exists();
    }

    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private final static int MAX_FRAMES = 5;
        /**
         * 500,000 µs apart, so the candidate frames are at 0, 0.5, 1, 1.5 and 2 seconds.
         */
        private final static int FRAME_INTERVAL_US = 500 * 1000;

        private void saveThumbnail(String videoPath, long duration, int type, @Nullable Bitmap thumbnail) {
            String thumbPath = "";
            if (thumbnail != null) {
                try {
                    // replace swaps every ".mp4" in the path, for example ".../op_video/123.mp4"
                    // becomes ".../op_video/123-thumbnail.jpg".
                    thumbPath = videoPath.replace(EXTENSION, "-thumbnail.jpg");
                    File thumbFile = new File(thumbPath);
                    FileOutputStream outputStream = new FileOutputStream(thumbFile);
                    try {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                    Logger2.debugFormat("write thumbnail %s success", thumbPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    thumbPath = "";
                }
            }

            // The record is inserted even when no frame was found or the write failed, and then
            // its thumbnail path is empty.
            insert(new StorageRecord(videoPath, thumbPath, duration, type,
                    SdkFacade.getInstance().getUser().uid));
        }

        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String path = params[0];
                retriever.setDataSource(path);
                int type = Integer.parseInt(params[1]);
                long duration;
                // A shared video takes its duration from the recording setting in seconds times
                // 1000 instead of from metadata, and is stored as TYPE_NONE; a setting of 15 gives
                // 15000 ms.
                if (type == StorageRecord.TYPE_SHARED) {
                    duration = RecordSettings.getRecordDuration() * 1000L;
                    type = StorageRecord.TYPE_NONE;
                } else {
                    // Missing duration metadata makes parseLong throw; the catch below logs it and
                    // no record is inserted.
                    duration = Long.parseLong(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }
                // With a zero or negative duration nothing is saved.
                if (duration > 0) {
                    Bitmap thumbnail = null;
                    // Try to obtain frames to create thumbnail.
                    for (int i = 0; i < MAX_FRAMES; i++) {
                        thumbnail = retriever.getFrameAtTime(FRAME_INTERVAL_US * i,
                                MediaMetadataRetriever.OPTION_CLOSEST);
                        // Break out loop if get, or try to get next frame.
                        if (thumbnail != null) {
                            break;
                        }
                    }

                    // thumbnail can still be null after all five attempts.
                    saveThumbnail(path, duration, type, thumbnail);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The retriever is released on every path.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    void insert(StorageRecord record) {
        synchronized (LOCK) {
            database.insertModel(record);
        }
    }

    /**
     * The files are removed before the row and outside the lock; with removeFiles false only the
     * row goes, as PublishDialog uses it.
     */
    public void delete(StorageRecord model, boolean removeFiles) {
        if (removeFiles) {
            FileUtils.delete(model.mp4);
            FileUtils.delete(model.thumbnail);
        }

        synchronized (LOCK) {
            database.deleteByKey(model.key);
        }
    }

    /**
     * Returns the first element of getAll, or null when there are no rows; which row comes first
     * depends on the database's order.
     */
    public StorageRecord getLatest() {
        StorageRecord[] records;

        synchronized (LOCK) {
            records = database.getAll();
        }

        if (records.length > 0) {
            return records[0];
        }
        return null;
    }

    public StorageRecord[] getAll() {
        synchronized (LOCK) {
            return database.getAll();
        }
    }

    public StorageRecord[] listMyVideos() {
        StorageRecord[] models;

        synchronized (LOCK) {
            models = database.findByType(StorageRecord.TYPE_NONE);
        }
        return models;
    }

    /**
     * Matches the exact mp4 path; callers treat null as a video that was never stored.
     */
    public StorageRecord find(String path) {
        synchronized (LOCK) {
            return database.findByMp4(path);
        }
    }

    public void remove(String path) {
        synchronized (LOCK) {
            database.refreshByMp4(path);
        }
    }

    public StorageRecord[] listDrafts() {
        StorageRecord[] models;

        synchronized (LOCK) {
            models = database.findByType(StorageRecord.TYPE_LOCAL);
        }
        return models;
    }

    /**
     * Rounds milliseconds to seconds, then splits them: 65,400 ms gives 65 s and "01:05", and
     * 3,725,400 ms gives 3725 s and "1:02:05". The hour part appears only from 3600 s on.
     */
    public String formatDuration(long duration) {
        long total = Math.round(duration / 1000.0f);
        long sec = total % 60;
        long min = total % 3600 / 60;
        long hour = total / 3600;

        return hour <= 0 ? String.format(Locale.CHINA, "%02d:%02d", min, sec) :
                String.format(Locale.CHINA, "%d:%02d:%02d", hour, min, sec);
    }
}
