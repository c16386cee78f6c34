/*
 * Integration tests that run Gatekeeper and UpdateChecker against a local RoosterApi server fed
 * from roster.json in a temporary directory. Before each test the roster is written, the server is
 * started, and Settings is loaded and pointed at the server with the matching token; after each
 * test the server is stopped. Tests change the shared Settings object between calls, and they
 * rewrite roster.json while the server runs to change its answers.
 */
package info.velvara.mc.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rooster.RoosterApi;

/** Gatekeeper and UpdateChecker as the plugins join them, against the rooster-api stand-in. */
public class GatekeeperApiTest {
    /**
     * A format string whose %s fills the second student's lesson list: "" leaves that student
     * free, and the all-day entry puts them in class. The entries cover an in-class student, an
     * unverified student, a guest with commands of its own, a guest without any, one blocked word
     * and one keyword reply.
     */
    public static final String ROSTER = """
            {"token": "t0k", "study_hall": false,
             "students": [
               {"username": "Bram", "email": "bram@school.example", "verified": true, "lessons": ["* 00:00-23:59:59"]},
               {"username": "Fleur", "email": "fleur@school.example", "verified": true, "lessons": [%s]},
               {"username": "Daan", "email": "daan@school.example", "verified": false, "lessons": []}],
             "guests": [{"username": "Gast", "policy": "nerf", "commands": "effect give {player} slowness"},
                        {"username": "Gast2", "policy": "nerf"}],
             "blocked_words": ["sukkel"], "replies": {"huiswerk": "Maak je huiswerk!"}}
            """;
    /**
     * Throws away all log output so the tests print nothing.
     */
    static final Log QUIET = new Log() {
        @Override public void info(String message) {}
        @Override public void warn(String message) {}
    };

    @TempDir Path dir;
    RoosterApi api;
    Settings settings;

    @BeforeEach
    void start() throws IOException {
        Files.writeString(dir.resolve("roster.json"), ROSTER.formatted(""));
        api = new RoosterApi(dir.resolve("roster.json"), 0);
        api.start();
        settings = Settings.load(dir.resolve("config.properties"));
        // The trailing slash checks that a base URL ending in / still gives working API paths.
        settings.set("api-url", api.baseUrl() + "/");
        settings.set("api-token", "t0k");
    }

    @AfterEach
    void stop() {
        api.stop();
    }

    @Test
    void checkAnswersEveryRosterCase() {
        Gatekeeper gatekeeper = new Gatekeeper(settings, QUIET);
        // The lower-case name still matches the roster entry, so lookups ignore case.
        assertEquals(Decision.Action.ALLOW, gatekeeper.check("fleur").action());
        Decision deny = gatekeeper.check("Bram");
        assertEquals(Decision.Action.DENY, deny.action());
        assertTrue(deny.message().contains("les tot 23:59:59"), deny.message());
        Decision link = gatekeeper.check("Onbekend");
        assertEquals(Decision.Action.NEED_LINK, link.action());
        // \Q...\E quotes the base URL so its dots and colon match literally; the link token has to
        // be 32 lowercase hex characters.
        assertTrue(link.url().matches("\\Q" + api.baseUrl() + "\\E/link\\?[0-9a-f]{32}"), link.url());
        Decision verify = gatekeeper.check("Daan");
        assertEquals(Decision.Action.VERIFY_EMAIL, verify.action());
        assertEquals("daan@school.example", verify.email());
        Decision guest = gatekeeper.check("Gast");
        assertTrue(guest.allowed() && guest.guest());
        assertEquals("nerf", guest.guestPolicy());
        assertEquals("effect give {player} slowness", guest.guestCommands());
    }

    @Test
    void cacheServesRepeatsUntilCheckFreshAndLocalWhitelistComesFirst() throws IOException {
        Gatekeeper gatekeeper = new Gatekeeper(settings, QUIET);
        assertEquals(Decision.Action.ALLOW, gatekeeper.check("Fleur").action());
        Files.writeString(dir.resolve("roster.json"), ROSTER.formatted("\"* 00:00-23:59:59\""));
        // The roster now puts the student in class, yet check still answers ALLOW from the cache;
        // only checkFresh skips the cache and sees DENY.
        assertEquals(Decision.Action.ALLOW, gatekeeper.check("Fleur").action());
        assertEquals(Decision.Action.DENY, gatekeeper.checkFresh("Fleur").action());

        settings.set("whitelist-enabled", "true");
        settings.set("whitelist", "Fleur");
        // With the local whitelist on and holding one other name, a guest that the API admits is
        // refused with the whitelist message, so the local list wins.
        Decision refused = gatekeeper.check("Gast");
        assertEquals(Decision.Action.DENY, refused.action());
        assertEquals("Je staat niet op de whitelist van deze server.", refused.message());
    }

