// Stands in for the game's servers (every host the SDK calls): a local HTTP server answering the SDK's
// endpoints by the end of the request path, from its own in-memory State and Config.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {

    public interface Handler {
        Reply handle(Request r) throws Exception;
    }

    public final State state = new State();
    public final Config config = new Config();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> labels = new ConcurrentHashMap<>();
    private final HttpServer http;

    private StandInServer(HttpServer http) {
        this.http = http;
    }

    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
            // The server's own call: sets Config values from the parameters, answers the whole Config
            s.route("/standin/config", r -> Reply.ok(new JSONObject(s.config.putAll(r.params()))));
            // label-index.html serves many areas, one label key each (see label()).
            s.route("/label-index.html", r -> {
                Handler h = s.labels.get(r.param("key"));
                return h != null ? h.handle(r) : Reply.of(404, "no label " + r.param("key"), null);
            });
            // Each area's endpoint class, one register call per class:
            StartEndpoints.register(s);
            RechargeEndpoints.register(s);
            FabEndpoints.register(s);
            AccountEndpoints.register(s);
            AntiEndpoints.register(s);
            VideoEndpoints.register(s);
            FaceEndpoints.register(s);
            OneKeyEndpoints.register(s);
            ExclusiveEndpoints.register(s);
            ServicesUiEndpoints.register(s);
            OrderEndpoints.register(s);
            ServicesEndpoints.register(s);
            s.http.createContext("/", s::serve);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Answers every request whose path ends with pathSuffix (the longest matching suffix wins). */
    public void route(String pathSuffix, Handler h) {
        routes.put(pathSuffix, h);
    }

    /** Answers label-index.html requests whose key parameter is key. */
    public void label(String key, Handler h) {
        labels.put(key, h);
    }

    private Handler find(String path) {
        String best = null;
        for (String suffix : routes.keySet()) {
            if (path.endsWith(suffix) && (best == null || suffix.length() > best.length())) {
                best = suffix;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            Handler h = find(r.path);
            reply = h != null ? h.handle(r) : Reply.raw(404, Reply.JSON, Reply.of(404, "no stand-in for " + r.path, null).body);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.raw(500, Reply.JSON, Reply.of(500, String.valueOf(e), null).body);
        }
        String shown = reply.contentType.contains("json") || reply.contentType.startsWith("text")
                ? new String(reply.body, StandardCharsets.UTF_8) : reply.body.length + " bytes";
        System.out.println("[server] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + reply.status + " "
                + (shown.length() > 300 ? shown.substring(0, 300) + "..." : shown));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head) {
            ex.getResponseBody().write(reply.body);
        }
        ex.close();
    }
}
