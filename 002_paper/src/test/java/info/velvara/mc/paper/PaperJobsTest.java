/*
 * End-to-end tests for the Paper plugin. A PaperConsole server is started on a temporary root with
 * a config that points at a RoosterApi server, then driven with console lines such as join, chat,
 * as or tab, and the test waits for its printed output. Before each test the roster is written,
 * the API is started and System.out is redirected into a buffer; after each test both are stopped
 * and System.out is restored. roster() rewrites the file while everything runs, which is how tests
 * move a student into or out of class.
 */
package info.velvara.mc.paper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.PaperConsole;
import stubs.rooster.RoosterApi;

/** Every Paper job, run as an admin runs it: the plugin inside the console server stand-in, against the API stand-in. */
class PaperJobsTest {
    /**
     * This is like the shared roster but has no study_hall flag, and the first guest's command
     * starts with a slash that is stripped before the console runs it.
     */
    static final String ROSTER = """
            {"token": "t0k",
             "students": [
               {"username": "Bram", "email": "bram@school.example", "verified": true, "lessons": ["* 00:00-23:59:59"]},
               {"username": "Fleur", "email": "fleur@school.example", "verified": true, "lessons": [%s]},
               {"username": "Daan", "email": "daan@school.example", "verified": false, "lessons": []}],
             "guests": [{"username": "Gast", "policy": "nerf", "commands": "/effect give {player} slowness"},
                        {"username": "Gast2", "policy": "nerf"}],
             "blocked_words": ["sukkel"], "replies": {"huiswerk": "Maak je huiswerk!"}}
            """;

    @TempDir Path root;
    RoosterApi api;
    PaperConsole server;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream console = System.out;

    @BeforeEach
    void startApi() throws IOException {
        Files.createDirectories(root.resolve("api/downloads"));
        roster("");
        api = new RoosterApi(root.resolve("api/roster.json"), 0);
        api.start();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopAll() throws InterruptedException {
        if (server != null) server.stop();
        api.stop();
        System.setOut(console);
    }

    void roster(String fleurLessons) throws IOException {
        Files.writeString(root.resolve("api/roster.json"), ROSTER.formatted(fleurLessons));
    }

    Path config() {
        return root.resolve("plugins/VelvaraGatekeeper/config.properties");
    }

    void start(String... settings) throws Exception {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "api-url=" + api.baseUrl() + "\napi-token=t0k\nupdate-check=false\n"
                + String.join("\n", settings));
        server = new PaperConsole(root);
        server.start();
    }

    void run(String... lines) throws InterruptedException {
        for (String line : lines) server.handle(line);
    }

    String out() {
        return out.toString(StandardCharsets.UTF_8);
    }

    void await(String... texts) throws InterruptedException {
        for (String text : texts) {
            // Each text gets up to 400 × 50 ms = 20 seconds before the test fails with the full
            // output.
            for (int i = 0; i < 400 && !out().contains(text); i++) Thread.sleep(50);
            assertTrue(out().contains(text), "missing: " + text + "\n" + out());
        }
    }

    @Test
    void firstStartWritesTheConfigAndWarnsAboutTheToken() throws Exception {
        server = new PaperConsole(root);
        server.start();
        String written = Files.readString(config());
        // The seeded file keeps each comment directly above its key and writes defaults such as
        // debug=false.
        assertTrue(written.contains("# Fallback-bericht als de API geen bericht meestuurt.\nkick-message="));
        assertTrue(written.contains("\ndebug=false"));
        await("Geen api-token ingesteld", "Velvara Gatekeeper actief (mode=standalone", "versie 1.4.0).");
    }

    @Test
    void standaloneJoinsFollowTheRoster() throws Exception {
        start();
        run("join Fleur", "join Bram", "join Onbekend", "join Daan", "join Gast");
        await("Fleur joined the game", "[kick Bram] Je hebt les tot 23:59:59",
                "[kick Onbekend] Je Minecraft-account is nog niet gekoppeld", api.baseUrl() + "/link?",
                "[kick Daan] Bevestig eerst je e-mailadres", "Gast joined the game");
        for (int i = 0; i < 50 && api.events("join") + api.events("deny") + api.events("guest") < 5; i++) Thread.sleep(100);
        // The counts are polled for up to 5 seconds until they add up to five: two join, two deny
        // and one guest event.
        assertTrue(api.events("join") == 2 && api.events("deny") == 2 && api.events("guest") == 1, out());
    }

    @Test
    void limboLetsEveryoneInAndBackendOnlyKeepsTheLocalWhitelist() throws Exception {
        // mode=limbo admits even the in-class student. After switching to backend, the roster is
        // no longer checked and only the local whitelist matters; adding a name to it switches it
        // on.
        start("mode=limbo");
        run("join Bram");
        run("velvara set mode backend", "join Daan", "velvara whitelist add Daan", "join Onbekend");
        await("Bram joined the game", "Daan joined the game", "[kick Onbekend] Je staat niet op de whitelist");
    }

    @Test
    void guestsAreNerfedByTheConsole() throws Exception {
        // The Java "\\n" writes backslash-n into the file, which is read back as a line break, so
        // the fallback holds two commands.
        start("guest-commands=/say hallo {player}\\ngamemode adventure {player}");
        run("join Gast", "join Gast2");
        await("CONSOLE ran: effect give Gast slowness", "CONSOLE ran: say hallo Gast2", "CONSOLE ran: gamemode adventure Gast2");
    }

    @Test
    void chatIsModeratedUnlessBypassed() throws Exception {
        start();
        run("join Fleur", "join Gast bypass", "chat Fleur jij sukkel", "chat Fleur huiswerk?", "chat Gast sukkel");
        await("[to Fleur] Je bericht bevat een woord", "[to Gast] Maak je huiswerk!", "[to Fleur] <Gast> sukkel");
        assertFalse(out().contains("<Fleur> jij sukkel") || out().contains("[to Gast] Je bericht bevat"));
    }

