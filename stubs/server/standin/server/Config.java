// Part of the stand-in for the game's servers: what the server tells the SDK to show (maintenance notice,
// newer version, ...), set by tests or the runner (`server:KEY=VALUE`); each key is read by an area's endpoints.
package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Config {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key, String def) {
        return values.getOrDefault(key, def);
    }

    public int getInt(String key, int def) {
        return values.containsKey(key) ? Integer.parseInt(values.get(key)) : def;
    }

    /** "1", "true" or "on". */
    public boolean flag(String key) {
        return values.getOrDefault(key, "").matches("1|true|on");
    }

    public Config set(String key, String value) {
        values.put(key, value);
        return this;
    }

    Map<String, String> putAll(Map<String, String> more) {
        values.putAll(more);
        return values;
    }
}
