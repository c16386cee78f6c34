/*
 * Gates players on a Paper server: it loads config.properties, builds a Gatekeeper from it,
 * registers the gatekeeper and chat listeners and the velvara command, and runs up to three async
 * timers that re-check online players, look for plugin updates and copy the roster into the native
 * whitelist. reload swaps in new settings and a new Gatekeeper together and then reschedules, and
 * each scheduler cancels its previous task first, so a reload does not stack timers. Guest-nerf
 * decisions are parked per UUID by rememberGuestNerf and taken out once by consumeGuestNerf, while
 * applyNerf runs the resulting console commands. Update results land in volatile fields so command
 * handlers on the main thread can read what the async checker found.
 */
package info.velvara.mc.paper;

import info.velvara.mc.common.BuildInfo;
import info.velvara.mc.common.Decision;
import info.velvara.mc.common.Gatekeeper;
import info.velvara.mc.common.Log;
import info.velvara.mc.common.Settings;
import info.velvara.mc.common.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

// The plugin. Owns the lifecycle and the listeners; the checks themselves live in the
// platform-free Gatekeeper.
public final class VelvaraPaperPlugin extends JavaPlugin implements Log {

    /**
     * Loaded in onEnable and replaced by reload; mode() and every scheduler read their values from
     * it.
     */
    private Settings settings;
    private Gatekeeper gatekeeper;
    /**
     * Each timer field holds the running task, or null when that feature is off, was cancelled, or
     * has not been scheduled yet.
     */
    private BukkitTask recheckTask;
    private BukkitTask updateTask;
    private BukkitTask whitelistTask;
    /** This installed plugin's own version, read via BuildInfo. */
    private String pluginVersion = "0.0.0";

    /** Latest version seen in the update manifest. */
    private volatile String availableVersion = null;
    /**
     * Written by the async update check and by forceUpdate, and read elsewhere, hence volatile;
     * both stay null until a newer or required version has been seen.
     */
    private volatile String availableUrl = null;

    /** Pending guest-nerf decisions per player, removed once consumed. */
    private final ConcurrentHashMap<UUID, Decision> guestNerf =
            new ConcurrentHashMap<>();

