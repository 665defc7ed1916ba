/*
 * Runs one server with HTTPS on for its standalone port and checks that a self-signed keystore is
 * made at first start and reused byte for byte after a restart, that TLS and plain HTTP both
 * answer on that one port, and that a wrong keystore password leaves the port serving HTTP alone.
 */
package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/** HTTPS beside HTTP on the standalone port. */
class HttpsTest {

    /** GET / over https, trusting the self-signed certificate; returns the whole response. */
    static String getTls(int port) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Accepts any certificate chain without checking it, so the handshake succeeds against the
        // self-signed key the plug-in generated.
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (Socket s = ssl.getSocketFactory().createSocket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("GET / HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // readAllBytes returns only once the server closes the connection; a connection left
            // open throws SocketTimeoutException after 5 s and fails the test.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void selfSignedKeystoreIsMadeOnceAndBothSchemesAnswer() throws Exception {
        int port = Fixture.freePort();
        // Fixture turns HTTPS off before it applies these pairs, so this later pair switches it
        // back on.
        try (Fixture f = new Fixture(true, "server.standalone-port", port, "server.https.enabled", true).start()) {
            f.await("(http:// and https://).");
            File keystore = new File(f.data, "keystore.p12");
            assertTrue(f.log().contains("Generated a self-signed HTTPS certificate"));
            assertTrue(getTls(port).startsWith("HTTP/1.1 200 OK"));
            assertEquals(200, Fixture.get("http://127.0.0.1:" + port + "/").statusCode());
            byte[] first = Files.readAllBytes(keystore.toPath());
            // The restart reuses the same folder, so the keystore written at first start is found
            // again.
            f.restart();
            assertArrayEquals(first, Files.readAllBytes(keystore.toPath()), "the keystore is reused");
            assertTrue(getTls(port).contains("<html"));

            // The file is changed while the server is stopped, so the next start reads the wrong
            // password.
            f.server.stop();
            f.setConfig("server.https.keystore-password", "wrong");
            f.start();
            assertTrue(f.await("HTTPS is off").contains("keystore-password"));
            assertTrue(f.log().contains(port + " (http://)."));
            assertEquals(200, Fixture.get("http://127.0.0.1:" + port + "/").statusCode());
        }
    }
}
