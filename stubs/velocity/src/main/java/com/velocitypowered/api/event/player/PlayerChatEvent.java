// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {
    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public String getMessage() { return message; }
    @Override public ChatResult getResult() { return result; }
    @Override public void setResult(ChatResult result) { this.result = result; }

    /**
     * Allow or deny only; Velocity's ChatResult can also replace the message, which this stub
     * cannot do.
     */
    public static final class ChatResult implements Result {
        private final boolean allowed;

        private ChatResult(boolean allowed) { this.allowed = allowed; }

        public static ChatResult allowed() { return new ChatResult(true); }
        public static ChatResult denied() { return new ChatResult(false); }

        @Override public boolean isAllowed() { return allowed; }
    }
}