    /**
     * The order matters: settings and gatekeeper must exist before the listeners and command that
     * use them, and pluginVersion must be set before the schedulers start the update check.
     */
    @Override
    public void onEnable() {
        try {
            settings = Settings.load(getDataFolder().toPath().resolve("config.properties"));
        } catch (IOException e) {
            // A config that cannot be read disables the plugin and returns early, so no listener,
            // command or timer is ever set up.
            getLogger().log(Level.SEVERE, "Kon config.properties niet laden; plugin uitgeschakeld.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        gatekeeper = new Gatekeeper(settings, this);

        // Behind a proxy (backend or limbo mode) an empty token raises no warning; standalone or
        // any unrecognised mode does warn.
        boolean behindProxy = mode().equals("backend") || mode().equals("limbo");
        if (settings.apiToken().isEmpty() && !behindProxy) {
            getLogger().warning("Geen api-token ingesteld in " + settings.file()
                    + ". Spelers worden geweigerd.");
        }

        getServer().getPluginManager().registerEvents(new PaperGatekeeperListener(this), this);
        getServer().getPluginManager().registerEvents(new PaperChatListener(this), this);

        VelvaraCommand commands = new VelvaraCommand(this);
        // getCommand returns null when plugin.yml declares no such command, so the executor is
        // only wired when it exists.
        if (getCommand("velvara") != null) {
            getCommand("velvara").setExecutor(commands);
            getCommand("velvara").setTabCompleter(commands);
        }

        // Read once here so the update checker always sends the installed version.
        this.pluginVersion = BuildInfo.version(getClass());
        scheduleRecheck();
        scheduleUpdateCheck();
        scheduleWhitelistSync();
        getLogger().info("Velvara Gatekeeper actief (mode=" + mode() + ", api=" + settings.apiUrl()
                + ", versie " + pluginVersion + ").");
    }

    /**
     * Cancels whichever timers are running and clears the fields; fields that are already null are
     * skipped.
     */
    @Override
    public void onDisable() {
        if (recheckTask != null) {
            recheckTask.cancel();
            recheckTask = null;
        }
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        if (whitelistTask != null) {
            whitelistTask.cancel();
            whitelistTask = null;
        }
    }

    // --- Guest-mode nerf tracking ---------------------------------------------------------

    public void rememberGuestNerf(UUID id, Decision decision) {
        // A later decision for the same UUID overwrites the earlier one.
        guestNerf.put(id, decision);
    }

    public Decision consumeGuestNerf(UUID id) {
        // remove returns the decision and deletes it in one step, so a decision is handed out at
        // most once; null means nothing was pending.
        return guestNerf.remove(id);
    }

    /**
     * Execute the guest-nerf commands as the server console. Commands come from the
     * Decision and fall back to the local settings. "{player}" is replaced with the player's name.
     */
    public void applyNerf(Player player, Decision decision) {
        List<String> commands = new ArrayList<>();
        String raw = decision.guestCommands();
        // The decision's own command text wins; only a null or blank value falls back to the
        // configured guest commands. Text is split on LF or CRLF, trimmed, and blank lines are
        // dropped, so "give {player} bread\r\n\n/effect {player} slow" yields two commands.
        if (raw == null || raw.trim().isEmpty()) {
            commands.addAll(settings.guestCommands());
        } else {
            for (String line : raw.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) commands.add(line.trim());
            }
        }
        // With nothing to run the method returns before logging.
        if (commands.isEmpty()) return;
        for (String command : commands) {
            String resolved = command.replace("{player}", player.getName());
            // The console sender takes commands without a leading slash, so "/gamemode adventure
            // {player}" for Alex becomes "gamemode adventure Alex".
            if (resolved.startsWith("/")) resolved = resolved.substring(1);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
        }
        getLogger().info("Nerf toegepast op gast " + player.getName() + " (" + commands.size() + " commando('s)).");
    }

    /**
     * Optionally mirror the roster into Bukkit's native whitelist.
     * Add-only, never removes; the first sync runs after a 200-tick delay.
     */
    private void scheduleWhitelistSync() {
        if (whitelistTask != null) { whitelistTask.cancel(); whitelistTask = null; }
        // Never touch the whitelist in limbo mode.
        if (!settings.syncNativeWhitelist() || mode().equals("limbo")) return;
        // Seconds become ticks at 20 per second, e.g. 300 s gives a period of 6000 ticks, with the
        // first run 200 ticks (10 s) in.
        long periodTicks = settings.whitelistSyncSeconds() * 20L;
        whitelistTask = Bukkit.getScheduler()
                .runTaskTimerAsynchronously(this, this::syncNativeWhitelist, 200L, periodTicks);
    }

    private void syncNativeWhitelist() {
        // The roster is fetched on the async timer thread; a null or empty result ends this run
        // without touching the whitelist.
        List<String> names = gatekeeper.fetchWhitelist();
        if (names == null || names.isEmpty()) return;
        // Whitelist changes are handed to the main thread; players already whitelisted are
        // skipped, so only new names are counted.
        Bukkit.getScheduler().runTask(this, () -> {
            int added = 0;
            for (String name : names) {
                try {
                    // A failure on one name is swallowed so the remaining names are still
                    // processed.
                    OfflinePlayer p = Bukkit.getOfflinePlayer(name);
                    if (p != null && !p.isWhitelisted()) {
                        p.setWhitelisted(true);
                        added++;
                    }
                } catch (Exception ignored) {
                }
            }
            if (added > 0) getLogger().info("Native whitelist: " + added + " speler(s) toegevoegd (nooit verwijderd).");
        });
    }

    /** Daily update check against the update manifest. */
    private void scheduleUpdateCheck() {
        if (updateTask != null) { updateTask.cancel(); updateTask = null; }
        if (!settings.updateCheckEnabled()) return;
        // One day in ticks: 24 × 60 × 60 × 20 = 1,728,000, with the first check 300 ticks (15 s)
        // after scheduling.
        long periodTicks = 24L * 60L * 60L * 20L;
        updateTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::checkForUpdates, 300L, periodTicks);
    }

