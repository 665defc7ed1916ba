/*
 * Checks what enabling PassMaker does: with LogPass present it writes config.yml and page.html,
 * builds bStats' folder and stays enabled, and without LogPass it logs the reason and disables
 * itself.
 */
package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Enabling with and without LogPass. */
class StartTest {

    @Test
    void firstStartWritesItsFilesAndStartsMetrics() throws Exception {
        // No settings are passed, so config.yml exists only if PassMaker wrote its default itself.
        try (Fixture f = new Fixture(true).start()) {
            assertTrue(new File(f.data, "config.yml").isFile());
            assertTrue(new File(f.data, "page.html").isFile());
            assertTrue(new File(f.root, "plugins/bStats/config.yml").isFile(), "bStats' Metrics was built");
            assertTrue(Bukkit.getPluginManager().getPlugin("PassMaker").isEnabled());
        }
    }

    @Test
    void withoutLogPassItDisablesItself() throws Exception {
        try (Fixture f = new Fixture(false).start()) {
            assertTrue(f.log().contains("LogPass is not enabled - PassMaker needs it. Disabling."));
            assertFalse(Bukkit.getPluginManager().getPlugin("PassMaker").isEnabled());
        }
    }
}
