/*
 * Wraps the rooster-gate HTTP API in four calls: the join check, chat moderation, the whitelist
 * download and event reports. Each public call builds a path and hands it to send, which adds the
 * bearer token and headers, issues a GET or a POST and parses the JSON object; str and bool then
 * read optional fields from that object. The base URL, token and User-Agent are fixed at
 * construction, and one HttpClient instance is reused for every call.
 */
package info.velvara.mc.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP client for the rooster-gate API. Every call carries the api-token as a Bearer token and
 * the given User-Agent; an answer that is not 2xx is thrown as {@link ApiException}.
 */
public final class GatekeeperClient {
    private static final Gson GSON = new Gson();

    /** A non-2xx answer from the API. */
    public static final class ApiException extends IOException {
        /**
         * The HTTP status and the raw response body are kept so a caller can act on the exact
         * status and on any error text the server sent.
         */
        private final int status;
        private final String body;

        public ApiException(int status, String body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }

        public int status() { return status; }
        public String body() { return body; }
    }

    private final String baseUrl;
    private final String apiToken;
    private final String userAgent;
    /**
     * Connecting may take at most 5 seconds, and send gives each request a 10-second overall
     * limit. Redirects are not followed, which is the HttpClient default, so a 3xx answer becomes
     * an ApiException.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    public GatekeeperClient(String apiUrl, String apiToken, String userAgent) {
        String base = apiUrl == null ? "" : apiUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.baseUrl = base;
        this.apiToken = apiToken == null ? "" : apiToken;
        this.userAgent = userAgent;
    }

    /** GET /api/minecraft/check: the join decision for one player. */
    public Decision check(String username) throws IOException, InterruptedException {
        // The username is URL-encoded as UTF-8, so a space becomes + and a character such as &
        // cannot break the query.
        JsonObject o = send("/api/minecraft/check?username="
                + URLEncoder.encode(username, StandardCharsets.UTF_8), null);
        // Fields that are absent or JSON null arrive as null and a missing guest flag as false;
        // turning the action text into a decision is left to Decision.fromAction.
        return Decision.fromAction(str(o, "action"), str(o, "message"), str(o, "url"), str(o, "username"),
                str(o, "email"), bool(o, "guest"), str(o, "guest_policy"), str(o, "guest_commands"));
    }

    /** POST /api/minecraft/chat: the moderation verdict for one chat line. */
    public ChatDecision moderateChat(String username, String message) throws IOException, InterruptedException {
        JsonObject o = send("/api/minecraft/chat", Map.of("username", username, "message", message));
        return new ChatDecision(bool(o, "allowed"), str(o, "message"), str(o, "reason"), str(o, "reply"));
    }

    /** GET /api/minecraft/whitelist: the usernames for the native whitelist. */
    public List<String> fetchWhitelist() throws IOException, InterruptedException {
        List<String> names = new ArrayList<>();
        // A missing usernames field, or one that is not an array, gives an empty list instead of
        // an error.
        JsonElement list = send("/api/minecraft/whitelist", null).get("usernames");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) names.add(e.getAsString());
        }
        return names;
    }

    /** POST /api/minecraft/events: report one event (join, deny, guest). */
    public void reportEvent(String type) throws IOException, InterruptedException {
        // The response body is ignored; only a non-2xx status reaches the caller, as an
        // ApiException.
        send("/api/minecraft/events", Map.of("type", type));
    }

    /** GET without a body, POST with one. */
    private JsonObject send(String path, Object body) throws IOException, InterruptedException {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + apiToken)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json");
        if (body == null) {
            req.GET();
        } else {
            req.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        }
        HttpResponse<String> res = http.send(req.build(), HttpResponse.BodyHandlers.ofString());
        // Integer division groups statuses by their hundreds: 204 / 100 = 2 passes, while 301 /
        // 100 = 3 and 401 / 100 = 4 are thrown together with their body.
        if (res.statusCode() / 100 != 2) throw new ApiException(res.statusCode(), res.body());
        // A blank body, or one that Gson reads as JSON null, becomes an empty object, so str and
        // bool then return null and false instead of failing.
        JsonObject o = res.body().isBlank() ? null : GSON.fromJson(res.body(), JsonObject.class);
        return o == null ? new JsonObject() : o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // getAsString also renders a JSON number as text, so "5" and 5 read the same.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing and null both count as false, so an answer without "allowed" is treated as not
        // allowed.
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
