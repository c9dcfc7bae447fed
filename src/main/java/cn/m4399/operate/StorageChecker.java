package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import java.io.File;

/**
 * Checks that a directory's volume has the space a recording or a clip needs.
 */
public class StorageChecker {
    /**
     * 50 MB, the same margin the editor adds to the input size.
     */
    private static final long DEFAULT_REQUIRED = 50000000L;
    private final long requiredBytes;

    public StorageChecker() {
        this(DEFAULT_REQUIRED);
    }

    public StorageChecker(long requiredBytes) {
        this.requiredBytes = requiredBytes;
    }

    /**
     * Runs on the caller's thread. A missing directory has no usable space.
     */
    public boolean hasEnoughSpace(String dir) {
        return new File(dir).getUsableSpace() >= requiredBytes;
    }

    /**
     * Reports OK or BAD at once; on BAD the user is told to free some space.
     */
    public void checkSpace(Activity activity, String dir, @NonNull ResultCallback4<Void> callback) {
        if (hasEnoughSpace(dir)) {
            callback.onResult(AlResult.OK);
        } else {
            ToastUtils.show(ResHelper.getStringId("m4399_record_insufficient_storage_space_tip"));
            callback.onResult(AlResult.BAD);
        }
    }
}
