package info.velvara.mc.common;

import java.util.Collections;
import java.util.List;

/**
 * Shared dispatcher for one gatekeeper deployment. Holds settings + API client + cache and
 * exposes the whitelist gate and {@link #check(String)}.
 */
public final class Gatekeeper {
    private final Settings settings;
    private final Log log;
    private final GatekeeperClient client;
    private final DecisionCache cache;

    public Gatekeeper(Settings settings, Log log) {
        this.settings = settings;
        this.log = log;
        this.client = new GatekeeperClient(settings.apiUrl(), settings.apiToken(), "Velvara-Gatekeeper/1.0.0");
        // The TTL is fixed here. A later change to cache-seconds takes effect only in a new
        // Gatekeeper.
        this.cache = new DecisionCache(settings.cacheSeconds());
    }

    public Settings settings() { return settings; }

    /** Lokale whitelist-controle; altijd true als de lokale whitelist uit staat. */
    public boolean whitelisted(String username) {
        if (!settings.whitelistEnabled()) return true;
        for (String name : settings.whitelist()) {
            // Names compare case-insensitively, and a null username matches no entry.
            if (name.equalsIgnoreCase(username)) return true;
        }
        return false;
    }

    /**
     * Resolve a join decision. Order: local whitelist -> cache -> API (fail-safe).
     */
    public Decision check(String username) {
        // The whitelist check runs before the cache, so removing a player from the whitelist takes
        // effect at once, even over a cached ALLOW.
        if (!whitelisted(username)) {
            log.debug(settings, "not whitelisted: " + username);
            return new Decision(Decision.Action.DENY,
                    "Je staat niet op de whitelist van deze server.", null, username, null);
        }

        Decision cached = cache.get(username);
        if (cached != null) {
            log.debug(settings, "cache hit for " + username + ": " + cached.action());
            return cached;
        }

        Decision decision;
        try {
            decision = client.check(username);
            // Only real API answers are cached. Fallback decisions from errors are never cached,
            // so the next join retries the API.
            cache.put(username, decision);
            log.debug(settings, username + " -> " + decision);
            return decision;
        } catch (GatekeeperClient.ApiException e) {
            // 401/403 = token ongeldig of ingetrokken: altijd weigeren, los van fail-mode.
            // Overige HTTP-fouten volgen fail-mode.
            if (e.status() == 401 || e.status() == 403) {
                log.warn("Gatekeeper: API-token ongeldig of ingetrokken (HTTP " + e.status()
                        + "). Spelers worden geweigerd.");
                return new Decision(Decision.Action.DENY,
                        "De serverconfiguratie is ongeldig. Neem contact op met de beheerder.",
                        null, username, null);
            }
            log.warn("Gatekeeper: API-fout HTTP " + e.status() + ": " + e.body());
            return fail(username);
        } catch (Exception e) {
            log.warn("Gatekeeper: kon " + settings.apiUrl() + " niet bereiken: " + e.getMessage());
            return fail(username);
        }
    }

    /** check() na het wissen van de cache-entry (bv. /velvara check). */
    public Decision checkFresh(String username) {
        cache.invalidate(username);
        return check(username);
    }

    /** Drop a cached decision. */
    public void invalidate(String username) {
        cache.invalidate(username);
    }

    /**
     * AI chat moderation via the API. 401/403 blocks chat; other errors follow
     * chat-fail-mode.
     */
    public ChatDecision moderateChat(String username, String message) {
        try {
            return client.moderateChat(username, message);
        } catch (GatekeeperClient.ApiException e) {
            if (e.status() == 401 || e.status() == 403) {
                log.warn("Chatmoderatie: API-token ongeldig of ingetrokken (HTTP " + e.status()
                        + "). Chat wordt geblokkeerd.");
                return new ChatDecision(false, "De serverconfiguratie is ongeldig. Neem contact op met de beheerder.", "auth", null);
            }
            log.warn("Chatmoderatie: API-fout HTTP " + e.status() + ": " + e.body());
            return chatFail();
        } catch (Exception e) {
            log.warn("Chatmoderatie: kon " + settings.apiUrl() + " niet bereiken: " + e.getMessage());
            return chatFail();
        }
    }

    private ChatDecision chatFail() {
        // Both outcomes carry the reason "unavailable". Only the blocking one gives the player a
        // message.
        if (settings.chatFailDeny()) {
            return new ChatDecision(false, "Chat is tijdelijk uitgeschakeld: de AI-moderatie is niet bereikbaar.", "unavailable", null);
        }
        return new ChatDecision(true, null, "unavailable", null);
    }

    /**
     * Namenlijst voor de native whitelist-sync. Exceptions worden afgevangen: lege lijst bij
     * een fout.
     */
    public List<String> fetchWhitelist() {
        try {
            return client.fetchWhitelist();
        } catch (Exception e) {
            log.warn("Whitelist ophalen mislukt: " + e.getMessage());
            // Callers get the same empty list for a failed fetch as for an empty whitelist.
            return Collections.emptyList();
        }
    }

    /** Fire-and-forget event report; errors are ignored. */
    public void reportEvent(final String type) {
        // Runs on a daemon thread so the caller never blocks.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { client.reportEvent(type); } catch (Exception ignored) {}
            }
        }, "velvara-gatekeeper-event");
        // A daemon thread does not keep the JVM alive, so a report still pending at shutdown may
        // be lost.
        t.setDaemon(true);
        t.start();
    }

    private Decision fail(String username) {
        // Fail-mode is reached only for unreachable hosts and non-auth HTTP errors. Auth errors
        // always deny before this point.
        if (settings.failDeny()) {
            return new Decision(Decision.Action.DENY,
                    "Kan je rooster nu niet controleren. Probeer het later opnieuw.", null, username, null);
        }
        return new Decision(Decision.Action.ALLOW, "Roostercontrole tijdelijk niet beschikbaar.", null, username, null);
    }
}
