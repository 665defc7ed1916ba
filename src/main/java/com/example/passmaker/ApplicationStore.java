/*
 * Keeps pending signup applications in one YAML file, with one section per lowercased username
 * holding the original username, the code, the encrypted password, a creation time in epoch
 * seconds and a map of extra fields. Every operation reloads the file from disk, reads or edits
 * it, and for writes saves it back whole, so no parsed copy is cached between calls. Passwords go
 * through encrypt on add and come back only through decryptPassword. Both use one AES key that is
 * read from, or created in, the key file on first need and then held in memory.
 */
package com.example.passmaker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * File-backed store of signup applications that are waiting for staff approval.
 *
 * <p>Passwords are kept encrypted at rest, with a random AES-GCM key in {@code
 * approval.key} that sits next to {@code applications.yml}.
 */
final class ApplicationStore {

    /** A single pending application, read back from disk. */
    static final class Application {
        final String username;
        final String code;
        /**
         * Base64 of a 12-byte nonce followed by the GCM ciphertext and tag, as produced by
         * encrypt; empty when the section has no password entry.
         */
        final String encryptedPassword;
        /**
         * Extra answers keyed by field id, in file order; every value is turned into a string when
         * read.
         */
        final Map<String, String> fields;
        /**
         * Seconds since the epoch as written by add, or 0 when the entry is missing.
         */
        final long created;

        Application(String username, String code, String encryptedPassword,
                Map<String, String> fields, long created) {
            this.username = username;
            this.code = code;
            this.encryptedPassword = encryptedPassword;
            this.fields = fields;
            this.created = created;
        }
    }

    private final File file;
    private final File keyFile;
    private final Logger log;
    /**
     * Raw AES key bytes, loaded lazily by key(); null until the first encrypt or decrypt call
     * succeeds.
     */
    private byte[] key;

    ApplicationStore(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "applications.yml");
        this.keyFile = new File(dataFolder, "approval.key");
        this.log = log;
    }

    /** Pending applications, keyed by lowercased username. */
    private static String sectionKey(String username) {
        // Locale.ROOT makes the lowercasing the same under every default locale, so "Steve" and
        // "STEVE" both map to the section "steve" and count as one application.
        return username.toLowerCase(Locale.ROOT);
    }

    boolean exists(String username) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Checks the username child rather than the bare section, the same test all() uses to skip
        // sections that lack one.
        return yml.contains(sectionKey(username) + ".username");
    }

    Application get(String username) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection sec = yml.getConfigurationSection(sectionKey(username));
        // Null when no section exists; the lookup ignores case because it goes through
        // sectionKey().
        return sec == null ? null : read(sec);
    }

    List<Application> all() {
        List<Application> list = new ArrayList<>();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            // Skips top-level entries that aren't sections or have no username, so stray values in
            // the file never become applications.
            if (sec == null || sec.getString("username") == null) continue;
            list.add(read(sec));
        }
        return list;
    }

    private static Application read(ConfigurationSection sec) {
        Map<String, String> fields = new LinkedHashMap<>();
        ConfigurationSection fsec = sec.getConfigurationSection("fields");
        if (fsec != null) {
            for (String f : fsec.getKeys(false)) {
                // String.valueOf turns non-string YAML values such as numbers or booleans into
                // text.
                fields.put(f, String.valueOf(fsec.get(f)));
            }
        }
        // A missing code or password falls back to an empty string and a missing time to 0.
        return new Application(
                sec.getString("username"),
                sec.getString("code", ""),
                sec.getString("password", ""),
                fields,
                sec.getInt("created", 0));
    }

    void add(String username, String code, String password, Map<String, String> fields) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        String k = sectionKey(username);
        // The username keeps its original case while the section name is lowercased, so a later
        // add under any casing of the same name writes into the same section.
        yml.set(k + ".username", username);
        yml.set(k + ".code", code);
        yml.set(k + ".password", encrypt(password));
        // Milliseconds are truncated to whole seconds, e.g. 5_999 ms becomes 5.
        yml.set(k + ".created", (int) (System.currentTimeMillis() / 1000));
        for (Map.Entry<String, String> f : fields.entrySet()) {
            yml.set(k + ".fields." + f.getKey(), f.getValue());
        }
        save(yml);
    }

    void remove(String username) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Setting the section to null deletes the whole entry, fields included; removing an absent
        // name still rewrites the file.
        yml.set(sectionKey(username), null);
        save(yml);
    }

    String decryptPassword(Application app) {
        // Throws IllegalStateException when the stored text isn't valid Base64 or fails the GCM
        // tag check, for example after the key file was replaced.
        return decrypt(app.encryptedPassword);
    }

    // --- encryption -----------------------------------------------------

    private byte[] key() {
        // Once a load or creation succeeds, the key stays cached, so the key file is read or
        // written at most once per store.
        if (key != null) return key;
        try {
            if (keyFile.exists()) {
                // The file holds the key as Base64 text; trim drops surrounding whitespace such as
                // a trailing newline.
                key = Base64.getDecoder().decode(new String(
                        Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim());
            } else {
                // A new 32-byte key gives AES-256. If writing it fails, the IOException below
                // leaves the field null, so the next call tries again.
                byte[] fresh = new byte[32];
                new SecureRandom().nextBytes(fresh);
                Files.write(keyFile.toPath(), Base64.getEncoder().encode(fresh));
                key = fresh;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't read or create approval.key: " + e.getMessage(), e);
        }
        return key;
    }

    private String encrypt(String plain) {
        try {
            // A fresh random nonce for every call means the same password encrypts to different
            // text each time; decrypt reads the nonce back from the first 12 bytes.
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"),
                    new GCMParameterSpec(128, nonce));
            // doFinal appends the 128-bit tag, so an 8-byte password gives 24 bytes, 36 with the
            // nonce, and 48 Base64 characters.
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[nonce.length + ct.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(ct, 0, out, nonce.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String enc) {
        try {
            // An empty or too-short value makes the nonce spec below throw
            // IllegalArgumentException, which lands in the same catch as a bad Base64 string.
            byte[] in = Base64.getDecoder().decode(enc);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"),
                    new GCMParameterSpec(128, in, 0, 12));
            // Decrypts everything after the nonce; a wrong key or altered data makes the tag check
            // throw a GeneralSecurityException.
            byte[] pt = cipher.doFinal(in, 12, in.length - 12);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(
                    "Could not decrypt the stored password (was approval.key replaced?)", e);
        }
    }

    private void save(YamlConfiguration yml) {
        try {
            yml.save(file);
        } catch (IOException e) {
            // Save failures are logged and thrown, so add and remove never return normally when
            // nothing reached the disk.
            log.log(Level.SEVERE, "Could not save applications.yml", e);
            throw new IllegalStateException("Could not save applications.yml: " + e.getMessage(), e);
        }
    }
}
