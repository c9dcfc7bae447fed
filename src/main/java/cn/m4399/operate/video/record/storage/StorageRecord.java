/*
 * Holds one stored video row: the mp4 path, the thumbnail path, the duration in milliseconds, the
 * type, the owner uid and the timestamps. New records come from the public constructor, rows read
 * back come from fromCursor, and toArray flattens a record into column values for the database.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

/**
 * Model of video in local SqlLite database
 */
public class StorageRecord implements BaseColumns {
    /**
     * listMyVideos returns TYPE_NONE rows and listDrafts returns TYPE_LOCAL rows. TYPE_SHARED is
     * only an input to ThumbnailTask and is stored as TYPE_NONE.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_SHARED = 2;

    /**
     * Column names that fromCursor reads by name.
     */
    static final String COLUMN_KEY = "key";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_UID = "uid";
    static final String COLUMN_MP4 = "mp4";
    static final String COLUMN_DURATION = "duration";
    static final String COLUMN_CREATED_AT = "createdAt";
    static final String COLUMN_UPDATED_AT = "updatedAt";
    static final String COLUMN_THUMBNAIL = "thumbnail";
    static final String COLUMN_ORIGIN = "origin";
    static final String COLUMN_PUBLISHED = "published";

    /**
     * The key identifies a row when VideoStorage.delete removes it.
     */
    String key;
    int type = TYPE_NONE;
    String uid;
    String mp4;
    /**
     * Milliseconds, as extracted by ThumbnailTask and divided by 1000 in formatDuration.
     */
    long duration;
    String thumbnail;
    long createdAt;
    long updatedAt;
    int published;
    String origin;

    /**
     * Used only by fromCursor, which fills in every field from a row.
     */
    private StorageRecord() {
    }

    public StorageRecord(String mp4, String thumbnail, long duration, int type, String uid) {
        this.uid = uid;
        this.mp4 = mp4;
        this.duration = duration;
        this.thumbnail = thumbnail;

        // One clock read makes createdAt and updatedAt equal, and key and origin are that same
        // millisecond value as text, so two records built in the same millisecond share a key.
        createdAt = updatedAt = System.currentTimeMillis();
        published = 0;
        this.type = type;
        origin = String.valueOf(createdAt);
        key = String.valueOf(createdAt);
    }

    static StorageRecord fromCursor(Cursor cursor) {
        StorageRecord record = new StorageRecord();

        // Columns are found by name, so the query's column order does not matter.
        record.key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
        record.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        record.uid = cursor.getString(cursor.getColumnIndex(COLUMN_UID));
        record.mp4 = cursor.getString(cursor.getColumnIndex(COLUMN_MP4));
        record.duration = cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION));
        record.thumbnail = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
        record.createdAt = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT));
        record.updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        record.published = cursor.getInt(cursor.getColumnIndex(COLUMN_PUBLISHED));
        record.origin = cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN));

        return record;
    }

    /**
     * The order is fixed: key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt,
     * published, origin. Published comes before origin here, though the constants list origin
     * first, so anything that reads by position must follow this array.
     */
    Object[] toArray() {
        return new Object[]{
                key,
                type,
                uid,
                mp4,
                duration,
                thumbnail,
                createdAt,
                updatedAt,
                published,
                origin
        };
    }

    public String getMp4() {
        return mp4;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @NonNull
    @Override
    public String toString() {
        // The text starts with "StorageModel", not the class name.
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + mp4 + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnail + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }
}
