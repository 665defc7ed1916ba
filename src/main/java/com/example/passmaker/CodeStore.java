/*
 * Keeps the sign-up codes in the codes section of config.yml, one section per code name holding
 * its uses (0 = unlimited) and, for a /refer code, the owning LogPass account. Like
 * ApplicationStore, every call reloads the file from disk and every write saves it back whole, so
 * /pass maker reload and hand edits take effect at once. Names are matched exactly or ignoring
 * case, as the caller asks, and the stored spelling is what comes back.
 */
package com.example.passmaker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The sign-up codes, stored in {@code config.yml} under {@code codes}. */
final class CodeStore {

    /** Letters, digits, _ and -, 1 to 64 characters. */
    static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /** One code as read from disk. */
    static final class Code {
        final String name;
        /** Uses left; 0 means unlimited. */
        final int uses;
        /** The account that made it with /refer, or null. */
        final String owner;

        Code(String name, int uses, String owner) {
            this.name = name;
            this.uses = uses;
            this.owner = owner;
        }

        boolean unlimited() { return uses == 0; }
    }

    private final File file;
    private final Logger log;

    CodeStore(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    List<Code> all() {
        List<Code> out = new ArrayList<>();
        ConfigurationSection sec = YamlConfiguration.loadConfiguration(file).getConfigurationSection("codes");
        if (sec == null) return out;
        for (String name : sec.getKeys(false)) {
            // Entries that aren't sections are skipped, as ApplicationStore skips stray values.
            ConfigurationSection c = sec.getConfigurationSection(name);
            if (c != null) out.add(new Code(name, c.getInt("uses", 0), c.getString("owner")));
        }
        return out;
    }

    List<String> names() {
        List<String> out = new ArrayList<>();
        for (Code c : all()) out.add(c.name);
        return out;
    }

    /** The stored code matching the name, or null. */
    Code find(String name, boolean caseSensitive) {
        if (name == null) return null;
        for (Code c : all()) {
            if (caseSensitive ? c.name.equals(name) : c.name.equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    /** The stored spelling of a matching code, or null. */
    String existingName(String name, boolean caseSensitive) {
        Code c = find(name, caseSensitive);
        return c == null ? null : c.name;
    }

    void put(String name, int uses, String owner) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set("codes." + name, null);
        yml.set("codes." + name + ".uses", uses);
        if (owner != null) yml.set("codes." + name + ".owner", owner);
        save(yml, file, log);
    }

    /** Removes the code stored under exactly this name; false when there is none. */
    boolean delete(String name) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        if (!yml.isSet("codes." + name)) return false;
        yml.set("codes." + name, null);
        save(yml, file, log);
        return true;
    }

    /**
     * Takes one use of the code stored under this name: returns the uses left, or -1 when that was
     * its last use and the code is gone. An unlimited (or missing) code is left alone and gives 0.
     */
    int consume(String name) {
        Code c = find(name, true);
        if (c == null || c.unlimited()) return 0;
        if (c.uses <= 1) {
            delete(c.name);
            return -1;
        }
        put(c.name, c.uses - 1, c.owner);
        return c.uses - 1;
    }

    List<String> namesOwnedBy(String account) {
        List<String> out = new ArrayList<>();
        for (Code c : all()) {
            if (c.owner != null && c.owner.equalsIgnoreCase(account)) out.add(c.name);
        }
        return out;
    }

    int countOwnedBy(String account) {
        return namesOwnedBy(account).size();
    }

    /** Sets one path in a YAML file and saves it. */
    static void writeValue(File file, Logger log, String path, Object value) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set(path, value);
        save(yml, file, log);
    }

    private static void save(YamlConfiguration yml, File file, Logger log) {
        try {
            yml.save(file);
        } catch (IOException e) {
            log.log(Level.SEVERE, "Could not save " + file.getName(), e);
        }
    }
}