    /** The installed plugin version (as reported to the update checker). */
    public String pluginVersion() {
        return pluginVersion;
    }

    /** One manifest check: warn when outdated, and auto-download if the server opted in. */
    public void checkForUpdates() {
        // Rechecked here because this method is public and can be called directly, not only by the
        // timer.
        if (!settings.updateCheckEnabled()) return;
        try {
            UpdateChecker checker =
                    new UpdateChecker(settings.updateManifestUrl("paper"),
                            "Velvara-Gatekeeper/paper/" + pluginVersion);
            UpdateChecker.Info info = checker.fetch();
            // belowMin is true when the installed version is older than the manifest's minimum; it
            // triggers the warning, but a download still needs a strictly newer version.
            boolean belowMin = info.minPlugin != null
                    && UpdateChecker.compareVersions(pluginVersion, info.minPlugin) < 0;
            if (info.isNewerThan(pluginVersion) || belowMin) {
                getLogger().warning("Nieuwe Velvara Gatekeeper-versie " + info.version
                        + " beschikbaar (huidige " + pluginVersion + "). Download: " + info.url);
                availableVersion = info.version;
                availableUrl = info.url;
                // Auto-download when enabled, or always when the manifest marks the update mandatory.
                if (info.isNewerThan(pluginVersion) && (settings.autoUpdate() || info.mandatory)) {
                    try {
                        File staged = downloadUpdateJar(checker, info);
                        getLogger().info("Update " + info.version + " klaargezet in " + staged.getPath()
                                + " \u2014 herstart nodig om te activeren.");
                    } catch (Exception ex) {
                        getLogger().warning("Automatische update mislukt: " + ex.getMessage());
                    }
                }
            } else {
                getLogger().info("Velvara Gatekeeper is up-to-date (" + pluginVersion + ").");
            }
        } catch (Exception ex) {
            getLogger().warning("Kon niet controleren op plugin-updates: " + ex.getMessage());
        }
    }

    /** Instant manual update (also usable with auto-update off). Returns a status line. */
    public String forceUpdate() {
        try {
            UpdateChecker checker =
                    new UpdateChecker(settings.updateManifestUrl("paper"),
                            "Velvara-Gatekeeper/paper/" + pluginVersion);
            UpdateChecker.Info info = checker.fetch();
            // Unlike checkForUpdates, this ignores the update-check and auto-update settings and
            // only needs a newer version in the manifest.
            if (!info.isNewerThan(pluginVersion)) {
                return "Je draait al de nieuwste versie (" + pluginVersion + ").";
            }
            File staged = downloadUpdateJar(checker, info);
            availableVersion = info.version;
            availableUrl = info.url;
            getLogger().info("Handmatige update " + info.version + " klaargezet in " + staged.getPath());
            return "Versie " + info.version + " ge\u00efnstalleerd. Herstart de server om hem te activeren.";
        } catch (Exception e) {
            getLogger().warning("Handmatige update mislukt: " + e.getMessage());
            return "Update mislukt: " + e.getMessage();
        }
    }

    public String availableVersion() {
        return availableVersion;
    }

    public String availableUrl() {
        return availableUrl;
    }

