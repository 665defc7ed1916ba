/*
 * Reaches the LogPass plugin only at run time: it finds it by name in the plugin manager, reads
 * its config and data folder, calls its methods by reflection, and creates accounts by dispatching
 * a console command. Nothing is cached, so each call looks the plugin up again, and installing or
 * removing LogPass takes effect on the next call. createAccount relies on accountExists to confirm
 * that the command worked.
 */
package com.example.passmaker;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Optional integration with the LogPass plugin.
 *
 * <p>Everything goes through the plugin manager, reflection and console commands,
 * so PassMaker has no compile-time dependency on LogPass. Lookups are best-effort:
 * when a reflective call fails they fall back or answer "no" rather than erroring.
 */
final class LogPassBridge {

    private Plugin logPass() {
        // Null when no plugin of that name is loaded; whether it is enabled is not checked here.
        return Bukkit.getPluginManager().getPlugin("LogPass");
    }

    /** True when LogPass is installed and enabled. */
    boolean available() {
        Plugin p = logPass();
        return p != null && p.isEnabled();
    }

    /**
     * LogPass's configured minimum password length. Falls back to 4 when LogPass
     * is not installed or the setting is missing.
     */
    int logPassMinPassword() {
        Plugin p = logPass();
        if (p == null) return 4;
        // Read from LogPass's config even when LogPass is disabled.
        return p.getConfig().getInt("min-password-length", 4);
    }

    /** Asks LogPass itself over reflection, for builds that expose it. */
    private Boolean askLogPass(Plugin logPass, String username) {
        try {
            // Expects a no-argument getDataManager and an accountExists(String) on its result; a
            // missing method, an access error or an exception inside LogPass gives null.
            Object dataManager = logPass.getClass().getMethod("getDataManager").invoke(logPass);
            Object exists = dataManager.getClass().getMethod("accountExists", String.class)
                    .invoke(dataManager, username);
            // Null rather than false tells accountExists that the answer is unknown, so it can
            // fall back to the file.
            return exists instanceof Boolean ? (Boolean) exists : null;
        } catch (ReflectiveOperationException | RuntimeException ignore) {
            return null;
        }
    }

    /**
     * Whether a LogPass account already exists under this username. Asks LogPass
     * first and falls back to reading its accounts.yml.
     */
    boolean accountExists(String username) {
        Plugin logPass = logPass();
        if (logPass == null) return false;
        Boolean asked = askLogPass(logPass, username);
        // A definite answer from LogPass wins over the file check.
        if (asked != null) return asked;
        File accounts = new File(logPass.getDataFolder(), "accounts.yml");
        if (!accounts.exists()) return false;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(accounts);
        String key = username.toLowerCase();
        // A lowercased section with either a hash or a password child counts as an existing
        // account.
        return yml.contains(key + ".hash") || yml.contains(key + ".password");
    }

    /** Which account a player is logged into under LogPass, or null. */
    String loggedInAccount(UUID uuid) {
        Plugin logPass = logPass();
        if (logPass == null) return null;
        try {
            Object account = logPass.getClass().getMethod("getAccount", UUID.class)
                    .invoke(logPass, uuid);
            // Any non-null account object is turned into text with String.valueOf.
            return account == null ? null : String.valueOf(account);
        } catch (ReflectiveOperationException | RuntimeException ignore) {
            return null;
        }
    }

    /**
     * Creates a LogPass account by running {@code /pass create} as the console,
     * returning whether it was absent before and exists now.
     */
    boolean createAccount(String username, String password) {
        // Each value must stay a single command argument.
        if (username.isEmpty() || password.isEmpty()
                || hasWhitespace(username) || hasWhitespace(password)) {
            // Empty values are refused too, because the command would then get too few arguments.
            return false;
        }
        // An account that exists already was not created here, whatever the command then does.
        if (accountExists(username)) return false;
        // E.g. username "steve" and password "hunter2" give the command "pass create steve
        // hunter2".
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pass create " + username + " " + password);
        // The command's own result isn't used; report whether the account now exists.
        return accountExists(username);
    }

    private static boolean hasWhitespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters are refused along with whitespace, so no value can split the
            // command or add a line to it.
            if (Character.isWhitespace(c) || Character.isISOControl(c)) return true;
        }
        return false;
    }
}
