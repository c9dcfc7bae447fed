package cn.m4399.operate;

/**
 * The key that listeners register under on the bus; a posted message goes to its event's listeners.
 */
class Event {
}
