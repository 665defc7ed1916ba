/*
 * Counts wrong sign-up codes per address. An address that reaches the configured number of
 * failures is locked out for the configured time; a count also lapses once that much time has
 * passed since its last failure. Netty and worker threads call in at once, so every method is
 * synchronized.
 */
package com.example.passmaker.web;

import java.util.HashMap;
import java.util.Map;

/** Per-address lockout after too many wrong codes. */
public final class RateLimiter {

    /** Failures so far, and the time (ms) the count or the lockout ends. */
    private static final class Entry {
        int failures;
        long until;
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private int maxFailed = 5;
    private long lockoutMillis = 300_000L;

    public synchronized void configure(int maxFailed, int lockoutSeconds) {
        this.maxFailed = maxFailed;
        this.lockoutMillis = lockoutSeconds * 1000L;
    }

    public synchronized boolean isBlocked(String ip) {
        Entry e = entries.get(ip);
        if (e == null) return false;
        if (e.until <= System.currentTimeMillis()) {
            entries.remove(ip);
            return false;
        }
        return e.failures >= maxFailed;
    }

    public synchronized void fail(String ip) {
        long now = System.currentTimeMillis();
        Entry e = entries.get(ip);
        if (e == null || e.until <= now) {
            e = new Entry();
            entries.put(ip, e);
        }
        e.failures++;
        e.until = now + lockoutMillis;
    }

    public synchronized void clear(String ip) {
        entries.remove(ip);
    }
}
