/*
 * What every HTTP connection needs, shared by the standalone server and the Minecraft-port hook:
 * the sign-up service, the rate limiter, the worker executor and the logger, fixed at
 * construction, and the rendered page, the three reply messages, the debug flag and the TLS
 * context, which PassMaker sets on enable and on reload while Netty and worker threads read them.
 */
package com.example.passmaker.web;

import io.netty.handler.ssl.SslContext;

import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

/** Shared state of the sign-up web server. */
public final class WebContext {

    public final SignupService service;
    public final RateLimiter limiter;
    public final ExecutorService executor;
    public final Logger log;

    private volatile byte[] page = new byte[0];
    private volatile String[] messages = {"", "", ""};
    private volatile boolean debug;
    private volatile SslContext tls;

    public WebContext(SignupService service, RateLimiter limiter, ExecutorService executor, Logger log) {
        this.service = service;
        this.limiter = limiter;
        this.executor = executor;
        this.log = log;
    }

    public byte[] page() { return page; }

    public void setPage(byte[] page) { this.page = page; }

    /** Sets the rate-limited, server-busy and bad-request messages together. */
    public void setMessages(String rateLimited, String busy, String badRequest) {
        messages = new String[] {rateLimited, busy, badRequest};
    }

    public String rateLimitedMessage() { return messages[0]; }

    public String busyMessage() { return messages[1]; }

    public String badRequestMessage() { return messages[2]; }

    public boolean debug() { return debug; }

    public void setDebug(boolean debug) { this.debug = debug; }

    /** The TLS context, or null when the page is served over http:// only. */
    public SslContext tls() { return tls; }

    public void setTls(SslContext tls) { this.tls = tls; }
}
