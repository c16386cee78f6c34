/*
 * Hooks Velocity proxy events into a Gatekeeper, which checks each login by username and then
 * refuses the player, admits them, or routes them to a limbo or study-hall server. Initialisation
 * loads config.properties, builds the Gatekeeper, and schedules the optional update check and the
 * online-player recheck. A login decision reaches later events through three UUID-keyed maps. The
 * initial-server choice consumes pending, a completed server connection consumes notify and
 * guestNerf, and a disconnect clears all three. Chat can also be moderated per message, with the
 * reply or the denial text taken from the moderation result or from configured fallbacks.
 */
package info.velvara.mc.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import info.velvara.mc.common.BuildInfo;
import info.velvara.mc.common.ChatDecision;
import info.velvara.mc.common.Decision;
import info.velvara.mc.common.Gatekeeper;
import info.velvara.mc.common.Log;
import info.velvara.mc.common.Settings;
import info.velvara.mc.common.UpdateChecker;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

/**
 * Velvara Gatekeeper voor Velocity-proxies. Dit bestand koppelt de
 * Velocity-events aan {@link Gatekeeper}.
 */
@Plugin(
        id = "velvara-gatekeeper",
        name = "Velvara Gatekeeper",
        version = "1.4.0",
        description = "Laat spelers alleen binnen tijdens hun velvara (roosterkoppeling via roosterdienst.example).",
        authors = {"Roosterdienst"}
)
public final class VelvaraVelocityPlugin {

    // Velocity injects these through the constructor; server is also passed as the owner of every
    // scheduled task.
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // These are set only in onProxyInitialize. settings and gatekeeper stay null when
    // config.properties fails to load, which is why the login, chat and recheck paths test
    // gatekeeper for null first.
    private Settings settings;
    private Gatekeeper gatekeeper;
    private Log log;
    // Replaced with the BuildInfo value once the config loads; it is used in log lines, as part of
    // the UpdateChecker's second argument, and in version comparisons.
    private String pluginVersion = "0.0.0";

    /** Spelers die nog een initiële-server-keuze krijgen (limbo of studiezaal). */
    private final ConcurrentHashMap<UUID, Decision> pending = new ConcurrentHashMap<>();
    /** Spelers die na bereikte server nog een melding krijgen (limbo/studiezaal). */
    private final ConcurrentHashMap<UUID, Decision> notify = new ConcurrentHashMap<>();
    /** Bezoekers die na bereikte server nog een nerf krijgen (guest-policy=nerf). */
    private final ConcurrentHashMap<UUID, Decision> guestNerf = new ConcurrentHashMap<>();

    // Velocity supplies the proxy, a logger and the plugin's data directory; the real setup waits
    // for ProxyInitializeEvent.
    @Inject
    public VelvaraVelocityPlugin(
            ProxyServer server,
            Logger logger,
            @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Adapts the SLF4J logger to the Log interface that Gatekeeper receives, forwarding info
        // and warn unchanged.
        this.log = new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void warn(String msg) {
                logger.warn(msg);
            }
        };

        // A load failure returns before any Gatekeeper is created or tasks are scheduled, so the
        // plugin stays inert for the rest of the run.
        try {
            settings = Settings.load(dataDirectory.resolve("config.properties"));
        } catch (IOException e) {
            logger.error("Kon config.properties niet laden; plugin uitgeschakeld.", e);
            return;
        }

        pluginVersion = BuildInfo.version(getClass());
        // An empty token only produces warnings here; the Gatekeeper is still built with it, and
        // Gatekeeper decides what checks return in that case.
        if (settings.apiToken().isEmpty()) {
            logger.warn("Velvara Gatekeeper: nog geen api-token ingesteld - spelers worden geweigerd.");
            logger.warn("  1. Vraag je token aan op https://roosterdienst.example/dashboard (paneel Minecraft Server).");
            logger.warn("  2. Zet api-token=<token> in " + settings.file());
            logger.warn("  3. Herstart de proxy.");
        } else {
            logger.info("Velvara Gatekeeper actief (versie " + pluginVersion + ", API: " + settings.apiUrl() + ").");
        }

