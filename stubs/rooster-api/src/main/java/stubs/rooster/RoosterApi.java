// Stand-in for the school's rooster-gate schedule API (the real one cannot be reached here): answers
// the plugin's protocol from a roster file. Its chat check is a plain word list, not an AI.
package stubs.rooster;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage: RoosterApi PORT ROSTER.json. The roster file is read anew for every request; files in the
 * downloads/ folder beside it are served under /downloads/ without a token.
 */
public final class RoosterApi {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path rosterFile;
    private final HttpServer server;
    private final Map<String, Integer> events = new ConcurrentHashMap<>();
    private final Map<String, String> linkTokens = new ConcurrentHashMap<>();

    public RoosterApi(Path rosterFile, int port) throws IOException {
        this.rosterFile = rosterFile.toAbsolutePath();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        RoosterApi api = new RoosterApi(Path.of(args[1]), Integer.parseInt(args[0]));
        api.start();
        System.out.println("rooster-api stand-in on " + api.baseUrl() + " with " + args[1]);
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** How often an event type was reported. */
    public int events(String type) { return events.getOrDefault(type, 0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            JsonObject roster = JsonParser.parseString(Files.readString(rosterFile)).getAsJsonObject();
            if (path.startsWith("/downloads/")) {
                Path dir = rosterFile.getParent().resolve("downloads");
                Path file = dir.resolve(path.substring("/downloads/".length())).normalize();
                boolean found = file.startsWith(dir) && Files.isRegularFile(file);
                System.out.println("GET " + path + " -> " + (found ? 200 : 404));
                send(ex, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
                return;
            }
            if (!("Bearer " + roster.get("token").getAsString()).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = Map.of("error", "ongeldig of ontbrekend api-token");
            } else if (path.equals("/api/minecraft/check")) {
                answer = check(roster, query(ex, "username"), "http://" + ex.getRequestHeaders().getFirst("Host"));
            } else if (path.equals("/api/minecraft/chat")) {
                answer = chat(roster, field(ex, "message"));
            } else if (path.equals("/api/minecraft/whitelist")) {
                List<String> names = new ArrayList<>();
                for (JsonElement s : roster.getAsJsonArray("students")) {
                    if (s.getAsJsonObject().get("verified").getAsBoolean()) names.add(text(s.getAsJsonObject(), "username"));
                }
                answer = Map.of("usernames", names);
            } else if (path.equals("/api/minecraft/events")) {
                String type = field(ex, "type");
                System.out.println("event " + type + ": " + events.merge(type, 1, Integer::sum));
                status = 204;
                answer = null;
            } else {
                status = 404;
                answer = Map.of("error", "onbekend pad");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = Map.of("error", String.valueOf(e.getMessage()));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status
                + (answer == null ? "" : " " + GSON.toJson(answer)));
        if (answer != null) ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, answer == null ? null : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> check(JsonObject roster, String name, String baseUrl) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("username", name);
        JsonObject guest = find(roster, "guests", name);
        JsonObject student = find(roster, "students", name);
        if (guest != null) {
            out.put("action", "allow");
            out.put("message", "Welkom, gast!");
            out.put("guest", true);
            out.put("guest_policy", text(guest, "policy"));
            out.put("guest_commands", text(guest, "commands"));
        } else if (student == null) {
            out.put("action", "need_link");
            out.put("message", "Je Minecraft-account is nog niet gekoppeld aan je schoolaccount.");
            out.put("url", baseUrl + "/link?token="
                    + linkTokens.computeIfAbsent(name.toLowerCase(), k -> UUID.randomUUID().toString().replace("-", "")));
        } else {
            out.put("email", text(student, "email"));
            LocalTime until = lessonUntil(student);
            if (!student.get("verified").getAsBoolean()) {
                out.put("action", "verify_email");
                out.put("message", "Bevestig eerst je e-mailadres " + text(student, "email") + ".");
            } else if (until != null && roster.has("study_hall") && roster.get("study_hall").getAsBoolean()) {
                out.put("action", "study_hall");
                out.put("message", "Je hebt les tot " + until + "; je gaat naar de studiezaal.");
            } else if (until != null) {
                out.put("action", "deny");
                out.put("message", "Je hebt les tot " + until + ". Daarna kun je weer spelen.");
            } else {
                out.put("action", "allow");
                out.put("message", "Veel plezier!");
            }
        }
        return out;
    }

    private static Map<String, Object> chat(JsonObject roster, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        String lower = message.toLowerCase();
        for (JsonElement word : roster.getAsJsonArray("blocked_words")) {
            if (lower.contains(word.getAsString().toLowerCase())) {
                out.put("allowed", false);
                out.put("reason", "blocked");
                out.put("message", "Je bericht bevat een woord dat hier niet mag.");
                return out;
            }
        }
        out.put("allowed", true);
        for (Map.Entry<String, JsonElement> reply : roster.getAsJsonObject("replies").entrySet()) {
            if (lower.contains(reply.getKey().toLowerCase())) {
                out.put("reply", reply.getValue().getAsString());
                break;
            }
        }
        return out;
    }

    /** End of the lesson going on now ("MON 08:30-15:00", "*" for every day), or null. */
    private static LocalTime lessonUntil(JsonObject student) {
        LocalDateTime now = LocalDateTime.now();
        String today = now.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase();
        for (JsonElement lesson : student.getAsJsonArray("lessons")) {
            String[] parts = lesson.getAsString().trim().split("\\s+");
            String[] range = parts[1].split("-");
            LocalTime start = LocalTime.parse(range[0]);
            LocalTime end = LocalTime.parse(range[1]);
            if ((parts[0].equals("*") || parts[0].equalsIgnoreCase(today))
                    && !now.toLocalTime().isBefore(start) && now.toLocalTime().isBefore(end)) {
                return end;
            }
        }
        return null;
    }

    private static JsonObject find(JsonObject roster, String list, String name) {
        if (!roster.has(list)) return null;
        for (JsonElement e : roster.getAsJsonArray(list)) {
            if (text(e.getAsJsonObject(), "username").equalsIgnoreCase(name)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("parameter " + key + " ontbreekt");
    }

    /** One text field of the JSON request body. */
    private static String field(HttpExchange ex, String key) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get(key).getAsString();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
