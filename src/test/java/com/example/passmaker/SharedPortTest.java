package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The sign-up page on the game's own port, next to the game. */
class SharedPortTest {

    @Test
    void webAndGameShareThePortUntilDisable() throws Exception {
        try (Fixture f = new Fixture(true, "server.share-minecraft-port", true, "server.https.enabled", true).start()) {
            int port = f.server.gamePort();
            f.await("Sign-up page is live on the Minecraft server's own port (http:// and https://).");
            assertTrue(Fixture.get("http://127.0.0.1:" + port + "/").body().contains("<html"));
            assertTrue(HttpsTest.getTls(port).startsWith("HTTP/1.1 200 OK"));
            f.run("pass maker Shared 1");
            assertEquals("{\"ok\":true}", Fixture.post("http://127.0.0.1:" + port + "/api/check", "code", "Shared").body());
            String handshake = "\u0010\u0000\u00fa\u0005\tlocalhost\u0063\u00dd\u0001";
            assertEquals(handshake, Fixture.raw(port, handshake), "game traffic reaches the game");

            Bukkit.getPluginManager().disablePlugin(Bukkit.getPluginManager().getPlugin("PassMaker"));
            String request = "GET / HTTP/1.1\r\nHost: x\r\n\r\n";
            assertEquals(request, Fixture.raw(port, request), "after disable the game gets everything");
        }
    }
}
