package cn.m4399.operate.service.archive;

import android.support.annotation.NonNull;

/**
 * Signals a cloud-archive reply judged unsuccessful and keeps the server code next to the message;
 * toString prints "class name: code: message", for example "…CloudArchiveResponseFailedException:
 * 7: denied".
 */
public class CloudArchiveResponseFailedException extends Exception {

    private final int mCode;

    public CloudArchiveResponseFailedException(int code, @NonNull String message) {
        super(message);

        mCode = code;
    }

    public int code() {
        return mCode;
    }

    @Override
    @NonNull
    public String toString() {
        return getClass().getName() + ": " + code() + ": " + getLocalizedMessage();
    }
}
