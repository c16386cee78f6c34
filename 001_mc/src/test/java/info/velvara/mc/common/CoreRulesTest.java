/*
 * Unit tests for rules that need no server: numeric version ordering, how join decisions fail
 * closed, the TTL of the decision cache, and how Settings seeds, saves, reloads and falls back on
 * unreadable values. Each Settings test works on a fresh config file in a JUnit temporary
 * directory.
 */
package info.velvara.mc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRulesTest {

    @Test
    void versionsCompareByNumericParts() {
        // A missing part counts as 0, and 4 < 10 is compared as numbers even though "4" > "10" as
        // text.
        assertEquals(0, UpdateChecker.compareVersions("1.4", "1.4.0"));
        assertTrue(UpdateChecker.compareVersions("1.4.0", "1.10.0") < 0);
        UpdateChecker.Info info = new UpdateChecker.Info();
        info.version = "1.4.1";
        assertTrue(info.isNewerThan("1.4.0"));
        assertFalse(info.isNewerThan("1.4.1"));
    }

    @Test
    void decisionsFailClosed() {
        assertEquals(Decision.Action.ALLOW, Decision.fromAction(" allow ", null, null, "a", null).action());
        // A null action gives UNKNOWN, which counts as denied, so an unreadable answer keeps the
        // player out.
        Decision unknown = Decision.fromAction(null, null, null, "a", null);
        assertEquals(Decision.Action.UNKNOWN, unknown.action());
        assertTrue(unknown.denied());
        assertTrue(Decision.fromAction("study_hall", null, null, "a", null).allowed());
        Decision link = Decision.fromAction("need_link", null, null, "a", null);
        // need_link is neither allowed nor denied, so callers have to handle it as a case of its
        // own.
        assertFalse(link.allowed() || link.denied());
    }

    @Test
    void cacheHonoursTtl() throws InterruptedException {
        Decision allow = new Decision(Decision.Action.ALLOW, null, null, "Bram", null);
        // A TTL of 0 turns the cache off: get returns nothing after put.
        DecisionCache off = new DecisionCache(0);
        off.put("Bram", allow);
        assertNull(off.get("Bram"));

        DecisionCache cache = new DecisionCache(1);
        cache.put("Bram", allow);
        // The entry is stored under one capitalisation and read under another, so cache keys
        // ignore case.
        assertEquals(allow, cache.get("bram"));
        // 1.1 seconds goes past the 1-second TTL with some margin.
        Thread.sleep(1100);
        assertNull(cache.get("Bram"));
    }

    @Test
    void missingConfigIsSeededWithEveryKeyAndComment(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.properties");
        Settings settings = Settings.load(file);
        String text = Files.readString(file);
        // Each key has to start its own line, so the seeded file holds every key, not only the
        // ones that were set.
        for (String key : settings.keys()) assertTrue(text.contains("\n" + key + "="), key);
        assertTrue(text.contains("# Fallback-bericht als de API geen bericht meestuurt."));
        assertEquals(Settings.DEFAULT_KICK_MESSAGE, settings.get("kick-message"));
    }

    @Test
    void multiLineAndAccentedValuesSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.properties");
        Settings settings = Settings.load(file);
        // The CRLF and the blank line both disappear after reloading: guestCommands splits on line
        // breaks, drops empty entries and keeps the leading slash.
        settings.set("guest-commands", "/effect give {player} slowness\r\n\ngamemode adventure {player}");
        settings.set("kick-message", "E\u00e9n les, caf\u00e9");
        settings.save();
        Settings loaded = Settings.load(file);
        assertEquals(List.of("/effect give {player} slowness", "gamemode adventure {player}"), loaded.guestCommands());
        assertEquals("E\u00e9n les, caf\u00e9", loaded.get("kick-message"));
    }

    @Test
    void unreadableNumbersAndFlagsFallBack(@TempDir Path dir) throws Exception {
        Settings settings = Settings.load(dir.resolve("config.properties"));
        // "30s" is not a number, so cacheSeconds falls back to its own default of 30, and getInt
        // falls back to the 7 passed in.
        settings.set("cache-seconds", "30s");
        // "misschien" falls back to the given true, while " OFF " is read trimmed and without
        // regard to case, which turns update checks off.
        settings.set("debug", "misschien");
        settings.set("update-check", " OFF ");
        assertEquals(30, settings.cacheSeconds());
        assertEquals(7, settings.getInt("cache-seconds", 7));
        assertTrue(settings.getBool("debug", true));
        assertFalse(settings.updateCheckEnabled());
    }
}
