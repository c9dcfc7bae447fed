package cn.m4399.operate.service.archive;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.Archive;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.UserChangeNotifier;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.UserModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Asynchronous public entry point for cloud saves. Each call submits a blocking
 * CloudArchiveManager call to a shared cached thread pool, then posts the outcome to the main
 * thread through a Handler. A CloudArchiveResponseFailedException maps to failure code 3, and any
 * other exception, including validation errors from the manager, maps to 5. Null listeners are
 * skipped silently, so callers may pass only the callbacks they need. A successful init also
 * registers the optional user-change callback.
 */
public class ApiCloudArchive {

    /**
     * Static, so every instance shares one pool; a cached pool makes threads on demand, so
     * concurrent calls are not serialized.
     */
    private final static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper so every listener callback runs on the UI thread.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each facade instance owns its manager, so the initialized state is per instance.
     */
    private final CloudArchiveManager manager = new CloudArchiveManager();

    private <T> void notifySuccessWithData(@Nullable final OnSuccessHaveDataListener<T> listener, @NonNull final T data) {
        if (listener == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after the worker has finished, so data is fully built
                // before delivery.
                listener.onSuccess(data);
            }
        });
    }

    private void notifySuccessNoData(@Nullable final OnSuccessNoDataListener listener) {
        if (listener == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    private void notifyFailure(@Nullable final OnFailureListener listener, final int code, @Nullable final String message) {
        if (listener == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Concatenating "" turns a null message into the text "null", so onFailure never
                // receives null.
                listener.onFailure(code, message + "");
            }
        });
    }

    private void notifyException(@Nullable final OnFailureListener listener, @NonNull final Exception exception) {
        if (listener == null) {
            return;
        }

        // 服务端返回失败为 3，其它异常为 5
        int code;
        // For example, a server reply rejected by the client fails with 3, while a network
        // IOException or a SignatureException fails with 5.
        if (exception instanceof CloudArchiveResponseFailedException) {
            code = 3;
        } else {
            code = 5;
        }
        notifyFailure(listener, code, exception.getMessage());
    }

    private void notifyUserChanged(@Nullable final OnUserChangedListener listener) {
        if (listener == null) {
            return;
        }

        // A new notifier listener is added on each successful init; the UserModel argument is
        // dropped because the public callback takes none.
        UserChangeNotifier.addListener(new UserChangeNotifier.UserChangeListener() {
            @Override
            public void onUserChanged(@NonNull final UserModel user) {
                listener.onUserChanged();
            }
        });
    }

    public boolean isInited() {
        return manager.isInited();
    }

    public void init(@NonNull final String publicKey, @Nullable final OnSuccessNoDataListener successListener,
                     @Nullable final OnFailureListener failureListener, @Nullable final OnUserChangedListener userChangedListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A second init or an empty key throws from the manager, which reaches
                    // failureListener with code 5.
                    manager.init(publicKey);
                    notifySuccessNoData(successListener);
                    // The user-change callback is registered only after a successful init; a
                    // failed init never registers it.
                    notifyUserChanged(userChangedListener);
                } catch (Exception e) {
                    Logger2.errorValue("cloud archive init failed");
                    Logger2.errorValue(e);
                    notifyException(failureListener, e);
                }
            }
        });
    }

    public void listArchives(@NonNull final UserInfo userInfo, @Nullable final OnSuccessHaveDataListener<List<Archive>> successListener,
                             @Nullable final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list may be empty; list entries carry no archive data.
                    List<Archive> list = manager.listArchives(userInfo);
                    notifySuccessWithData(successListener, list);
                } catch (Exception e) {
                    Logger2.errorValue(e);
                    notifyException(failureListener, e);
                }
            }
        });
    }

    public void saveArchive(@NonNull final UserInfo userInfo, @NonNull final Archive archive,
                            @Nullable final OnSuccessNoDataListener successListener, @Nullable final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.saveArchive(userInfo, archive);
                    notifySuccessNoData(successListener);
                } catch (Exception e) {
                    Logger2.errorValue(e);
                    notifyException(failureListener, e);
                }
            }
        });
    }

    public void getArchive(@NonNull final UserInfo userInfo, final int archiveIndex,
                           @Nullable final OnSuccessHaveDataListener<Archive> successListener, @Nullable final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The index goes to the manager unchanged; this layer does no range check.
                    Archive archive = manager.getArchive(userInfo, archiveIndex);
                    notifySuccessWithData(successListener, archive);
                } catch (Exception e) {
                    Logger2.errorValue(e);
                    notifyException(failureListener, e);
                }
            }
        });
    }

    @Keep
    public interface OnSuccessHaveDataListener<T> {
        void onSuccess(@NonNull T data);
    }

    @Keep
    public interface OnSuccessNoDataListener {
        void onSuccess();
    }

    @Keep
    public interface OnFailureListener extends OperateCode {
        void onFailure(int code, @NonNull String message);
    }

    @Keep
    public interface OnUserChangedListener {
        void onUserChanged();
    }
}
