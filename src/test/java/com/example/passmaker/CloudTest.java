package com.example.passmaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.site.Site;

/** /pass token and the cloud link, run against the stand-in site. */
class CloudTest {

    /**
     * This is set inside the test before any helper runs, because part and job both build their
     * URLs from it.
     */
    static String siteUrl;

    /** One part of the site's state: codes, approval or results. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> part(String key) {
        try {
            // Numbers in the state come back from Gson as Double, which is why uses are compared
            // with 2.0 and Double.valueOf(2).
            return (Map<String, Object>) Json.parseObject(Fixture.get(siteUrl + "/api/state").body()).get(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Queues a job on the site and waits for its result there. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> job(String json) throws Exception {
        // The site answers the queued job with an id. The job's result later appears under that id
        // in the results part, which await polls until it is there.
        String id = (String) Json.parseObject(Fixture.HTTP.send(HttpRequest.newBuilder(URI.create(siteUrl + "/api/jobs"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body()).get("id");
        return Fixture.await(() -> (Map<String, Object>) part("results").get(id), "result of " + json);
    }

    @Test
    void tokenLinksTheServerAndTheSiteDrivesCodesAndAccounts() throws Exception {
        int sitePort = Fixture.freePort();
        siteUrl = "http://127.0.0.1:" + sitePort;
        Site site = new Site(sitePort, "right-token", "srv-7");
        site.start();
        int webPort = Fixture.freePort();
        try (Fixture f = new Fixture(true, "cloudflare.enabled", true, "cloudflare.url", siteUrl + "/",
                "cloudflare.idle-poll-seconds", 5, "cloudflare.active-poll-seconds", 1,
                "server.standalone-port", webPort).start()) {
            f.await("this server isn't linked to the sign-up site yet");
            f.run("pass maker Early 2");
            f.run("pass token WRONG");
            f.await("The site says that token isn't valid.");
            f.run("pass token right-token");
            f.await("Token accepted - this server is now linked as \"srv-7\".");
            f.await("Connected to the PassMaker site as server \"srv-7\"");
            assertEquals("right-token", f.config().getString("cloudflare.token"));
            assertEquals("srv-7", f.config().getString("cloudflare.server-id"));
            // Early was made before the link, and it still reaches the site once the token is
            // accepted.
            assertEquals(2.0, ((Map<?, ?>) part("codes").get("Early")).get("uses"));
            assertEquals(false, Fixture.await(() -> part("approval"), "approval settings").get("enabled"));

            assertTrue(f.run("pass maker Later 3").contains("Players sign up at " + siteUrl + "/srv-7"));
            f.run("pass maker_delete Early");
            Fixture.await(() -> part("codes").containsKey("Later") && !part("codes").containsKey("Early"),
                    "upsert and delete on the site");
            Fixture.post("http://127.0.0.1:" + webPort + "/api/create", "code", "Later", "username", "webby",
                    "password", "pw1234");
            // Later started with 3 uses; webby's sign-up on the web port spent one, so the site
            // should show 2.
            Fixture.await(() -> Double.valueOf(2).equals(((Map<?, ?>) part("codes").get("Later")).get("uses")),
                    "the spent use on the site");

            // The lowercase "later" still finds the code stored as Later, so create_account jobs
            // match code names ignoring case.
            assertEquals(true, job("{\"type\":\"create_account\",\"code\":\"later\",\"username\":\"cloudy\",\"password\":\"pw1234\"}").get("ok"));
            assertTrue(f.accountExists("cloudy"));
            assertEquals("That username is already taken.",
                    job("{\"type\":\"check_username\",\"code\":\"Later\",\"username\":\"cloudy\"}").get("message"));
            assertEquals(true, job("{\"type\":\"check_username\",\"code\":\"Later\",\"username\":\"free1\"}").get("ok"));
            job("{\"type\":\"code_upsert\",\"code\":\"FromSite\",\"uses\":4}");
            assertEquals(4, f.config().getInt("codes.FromSite.uses"));
            job("{\"type\":\"code_delete\",\"code\":\"fromsite\"}");
            assertEquals(null, f.config().get("codes.FromSite"));
            // A name with a space is refused, and the job reports ok false.
            assertEquals(false, job("{\"type\":\"code_upsert\",\"code\":\"bad code\",\"uses\":1}").get("ok"));

            // Stopping the site must produce the reach error. The code made after the restart then
            // shows that the link resumes.
            site.stop();
            f.await("Can't reach the PassMaker site right now");
            site.start();
            f.run("pass maker Again 1");
            Fixture.await(() -> part("codes").containsKey("Again"), "the link to come back");
        } finally {
            site.stop();
        }
    }
}
