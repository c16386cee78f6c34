/*
 * End-to-end tests for the Velocity plugin. Each test starts one or more VelocityConsole proxies,
 * each in its own folder under a temporary root, feeds them console lines such as login or chat,
 * and checks what they print while they talk to a RoosterApi server. System.out is swapped for a
 * buffer before each test so await can poll everything printed; after each test every proxy and
 * the server are stopped and System.out is restored.
 */
package info.velvara.mc.velocity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.velvara.mc.common.GatekeeperApiTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.rooster.RoosterApi;
import stubs.velocity.VelocityConsole;

/** Every Velocity job, run as an admin runs it: the plugin inside the console proxy stand-in, against the API stand-in. */
class VelocityJobsTest {
    @TempDir Path root;
    RoosterApi api;
    /**
     * Every started proxy is kept here so stopAll can stop it even when an assertion fails.
     */
    final List<VelocityConsole> proxies = new ArrayList<>();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream console = System.out;

    @BeforeEach
    void startApi() throws IOException {
        Files.createDirectories(root.resolve("api/downloads"));
        roster("", false);
        api = new RoosterApi(root.resolve("api/roster.json"), 0);
        api.start();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopAll() {
        proxies.forEach(VelocityConsole::stop);
        api.stop();
        System.setOut(console);
    }

    void roster(String fleurLessons, boolean studyHall) throws IOException {
        // Besides the second student's lessons, the study_hall flag is switched by replacing its
        // literal false text in the shared roster.
        Files.writeString(root.resolve("api/roster.json"), GatekeeperApiTest.ROSTER.formatted(fleurLessons)
                .replace("\"study_hall\": false", "\"study_hall\": " + studyHall));
    }

    VelocityConsole proxy(String folder, String servers, String... settings) throws Exception {
        Path config = root.resolve(folder).resolve("plugins/velvara-gatekeeper/config.properties");
        Files.createDirectories(config.getParent());
        // Every proxy gets the server URL and the token, with update checks off; the update test
        // relies on a later update-check=true line in the extra settings taking effect.
        Files.writeString(config, "api-url=" + api.baseUrl() + "\napi-token=t0k\nupdate-check=false\n"
                + String.join("\n", settings));
        // servers is a space-separated list of backend names, so "lobby limbo studiezaal" gives
        // three.
        return started(new VelocityConsole(root.resolve(folder), servers.split(" ")));
    }

    VelocityConsole started(VelocityConsole proxy) throws Exception {
        proxies.add(proxy);
        proxy.start();
        return proxy;
    }

    void run(VelocityConsole proxy, String... lines) {
        for (String line : lines) proxy.handle(line);
    }

    String out() {
        return out.toString(StandardCharsets.UTF_8);
    }

    void await(String... texts) throws InterruptedException {
        for (String text : texts) {
            // Each text gets up to 500 × 50 ms = 25 seconds; on failure the message includes all
            // output so far.
            for (int i = 0; i < 500 && !out().contains(text); i++) Thread.sleep(50);
            assertTrue(out().contains(text), "missing: " + text + "\n" + out());
        }
    }

    @Test
    void firstStartWritesTheConfigAndAsksForTheToken() throws Exception {
        started(new VelocityConsole(root, "lobby"));
        Path config = root.resolve("plugins/velvara-gatekeeper/config.properties");
        // A first start without a config writes one, including keys left empty such as
        // study-hall-server.
        assertTrue(Files.readString(config).contains("\nstudy-hall-server=\n"));
        await("nog geen api-token ingesteld", "1. Vraag je token aan", "3. Herstart de proxy.");
        // Filling in the token and starting a second proxy on the same folder shows that the
        // config is read again at start.
        Files.writeString(config, Files.readString(config).replace("api-token=", "api-token=t0k"));
        started(new VelocityConsole(root, "lobby"));
        await("Velvara Gatekeeper actief (versie 1.4.0, API: https://rooster-gate.example).");
    }

    @Test
    void loginsAreGatedByTheRoster() throws Exception {
        run(proxy("p", "lobby"), "login Bram", "login Daan", "login Fleur");
        await("[refused Bram] Je hebt les tot 23:59:59", "[refused Daan] Bevestig eerst je e-mailadres",
                "Fleur connected to lobby");
        // Events are polled until three arrive: one join for the admitted student and one deny
        // each for the in-class student and the unverified one.
        for (int i = 0; i < 50 && api.events("deny") + api.events("join") < 3; i++) Thread.sleep(100);
        assertTrue(api.events("join") == 1 && api.events("deny") == 2, out());
    }

    @Test
    void unlinkedAndInClassPlayersAreSentToTheirServers() throws Exception {
        // With study_hall on, the in-class student is sent to the configured study-hall server
        // instead of being refused, and the unlinked player goes to limbo along with the link.
        roster("", true);
        run(proxy("p", "lobby limbo studiezaal", "limbo-server=limbo", "study-hall-server=studiezaal"),
                "login Onbekend", "login Bram");
        await("Onbekend connected to limbo", "[to Onbekend] Je Minecraft-account is nog niet gekoppeld",
                "Open: " + api.baseUrl() + "/link?", "Bram connected to studiezaal", "[to Bram] Je hebt les tot");
    }

    @Test
    void withoutThoseServersTheyAreRefused() throws Exception {
        roster("", true);
        // The settings are the same but only lobby exists, so both players are refused and the
        // link is offered as clickable text.
        run(proxy("p", "lobby", "limbo-server=limbo", "study-hall-server=studiezaal"), "login Onbekend", "login Bram");
        await("[refused Onbekend] Je Minecraft-account is nog niet gekoppeld", "[klik: " + api.baseUrl() + "/link?",
                "[refused Bram] Je hebt les tot");
    }

    @Test
    void guestsAreNerfedThroughTheProxyConsole() throws Exception {
        // The first guest runs the command from the API with its name filled in; the second has
        // none and falls back to guest-commands, whose leading slash is dropped before the console
        // runs it.
        run(proxy("p", "lobby", "guest-commands=/say hallo {player}"), "login Gast", "login Gast2");
        await("CONSOLE ran: effect give Gast slowness", "CONSOLE ran: say hallo Gast2");
        for (int i = 0; i < 50 && api.events("guest") < 2; i++) Thread.sleep(100);
        assertTrue(api.events("guest") == 2, out());
    }

    @Test
    void chatIsModeratedUnlessBypassed() throws Exception {
        run(proxy("p", "lobby"), "login Fleur", "login Gast bypass", "chat Fleur jij sukkel", "chat Fleur huiswerk?",
                "chat Gast sukkel");
        await("[to Fleur] Je bericht bevat een woord", "[to Gast] Maak je huiswerk!", "[to Fleur] <Gast> sukkel");
        // The blocked line must never be delivered, and the player logged in with bypass must
        // never be warned.
        assertFalse(out().contains("<Fleur> jij sukkel") || out().contains("[to Gast] Je bericht bevat"));
    }

    @Test
    void recheckDisconnectsWhoIsInClass() throws Exception {
        // recheck-seconds=1 lets the background recheck see the roster change within the await
        // window.
        run(proxy("p", "lobby", "recheck-seconds=1"), "login Fleur");
        roster("\"* 00:00-23:59:59\"", false);
        await("[disconnect Fleur] Je hebt les tot");
    }

    @Test
    void updateCheckLogsNewerTooOldOrUpToDate() throws Exception {
        // One manifest per proxy: 1.5.0 is newer than 1.4.0; 1.4.0 with min_plugin 1.4.1 makes the
        // running version too old; "1.4" compares equal to 1.4.0 and so counts as up to date. The
        // relative v.jar resolves next to the manifest under downloads/.
        String[] manifests = {"{\"version\":\"1.5.0\",\"url\":\"v.jar\"}",
                "{\"version\":\"1.4.0\",\"min_plugin\":\"1.4.1\",\"url\":\"v.jar\"}", "{\"version\":\"1.4\"}"};
        for (int i = 0; i < manifests.length; i++) {
            Files.writeString(root.resolve("api/downloads/m" + i + ".json"), manifests[i]);
            proxy("p" + i, "lobby", "update-check=true", "update-manifest-url=" + api.baseUrl() + "/downloads/m" + i + ".json");
        }
        await("Nieuwe Velvara Gatekeeper-versie 1.5.0 beschikbaar (huidige 1.4.0). Download: " + api.baseUrl() + "/downloads/v.jar",
                "Deze plugin-versie (1.4.0) is te oud; minimaal 1.4.1 vereist.", "Velvara Gatekeeper is up-to-date (1.4.0).");
    }
}
