// Stand-in for the Paper/Bukkit API (not served here): only what Velvara Gatekeeper and the console server call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
