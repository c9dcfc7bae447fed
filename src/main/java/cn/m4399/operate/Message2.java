package cn.m4399.operate;

/**
 * A message posted on the bus for an event; what carries its kind.
 */
public class Message2 {
    final Event event;
    private int what;

    Message2(Event event) {
        this.event = event;
    }

    /**
     * A message of a public kind, posted with its event given apart.
     */
    protected Message2(int what) {
        this.event = null;
        this.what = what;
    }

    int what() {
        return what;
    }

    void what(int what) {
        this.what = what;
    }
}