    private File downloadUpdateJar(UpdateChecker checker,
                                   UpdateChecker.Info info) throws Exception {
        byte[] data = checker.download(info);
        // The update directory is a sibling of this plugin's data folder, created on demand;
        // failure to create it aborts with an IOException.
        File updateDir = new File(getDataFolder().getParentFile(), "update");
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            throw new IOException("kon plugins/update/ niet aanmaken");
        }
        // The staged jar takes the running jar's file name; Files.write replaces any jar already
        // staged there.
        File target = new File(updateDir, currentJarFile().getName());
        Files.write(target.toPath(), data);
        return target;
    }

    private File currentJarFile() {
        try {
            // The running jar is found through the class's code source; if that is not a regular
            // file or cannot be resolved, a fixed file name in the plugins folder is used instead.
            File f = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            if (f.isFile()) return f;
        } catch (Exception ignored) {
        }
        return new File(getDataFolder().getParentFile(), "VelvaraGatekeeper-Paper-latest.jar");
    }

    /** Periodically re-check online players and kick those who are denied or must verify their e-mail. */
    private void scheduleRecheck() {
        if (recheckTask != null) { recheckTask.cancel(); recheckTask = null; }
        int seconds = settings.recheckSeconds();
        // Only standalone mode with a positive interval gets a recheck; the first run comes one
        // full interval after scheduling.
        if (seconds <= 0 || !mode().equals("standalone")) return;
        long ticks = seconds * 20L;
        recheckTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::recheckOnlinePlayers, ticks, ticks);
        getLogger().info("Periodieke hercontrole elke " + seconds + " seconden actief.");
    }

    private void recheckOnlinePlayers() {
        // The online players and their permissions are read on the main thread; only the API calls
        // run on this async thread.
        List<Player> players = new ArrayList<>();
        try {
            // callSyncMethod runs the scan on the main thread and get() blocks this async thread
            // until it finishes; any failure or interruption skips this whole cycle.
            Bukkit.getScheduler().callSyncMethod(this, () -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!player.hasPermission("velvara.bypass")) players.add(player);
                }
                return null;
            }).get();
        } catch (Exception e) {
            return;
        }
        for (Player player : players) {
            // Each player is checked afresh on the async thread; only DENY and VERIFY_EMAIL lead
            // to a kick, other actions leave the player online.
            Decision decision = gatekeeper.checkFresh(player.getName());
            if (decision.action() == Decision.Action.DENY
                    || decision.action() == Decision.Action.VERIFY_EMAIL) {
                // A decision without a message falls back to the configured kick-message text.
                String text = decision.message() == null ? settings.get("kick-message") : decision.message();
                Component reason = Component.text(text, NamedTextColor.RED);
                // The kick is scheduled back onto the main thread.
                Bukkit.getScheduler().runTask(this, () -> player.kick(reason));
            }
        }
    }

    /** Reload the config from disk and rebuild the gatekeeper. Returns true on success. */
    public boolean reload() {
        // On a load failure the old settings, gatekeeper and timers stay as they were and false is
        // returned.
        try {
            settings = Settings.load(getDataFolder().toPath().resolve("config.properties"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Herladen mislukt.", e);
            return false;
        }
        // The new gatekeeper is built before rescheduling, so the timers pick up the new intervals
        // and switches.
        gatekeeper = new Gatekeeper(settings, this);
        scheduleRecheck();
        scheduleUpdateCheck();
        scheduleWhitelistSync();
        return true;
    }

    public Settings settings() {
        return settings;
    }

    public Gatekeeper gatekeeper() {
        return gatekeeper;
    }

    /** standalone | limbo | backend */
    public String mode() {
        // Mode is trimmed and lower-cased, so " Limbo" matches "limbo"; without a mode setting it
        // is "standalone".
        return settings.get("mode", "standalone").trim().toLowerCase();
    }

    /**
     * Implements Log so the shared Gatekeeper writes through this plugin's logger.
     */
    @Override
    public void info(String message) {
        getLogger().info(message);
    }

    @Override
    public void warn(String message) {
        getLogger().warning(message);
    }
}
