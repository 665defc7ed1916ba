/*
 * Exercises the /pass commands and /refer against one shared Fixture, with referrals on and at
 * most two unused referral codes per account. Codes are created, updated, refused and deleted, and
 * their stored values are read back from the config, including after a restart. The tests also
 * check usage text, pass-through to LogPass, permissions and tab completion. Referral codes are
 * tied to the logged-in account that made them.
 */
package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /pass maker, maker_delete, usage, pass-through, tab completion and /refer. */
class CommandTest {

    static Fixture f;

    @BeforeAll
    static void start() throws Exception {
        // The trailing pairs turn referral on and set referral-max-unused; the last test runs into
        // that limit of 2.
        f = new Fixture(true, "referral", true, "referral-max-unused", 2).start();
    }

    @AfterAll
    static void stop() {
        f.close();
    }

    @Test
    void makerCreatesUpdatesRefusesAndDeletesCodesThatSurviveARestart() throws Exception {
        assertEquals("Created sign-up code \"Spring\": 2 uses.", f.run("pass maker Spring 2"));
        // "spring" matches the stored "Spring" ignoring case, so this updates that code instead of
        // making a second one.
        assertEquals("Updated sign-up code \"Spring\": unlimited uses.", f.run("pass maker spring unlimited"));
        assertTrue(f.run("pass maker bad!code 1").startsWith("Codes may only contain"));
        assertEquals("Uses must be at least 1 (or \"unlimited\").", f.run("pass maker x 0"));
        assertEquals("Uses must be a number or \"unlimited\".", f.run("pass maker x many"));
        assertNull(f.config().get("codes.x"));
        f.run("pass maker Summer 1");
        f.restart();
        // Unlimited is stored as 0. The default of -1 tells a missing entry apart from a stored 0.
        assertEquals(0, f.config().getInt("codes.Spring.uses", -1));
        // SPRING finds the code, and the reply uses its stored spelling. The second try echoes the
        // name as typed, because nothing matches any more.
        assertEquals("Deleted sign-up code \"Spring\".", f.run("pass maker_delete SPRING"));
        assertEquals("No sign-up code named \"spring\".", f.run("pass maker_delete spring"));
        assertEquals(1, f.config().getInt("codes.Summer.uses"));
        assertTrue(f.log().contains("there is nowhere to sign up"));
    }

    @Test
    void usagePassThroughAndTabCompletion() {
        String usage = f.run("pass");
        assertTrue(usage.startsWith(PassCommandHook.USAGE));
        assertTrue(usage.contains("/pass maker reload"));
        assertTrue(usage.contains("/pass referral"));
        assertTrue(f.run("pass create dave hunter22").contains("dave"));
        assertTrue(f.accountExists("dave"), "create reaches LogPass");
        assertTrue(f.run("pass frobnicate").startsWith(PassCommandHook.USAGE));
        // The @steve prefix sends the command as a player who lacks the staff permission.
        assertTrue(f.run("@steve pass maker A 1").contains("You do not have permission"));

        PluginCommand pass = Bukkit.getPluginCommand("pass");
        assertEquals(List.of("maker", "maker_delete"),
                pass.getTabCompleter().onTabComplete(Bukkit.getConsoleSender(), pass, "pass", new String[] {"ma"}));
        assertEquals(List.of("unlimited", "1", "5", "10"), pass.getTabCompleter().onTabComplete(
                Bukkit.getConsoleSender(), pass, "pass", new String[] {"maker", "x", ""}));
    }

    @Test
    void referralCodesBelongToTheLoggedInAccount() {
        f.run("pass create erin hunter22");
        assertEquals("You must be logged in to make a referral code.", f.run("@erin refer"));
        f.run("@erin login erin hunter22");
        String first = f.run("@erin refer");
        assertTrue(first.contains("Your one-use invite code: "));
        // Cuts the code out of the reply: the text after "code: " up to the first line break.
        String code = first.substring(first.indexOf("code: ") + 6).split("\\R")[0];
        assertEquals(1, f.config().getInt("codes." + code + ".uses"));
        assertEquals("erin", f.config().getString("codes." + code + ".owner"));
        f.run("@erin pass referral");
        // The first refer and then pass referral leave erin with two unused codes, which reaches
        // the limit of 2.
        assertTrue(f.run("@erin refer").contains("You already have 2 unused referral codes"));
        f.run("pass maker Staff 1");
        // Only codes whose owner is erin are removed; the console-made Staff code stays.
        assertTrue(f.run("@erin refer remove").contains("Removed 2 referral codes."));
        assertNull(f.config().get("codes." + code));
        assertEquals(1, f.config().getInt("codes.Staff.uses"), "only the player's codes go");
        assertEquals("You have no active referral codes.", f.run("@erin refer remove"));
        assertTrue(f.run("refer").contains("Only players"));
        // Extra words after refer must not make a code.
        assertFalse(f.run("@erin refer now please").contains("invite code:"));
    }
}
