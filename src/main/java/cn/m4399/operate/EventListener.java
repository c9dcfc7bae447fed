/*
 * Receives each message posted for the event it is registered under.
 */
package cn.m4399.operate;

interface EventListener {
    void onEvent(Message2 msg);
}
