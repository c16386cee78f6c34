/*
 * Handles the /velvara command for admins: onCommand checks the velvara.admin permission first,
 * then dispatches on the first argument to helpers that read or change the plugin's Settings.
 * Changes to settings are saved to disk and then applied with plugin.reload(). The whitelist
 * subcommands save but do not reload. Slow work, such as an update or a re-check of every online
 * player, runs on an async scheduler thread, and its messages and kicks are handed back to the
 * main thread with runTask. onTabComplete suggests the same subcommands, setting keys, option
 * values and online player names.
 */
package info.velvara.mc.paper;

import info.velvara.mc.common.Decision;
import info.velvara.mc.common.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Configuration and maintenance commands on /velvara, all under the velvara.admin permission. */
public final class VelvaraCommand implements CommandExecutor, TabCompleter {

    /**
     * Every helper reaches settings, the gatekeeper, reload, update and the scheduler owner
     * through this one plugin reference.
     */
    private final VelvaraPaperPlugin plugin;

    public VelvaraCommand(VelvaraPaperPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before any argument is read, so a sender without it learns
        // nothing about the subcommands. Returning true marks the command as handled, so Bukkit
        // prints no usage text.
        if (!sender.hasPermission("velvara.admin")) {
            sender.sendMessage(Component.text("Je hebt geen toestemming voor dit commando.", NamedTextColor.RED));
            return true;
        }
        // A bare /velvara shows the status overview, the same as "status" or "setup".
        if (args.length == 0) {
            status(sender);
            return true;
        }

        // The subcommand is lowercased, so "/velvara Reload" and "/velvara reload" behave alike.
        switch (args[0].toLowerCase()) {
            case "setup", "status" -> status(sender);
            case "token" -> {
                if (args.length < 2) {
                    sender.sendMessage(Component.text("Gebruik: /velvara token <api-token>", NamedTextColor.YELLOW));
                    return true;
                }
                // Only args[1] is stored, trimmed, and any further arguments are ignored.
                plugin.settings().set("api-token", args[1].trim());
                // The token is saved first, and reload runs only after a successful save; on a
                // save error persist has already told the sender.
                if (!persist(sender)) {
                    return true;
                }
                // reload() returns false when applying the new settings failed, so the sender
                // learns that the token is stored but not yet active.
                sender.sendMessage(plugin.reload()
                        ? Component.text("API-token ingesteld en actief.", NamedTextColor.GREEN)
                        : Component.text("Token opgeslagen, maar herladen mislukte; zie de logs.", NamedTextColor.YELLOW));
            }
            case "set" -> set(sender, args);
            case "reload" -> sender.sendMessage(plugin.reload()
                    ? Component.text("Velvara Gatekeeper herladen.", NamedTextColor.GREEN)
                    : Component.text("Herladen mislukt; zie de serverlogs.", NamedTextColor.RED));
            case "update" -> update(sender);
            // Without a second argument the name is null, which makes recheck cover every online
            // player.
            case "recheck" -> recheck(sender, args.length > 1 ? args[1] : null);
            case "whitelist" -> whitelist(sender, args);
            default -> sender.sendMessage(Component.text(
                    "Gebruik: /velvara <status|token|set|reload|update|recheck|whitelist>", NamedTextColor.YELLOW));
        }
        return true;
    }

