// Stand-in for the Paper/Bukkit API (not served here): only what Velvara Gatekeeper and the console server call.
package org.bukkit.event.player;

import java.util.UUID;

public final class AsyncPlayerPreLoginEvent {
    public enum Result { ALLOWED, KICK_OTHER }

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return kickMessage; }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
