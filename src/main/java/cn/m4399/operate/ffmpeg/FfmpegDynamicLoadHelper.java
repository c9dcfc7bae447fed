/*
 * Starts loading the ffmpeg library as soon as it is constructed, and records the progress in an
 * Observable status holder. Callers subscribe through loadWithCallback, optionally showing the
 * loader's dialog while they wait. A new observer is updated at once with the current status, so a
 * caller who subscribes after loading has finished still gets the outcome. Callbacks fire only for
 * SUCCESS or FAILURE, mapped to AlResult.OK or AlResult.BAD.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

public class FfmpegDynamicLoadHelper {
    private final StatusHolder statusHolder = new StatusHolder();
    private final FfmpegLoader loader;

    public FfmpegDynamicLoadHelper(@NonNull Activity activity) {
        loader = new FfmpegLoader(activity, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Turns the loader's result into one of the two final states that release waiting
                // callers.
                statusHolder.setStatus(result.success() ? Status.SUCCESS : Status.FAILURE);
            }
        });
        // Loading begins in the constructor, before any caller has subscribed.
        startLoading();
    }

    private void startLoading() {
        statusHolder.setStatus(Status.STARTED);
        loader.load();
    }

    public void load(@NonNull final ResultCallback4<Void> callback) {
        loadWithCallback(true, callback);
    }

    public void loadWithCallback(final boolean shouldLoad, @NonNull final ResultCallback4<Void> cb) {
        if (shouldLoad) {
            // If loading has already finished, the immediate update in addObserver dismisses this
            // dialog right after it is shown.
            loader.showDialog();
        }
        statusHolder.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Status status = statusHolder.getStatus();
                // NOT_START and STARTED are ignored, so callers wait until a final state arrives.
                if (status != Status.SUCCESS && status != Status.FAILURE) {
                    return;
                }

                if (shouldLoad) {
                    loader.dismissDialog();
                }
                cb.onResult(status == Status.SUCCESS ? AlResult.OK : AlResult.BAD);
            }
        });
    }

    private enum Status {
        NOT_START, STARTED, FAILURE, SUCCESS
    }

    private static class StatusHolder extends Observable {
        private Status status = Status.NOT_START;

        synchronized void setStatus(@NonNull Status status) {
            this.status = status;
            // Without setChanged(), Observable's notifyObservers() would not call any observer.
            this.setChanged();
            this.notifyObservers(status);
        }

        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // Replays the current status to the new observer, still inside the lock.
            o.update(this, this.status);
        }

        synchronized Status getStatus() {
            return this.status;
        }
    }
}
