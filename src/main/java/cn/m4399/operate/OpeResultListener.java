/*
 * A callback that hears one result as a numeric code and a message.
 */
package cn.m4399.operate;

public interface OpeResultListener {
    void onResult(int code, String message);
}
