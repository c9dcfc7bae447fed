// Part of the stand-in for the game's servers: what it keeps between requests (accounts, sessions,
// orders, archives, ...), one table of JSON rows by key each.
package standin.server;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class State {
    private final Map<String, Map<String, JSONObject>> tables = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    public final Map<String, JSONObject> accounts = table("accounts");
    public final Map<String, JSONObject> sessions = table("sessions");
    public final Map<String, JSONObject> orders = table("orders");
    public final Map<String, JSONObject> archives = table("archives");

    public Map<String, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    /** A new id, unique within this server. */
    public String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }
}
