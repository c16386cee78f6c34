// Stand-in for the Paper/Bukkit API (not served here): only what Velvara Gatekeeper and the console server call.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    CommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    OfflinePlayer getOfflinePlayer(String name);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    int broadcast(Component message);
}
