/*
 * Immutable result of one chat-moderation call: whether the message may pass, plus optional
 * message, reason and reply strings. The gatekeeper also builds these itself for fallbacks, with
 * reason "auth" or "unavailable".
 */
package info.velvara.mc.common;

/** Result of an AI chat-moderation check. */
public final class ChatDecision {
    private final boolean allowed;
    private final String message;
    private final String reason;
    private final String reply;

    public ChatDecision(boolean allowed, String message, String reason, String reply) {
        this.allowed = allowed;
        this.message = message;
        this.reason = reason;
        this.reply = reply;
    }

    public boolean allowed() { return allowed; }
    public String message() { return message; }
    public String reason() { return reason; }
    public String reply() { return reply; }

    @Override
    public String toString() {
        // Shows only ALLOW or BLOCK and the reason, and omits the reason part when it is null,
        // e.g. ChatDecision{BLOCK, reason='auth'}.
        return "ChatDecision{" + (allowed ? "ALLOW" : "BLOCK")
                + (reason == null ? "" : ", reason='" + reason + "'") + '}';
    }
}
