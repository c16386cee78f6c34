package info.velvara.mc.paper;

import info.velvara.mc.common.Decision;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Checks every join against the gatekeeper. Runs on AsyncPlayerPreLoginEvent: the API
 * call happens off the main thread and disallowing here only kicks the joining player, without
 * disturbing anyone already on the server.
 */
public final class PaperGatekeeperListener implements Listener {

    private final VelvaraPaperPlugin plugin;

    public PaperGatekeeperListener(VelvaraPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String name = event.getName();

        // Limbo returns before the whitelist check, so the local whitelist is enforced only in
        // standalone and backend modes.
        if (plugin.mode().equals("limbo")) {
            // In limbo mode this server lets everyone in without any check.
            return;
        }

        // This sits before the backend check, so backend mode still enforces the local whitelist
        // even though it skips the gatekeeper.
        if (plugin.settings().whitelistEnabled() && !plugin.gatekeeper().whitelisted(name)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    "Je staat niet op de whitelist van deze server.");
            return;
        }

        if (plugin.mode().equals("backend")) {
            // In backend mode the gatekeeper check is not done here.
            return;
        }

        // Any action not listed in the cases below falls to default and lets the player in.
        Decision decision = plugin.gatekeeper().check(name);
        switch (decision.action()) {
            // UNKNOWN is refused like DENY, so an unrecognised answer keeps the player out at
            // login.
            case DENY, VERIFY_EMAIL, UNKNOWN -> {
                plugin.gatekeeper().reportEvent("deny");
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                        message(decision, plugin.settings().get("kick-message")));
            }
            // NEED_LINK kicks without reporting an event, unlike the deny and join branches.
            case NEED_LINK -> event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    message(decision, plugin.settings().get("link-message")));
            default -> {
                plugin.gatekeeper().reportEvent("join");
                if (decision.guest()) {
                    plugin.gatekeeper().reportEvent("guest");
                    if ("nerf".equals(decision.guestPolicy())) {
                        // The player isn't in the world yet at prelogin; apply the nerf at join.
                        plugin.rememberGuestNerf(event.getUniqueId(), decision);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Null means nothing was remembered for this UUID, as happens for non-guests and in limbo
        // or backend mode.
        Decision nerf = plugin.consumeGuestNerf(event.getPlayer().getUniqueId());
        if (nerf != null) {
            plugin.applyNerf(event.getPlayer(), nerf);
        }
        // Tell admins about an available update.
        if (event.getPlayer().hasPermission("velvara.admin")
                && plugin.availableVersion() != null) {
            event.getPlayer().sendMessage(Component.text(
                    "Nieuwe Velvara Gatekeeper-versie " + plugin.availableVersion()
                            + " beschikbaar. Gebruik /velvara update.", NamedTextColor.YELLOW));
        }
    }

    /**
     * The URL goes on its own line after the text. For example, an empty message with URL X gives
     * the fallback, a newline, then X.
     */
    private static String message(Decision decision, String fallback) {
        String msg = decision.message() != null && !decision.message().isEmpty() ? decision.message() : fallback;
        if (decision.url() != null && !decision.url().isEmpty()) {
            msg += "\n" + decision.url();
        }
        return msg;
    }
}
