package cn.m4399.operate;

/**
 * Builds the trace text handed to the game box ("intent_external_trace"): segments joined by "-".
 */
public class StatKeyBuilder {
    private final StringBuilder key = new StringBuilder();

    public StatKeyBuilder append(String text) {
        key.append(text);
        return this;
    }

    public StatKeyBuilder appendSegment(String segment) {
        if (key.length() > 0) {
            key.append('-');
        }
        key.append(segment);
        return this;
    }

    public String build() {
        return key.toString();
    }
}
