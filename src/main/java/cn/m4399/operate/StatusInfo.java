/*
 * Immutable value holding a status code, a timestamp and a message that may be null.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;

public class StatusInfo {
    public final int code;
    public final long timestamp;
    public final String message;

    public StatusInfo(int code, long timestamp, @Nullable String message) {
        this.code = code;
        this.timestamp = timestamp;
        this.message = message;
    }
}
