/*
 * Keeps the plugin configuration in a Properties object backed by a UTF-8 file, alongside an
 * ordered table of known keys, defaults and instruction comments that the constructor builds. load
 * reads the file and fills in every known key that is missing. It rewrites the file only when
 * something was added or the file did not exist yet. save regenerates the whole text from the
 * table and then appends keys outside it. The typed accessors parse the stored strings on every
 * call, so a set is only persisted by a later save.
 */
package info.velvara.mc.common;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Properties-based key/value config, shared by all platforms.
 *
 * Missing keys are seeded with their built-in default and the file is rewritten with
 * every known key and its instruction comment.
 */
public final class Settings {
    /**
     * Also used as the fallback in apiUrl when props lack the key.
     */
    public static final String DEFAULT_API_URL = "https://rooster-gate.example";
    public static final String DEFAULT_KICK_MESSAGE = "Je hebt nu les. Spelen kan alleen tijdens je velvara.";
    public static final String DEFAULT_LINK_MESSAGE = "Koppel je schoolaccount om te spelen: ";

    /**
     * Written verbatim at the top of every save; because save rebuilds the text rather than
     * editing it, comments a user adds by hand are lost on the next save.
     */
    private static final String HEADER =
            "# ==========================================================================\n" +
            "#  Velvara Gatekeeper - configuratie\n" +
            "# ==========================================================================\n" +
            "#  Na wijzigen:\n" +
            "#    Paper:    /velvara reload\n" +
            "#    Velocity: proxy herstarten\n" +
            "#\n" +
            "#  Je api-token vind je op https://rooster-gate.example (dashboard > Minecraft\n" +
            "#  Server). Op Paper kun je hem ook zetten met: /velvara token <token>\n" +
            "#\n" +
            "#  Twijfel je? Laat de standaardwaarde staan.\n" +
            "# ==========================================================================\n";

    private final Path file;
    /**
     * Insertion order of this LinkedHashMap is the order keys appear in the saved file and in
     * keys().
     */
    private final Map<String, String> defaults = new LinkedHashMap<>(); // key -> built-in default
    private final Map<String, String> comments = new LinkedHashMap<>(); // key -> doc comment above it
    /**
     * Holds the values read from the file plus any set calls; get(key) falls back to defaults for
     * keys missing here.
     */
    private final Properties props = new Properties();

    public Settings(Path file) {
        this.file = file;
        // All known keys with their built-in default and instruction comment (in file order).
        add("api-url", DEFAULT_API_URL,
                "# Adres van de Velvara-API. Alleen aanpassen voor testomgevingen.");
        add("api-token", "",
                "# Token van jouw school (verplicht). Zonder token worden spelers geweigerd.\n"
                + "# Paper: /velvara token <token>");
        add("mode", "standalone",
                "# Alleen Paper. Hoe draait deze server?\n"
                + "#   standalone : losse Paper-server, controleert zelf het rooster\n"
                + "#   backend    : Paper achter een Velocity-proxy (de proxy controleert)\n"
                + "#   limbo      : wachtruimte voor niet-gekoppelde spelers, laat iedereen binnen");
        add("limbo-server", "",
                "# Alleen Velocity. Naam van de limbo-server (uit velocity.toml) waar\n"
                + "# niet-gekoppelde spelers de koppel-link zien. Leeg = ze worden met de\n"
                + "# link eruit gestuurd.");
        add("study-hall-server", "",
                "# Alleen Velocity. Naam van de studiezaal-server voor spelers die les\n"
                + "# hebben terwijl de studiezaal-modus aan staat. Leeg = weigeren.");
        // failDeny treats every value except allow (trimmed, any case) as deny, so a misspelled
        // mode fails closed.
        add("fail-mode", "deny",
                "# Wat te doen als rooster-gate.example onbereikbaar is?\n"
                + "#   deny  = veilig: spelers mogen niet naar binnen\n"
                + "#   allow = spelers mogen wel naar binnen");
        add("cache-seconds", "30",
                "# Hoelang een rooster-uitslag onthouden wordt (seconden). 0 = niet cachen.");
        add("recheck-seconds", "0",
                "# Elke hoeveel seconden online spelers opnieuw controleren en kicken als\n"
                + "# hun les begint. 0 = uit (alleen controle bij het inloggen).");
        add("kick-message", DEFAULT_KICK_MESSAGE,
                "# Fallback-bericht als de API geen bericht meestuurt.");
        add("link-message", DEFAULT_LINK_MESSAGE,
                "# Fallback-bericht voor niet-gekoppelde spelers.");
        add("whitelist-enabled", "false",
                "# Extra lokale whitelist bovenop de roostercontrole.\n"
                + "# Makkelijker via: /velvara whitelist on|off|add <speler>");
        add("whitelist", "",
                "# Komma-gescheiden namen op de lokale whitelist.\n"
                + "# Beheer liever met: /velvara whitelist add <speler>");
        // A multi-line value: escape writes line breaks as \n so Properties reads it back as one
        // value, and guestCommands splits it into lines again.
        add("guest-commands", "",
                "# Alleen Paper/Velocity. Fallback-nerf-commando's voor gasten als het\n"
                + "# dashboard ze niet meestuurt. E\u00e9n per regel; {player} = spelernaam.\n"
                + "# Voorbeeld: /lp user {player} parent set guest");
        add("chat-moderation", "true",
                "# In-game chat via de AI-moderator van rooster-gate.example laten lopen\n"
                + "# (dezelfde Mistral-pijp als de webchat). De plugin stuurt nooit een\n"
                + "# Mistral-sleutel mee, alleen het api-token.");
        add("chat-fail-mode", "deny",
                "# Wat te doen als de chatmoderatie onbereikbaar is?\n"
                + "#   deny  = chat tijdelijk uit (veilig, aanbevolen)\n"
                + "#   allow = chat zonder moderatie doorlaten");
        add("chat-block-message", "Je bericht is verwijderd door de AI-moderator.",
                "# Bericht dat een speler ziet als zijn chatbericht geblokkeerd wordt.");
        add("sync-native-whitelist", "true",
                "# Alleen Paper. Voeg eigen leerlingen automatisch toe aan de native\n"
                + "# whitelist. Er wordt NOOIT iets verwijderd of overschreven.");
        // whitelistSyncSeconds clamps this to at least 30.
        add("whitelist-sync-seconds", "300",
                "# Hoe vaak (seconden) de native whitelist gesynchroniseerd wordt.");
        add("update-check", "true",
                "# Dagelijks controleren op een nieuwe plugin-versie.");
        add("auto-update", "false",
                "# Alleen Paper. Nieuwe versie automatisch naar plugins/update/ downloaden\n"
                + "# (actief na de volgende herstart). false = alleen melden.");
        add("update-manifest-url", "",
                "# Overschrijf de update-manifest-URL. Leeg = api-url + /downloads.");
        add("debug", "false", "# Extra logregels voor het oplossen van problemen.");
    }

