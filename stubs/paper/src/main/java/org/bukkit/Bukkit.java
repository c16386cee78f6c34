// Stand-in for the Paper/Bukkit API (not served here): only what Velvara Gatekeeper and the console server call.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server, set by the server at start. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server s) { server = s; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static int broadcast(Component message) { return server.broadcast(message); }
}
