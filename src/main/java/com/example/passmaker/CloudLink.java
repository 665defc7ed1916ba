/*
 * Links the server to a remote signup site through outbound HTTP POSTs that carry a bearer token.
 * A poller thread runs loop, which on first contact verifies the token, drains queued jobs and
 * syncs the full code list. It then polls for jobs, runs each on the Bukkit main thread through
 * SignupLogic or the code store, and posts a result back. A separate single-thread pusher carries
 * sync, upsert, delete and settings updates, so they reach the site in the order they were queued.
 * start and stop create and tear down both executors, and the running and connected flags are
 * shared across threads.
 */
package com.example.passmaker;

import com.example.passmaker.web.ApprovalField;
import com.example.passmaker.web.SignupService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Keeps the server linked to the PassMaker cloud signup site over outbound HTTP:
 * it pushes the code list (in order, on a single pusher thread) and polls for
 * sign-up jobs. It never accepts inbound connections. If the site is down you
 * just see a warning in the console.
 */
final class CloudLink {

    /** A parsed response from the PassMaker site. */
    static final class Reply {
        /**
         * HTTP status code, or 0 from verifyToken when the request never completed.
         */
        final int status;
        /**
         * Parsed body object, null when the body was not JSON.
         */
        final Map<String, Object> json;
        /**
         * The body's "error" value when present, otherwise "HTTP " plus the status.
         */
        final String error;

        Reply(int status, Map<String, Object> json, String error) {
            this.status = status;
            this.json = json;
            this.error = error;
        }

        /**
         * All three must hold: status 200, a parsed body, and an "ok" field that is the boolean
         * true; the string "true" does not count.
         */
        boolean ok() { return status == 200 && json != null && Boolean.TRUE.equals(json.get("ok")); }
    }

    private final PassMaker plugin;
    private final SignupLogic logic;
    private final CodeStore codes;
    private final Logger log;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    /** Whether the poll loop should keep going; reset by start()/stop(). */
    private volatile boolean running;
    /**
     * True only after connect has finished the verify, the drain and the code sync; any failed
     * iteration of loop clears it, so the next one reconnects.
     */
    private volatile boolean connected;
    private ScheduledExecutorService poller;
    private ExecutorService pusher; // single thread -> pushed calls are strictly ordered
    /**
     * Consecutive failed iterations of loop, touched only on the poller thread after start, and
     * used for the retry backoff.
     */
    private int failures;

    CloudLink(PassMaker plugin, SignupLogic logic, CodeStore codes, Logger log) {
        this.plugin = plugin;
        this.logic = logic;
        this.codes = codes;
        this.log = log;
    }

    boolean configured() {
        Settings s = plugin.settings();
        // An empty token means the link is not configured even when it is enabled.
        return s.cloudEnabled && s.cloudUrlUsable() && !s.cloudToken.isEmpty();
    }

    boolean connected() {
        return connected;
    }

    /**
     * Starts the poller. Returns immediately; safe to call again, as it stops any
     * previous link first. Does nothing unless the link is configured.
     */
    synchronized void start() {
        // Stopping first shuts down any earlier poller and pusher before new ones replace them;
        // start, stop and push share the instance lock, so they never interleave.
        stop();
        if (!configured()) return;
        running = true;
        connected = false;
        failures = 0;
        ScheduledExecutorService p = Executors.newSingleThreadScheduledExecutor(daemon("PassMaker-cloud"));
        poller = p;
        pusher = Executors.newSingleThreadExecutor(daemon("PassMaker-cloud-push"));
        // The first iteration runs at once on the poller thread, and each later one is scheduled
        // by the one before it on that same poller.
        p.execute(() -> loop(p));
    }

    synchronized void stop() {
        running = false;
        connected = false;
        if (poller != null) {
            // shutdownNow interrupts a poll or push in flight, and pushes still queued are
            // dropped.
            poller.shutdownNow();
            poller = null;
        }
        if (pusher != null) {
            pusher.shutdownNow();
            pusher = null;
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads don't keep the JVM alive if stop is never called.
            t.setDaemon(true);
            return t;
        };
    }

    // --- poll loop --------------------------------------------------------