    /**
     * Re-adding a key would replace its default and comment but keep its first position, because
     * LinkedHashMap keeps the original insertion order.
     */
    private void add(String key, String def, String comment) {
        defaults.put(key, def);
        comments.put(key, comment);
    }

    public static Settings load(Path file) throws IOException {
        // The constructor only builds the key table; props stay empty until the file is read.
        Settings s = new Settings(file);
        if (Files.exists(file)) {
            // Read as UTF-8, the charset save() writes.
            try (Reader in = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                // Properties.load undoes the escapes written by escape(), so doubled backslashes
                // and \n sequences come back as single backslashes and real line breaks.
                s.props.load(in);
            }
        }
        // Seed any key that is missing with its built-in default.
        boolean changed = false;
        for (Map.Entry<String, String> e : s.defaults.entrySet()) {
            // This checks presence rather than content, so a key that is present but empty keeps
            // its empty value.
            if (!s.props.containsKey(e.getKey())) {
                s.props.setProperty(e.getKey(), e.getValue());
                changed = true;
            }
        }
        // Write the file when keys were added or it did not exist yet. Existing values are
        // preserved since their keys are already present.
        if (changed || !Files.exists(file)) {
            // When nothing was added and the file exists, nothing is written, so hand edits and
            // comments stay until some later save.
            s.save();
        }
        return s;
    }

