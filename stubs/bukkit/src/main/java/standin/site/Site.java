// Stand-in of the PassMaker sign-up site: just enough of its HTTP API for CloudLink to talk to.
package standin.site;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Keeps codes, approval settings, job results and a job queue in memory, all under one lock. */
public final class Site {
    private static final long FAST_MS = 30_000;
    private static final Set<String> OPS = Set.of("verify", "poll", "sync", "upsert", "delete", "settings", "result");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final int wantedPort;
    private final byte[] bearer;
    private final String serverId;
    private final Map<String, JsonObject> codes = new LinkedHashMap<>();
    private final Map<String, JsonObject> results = new LinkedHashMap<>();
    private final Deque<JsonObject> queue = new ArrayDeque<>();
    private JsonObject approval;
    private int nextId = 1;
    private long lastJobAt = Long.MIN_VALUE / 2;
    private HttpServer server;
    private ExecutorService pool;

    public Site(int port, String token, String serverId) {
        this.wantedPort = port;
        this.bearer = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
        this.serverId = serverId;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "site-standin");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.createContext("/", this::handle);
        s.start();
        server = s;
    }

    public synchronized void stop() {
        if (server != null) { server.stop(0); server = null; }
        if (pool != null) { pool.shutdownNow(); pool = null; }
    }

    public synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) throw new IllegalArgumentException("usage: Site <port> <token> <serverId>");
        Site site = new Site(Integer.parseInt(args[0]), args[1], args[2]);
        site.start();
        System.out.println("PassMaker sign-up site stand-in listening on http://127.0.0.1:" + site.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            String op = path.startsWith("/api/plugin/") ? path.substring(12) : null;
            if (path.equals("/api/state")) {
                send(ex, get ? 200 : 405, get ? state() : err("Method not allowed"));
            } else if (!path.equals("/api/jobs") && (op == null || !OPS.contains(op))) {
                send(ex, 404, err("Not found"));
            } else if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, err("Method not allowed"));
            } else if (op != null && !authorized(ex)) {
                send(ex, 401, err("Invalid token"));
            } else {
                JsonObject body = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonObject r = body == null ? err("Bad JSON") : op != null ? call(op, body) : queueJob(body);
                send(ex, r.get("ok").getAsBoolean() ? 200 : 400, r);
            }
        } catch (RuntimeException e) {
            send(ex, 500, err("Internal error"));
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && MessageDigest.isEqual(bearer, h.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject parse(String s) {
        if (s.isBlank()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonElement o, String key) {
        JsonElement e = o.isJsonObject() ? o.getAsJsonObject().get(key) : null;
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private synchronized JsonObject call(String op, JsonObject body) {
        JsonObject r = ok();
        String code = text(body, "code");
        switch (op) {
            case "verify":
                r.addProperty("serverId", serverId);
                return r;
            case "poll": {
                JsonArray jobs = new JsonArray();
                long now = System.currentTimeMillis();
                if (!queue.isEmpty()) lastJobAt = now;
                while (!queue.isEmpty()) jobs.add(queue.poll());
                r.add("jobs", jobs);
                r.addProperty("fast", now - lastJobAt < FAST_MS);
                return r;
            }
            case "sync": {
                if (!(body.get("codes") instanceof JsonArray list)) return err("Missing codes");
                for (JsonElement e : list) if (text(e, "code") == null) return err("Bad code entry");
                codes.clear();
                for (JsonElement e : list) codes.put(text(e, "code"), e.getAsJsonObject());
                return r;
            }
            case "upsert":
            case "delete":
                if (code == null) return err("Missing code");
                if (op.equals("upsert")) codes.put(code, body); else codes.remove(code);
                return r;
            case "settings":
                if (!(body.get("approval") instanceof JsonObject a)) return err("Missing approval");
                approval = a;
                return r;
            default: // result
                String id = text(body, "id");
                if (id == null) return err("Missing id");
                results.put(id, body);
                return r;
        }
    }

    private synchronized JsonObject queueJob(JsonObject job) {
        String id = "j" + nextId++;
        job.addProperty("id", id);
        queue.add(job);
        lastJobAt = System.currentTimeMillis();
        JsonObject r = ok();
        r.addProperty("id", id);
        return r;
    }

    private synchronized JsonObject state() {
        JsonObject s = new JsonObject();
        s.add("codes", copy(codes));
        s.add("approval", approval == null ? null : approval.deepCopy());
        s.add("results", copy(results));
        s.addProperty("queued", queue.size());
        return s;
    }

    private static JsonObject copy(Map<String, JsonObject> m) {
        JsonObject o = new JsonObject();
        m.forEach((k, v) -> o.add(k, v.deepCopy()));
        return o;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static JsonObject err(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("error", msg);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
