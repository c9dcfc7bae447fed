/*
 * Holds an immutable result. Every constructor ends in the four-argument one, and the copy forms
 * take the code, flag and message from another result of any type.
 */
package cn.m4399.operate.support;

import cn.m4399.operate.ResHelper;

/**
 * The outcome of an SDK call: a code, whether it succeeded, a message and the data it carries.
 */
public class AlResult<T> {
    /**
     * These are shared raw-typed constants with codes 0 and 1, meant for results that carry no
     * data.
     */
    public static final AlResult OK = new AlResult<>(0, true, "success");
    public static final AlResult BAD = new AlResult<>(1, false, "failure");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    /**
     * Keeps the outcome but drops the data, as SdkFacade.init does when it turns a config result
     * into an AlResult<Void>.
     */
    public AlResult(AlResult<?> other) {
        this(other, null);
    }

    public AlResult(AlResult<?> other, T data) {
        this(other.code, other.success, other.message, data);
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * The message is looked up from the resource id once, when the result is built.
     */
    public AlResult(int code, boolean success, int messageId) {
        this(code, success, ResHelper.getString(messageId), null);
    }

    public AlResult(int code, boolean success, int messageId, T data) {
        this(code, success, ResHelper.getString(messageId), data);
    }

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    /**
     * The transport codes 181 to 188 that HttpResponse gives when no reply could be read.
     */
    public boolean isNetworkError() {
        return code >= 181 && code <= 188;
    }

    @Override
    public String toString() {
        // The data is printed through its own toString, or as null when there is none.
        return "AlResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
