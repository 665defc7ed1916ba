/*
 * Drives the approval flow end to end against one Fixture started with a standalone web port and a
 * required e-mail field. Sign-ups sent with a code are held as pending applications, and each one
 * takes a code use. Staff then approve an application into a LogPass account, or deny it, which
 * gives the use back.
 */
package com.example.passmaker;

import static com.example.passmaker.Fixture.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Applications queued for staff, then approved or denied. */
class ApprovalTest {

    /**
     * Both tests share this Fixture, so the second test must set approval.no-code back to false
     * before it ends.
     */
    static Fixture f;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port = Fixture.freePort();
        base = "http://127.0.0.1:" + port;
        // The trailing pairs are config paths and values. The Email field's type email is what
        // gives the "isn't valid" reply below.
        f = new Fixture(true, "server.standalone-port", port, "approval.enabled", true,
                "approval.fields.Email", Map.of("label", "E-mail", "type", "email", "required", true)).start();
    }

    @AfterAll
    static void stop() {
        f.close();
    }

    @Test
    void applicationsArePendingThenApprovedOrDeniedWithTheCodeUseReturned() throws Exception {
        f.run("pass maker Apply 2");
        assertTrue(f.run("pass").contains("/pass approve <username>"));
        // These rejected posts leave the code's two uses untouched; only the two accepted
        // applications below spend them.
        assertTrue(post(base + "/api/create", "code", "Apply", "username", "gina", "password", "pw1234")
                .body().contains("E-mail is required."));
        assertTrue(post(base + "/api/create", "code", "Apply", "username", "gina", "password", "pw1234",
                "f_email", "not-an-address").body().contains("E-mail isn't valid."));
        String pending = post(base + "/api/create", "code", "Apply", "username", "gina", "password", "pw1234",
                "f_email", "gina@example.org").body();
        assertTrue(pending.startsWith("{\"ok\":true,\"pending\":true,\"message\":\"Thanks!"));
        assertFalse(f.accountExists("gina"));
        assertTrue(f.await("New account application from \"gina\"").contains("/pass approve gina"));
        post(base + "/api/create", "code", "Apply", "username", "hank", "password", "pw5678", "f_email", "h@x.io");
        // Apply started with 2 uses. Gina's pending application took one and hank's took the last,
        // so the code entry is gone, since CodeStore.consume deletes a code on its last use.
        assertTrue(f.config().get("codes.Apply") == null, "both uses spent");
        assertTrue(post(base + "/api/create", "code", "Apply", "username", "gina", "password", "pw1234")
                .body().contains("That code isn't valid."));

        String list = f.run("pass applications");
        assertTrue(list.contains("2 applications waiting:"));
        assertTrue(list.contains("  gina | email: gina@example.org"));

        assertTrue(f.run("pass approve gina").endsWith(
                "Approved - the LogPass account \"gina\" now exists. Tell them they can /login."));
        assertTrue(f.accountExists("gina"));
        // Logging in as gina checks that approval stored the password sent in the form.
        assertTrue(f.run("@gina login gina pw1234").contains("Logged in"), "the stored password is the one sent");
        assertEquals("Denied - application from \"hank\" removed.", f.run("pass deny hank"));
        assertFalse(f.accountExists("hank"));
        // Denying hank puts one use back, so the code that was deleted reads 1 again.
        assertEquals(1, f.config().getInt("codes.Apply.uses"), "deny gives the code use back");
        assertEquals("No pending application from \"hank\".", f.run("pass deny hank"));
        assertEquals("No applications are waiting for approval.", f.run("pass applications"));
    }

    @Test
    void noCodeModeTakesApplicationsWithoutACode() throws Exception {
        f.setConfig("approval.no-code", true);
        f.run("pass maker reload");
        // The finally block restores the setting even when an assertion fails, because the Fixture
        // is shared.
        try {
            assertTrue(Fixture.get(base + "/").body().contains("data-nocode=\"1\""));
            assertTrue(post(base + "/api/create", "username", "nina", "password", "pw1234", "f_email", "n@x.io")
                    .body().contains("\"pending\":true"));
            assertTrue(f.run("pass deny nina").startsWith("Denied"));
        } finally {
            f.setConfig("approval.no-code", false);
            f.run("pass maker reload");
        }
    }
}
