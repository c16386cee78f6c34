// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.proxy;

import java.util.Collection;
import java.util.Optional;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

public interface ProxyServer {
    Scheduler getScheduler();
    Optional<RegisteredServer> getServer(String name);
    Collection<Player> getAllPlayers();
    CommandManager getCommandManager();
    ConsoleCommandSource getConsoleCommandSource();
}