    private void loop(ScheduledExecutorService p) {
        // Checked first because an iteration scheduled earlier can still fire after stop or
        // tokenRejected.
        if (!running) return;
        long wait;
        try {
            Settings s = plugin.settings();
            if (!connected) {
                // Runs on the first pass and again after any failure, because both leave connected
                // false.
                connect(s);
            }
            Reply r = post("/api/plugin/poll", s.cloudToken, "{}");
            if (r.status == 401) {
                // A 401 ends the loop without rescheduling; the link stays down until start is
                // called again.
                tokenRejected();
                return;
            }
            if (!r.ok()) {
                throw new IOException(r.error);
            }
            failures = 0;
            Object jobs = r.json.get("jobs");
            @SuppressWarnings("unchecked")
            List<Object> jobList = jobs instanceof List ? (List<Object>) jobs : new ArrayList<>();
            for (Object o : jobList) {
                if (o instanceof Map) {
                    handleJob(s, castMap(o));
                }
            }
            // Poll at the active rate while the site asks for it or jobs are arriving.
            boolean busy = Boolean.TRUE.equals(r.json.get("fast")) || !jobList.isEmpty();
            // E.g. with activePollSeconds 2, a reply carrying jobs or "fast" true schedules the
            // next poll 2000 ms later.
            wait = (busy ? s.activePollSeconds : s.idlePollSeconds) * 1000L;
        } catch (TokenRejected t) {
            // connect has already logged and cleared running, so nothing is rescheduled.
            return;
        } catch (Exception e) {
            failures++;
            // Waits 5 s more for each consecutive failure, up to 60 s: one failure waits 5 s,
            // three wait 15 s, twelve or more wait 60 s.
            wait = Math.min(60_000, 5_000L * failures);
            // Warns on the first failure and on every tenth after it, so a long outage logs at
            // failures 1, 10, 20 and so on.
            if (failures == 1 || failures % 10 == 0) {
                log.warning("Can't reach the PassMaker site right now (" + e.getMessage() + ") - will keep retrying.");
            }
            connected = false;
        }
        // Schedules on this iteration's own poller, never on one a later start made; once stop has
        // shut it down, scheduling throws, and that exception is ignored.
        if (running) {
            try { p.schedule(() -> loop(p), wait, TimeUnit.MILLISECONDS); } catch (RuntimeException ignore) { }
        }
    }

    /** Thrown by connect() to end the poll loop once the site rejected the token. */
    private static final class TokenRejected extends RuntimeException { }

    /**
     * Called for a 401 from either verify or poll; clearing running also makes push() drop any
     * further updates.
     */
    private void tokenRejected() {
        running = false;
        connected = false;
        log.warning("The PassMaker site rejected this server's token (was it regenerated?). "
                + "Run /pass token <token> in the console with the current one.");
    }

    private void connect(Settings s) throws Exception {
        Reply verify = post("/api/plugin/verify", s.cloudToken, "{}");
        if (verify.status == 401) {
            tokenRejected();
            throw new TokenRejected();
        }
        if (!verify.ok()) {
            throw new IOException(verify.error);
        }
        // Drain jobs that queued while offline, then push the codes on the pusher thread.
        for (int i = 0; i < 20; i++) {
            Reply r = post("/api/plugin/poll", s.cloudToken, "{}");
            if (!r.ok() || !(r.json.get("jobs") instanceof List) || ((List<?>) r.json.get("jobs")).isEmpty()) {
                break;
            }
            for (Object o : (List<?>) r.json.get("jobs")) {
                if (o instanceof Map) handleJob(s, castMap(o));
            }
        }
        ExecutorService p = pusher;
        if (p == null) throw new IOException("shutting down");
        // The sync runs on the pusher so it comes after any update already queued there; the
        // poller blocks for up to 60 s, and a timeout reaches loop as an ordinary failure.
        Reply sync = p.submit(() -> post("/api/plugin/sync", plugin.settings().cloudToken, codesJson()))
                .get(60, TimeUnit.SECONDS);
        if (!sync.ok()) {
            throw new IOException(sync.error);
        }
        // Send the current approval config to the site.
        settingsAsync();
        // Set only after the sync succeeded; the log line builds the signup address from the cloud
        // URL and the serverId in the verify reply.
        connected = true;
        log.info("Connected to the PassMaker site as server \"" + verify.json.get("serverId")
                + "\". Players sign up at " + s.cloudUrl + "/" + verify.json.get("serverId"));
    }

    private String codesJson() throws Exception {
        // The code list is read on the main thread because codesJson runs on the poller or pusher
        // thread; the call blocks for up to 30 s.
        List<CodeStore.Code> all = onMain(codes::all);
        StringBuilder sb = new StringBuilder("{\"codes\":[");
        boolean first = true;
        for (CodeStore.Code c : all) {
            if (!first) sb.append(',');
            first = false;
            sb.append(codeJson(c.name, c.uses, c.owner));
        }
        return sb.append("]}").toString();
    }