    /** Write every known setting (with instruction comments) plus any unknown keys. */
    public synchronized void save() throws IOException {
        // getParent is null for a bare file name, and then there is no directory to create.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        StringBuilder sb = new StringBuilder(HEADER);
        List<String> written = new ArrayList<>();
        for (String key : defaults.keySet()) {
            String desc = comments.get(key);
            if (desc != null) {
                sb.append('\n').append(desc).append('\n');
            }
            // get(key) yields the stored value or the built-in default, so every known key is
            // written even when props lack it.
            sb.append(key).append('=').append(escape(get(key))).append('\n');
            // Records the keys written from the table, so the second loop writes only keys outside
            // it.
            written.add(key);
        }
        // Preserve values for keys we do not know about (no comment).
        for (String key : props.stringPropertyNames()) {
            // Keys outside the table are written without comments, in the order
            // stringPropertyNames returns them.
            if (!written.contains(key)) {
                sb.append(key).append('=').append(escape(props.getProperty(key))).append('\n');
            }
        }
        // synchronized keeps two saves from building and writing at the same time; Files.write
        // with default options creates the file or truncates it.
        Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        if (s == null) return "";
        // The backslash is doubled first so the escapes added next are not doubled again; e.g. a
        // value with a line break between a and b is stored as the text a\nb.
        return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    /** All known keys in file order. */
    public List<String> keys() {
        // Returns a copy, so callers can change it without touching the table.
        return new ArrayList<>(defaults.keySet());
    }

    /** Current value for a key (built-in default when not set in the file). */
    public String get(String key) {
        // Lookup order is the stored value, then the built-in default, then the empty string for
        // keys outside the table; the result is never null.
        return props.getProperty(key, defaults.getOrDefault(key, ""));
    }

    public String get(String key, String def) {
        // Unlike get(key), this skips the built-in table and uses only the caller's default when
        // props lack the key.
        String v = props.getProperty(key);
        return v == null ? def : v;
    }

    public void set(String key, String value) {
        // Properties rejects null values, so null is stored as the empty string; the file is not
        // written here.
        props.setProperty(key, value == null ? "" : value);
    }

    public int getInt(String key, int def) {
        try {
            // Trimmed before parsing, so ' 30 ' gives 30; text that is not a number, or one
            // outside int range, returns def.
            return Integer.parseInt(get(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBool(String key, boolean def) {
        // Accepts true/yes/1/on and false/no/0/off in any case with surrounding spaces; any other
        // text returns def.
        String v = get(key).trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("1") || v.equals("on")) return true;
        if (v.equals("false") || v.equals("no") || v.equals("0") || v.equals("off")) return false;
        return def;
    }

    public boolean debug() {
        return getBool("debug", false);
    }

    public String apiUrl() {
        return get("api-url", DEFAULT_API_URL);
    }

    public String apiToken() {
        return get("api-token");
    }

    public boolean failDeny() {
        // Only the word allow makes the gate fail open; deny, blank or misspelled values all
        // return true.
        return !get("fail-mode", "deny").trim().equalsIgnoreCase("allow");
    }

    public int cacheSeconds() {
        // Negative values clamp to 0, which DecisionCache treats as caching off; text that does
        // not parse gives 30.
        return Math.max(0, getInt("cache-seconds", 30));
    }

    public int recheckSeconds() {
        // Negative values clamp to 0, the value the key's comment calls off.
        return Math.max(0, getInt("recheck-seconds", 0));
    }

    public boolean whitelistEnabled() {
        return getBool("whitelist-enabled", false);
    }

    public boolean chatModeration() {
        return getBool("chat-moderation", true);
    }

    public boolean chatFailDeny() {
        return !get("chat-fail-mode", "deny").trim().equalsIgnoreCase("allow");
    }

    public String chatBlockMessage() {
        return get("chat-block-message", "Je bericht is verwijderd door de AI-moderator.");
    }

    public boolean syncNativeWhitelist() {
        return getBool("sync-native-whitelist", true);
    }

    public int whitelistSyncSeconds() {
        // Lower bound of 30: e.g. 10 in the file gives 30, and text that does not parse gives 300.
        return Math.max(30, getInt("whitelist-sync-seconds", 300));
    }

    /** Fallback-nerf-commando's voor gasten, een per regel ('\n'-gescheiden), lege regels genegeerd. */
    public List<String> guestCommands() {
        List<String> out = new ArrayList<>();
        // Splits on LF or CRLF; a value without line breaks gives one command, and an empty value
        // gives an empty list because its single blank part is skipped.
        for (String line : get("guest-commands").split("\\r?\\n")) {
            String t = line.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    public boolean updateCheckEnabled() {
        return getBool("update-check", true);
    }

    public boolean autoUpdate() {
        return getBool("auto-update", false);
    }

    /** Update-manifest-URL: handmatige override, anders …/downloads/version-<platform>.json. */
    public String updateManifestUrl(String platform) {
        // A non-blank override is returned unchanged. Otherwise trailing slashes are stripped from
        // apiUrl so exactly one slash precedes the path, e.g. a base ending in / with platform
        // paper ends in /downloads/version-paper.json.
        String custom = get("update-manifest-url").trim();
        if (!custom.isEmpty()) return custom;
        String base = apiUrl();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/downloads/version-" + platform + ".json";
    }

    /** Comma-separated lokale whitelist namen. */
    public List<String> whitelist() {
        List<String> out = new ArrayList<>();
        // Each name is trimmed, and blank parts from double or trailing commas are dropped;
        // duplicates are returned as stored.
        for (String part : get("whitelist").split(",")) {
            String n = part.trim();
            if (!n.isEmpty()) out.add(n);
        }
        return out;
    }

    /** Voeg een naam aan de lokale whitelist toe (hoofdletterongevoelig gededupt); schrijft niet naar het bestand. */
    public synchronized void addToWhitelist(String name) {
        // whitelist() builds a new list on each call, so it can be changed here and written back.
        List<String> list = whitelist();
        for (String existing : list) {
            // The match ignores case: adding steve while Steve is listed changes nothing and keeps
            // the stored spelling.
            if (existing.equalsIgnoreCase(name)) {
                return;
            }
        }
        list.add(name);
        setWhitelist(list);
    }

    /** Verwijder een naam uit de lokale whitelist; true als hij erop stond. Schrijft niet naar het bestand. */
    public synchronized boolean removeFromWhitelist(String name) {
        List<String> list = whitelist();
        // Removes every entry that matches regardless of case, not only the first; the stored
        // value is rewritten only when something was removed.
        boolean removed = list.removeIf(n -> n.equalsIgnoreCase(name));
        if (removed) {
            setWhitelist(list);
        }
        return removed;
    }

    /**
     * Names are joined with bare commas, so spaces left by hand edits disappear after the first
     * change made through this class.
     */
    private void setWhitelist(List<String> list) {
        set("whitelist", String.join(",", list));
    }

    public Path file() {
        return file;
    }
}