    private void status(CommandSender sender) {
        Settings s = plugin.settings();
        // The token itself is never printed; status only shows whether one is set.
        boolean hasToken = !s.apiToken().isEmpty();
        sender.sendMessage(Component.text("Velvara Gatekeeper " + plugin.pluginVersion(), NamedTextColor.GOLD));
        sender.sendMessage(Component.text("  mode: " + plugin.mode(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("  api-url: " + s.apiUrl(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("  api-token: " + (hasToken ? "ingesteld" : "ONTBREEKT"),
                hasToken ? NamedTextColor.GRAY : NamedTextColor.RED));
        sender.sendMessage(Component.text("  whitelist: "
                + (s.whitelistEnabled() ? "aan" : "uit") + " (" + s.whitelist().size() + " spelers)", NamedTextColor.GRAY));
        // A value of zero or less is shown as "uit" (off); for example 300 is shown as "300s".
        sender.sendMessage(Component.text("  hercontrole: "
                + (s.recheckSeconds() > 0 ? s.recheckSeconds() + "s" : "uit"), NamedTextColor.GRAY));
        // The behaviour on an outage is only shown while chat moderation is on.
        sender.sendMessage(Component.text("  chatmoderatie: "
                + (s.chatModeration() ? "aan" : "uit")
                + (s.chatModeration() ? " (bij storing: " + (s.chatFailDeny() ? "chat uit" : "doorlaten") + ")" : ""),
                NamedTextColor.GRAY));
        if (!hasToken) {
            sender.sendMessage(Component.text(
                    "-> Zet je token met: /velvara token <api-token> (staat in het dashboard).", NamedTextColor.YELLOW));
        }
        // An enabled but empty whitelist is flagged because the prelogin check then turns every
        // joining player away.
        if (s.whitelistEnabled() && s.whitelist().isEmpty()) {
            sender.sendMessage(Component.text(
                    "-> Whitelist staat aan maar is leeg: niemand kan joinen.", NamedTextColor.YELLOW));
        }
    }

    /** /velvara set <option> <value> — write one setting and apply it immediately. */
    private void set(CommandSender sender, String[] args) {
        Settings s = plugin.settings();
        // Both an option and a value are needed; without them the valid keys are listed. Only
        // args[2] is taken, so a value is a single word.
        if (args.length < 3) {
            sender.sendMessage(Component.text("Gebruik: /velvara set <optie> <waarde>", NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("Opties: " + String.join(", ", s.keys()), NamedTextColor.GRAY));
            return;
        }
        // The key is lowercased before the check against keys(), so "Mode" is accepted as "mode".
        String key = args[1].toLowerCase();
        String value = args[2];
        if (!s.keys().contains(key)) {
            sender.sendMessage(Component.text("Onbekende optie: " + key, NamedTextColor.RED));
            return;
        }
        // Only mode is checked and normalised here; for example "LIMBO" is stored as "limbo". Any
        // other key's value is stored as typed.
        if (key.equals("mode")) {
            String mode = value.toLowerCase();
            if (!mode.equals("standalone") && !mode.equals("backend") && !mode.equals("limbo")) {
                sender.sendMessage(Component.text("mode moet 'standalone', 'backend' of 'limbo' zijn.",
                        NamedTextColor.RED));
                return;
            }
            value = mode;
        }
        // The same order as the token subcommand: set in memory, save, and reload only after a
        // successful save.
        s.set(key, value);
        if (!persist(sender)) {
            return;
        }
        sender.sendMessage(plugin.reload()
                ? Component.text("Opgeslagen: " + key + " = " + value, NamedTextColor.GREEN)
                : Component.text("Opgeslagen, maar herladen mislukte; zie de logs.", NamedTextColor.YELLOW));
    }

    /** Save the settings; report failure to the sender. Returns true on success. */
    private boolean persist(CommandSender sender) {
        // Returns false on an IOException, so callers skip reload after a failed save.
        try {
            plugin.settings().save();
            return true;
        } catch (IOException e) {
            sender.sendMessage(Component.text("Opslaan mislukt: " + e.getMessage(), NamedTextColor.RED));
            return false;
        }
    }

    /** Force an update check and install off the main thread; report the outcome. */
    private void update(CommandSender sender) {
        // The acknowledgement goes out at once, because forceUpdate may take a while on the async
        // thread.
        sender.sendMessage(Component.text("Bezig met controleren en installeren...", NamedTextColor.GRAY));
        // forceUpdate runs off the main thread; its result string is sent back with runTask, since
        // messages go out from the main thread here.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String result = plugin.forceUpdate();
            Bukkit.getScheduler().runTask(plugin,
                    () -> sender.sendMessage(Component.text(result, NamedTextColor.GREEN)));
        });
    }

    /**
     * Re-check online players against the API now. A named player: check fresh, report, and kick if
     * denied or needing e-mail verification. No argument: re-check everyone online without bypass and
     * kick the same way.
     */
    private void recheck(CommandSender sender, String name) {
        // A named player is checked even with velvara.bypass. Only the loop below skips bypass
        // holders.
        if (name != null) {
            // getPlayerExact needs the full name; a partial name is reported as not online.
            Player target = Bukkit.getPlayerExact(name);
            if (target == null) {
                sender.sendMessage(Component.text("Speler niet online: " + name, NamedTextColor.RED));
                return;
            }
            // checkFresh is called on the main thread for this one player, and the name is passed
            // as the server spells it.
            Decision decision = plugin.gatekeeper().checkFresh(target.getName());
            sender.sendMessage(Component.text(target.getName() + " -> "
                    + decision.action() + (decision.message() == null ? "" : " (" + decision.message() + ")"),
                    NamedTextColor.GRAY));
            // Only DENY and VERIFY_EMAIL kick here; any other action leaves an online player
            // connected.
            if (decision.action() == Decision.Action.DENY || decision.action() == Decision.Action.VERIFY_EMAIL) {
                Component reason = Component.text(
                        decision.message() == null ? plugin.settings().get("kick-message")
                                : decision.message(), NamedTextColor.RED);
                // The kick is queued with runTask and runs on a later tick.
                Bukkit.getScheduler().runTask(plugin, () -> target.kick(reason));
            }
            return;
        }

        // The players without bypass are listed here on the main thread; the API calls run on an
        // async thread so the server does not freeze. The kicks and then the summary are sent back
        // on the main thread, as in update().
        List<Player> players = new ArrayList<>();
        // The player list is built on the main thread, so the async task below only reads this
        // copy.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("velvara.bypass")) {
                players.add(player);
            }
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // kicked is local to the async task and counts the kicks queued, not the kicks
            // completed.
            int kicked = 0;
            for (Player player : players) {
                Decision decision = plugin.gatekeeper().checkFresh(player.getName());
                if (decision.action() == Decision.Action.DENY || decision.action() == Decision.Action.VERIFY_EMAIL) {
                    kicked++;
                    Component reason = Component.text(
                            decision.message() == null ? plugin.settings().get("kick-message")
                                    : decision.message(), NamedTextColor.RED);
                    // Each kick is queued on its own, and the lambda captures this iteration's
                    // player and reason.
                    Bukkit.getScheduler().runTask(plugin, () -> player.kick(reason));
                }
            }
            // For example, 5 players checked with 2 denied gives "5 spelers gecontroleerd, 2
            // gekickt."
            Component summary = Component.text(players.size() + " spelers gecontroleerd, " + kicked + " gekickt.",
                    NamedTextColor.GRAY);
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(summary));
        });
    }

    private void whitelist(CommandSender sender, String[] args) {
        Settings s = plugin.settings();
        // Without a second argument the whitelist subcommand lists the entries.
        String action = args.length > 1 ? args[1].toLowerCase() : "list";

        switch (action) {
            case "list" -> sender.sendMessage(Component.text(
                    "Whitelist (" + (s.whitelistEnabled() ? "aan" : "uit") + "): "
                            + (s.whitelist().isEmpty() ? "(leeg)" : String.join(", ", s.whitelist())),
                    NamedTextColor.GRAY));
            case "on" -> {
                s.set("whitelist-enabled", "true");
                // Never switch the whitelist on without anyone on it: the admin would lock themselves
                // out. Add the sender automatically when the list is empty.
                if (s.whitelist().isEmpty() && sender instanceof Player player) {
                    // The sender is only added when it is a Player; from the console an empty list
                    // stays empty, and save() then warns.
                    s.addToWhitelist(player.getName());
                }
                save(sender);
            }
            case "off" -> {
                s.set("whitelist-enabled", "false");
                save(sender);
            }
            case "add" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Gebruik: /velvara whitelist add <speler>", NamedTextColor.YELLOW));
                    return;
                }
                s.addToWhitelist(args[2]);
                // Adding a name also turns the whitelist on, even if it was off.
                s.set("whitelist-enabled", "true");
                save(sender);
            }
            case "remove" -> {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("Gebruik: /velvara whitelist remove <speler>", NamedTextColor.YELLOW));
                    return;
                }
                // Removing a name leaves the whitelist on, so removing the last entry triggers the
                // empty-list warning in save().
                s.removeFromWhitelist(args[2]);
                save(sender);
            }
            case "sync" -> {
                // Nothing to do locally; only explain how syncing works.
                sender.sendMessage(Component.text(
                        "Syncen met gatekeeper.example wordt automatisch gedaan via de gatekeeper; "
                                + "een lokale whitelist is alleen een extra laag.", NamedTextColor.GRAY));
            }
            default -> sender.sendMessage(Component.text(
                    "Gebruik: /velvara whitelist <list|add|remove|on|off|sync>", NamedTextColor.YELLOW));
        }
    }

    /**
     * Unlike persist, this reports the whitelist state after a successful save and never calls
     * reload.
     */
    private void save(CommandSender sender) {
        try {
            plugin.settings().save();
            Settings s = plugin.settings();
            // Warn when the whitelist is on but empty: that locks everyone out.
            if (s.whitelistEnabled() && s.whitelist().isEmpty()) {
                sender.sendMessage(Component.text(
                        "Whitelist staat AAN maar is leeg: niemand kan joinen. "
                                + "Voeg spelers toe met /velvara whitelist add <speler>.", NamedTextColor.YELLOW));
            } else {
                sender.sendMessage(Component.text("Whitelist " + (s.whitelistEnabled() ? "aan" : "uit")
                        + " (" + s.whitelist().size() + " spelers).", NamedTextColor.GREEN));
            }
        } catch (IOException e) {
            sender.sendMessage(Component.text("Opslaan mislukt: " + e.getMessage(), NamedTextColor.RED));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions depend on how many arguments have been typed; the first level mirrors the
        // subcommands that onCommand accepts.
        if (args.length == 1) {
            return filter(Arrays.asList("status", "token", "set", "recheck", "reload", "update", "whitelist"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
            return filter(Arrays.asList("list", "add", "remove", "on", "off", "sync"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            return filter(plugin.settings().keys(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            String key = args[1].toLowerCase();
            if (key.equals("mode")) {
                return filter(Arrays.asList("standalone", "backend", "limbo"), args[2]);
            }
            // Only these keys get value suggestions; any other key gets an empty list.
            if (key.equals("fail-mode") || key.equals("chat-fail-mode")) {
                return filter(Arrays.asList("allow", "deny"), args[2]);
            }
            if (key.equals("update-check") || key.equals("auto-update") || key.equals("debug")
                    || key.equals("whitelist-enabled") || key.equals("chat-moderation")
                    || key.equals("sync-native-whitelist")) {
                return filter(Arrays.asList("true", "false"), args[2]);
            }
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")
                && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
            // Only online names are offered, but add and remove also accept a name typed by hand.
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return filter(names, args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("recheck")) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return filter(names, args[1]);
        }
        return new ArrayList<>();
    }

    /**
     * Matching is a case-insensitive prefix test, so "RE" matches "recheck" and "reload", and an
     * empty prefix returns every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(prefix.toLowerCase())) {
                result.add(option);
            }
        }
        return result;
    }
}
