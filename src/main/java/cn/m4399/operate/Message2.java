package cn.m4399.operate;

/**
 * A message posted on the bus for an event; what carries its kind.
 */
class Message2 {
    final Event event;
    private int what;

    Message2(Event event) {
        this.event = event;
    }

    int what() {
        return what;
    }

    void what(int what) {
        this.what = what;
    }
}
