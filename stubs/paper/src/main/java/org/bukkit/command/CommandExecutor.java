// Stand-in for the Paper/Bukkit API (not served here): only what Velvara Gatekeeper and the console server call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
