package cn.m4399.operate.api;

import android.support.annotation.Nullable;

import cn.m4399.operate.DataCallback;

/**
 * The callback interface for delivering the result of an asynchronous request.
 *
 * @param <Data> the type of data to come back
 */
public interface OpeDataListener<Data> extends DataCallback<Data> {

    /**
     * Called when a request finished and came back.
     *
     * @param status the status code of the request.
     * @param msg    the status message to describe the status code.
     * @param data   the data to come back.
     */
    @Override
    void onFinished(int status, @Nullable String msg, @Nullable Data data);
}