        this.gatekeeper = new Gatekeeper(settings, log);

        // Update-controle (na korte warm-up, dan periodiek; uit te schakelen in config).
        if (settings.updateCheckEnabled()) {
            // The first run comes 15 seconds after startup and then every 24 hours, with this
            // plugin instance owning the task.
            server.getScheduler()
                    .buildTask(this, this::checkForUpdates)
                    .delay(Duration.ofSeconds(15))
                    .repeat(Duration.ofHours(24))
                    .schedule();
        }

        // Periodieke hercontrole van online spelers.
        int recheck = settings.recheckSeconds();
        // A zero or negative recheck-seconds value disables the recheck; 300, for example, runs
        // recheckOnlinePlayers every 300 seconds.
        if (recheck > 0) {
            server.getScheduler()
                    .buildTask(this, this::recheckOnlinePlayers)
                    .repeat(Duration.ofSeconds(recheck))
                    .schedule();
            logger.info("Periodieke hercontrole elke " + recheck + " seconden actief.");
        }
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Drops routing and notice entries still held for players who were mid-login.
        pending.clear();
        notify.clear();
    }

    /** Controleert op een nieuwere pluginversie en logt een update-melding. */
    private void checkForUpdates() {
        // Any exception from building the checker or fetching the manifest is caught and logged as
        // a single warning, so a failed check never escapes the scheduled task.
        try {
            UpdateChecker checker = new UpdateChecker(
                    settings.updateManifestUrl("velocity"),
                    "Velvara-Gatekeeper/velocity/" + pluginVersion);
            UpdateChecker.Info info = checker.fetch();
            // A newer release is reported before the minimum-version check. With current 1.2.0,
            // latest 1.3.0 and minPlugin 1.3.0, only the first branch runs. With latest 1.2.0 and
            // minPlugin 1.3.0, the too-old warning appears instead.
            if (info.isNewerThan(pluginVersion)) {
                logger.warn("Nieuwe Velvara Gatekeeper-versie " + info.version
                        + " beschikbaar (huidige " + pluginVersion + "). Download: " + info.url);
            } else if (info.minPlugin != null
                    && UpdateChecker.compareVersions(pluginVersion, info.minPlugin) < 0) {
                logger.warn("Deze plugin-versie (" + pluginVersion + ") is te oud; minimaal "
                        + info.minPlugin + " vereist. Update: " + info.url);
            } else {
                logger.info("Velvara Gatekeeper is up-to-date (" + pluginVersion + ").");
            }
        } catch (Exception e) {
            logger.warn("Kon niet controleren op plugin-updates: " + e.getMessage());
        }
    }

    // EARLY order sets the decision and any denial before later-order listeners handle the same
    // login.
    @Subscribe(order = PostOrder.EARLY)
    public void onLogin(LoginEvent event) {
        if (gatekeeper == null) return; // plugin niet goed geïnitialiseerd
        Player player = event.getPlayer();
        String user = player.getUsername();
        // This single check drives all routing. For the limbo and study-hall cases the Decision is
        // stored for later events rather than acted on here.
        Decision d = gatekeeper.check(user);

        switch (d.action()) {
            // These three actions all refuse the login with the message plus clickable URL from
            // withUrl, and each counts as a deny event.
            case DENY:
            case VERIFY_EMAIL:
            case UNKNOWN:
                gatekeeper.reportEvent("deny");
                event.setResult(ResultedEvent.ComponentResult.denied(withUrl(d)));
                break;
            case NEED_LINK: {
                // Limbo routing requires the configured limbo-server name to be registered. If it
                // is not, the player is refused with withUrl text and no deny event is reported.
                RegisteredServer limbo = server.getServer(settings.get("limbo-server")).orElse(null);
                if (limbo == null) {
                    event.setResult(ResultedEvent.ComponentResult.denied(withUrl(d)));
                    break;
                }
                // Both maps receive the same decision: pending is read when Velocity asks for the
                // first server, and notify is read once that server is reached.
                pending.put(player.getUniqueId(), d);
                notify.put(player.getUniqueId(), d);
                break;
            }
            case STUDY_HALL: {
                // When the study-hall server is not registered, the player is refused with the
                // plain red message, without the URL line that withUrl adds.
                RegisteredServer hall = server.getServer(settings.get("study-hall-server")).orElse(null);
                if (hall == null) {
                    event.setResult(ResultedEvent.ComponentResult.denied(
                            Component.text(d.message() == null ? settings.get("kick-message") : d.message(), NamedTextColor.RED)));
                    break;
                }
                pending.put(player.getUniqueId(), d);
                notify.put(player.getUniqueId(), d);
                break;
            }
            // Every remaining action admits the player and reports join. Guests also report guest,
            // and only guest-policy nerf queues commands for their first server connection.
            default: // toegelaten
                gatekeeper.reportEvent("join");
                if (d.guest()) {
                    gatekeeper.reportEvent("guest");
                    if ("nerf".equals(d.guestPolicy())) {
                        guestNerf.put(player.getUniqueId(), d);
                    }
                }
                break;
        }
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // Chat is only moderated when the plugin initialised and chat-moderation is enabled.
        // Players with velvara.bypass and blank messages skip the check entirely.
        if (gatekeeper == null || !settings.chatModeration()) return;
        Player player = event.getPlayer();
        if (player.hasPermission("velvara.bypass")) return;
        String message = event.getMessage();
        if (message == null || message.trim().isEmpty()) return;

        ChatDecision chat = gatekeeper.moderateChat(player.getUsername(), message);
        // A blocked message is cancelled and only the sender sees the reason; a null or empty
        // reason from moderation falls back to settings.chatBlockMessage().
        if (!chat.allowed()) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String reason = (chat.message() != null && !chat.message().isEmpty())
                    ? chat.message() : settings.chatBlockMessage();
            player.sendMessage(Component.text(reason, NamedTextColor.RED));
            return;
        }
        // An allowed message may carry a reply, which goes in aqua to every player on the proxy,
        // not just the sender; the original message is left as it was.
        String reply = chat.reply();
        if (reply != null && !reply.isEmpty()) {
            for (Player other : server.getAllPlayers()) {
                other.sendMessage(Component.text(reply, NamedTextColor.AQUA));
            }
        }
    }

    @Subscribe
    public void onChooseInitialServer(PlayerChooseInitialServerEvent event) {
        // remove makes the routing one-shot: any later lookup for this player finds nothing and
        // leaves Velocity's own choice in place.
        Decision d = pending.remove(event.getPlayer().getUniqueId());
        if (d == null) return;
        // The server is looked up again by name. If it is no longer registered, the event is left
        // unchanged and the default initial server stands.
        if (d.action() == Decision.Action.NEED_LINK) {
            RegisteredServer limbo = server.getServer(settings.get("limbo-server")).orElse(null);
            if (limbo != null) event.setInitialServer(limbo);
        } else if (d.action() == Decision.Action.STUDY_HALL) {
            RegisteredServer hall = server.getServer(settings.get("study-hall-server")).orElse(null);
            if (hall != null) event.setInitialServer(hall);
        }
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        // Bezoeker-policy: nerfen direct nadat ze zijn binnengelaten.
        Decision nerf = guestNerf.remove(event.getPlayer().getUniqueId());
        // Because the entry is removed, the commands run only on the first server connection after
        // login, not on later server switches.
        if (nerf != null) applyNerf(event.getPlayer(), nerf);

        // Follows the same one-shot pattern, so the notice appears only on the first server
        // reached.
        Decision d = notify.remove(event.getPlayer().getUniqueId());
        if (d == null) return;
        if (d.action() == Decision.Action.NEED_LINK) {
            event.getPlayer().sendMessage(linkComponent(d));
        } else if (d.action() == Decision.Action.STUDY_HALL) {
            event.getPlayer().sendMessage(Component.text(
                    d.message() == null ? "Je hebt nu les; je bent naar de studiezaal gestuurd." : d.message(),
                    NamedTextColor.YELLOW));
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Clears entries for players who leave before they were consumed, for example by
        // disconnecting before reaching a server, so stale decisions do not stay in the maps.
        UUID id = event.getPlayer().getUniqueId();
        pending.remove(id);
        notify.remove(id);
        guestNerf.remove(id);
    }

    /** Voert nerf/quarantaine-commando's uit namens de console. */
    private void applyNerf(Player player, Decision d) {
        // Commands from the decision take priority. A non-blank guestCommands string is split on
        // LF or CRLF, and each line is trimmed with blanks dropped: "/mute {player}\r\n\n kick
        // {player}" gives two commands. Otherwise the configured list is used.
        List<String> cmds = new ArrayList<>();
        if (d.guestCommands() != null && !d.guestCommands().trim().isEmpty()) {
            for (String line : d.guestCommands().split("\\r?\\n")) {
                if (!line.trim().isEmpty()) cmds.add(line.trim());
            }
        } else {
            cmds.addAll(settings.guestCommands());
        }
        if (cmds.isEmpty()) return;

        for (String cmd : cmds) {
            // Replaces {player} with the username and strips one leading slash, so both "/cmd" and
            // "cmd" forms work. Commands run asynchronously as the console, and their results are
            // not awaited.
            String command = cmd.replace("{player}", player.getUsername());
            if (command.startsWith("/")) command = command.substring(1);
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), command);
        }
        logger.info("Nerf toegepast op gast " + player.getUsername() + " (" + cmds.size() + " commando('s)).");
    }

    /** Controleert online spelers live en kickt wie geen velvara meer heeft. */
    private void recheckOnlinePlayers() {
        // Each online player is checked with checkFresh rather than check. Only DENY and
        // VERIFY_EMAIL lead to a kick, so players with any other action stay connected.
        if (gatekeeper == null) return;
        for (Player player : server.getAllPlayers()) {
            Decision d = gatekeeper.checkFresh(player.getUsername());
            if (d.action() == Decision.Action.DENY || d.action() == Decision.Action.VERIFY_EMAIL) {
                final Component reason = Component.text(
                        d.message() == null ? settings.get("kick-message") : d.message(),
                        NamedTextColor.RED);
                // Kick via een aparte scheduler-taak.
                server.getScheduler().buildTask(this, () -> player.disconnect(reason)).schedule();
            }
        }
    }

    // Builds red denial text from the decision's message or kick-message. When a URL is present,
    // it adds a second line with the URL as clickable aqua text that opens it.
    private Component withUrl(Decision d) {
        Component c = Component.text(d.message() == null ? settings.get("kick-message") : d.message(), NamedTextColor.RED);
        String url = d.url();
        if (url != null && !url.isEmpty()) {
            c = c.append(Component.newline())
                    .append(Component.text(url, NamedTextColor.AQUA).clickEvent(ClickEvent.openUrl(url)));
        }
        return c;
    }

    private Component linkComponent(Decision d) {
        // Builds the yellow prompt for limbo players from the decision's message or link-message.
        // When a URL is given, a second line adds a grey "Open: " label and the clickable URL.
        String base = d.message() == null ? settings.get("link-message") : d.message();
        Component c = Component.text(base, NamedTextColor.YELLOW);
        String url = d.url();
        if (url != null && !url.isEmpty()) {
            c = c.append(Component.newline())
                    .append(Component.text("Open: ", NamedTextColor.GRAY))
                    .append(Component.text(url, NamedTextColor.AQUA).clickEvent(ClickEvent.openUrl(url)));
        }
        return c;
    }
}