    private static String codeJson(String name, int uses, String owner) {
        // A use count of 0 is also sent as "unlimited":true, and the "owner" key appears only when
        // the owner is non-null.
        return "{\"code\":" + Json.quote(name) + ",\"uses\":" + uses + ",\"unlimited\":" + (uses == 0)
                + (owner != null ? ",\"owner\":" + Json.quote(owner) : "") + "}";
    }

    /** Run on the Bukkit main thread and wait for the result (Bukkit is not thread-safe). */
    private <T> T onMain(Callable<T> task) throws Exception {
        // Must not be called from the main thread itself, since it waits for a task that only the
        // main thread runs; the 30 s limit turns a stalled tick into a TimeoutException.
        return Bukkit.getScheduler().callSyncMethod(plugin, task).get(30, TimeUnit.SECONDS);
    }

    // --- jobs -------------------------------------------------------------

    private void handleJob(Settings s, Map<String, Object> job) {
        // str maps missing values to empty strings, so the switch below never sees a null type.
        String id = str(job.get("id"));
        String type = str(job.get("type"));
        String code = str(job.get("code"));
        String username = str(job.get("username"));
        String password = str(job.get("password"));
        Map<String, String> fields = new LinkedHashMap<>();
        if (job.get("fields") instanceof Map) {
            for (Map.Entry<String, Object> f : castMap(job.get("fields")).entrySet()) {
                fields.put(f.getKey(), str(f.getValue()));
            }
        }
        Object usesObj = job.get("uses");
        // A missing or non-numeric count becomes 0, which applyCodeUpsert stores as unlimited.
        int uses = usesObj instanceof Number ? ((Number) usesObj).intValue() : 0;

        SignupService.Result result;
        try {
            result = onMain(() -> {
                switch (type) {
                    case "check_username": return logic.checkUsernameNow(code, username);
                    case "create_account": return logic.createNow(code, username, password, true, fields);
                    case "code_upsert":    return applyCodeUpsert(code, uses);
                    case "code_delete":    return applyCodeDelete(code);
                    // Unknown types still produce a result, so the site always hears back about a
                    // job.
                    default:               return SignupService.Result.error("Unknown job type.");
                }
            });
        } catch (Exception e) {
            // Timeouts, interrupts and exceptions thrown by the job itself all report the
            // "server-busy" message to the site.
            log.warning("Could not process a cloud sign-up job: " + e);
            result = SignupService.Result.error(
                    s.message("server-busy", "The server is busy - try again in a moment."));
        }
        // PENDING is an accepted, queued sign-up, so it reports ok:true like OK does.
        boolean success = result.kind == SignupService.Kind.OK || result.kind == SignupService.Kind.PENDING;
        // Failures and PENDING carry their message along.
        boolean sendMessage = !success || result.kind == SignupService.Kind.PENDING;
        // E.g. OK sends only the id and "ok":true, PENDING adds its message, and an error sends
        // "ok":false with its message; a null message is sent as an empty string.
        String body = "{\"id\":" + Json.quote(id) + ",\"ok\":" + success
                + (sendMessage ? ",\"message\":" + Json.quote(result.message == null ? "" : result.message) : "") + "}";
        try {
            // The result is posted once; if that post fails, the failure is only logged.
            post("/api/plugin/result", s.cloudToken, body);
        } catch (Exception e) {
            log.warning("Could not report a sign-up result to the PassMaker site: " + e.getMessage());
        }
    }

    // --- code admin (dashboard-driven) ------------------------------------

    private SignupService.Result applyCodeUpsert(String code, int uses) {
        // Rejects names that don't match VALID_NAME and negative counts; 0 is allowed and means
        // unlimited.
        if (!CodeStore.VALID_NAME.matcher(code).matches() || uses < 0) {
            return SignupService.Result.error("Invalid code.");
        }
        boolean cs = plugin.settings().codesCaseSensitive;
        String existing = codes.existingName(code, cs);
        // When existingName returns a name, the code is stored under that name rather than the
        // job's spelling; the owner is always set to null here.
        codes.put(existing != null ? existing : code, uses, null);
        log.info("Dashboard: code \"" + (existing != null ? existing : code) + "\" saved ("
                + (uses == 0 ? "unlimited" : uses + (uses == 1 ? " use" : " uses")) + ").");
        return SignupService.Result.ok();
    }

    private SignupService.Result applyCodeDelete(String code) {
        String existing = codes.existingName(code, plugin.settings().codesCaseSensitive);
        // Deleting a code that isn't stored still reports ok, so a repeated delete job does not
        // fail.
        if (existing != null) {
            codes.delete(existing);
            log.info("Dashboard: code \"" + existing + "\" deleted.");
        }
        return SignupService.Result.ok();
    }

    // --- live settings sync -----------------------------------------------

