/*
 * Test helper: a stand-in server in a temp folder with the LogPass stand-in and the PassMaker jar
 * in plugins/, PassMaker's config.yml preset from the built one with some keys changed, and ways
 * to type commands, wait for log lines and make HTTP requests.
 */
package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.server.StandinServer;

final class Fixture implements AutoCloseable {

    static final HttpClient HTTP = HttpClient.newHttpClient();

    final File root;
    final File data;
    StandinServer server;

    /**
     * A server folder; with settings, PassMaker's config.yml is the built one with cloud and https
     * off and these keys (path, value, ...) changed.
     */
    Fixture(boolean withLogPass, Object... settings) throws Exception {
        root = Files.createTempDirectory("passmaker").toFile();
        data = new File(root, "plugins/PassMaker");
        data.mkdirs();
        Path plugins = root.toPath().resolve("plugins");
        Files.copy(Path.of("target/PassMaker.jar"), plugins.resolve("PassMaker.jar"));
        if (withLogPass) Files.copy(Path.of("stubs/logpass/target/LogPass.jar"), plugins.resolve("LogPass.jar"));
        if (settings.length == 0) return; // PassMaker writes its default config.yml itself
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        config.set("cloudflare.enabled", false);
        config.set("server.https.enabled", false);
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(new File(data, "config.yml"));
    }

    static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    Fixture start() throws Exception {
        server = new StandinServer(root, 0);
        server.start();
        return this;
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    /** Runs a console (or "@player ...") line and returns the messages it sent, player prefixes cut. */
    String run(String line) {
        return String.join("\n", server.run(line).stream().filter(l -> !l.matches("\\[[A-Z]+\\] \\[.*"))
                .map(l -> l.replaceFirst("^\\[-> \\w+\\] ", "")).toList());
    }

    /** Waits up to 20 s for a printed line containing the text. */
    String await(String text) throws InterruptedException {
        return await(() -> server.output().stream().filter(l -> l.contains(text)).findFirst().orElse(null), text);
    }

    static <T> T await(Supplier<T> probe, String what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    String log() {
        return String.join("\n", server.output());
    }

    YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
    }

    void setConfig(String path, Object value) throws Exception {
        YamlConfiguration config = config();
        config.set(path, value);
        config.save(new File(data, "config.yml"));
    }

    boolean accountExists(String name) {
        return YamlConfiguration.loadConfiguration(new File(root, "plugins/LogPass/accounts.yml"))
                .contains(name.toLowerCase() + ".hash");
    }

    static HttpResponse<String> get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs a form (name, value, ...) and returns the response. */
    static HttpResponse<String> post(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        return HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Sends raw bytes and returns everything read back until the peer closes or 3 s pass. */
    static String raw(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(3000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            StringBuilder got = new StringBuilder();
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    got.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                    if (!request.isEmpty() && got.toString().equals(request)) break;
                }
            } catch (java.net.SocketTimeoutException timedOut) {
                // Whatever arrived is the answer.
            }
            return got.toString();
        }
    }

    @Override
    public void close() {
        if (server != null) server.stop();
    }
}