    @Test
    void statusIsForAdminsOnly() throws Exception {
        start();
        // The console may run velvara and its setup, but a plain player asking for status is
        // refused.
        run("velvara", "velvara setup", "join Fleur", "as Fleur velvara status");
        await("[to CONSOLE] Velvara Gatekeeper 1.4.0", "api-token: ingesteld",
                "[to Fleur] Je hebt geen toestemming voor dit commando.");
    }

    @Test
    void tokenSetAndReloadSaveAndApply() throws Exception {
        start();
        // The token is saved and applied at once, an invalid mode value and an unknown option are
        // refused, and cache-seconds is stored.
        run("velvara token nieuw", "velvara set mode foo", "velvara set kleur rood", "velvara set cache-seconds 5");
        await("API-token ingesteld en actief.", "mode moet 'standalone', 'backend' of 'limbo' zijn.",
                "Onbekende optie: kleur", "Opgeslagen: cache-seconds = 5");
        assertTrue(Files.readString(config()).contains("\napi-token=nieuw\n"));
        // A hand edit of the file only takes effect after velvara reload, which status then shows
        // as mode limbo.
        Files.writeString(config(), Files.readString(config()).replace("mode=standalone", "mode=limbo"));
        run("velvara reload", "velvara status");
        await("Velvara Gatekeeper herladen.", "mode: limbo");
    }

    @Test
    void recheckKicksWhoIsInClassAndWhitelistCommandsWork() throws Exception {
        // cache-seconds=0 makes every recheck ask the API instead of reusing the answer from the
        // join.
        start("cache-seconds=0");
        // "op" joins the guest as an operator, which later lets it run whitelist on.
        run("join Fleur", "join Gast op");
        roster("\"* 00:00-23:59:59\"");
        run("velvara recheck Fleur");
        roster("");
        run("join Fleur");
        roster("\"* 00:00-23:59:59\"");
        // The full recheck covers both online players and kicks only the one who is now in class.
        run("velvara recheck");
        await("Fleur -> DENY (Je hebt les tot", "[kick Fleur]", "2 spelers gecontroleerd, 1 gekickt.");

        // add switches the whitelist on, so the next unlisted join is kicked; removing the last
        // name warns that it is on but empty; off and on report the player count, and sync starts
        // a sync with the API.
        run("velvara whitelist add Bram", "velvara whitelist", "join Fleur", "velvara whitelist remove Bram",
                "velvara whitelist off", "as Gast velvara whitelist on", "velvara whitelist sync");
        await("Whitelist (aan): Bram", "[kick Fleur] Je staat niet op de whitelist", "Whitelist staat AAN maar is leeg",
                "Whitelist uit (0 spelers).", "Whitelist aan (1 spelers).", "Syncen met");
    }

    @Test
    void recheckOfEveryoneLeavesTheServerFreeWhileTheApiIsSlow() throws Exception {
        // A bound socket that never replies makes every API call wait until its timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            start();
            // status has to be answered while the full recheck is still waiting, so the recheck
            // runs off the command thread and its summary has not appeared yet.
            run("join Fleur", "velvara set api-url http://127.0.0.1:" + silent.getLocalPort(), "velvara recheck", "velvara status");
            await("api-url: http://127.0.0.1:" + silent.getLocalPort());
            assertFalse(out().contains("spelers gecontroleerd"), out());
        }
    }

    @Test
    void updatesAreStagedOnCommandAndBySchedule() throws Exception {
        Files.writeString(root.resolve("api/downloads/version-paper.json"),
                "{\"version\":\"1.5.0\",\"url\":\"gatekeeper.jar\",\"mandatory\":true}");
        Files.write(root.resolve("api/downloads/gatekeeper.jar"), new byte[] {42});
        start("update-check=true");
        run("velvara update");
        await("Versie 1.5.0 ge\u00efnstalleerd.");
        Path staged = root.resolve("plugins/update/VelvaraGatekeeper-Paper-latest.jar");
        // Deleting the staged jar lets the scheduled check show that it stages the update again by
        // itself.
        Files.delete(staged);
        await("Nieuwe Velvara Gatekeeper-versie 1.5.0 beschikbaar (huidige 1.4.0)", "Update 1.5.0 klaargezet");
        assertTrue(Files.exists(staged));
        // An operator who joins is told about the newer version.
        run("join Fleur op");
        await("[to Fleur] Nieuwe Velvara Gatekeeper-versie 1.5.0 beschikbaar. Gebruik /velvara update.");
    }

    @Test
    void rechecksKickOnScheduleAndTheRosterFillsTheNativeWhitelist() throws Exception {
        // recheck-seconds=1 drives both the kick and the filling of the native whitelist with the
        // roster's students.
        start("recheck-seconds=1");
        run("join Fleur");
        roster("\"* 00:00-23:59:59\"");
        await("[kick Fleur] Je hebt les tot", "Added Bram to the whitelist", "Added Fleur to the whitelist");
    }

    @Test
    void tabCompletesSubcommandsOptionsAndValues() throws Exception {
        start();
        run("join Fleur", "tab velvara ", "tab velvara set ca", "tab velvara set mode b", "tab velvara whitelist add F");
        // A trailing newline pins a list with exactly one entry, so "ca" offers only cache-seconds
        // and "F" only the online player.
        await("Completions: status, token, set, recheck, reload, update, whitelist",
                "Completions: cache-seconds\n", "Completions: backend\n", "Completions: Fleur\n");
    }
}
