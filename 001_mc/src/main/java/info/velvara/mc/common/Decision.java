package info.velvara.mc.common;

/**
 * A gatekeeper decision for one player: the action, a message, and a link url.
 *
 * Built either directly or from an action string
 * via {@link #fromAction(String, String, String, String, String)}.
 */
public final class Decision {
    public enum Action { ALLOW, DENY, NEED_LINK, VERIFY_EMAIL, STUDY_HALL, UNKNOWN }

    private final Action action;
    private final String message;
    private final String url;
    private final String username;
    private final String email;
    private final boolean guest;
    private final String guestPolicy;
    private final String guestCommands;

    public Decision(Action action, String message, String url, String username, String email) {
        this(action, message, url, username, email, false, null, null);
    }

    public Decision(Action action, String message, String url, String username, String email,
                    boolean guest, String guestPolicy, String guestCommands) {
        // A null action becomes UNKNOWN, which denied() treats as a denial, so a missing action
        // never lets a player in.
        this.action = action == null ? Action.UNKNOWN : action;
        this.message = message;
        // Every stored url passes through here. For example, .../link?token=abc becomes
        // .../link?abc, and other urls are kept as given.
        this.url = shortenLinkUrl(url);
        this.username = username;
        this.email = email;
        this.guest = guest;
        this.guestPolicy = guestPolicy;
        this.guestCommands = guestCommands;
    }

    /** Rewrites link?token= to link? in the url. */
    private static String shortenLinkUrl(String url) {
        if (url == null) return null;
        return url.replace("/link?token=", "/link?");
    }

    /** Map the API action string to a Decision; unknown -> UNKNOWN. */
    public static Decision fromAction(String raw, String message, String url, String username, String email) {
        return fromAction(raw, message, url, username, email, false, null, null);
    }

    public static Decision fromAction(String raw, String message, String url, String username,
                                      String email, boolean guest, String guestPolicy, String guestCommands) {
        Action action;
        try {
            // String.valueOf turns a null raw into "null", which valueOf rejects like any unknown
            // name, so the catch yields UNKNOWN. Case and surrounding spaces are ignored, so "
            // allow " maps to ALLOW.
            action = Action.valueOf(String.valueOf(raw).trim().toUpperCase());
        } catch (Exception e) {
            action = Action.UNKNOWN;
        }
        return new Decision(action, message, url, username, email, guest, guestPolicy, guestCommands);
    }

    public Action action() { return action; }
    public String message() { return message; }
    public String url() { return url; }
    public String username() { return username; }
    public String email() { return email; }
    public boolean guest() { return guest; }
    public String guestPolicy() { return guestPolicy; }
    public String guestCommands() { return guestCommands; }

    /** Allow means the player may join now. */
    public boolean allowed() {
        // STUDY_HALL counts as allowed. NEED_LINK is in neither allowed() nor denied(), so callers
        // must handle it on its own.
        return action == Action.ALLOW || action == Action.STUDY_HALL;
    }

    /** Deny-ish actions: kick/hold. Unknown maps here so we fail closed. */
    public boolean denied() {
        return action == Action.DENY || action == Action.VERIFY_EMAIL || action == Action.UNKNOWN;
    }

    @Override
    public String toString() {
        return "Decision{" + action + (guest ? ", guest=" + guestPolicy : "") + ", message='" + message + "', url='" + url + "'}";
    }
}
