/*
 * Caches a Decision per player with an absolute expiry time. put stamps each entry with now plus
 * the TTL, and get returns it until that moment. Expired entries are evicted lazily, only when
 * read, invalidated or cleared.
 */
package info.velvara.mc.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe TTL cache of decisions, keyed by lowercase username. A TTL of 0
 * disables caching.
 */
public final class DecisionCache {
    private static final class Entry {
        final Decision decision;
        final long expiresAt;
        Entry(Decision decision, long expiresAt) { this.decision = decision; this.expiresAt = expiresAt; }
    }

    private final long ttlMillis;
    private final ConcurrentHashMap<String, Entry> map = new ConcurrentHashMap<>();

    public DecisionCache(int ttlSeconds) {
        // Negative TTLs clamp to 0, and multiplying by 1000L works in long so large second counts
        // cannot overflow int, e.g. 30 becomes 30000 ms.
        this.ttlMillis = Math.max(0, ttlSeconds) * 1000L;
    }

    private static String key(String username) {
        // Lowercasing makes Steve and steve share one entry, and every null username shares a
        // single key.
        return username == null ? "" : username.toLowerCase();
    }

    /** @return the cached decision, or null when missing or expired. */
    public Decision get(String username) {
        if (ttlMillis <= 0) return null; // caching disabled
        Entry entry = map.get(key(username));
        if (entry == null) return null;
        if (System.currentTimeMillis() >= entry.expiresAt) {
            // The two-argument remove deletes only this expired entry, so a fresh entry put by
            // another thread in the meantime is kept.
            map.remove(key(username), entry);
            return null;
        }
        return entry.decision;
    }

    public void put(String username, Decision decision) {
        if (ttlMillis <= 0 || decision == null) return;
        // Putting again for the same name replaces the old entry and restarts its expiry.
        map.put(key(username), new Entry(decision, System.currentTimeMillis() + ttlMillis));
    }

    public void invalidate(String username) {
        map.remove(key(username));
    }

    public void clear() {
        map.clear();
    }
}