    @Test
    void badTokenAlwaysDeniesAndOutageFollowsFailMode() {
        settings.set("api-token", "fout");
        settings.set("fail-mode", "allow");
        Decision bad = new Gatekeeper(settings, QUIET).check("Fleur");
        // A rejected token does not count as an outage: even with fail-mode allow, the join is
        // denied with a configuration message.
        assertEquals(Decision.Action.DENY, bad.action());
        assertTrue(bad.message().startsWith("De serverconfiguratie is ongeldig"));

        Gatekeeper gatekeeper = new Gatekeeper(settings, QUIET);
        api.stop();
        // With the server stopped, the same Gatekeeper follows fail-mode, and the next call picks
        // up the changed setting straight away.
        assertEquals(Decision.Action.ALLOW, gatekeeper.check("Fleur").action());
        settings.set("fail-mode", "deny");
        assertEquals(Decision.Action.DENY, gatekeeper.check("Fleur").action());
    }

    @Test
    void chatIsModeratedAndFailsByItsOwnMode() {
        Gatekeeper gatekeeper = new Gatekeeper(settings, QUIET);
        // Upper case still matches the lower-case blocked word.
        ChatDecision blocked = gatekeeper.moderateChat("Fleur", "jij SUKKEL");
        assertFalse(blocked.allowed());
        assertEquals("blocked", blocked.reason());
        ChatDecision reply = gatekeeper.moderateChat("Fleur", "wat is het huiswerk?");
        assertTrue(reply.allowed());
        assertEquals("Maak je huiswerk!", reply.reply());

        settings.set("api-token", "fout");
        settings.set("chat-fail-mode", "allow");
        // The auth reason shows that a bad token is reported as such and is not covered by
        // chat-fail-mode allow.
        assertEquals("auth", new Gatekeeper(settings, QUIET).moderateChat("Fleur", "hoi").reason());
        api.stop();
        assertTrue(gatekeeper.moderateChat("Fleur", "hoi").allowed());
        settings.set("chat-fail-mode", "deny");
        assertFalse(gatekeeper.moderateChat("Fleur", "hoi").allowed());
    }

    @Test
    void whitelistAndEventsReachTheApi() throws InterruptedException {
        Gatekeeper gatekeeper = new Gatekeeper(settings, QUIET);
        // Only the verified students appear, in roster order; the unverified student and the
        // guests are left out.
        assertEquals(List.of("Bram", "Fleur"), gatekeeper.fetchWhitelist());
        gatekeeper.reportEvent("guest");
        // The count is polled for up to 5 seconds (50 × 100 ms), because the event may reach the
        // server after reportEvent returns.
        for (int i = 0; i < 50 && api.events("guest") == 0; i++) Thread.sleep(100);
        assertEquals(1, api.events("guest"));
    }

    @Test
    void updateManifestIsFetchedAndItsJarDownloaded() throws Exception {
        Files.createDirectories(dir.resolve("downloads"));
        Files.writeString(dir.resolve("downloads/version-paper.json"),
                "{\"version\":\"1.10.0\",\"url\":\"gatekeeper-1.10.0.jar\",\"min_plugin\":\"1.2\",\"mandatory\":true}");
        Files.write(dir.resolve("downloads/gatekeeper-1.10.0.jar"), new byte[] {1, 2, 3});
        // updateManifestUrl("paper") has to point at downloads/version-paper.json on the server,
        // or fetch would fail.
        UpdateChecker checker = new UpdateChecker(settings.updateManifestUrl("paper"), "test");
        UpdateChecker.Info info = checker.fetch();
        assertTrue(info.isNewerThan("1.4.0") && info.mandatory);
        assertEquals("1.2", info.minPlugin);
        assertArrayEquals(new byte[] {1, 2, 3}, checker.download(info));
        // The server has no velocity manifest, so its non-2xx answer surfaces as an IOException
        // from fetch.
        assertThrows(IOException.class, () -> new UpdateChecker(settings.updateManifestUrl("velocity"), "test").fetch());
    }
}