    /**
     * Pushes the current approval configuration (the approval/no-code flags and
     * the custom fields) to the site on the pusher thread.
     */
    void settingsAsync() {
        push(() -> {
            // The body is built from the settings at send time on the pusher thread, not from the
            // settings at the moment it was queued.
            Settings s = plugin.settings();
            StringBuilder sb = new StringBuilder("{\"approval\":{\"enabled\":" + s.approvalEnabled
                    + ",\"noCode\":" + s.approvalNoCode + ",\"fields\":[");
            boolean first = true;
            for (ApprovalField f : s.approvalFields) {
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"id\":").append(Json.quote(f.id))
                        .append(",\"label\":").append(Json.quote(f.label))
                        .append(",\"type\":").append(Json.quote(f.type))
                        .append(",\"required\":").append(f.required)
                        .append(",\"maxLength\":").append(f.maxLength).append('}');
            }
            sb.append("]}}");
            Reply r = post("/api/plugin/settings", s.cloudToken, sb.toString());
            if (!r.ok()) {
                log.warning("Couldn't send the approval settings to the PassMaker site: " + r.error);
            }
        });
    }

    // --- async outbound (ordered) -----------------------------------------

    /** Re-sends the whole code list. */
    void syncAsync() {
        push(() -> {
            // codesJson waits on the main thread, so a full sync also holds up later pushes until
            // the next tick runs.
            Reply r = post("/api/plugin/sync", plugin.settings().cloudToken, codesJson());
            if (!r.ok()) {
                log.warning("Couldn't sync codes to the PassMaker site: " + r.error);
            }
        });
    }

    void upsertAsync(String code, int uses, String owner) {
        push(() -> {
            Reply r = post("/api/plugin/upsert", plugin.settings().cloudToken, codeJson(code, uses, owner));
            if (!r.ok()) {
                log.warning("Couldn't send code \"" + code + "\" to the PassMaker site: " + r.error);
            }
        });
    }

    void deleteAsync(String code) {
        push(() -> {
            Reply r = post("/api/plugin/delete", plugin.settings().cloudToken, "{\"code\":" + Json.quote(code) + "}");
            if (!r.ok()) {
                log.warning("Couldn't remove code \"" + code + "\" from the PassMaker site: " + r.error);
            }
        });
    }

    /** Queue <code>fn</code> on the ordered pusher (dropped if stopped or not configured). */
    private synchronized void push(Task fn) {
        ExecutorService p = pusher;
        // Drops the update silently when the link was never started, has been stopped or rejected,
        // or is no longer configured.
        if (!running || p == null || !configured()) return;
        try {
            p.execute(() -> {
                try {
                    fn.run();
                } catch (Exception e) {
                    // Catching here keeps one failed update from affecting the ones queued after
                    // it.
                    log.warning("PassMaker site update failed: " + e.getMessage());
                }
            });
        } catch (RuntimeException ignore) {
            // executor shut down between the check and execute
        }
    }

    private interface Task { void run() throws Exception; }

    /** Checks a token without installing it. */
    Reply verifyToken(String token) {
        // Uses the given token rather than the stored one, and works whether or not the link is
        // running; network errors become status 0 with a message.
        Settings s = plugin.settings();
        try {
            return post("/api/plugin/verify", token, "{}");
        } catch (Exception e) {
            return new Reply(0, null, "Couldn't reach " + s.cloudUrl + " (" + e.getMessage() + ")");
        }
    }

    // --- HTTP -------------------------------------------------------------

    private Reply post(String path, String token, String json) throws IOException, InterruptedException {
        Settings s = plugin.settings();
        // Each request has a 20 s overall timeout on top of the client's 10 s connect timeout.
        HttpRequest req = HttpRequest.newBuilder(URI.create(s.cloudUrl + path))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .header("User-Agent", "PassMaker-Plugin")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        Map<String, Object> parsed = null;
        String error = "HTTP " + resp.statusCode();
        try {
            // The reply carries the status whether or not it is 200; callers decide through ok()
            // or by checking the status.
            parsed = Json.parseObject(resp.body());
            Object e = parsed.get("error");
            if (e != null) error = String.valueOf(e);
        } catch (RuntimeException ignore) {
            // Body is not JSON; the HTTP status stays as the error.
        }
        return new Reply(resp.statusCode(), parsed, error);
    }

    private static Map<String, Object> castMap(Object o) {
        // Unchecked cast: callers pass only values they have already checked are Maps, and the key
        // type is never verified.
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) o;
        return m;
    }

    private static String str(Object o) {
        // Null becomes an empty string; any other value becomes its string form, so a number id is
        // sent back as text.
        return o == null ? "" : String.valueOf(o);
    }
}
