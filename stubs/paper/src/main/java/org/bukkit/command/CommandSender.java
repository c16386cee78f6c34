// Stand-in for the Paper/Bukkit API (not served here): only what Velvara Gatekeeper and the console server call.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    boolean hasPermission(String permission);
    void sendMessage(Component message);
}
