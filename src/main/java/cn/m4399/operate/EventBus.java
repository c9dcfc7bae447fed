package cn.m4399.operate;

/**
 * Takes a message for an event and has it delivered, on its own thread.
 */
interface EventBus {
    void post(Event event, Message2 message);
}
