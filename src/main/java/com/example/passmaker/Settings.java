/*
 * Reads config.yml once into an immutable snapshot of the plugin's options. Numbers are clamped
 * into fixed ranges and strings trimmed, so callers need no further checks. PassMaker builds a new
 * instance on enable, reload and token linking, and replaces the whole object instead of changing
 * fields. The text, style and messages maps hold flat string values for page rendering and chat
 * replies, and message fills the {min}/{max} placeholders.
 */
package com.example.passmaker;

import com.example.passmaker.web.ApprovalField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Everything read from {@code config.yml}, in one place. */
final class Settings {
    // cloudflare
    final boolean cloudEnabled;
    final String cloudUrl;
    final String cloudToken;
    final String cloudServerId;
    final int idlePollSeconds, activePollSeconds;
    // approval mode
    final boolean approvalEnabled, approvalNotify, approvalNoCode;
    /**
     * Holds at most eight fields, added only from valid keys in the constructor.
     */
    final List<ApprovalField> approvalFields = new ArrayList<>();
    /** Whether players may make one-use invite codes with {@code /refer}. Off by default. */
    final boolean referral;
    /** Max unused referral codes a player may hold at once ({@code referral-max-unused}). */
    final int referralMaxUnused;

    // server / web
    final boolean shareMinecraftPort;
    /**
     * 0 or below turns the standalone server off.
     */
    final int standalonePort;
    final String standaloneBind;
    final boolean httpsEnabled;
    final String keystoreFile;
    final String keystorePassword;
    final boolean generateSelfSigned;
    final String selfSignedHostname;

    // signup rules
    final int usernameMin, usernameMax, passwordMin, passwordMax;
    final boolean codesCaseSensitive;

    // security
    final int maxFailedAttempts;
    final int lockoutSeconds;
    final boolean debug;

    // presentation
    final Map<String, String> text = new LinkedHashMap<>();
    final Map<String, String> style = new LinkedHashMap<>();
    final Map<String, String> messages = new LinkedHashMap<>();

    Settings(FileConfiguration c) {
        cloudEnabled = c.getBoolean("cloudflare.enabled", true);
        String rawUrl = c.getString("cloudflare.url", "");
        // Null becomes empty, which cloudUrlUsable rejects. Trailing slashes are stripped in a
        // loop, so a URL ending in two slashes loses both.
        String url = rawUrl == null ? "" : rawUrl.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        cloudUrl = url;
        String rawToken = c.getString("cloudflare.token", "");
        // Trimmed so pasted whitespace isn't taken as a token. An empty result means the server
        // isn't linked.
        cloudToken = rawToken == null ? "" : rawToken.trim();
        String rawServerId = c.getString("cloudflare.server-id", "");
        cloudServerId = rawServerId == null ? "" : rawServerId.trim();
        // Floors only, with no upper limit: an idle poll of 2 becomes 5, and an active poll of 0
        // becomes 1.
        idlePollSeconds = Math.max(5, c.getInt("cloudflare.idle-poll-seconds", 20));
        activePollSeconds = Math.max(1, c.getInt("cloudflare.active-poll-seconds", 2));

        approvalEnabled = c.getBoolean("approval.enabled", false);
        approvalNotify = c.getBoolean("approval.notify-staff", true);
        // no-code can only be on while approval is on. With approval.enabled false it stays false
        // whatever no-code says.
        approvalNoCode = approvalEnabled && c.getBoolean("approval.no-code", false);
        ConfigurationSection apf = c.getConfigurationSection("approval.fields");
        if (apf != null) {
            for (String key : apf.getKeys(false)) {
                // Keys are lower-cased before matching, so Email becomes email. Non-section
                // entries, keys with other characters or longer than 24, and any field after the
                // eighth are skipped.
                String k = key.toLowerCase(Locale.ROOT);
                ConfigurationSection f = apf.getConfigurationSection(key);
                if (f == null || !k.matches("[a-z0-9_]{1,24}") || approvalFields.size() >= 8) continue;
                // Any type other than email, matched without case, becomes text.
                String type = "email".equalsIgnoreCase(f.getString("type", "text")) ? "email" : "text";
                // Clamped to 1..300: a max-length of 500 becomes 300, and 0 becomes 1.
                int max = Math.max(1, Math.min(300, f.getInt("max-length", 100)));
                // The label defaults to the key as written, before lower-casing.
                approvalFields.add(new ApprovalField(
                        k, f.getString("label", key), type, f.getBoolean("required", false), max));
            }
        }

        referral = c.getBoolean("referral", false);
        // At least 1, so /refer can always make a first code.
        referralMaxUnused = Math.max(1, c.getInt("referral-max-unused", 3));

        shareMinecraftPort = c.getBoolean("server.share-minecraft-port", false);
        standalonePort = c.getInt("server.standalone-port", 0);
        standaloneBind = c.getString("server.standalone-bind", "0.0.0.0");
        httpsEnabled = c.getBoolean("server.https.enabled", true);
        keystoreFile = c.getString("server.https.keystore-file", "keystore.p12");
        keystorePassword = c.getString("server.https.keystore-password", "changeit");
        generateSelfSigned = c.getBoolean("server.https.generate-self-signed", true);
        selfSignedHostname = c.getString("server.https.self-signed-hostname", "localhost");

        usernameMin = Math.max(1, c.getInt("signup.username-min-length", 3));
        // The cap is 64, and the max is never below the min. Min 3 with max 100 gives 64; min 3
        // with max 2 gives 3.
        usernameMax = Math.max(usernameMin, Math.min(64, c.getInt("signup.username-max-length", 16)));
        passwordMin = Math.max(1, c.getInt("signup.password-min-length", 4));
        // Same scheme with a 128 cap: min 4 with max 200 gives 128.
        passwordMax = Math.max(passwordMin, Math.min(128, c.getInt("signup.password-max-length", 64)));
        codesCaseSensitive = c.getBoolean("signup.codes-case-sensitive", false);
        maxFailedAttempts = Math.max(1, c.getInt("security.max-failed-attempts", 5));
        lockoutSeconds = Math.max(1, c.getInt("security.lockout-seconds", 300));
        debug = c.getBoolean("security.debug", false);

        copy(c.getConfigurationSection("web.text"), text);
        copy(c.getConfigurationSection("web.style"), style);
        copy(c.getConfigurationSection("messages"), messages);
    }

    /**
     * Reads only direct children. Nested sections and nulls are skipped, and other values become
     * strings, so a number 5 is stored as "5".
     */
    private static void copy(ConfigurationSection from, Map<String, String> to) {
        if (from == null) return;
        for (String key : from.getKeys(false)) {
            Object v = from.get(key);
            if (v != null && !(v instanceof ConfigurationSection)) to.put(key, String.valueOf(v));
        }
    }

    boolean cloudUrlUsable() {
        return cloudUrl.startsWith("https://") || cloudUrl.startsWith("http://");
    }

    /** A configurable message with the {min}/{max} placeholders filled in. */
    String message(String key, String fallback, int min, int max) {
        // Every occurrence of each placeholder is replaced. A key missing from messages uses the
        // fallback instead.
        return messages.getOrDefault(key, fallback)
                .replace("{min}", String.valueOf(min))
                .replace("{max}", String.valueOf(max));
    }

    /**
     * Fills both placeholders with 0. Used for messages that carry neither placeholder.
     */
    String message(String key, String fallback) { return message(key, fallback, 0, 0); }
}
