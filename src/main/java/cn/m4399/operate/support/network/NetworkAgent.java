package cn.m4399.operate.support.network;

/**
 * One part of the User-Agent header. Position 0 puts the value before the system agent, any other
 * position after it.
 */
public class NetworkAgent {
    public final int position;
    public final String value;

    public NetworkAgent(String value) {
        this(1, value);
    }

    public NetworkAgent(int position, String value) {
        this.position = position;
        this.value = value;
    }
}
