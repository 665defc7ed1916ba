package com.example.passmaker;

import static com.example.passmaker.Fixture.get;
import static com.example.passmaker.Fixture.post;
import static com.example.passmaker.Fixture.raw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sign-up page, the code check and account creation on the standalone port. */
class WebTest {

    static Fixture f;
    static int port;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        port = Fixture.freePort();
        base = "http://127.0.0.1:" + port;
        f = new Fixture(true, "server.standalone-port", port, "server.standalone-bind", "127.0.0.1",
                "web.text.heading", "Join <us>", "web.style.accent-color", "#ff0000",
                "web.style.card-color", "red;}", "web.style.custom-css", "p{}</sty</stylele>b",
                "signup.password-min-length", 6, "security.lockout-seconds", 1).start();
        // Nothing is requested until this log line appears; its text also confirms the bind
        // address and that HTTPS is off.
        f.await("Sign-up page also listening on 127.0.0.1:" + port + " (http://).");
    }

    @AfterAll
    static void stop() {
        f.close();
    }

    @Test
    void pageIsRenderedFromConfigAndOtherPathsAreRefused() throws Exception {
        HttpResponse<String> page = get(base + "/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Join &lt;us&gt;"), "heading is escaped");
        assertTrue(page.body().contains("#ff0000"));
        assertFalse(page.body().contains("red;}"), "an unsafe colour falls back");
        assertTrue(page.body().contains("#1c212b"));
        // Worked case: "p{}</sty</stylele>b" loses "</style" to give "p{}</style>b", which holds
        // "</style" again and loses it too, leaving "p{}>b" before the page's own closing tag.
        assertTrue(page.body().contains("p{}>b\n</style>"), "custom CSS can't close the style element");
        assertFalse(page.body().contains("{{"), "every placeholder is filled");
        assertEquals(page.body(), get(base + "/index.html").body());

        String head = raw(port, "HEAD / HTTP/1.1\r\nHost: x\r\n\r\n");
        assertTrue(head.startsWith("HTTP/1.1 200 OK"));
        // Compared with the UTF-8 byte count of the GET body, not its character count.
        assertTrue(head.contains("Content-Length: " + page.body().getBytes("UTF-8").length));
        assertTrue(head.endsWith("\r\n\r\n"), "HEAD sends no body");

        assertEquals(204, get(base + "/favicon.ico").statusCode());
        assertEquals(404, get(base + "/nope").statusCode());
        // A known path with the wrong method gives 405, both for GET on the API and POST on the
        // page.
        assertEquals(405, get(base + "/api/check").statusCode());
        assertEquals(405, post(base + "/").statusCode());
        assertTrue(raw(port, "BROKEN\r\n\r\n").startsWith("HTTP/1.1 400"));
        // A chunked body is refused with 400 rather than read.
        assertTrue(raw(port, "POST /api/check HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n").startsWith("HTTP/1.1 400"));
        // The declared 5000-byte body is never sent, so the 413 comes from the header alone.
        assertTrue(raw(port, "POST /api/check HTTP/1.1\r\nContent-Length: 5000\r\n\r\n").startsWith("HTTP/1.1 413"));
        // The header line never ends, so the 431 is decided by size alone.
        assertTrue(raw(port, "GET / HTTP/1.1\r\nX: " + "a".repeat(9000)).startsWith("HTTP/1.1 431"));
    }

    @Test
    void codeCheckCountsWrongCodesAndLocksOut() throws Exception {
        // "pass maker NAME N" adds a code; the create test shows N is its number of uses.
        f.run("pass maker Check1 3");
        assertEquals("{\"ok\":true}", post(base + "/api/check", "code", "check1").body(), "codes ignore case");
        // All five wrong codes still get the plain invalid answer, so the lockout starts only
        // after the fifth.
        for (int i = 0; i < 5; i++) {
            HttpResponse<String> wrong = post(base + "/api/check", "code", "nope" + i);
            assertEquals("{\"ok\":false,\"error\":\"That code isn't valid.\"}", wrong.body());
        }
        HttpResponse<String> locked = post(base + "/api/check", "code", "Check1");
        assertEquals(429, locked.statusCode());
        assertTrue(locked.body().contains("Too many wrong codes"));
        // Just past lockout-seconds 1.
        Thread.sleep(1100);
        assertEquals("{\"ok\":true}", post(base + "/api/check", "code", "Check1").body(), "the lockout ends");
    }

    @Test
    void createSpendsCodeUsesAndRemovesTheCodeAtItsLast() throws Exception {
        f.run("pass maker Spring 2");
        // The code is typed in lower case, matching "Spring" regardless of case.
        assertEquals("{\"ok\":true}", post(base + "/api/create", "code", "spring", "username", "alice",
                "password", "secret1").body());
        assertTrue(f.accountExists("alice"));
        // One successful sign-up spends one use: 2 becomes 1, written back to config.yml.
        assertEquals(1, f.config().getInt("codes.Spring.uses"));
        // Called directly; it returns false for a name that already has an account.
        assertFalse(new LogPassBridge().createAccount("alice", "other12"), "an existing account isn't created");
        assertTrue(post(base + "/api/create", "code", "Spring", "username", "alice", "password", "secret1")
                .body().contains("That username is already taken."));
        assertTrue(post(base + "/api/create", "code", "Spring", "username", "b!", "password", "secret1")
                .body().contains("Usernames must be 3-16 characters"));
        assertTrue(post(base + "/api/create", "code", "Spring", "username", "bobby", "password", "short")
                .body().contains("Password must be at least 6 characters."));
        assertTrue(post(base + "/api/create", "code", "Spring", "username", "bobby", "password", "has space")
                .body().contains("can't contain spaces"));
        // Still 1 after the four rejected requests above.
        assertEquals(1, f.config().getInt("codes.Spring.uses"), "rejected sign-ups spend nothing");
        assertEquals("{\"ok\":true}", post(base + "/api/create", "code", "Spring", "username", "bobby",
                "password", "secret2").body());
        // The second success spends the last use, 1 to 0, and the whole code entry is removed
        // rather than left at 0.
        assertNull(f.config().get("codes.Spring"));
        assertTrue(f.await("(code used up and removed)").contains("bobby"));
    }

    @Test
    void handEditsAndReloadTakeEffectWithoutRestart() throws Exception {
        // Written straight into config.yml while the server runs; the accepted check below needs
        // no reload.
        f.setConfig("codes.ByHand.uses", 0);
        assertEquals("{\"ok\":true}", post(base + "/api/check", "code", "ByHand").body());
        f.setConfig("web.text.heading", "Fresh heading");
        assertTrue(f.run("pass maker reload").contains("PassMaker reloaded"));
        assertTrue(get(base + "/").body().contains("Fresh heading"));
        assertEquals("{\"ok\":true}", post(base + "/api/create", "code", "ByHand", "username", "carol",
                "password", "secret3").body());
        // The default -1 separates a removed code from one kept at 0, so 0 here proves the
        // unlimited code stayed.
        assertEquals(0, f.config().getInt("codes.ByHand.uses", -1), "an unlimited code stays");
    }
}
