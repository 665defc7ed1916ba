/*
 * Builds the TLS context for https:// from a PKCS12 keystore. When the keystore is missing and
 * generation is on, the JDK's keytool first writes a self-signed certificate into it. Anything
 * that keeps HTTPS from working ends in a warning and null, and the page is then served over
 * http:// only.
 */
package com.example.passmaker.web;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;

/** Loads (or first generates) the HTTPS keystore. */
public final class TlsSupport {

    private TlsSupport() {
    }

    public static SslContext load(File keystore, String password, boolean generateSelfSigned,
            String hostname, Logger log) {
        try {
            if (!keystore.exists()) {
                if (!generateSelfSigned) {
                    log.warning("HTTPS is off: " + keystore + " doesn't exist and "
                            + "server.https.generate-self-signed is false. Serving http:// only.");
                    return null;
                }
                generate(keystore, password, hostname);
                log.info("Generated a self-signed HTTPS certificate for " + hostname + " in " + keystore + ".");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password.toCharArray());
            return SslContextBuilder.forServer(kmf).build();
        } catch (Exception e) {
            log.warning("HTTPS is off: couldn't use the keystore " + keystore + " (" + e.getMessage()
                    + "). Check server.https.keystore-password. Serving http:// only.");
            return null;
        }
    }

    private static void generate(File keystore, String password, String hostname) throws Exception {
        File parent = keystore.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "passmaker", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + hostname, "-ext", "SAN=dns:" + hostname,
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
