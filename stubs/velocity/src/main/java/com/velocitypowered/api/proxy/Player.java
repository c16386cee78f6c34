// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.proxy;

import java.util.UUID;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    String getUsername();
    UUID getUniqueId();
    void disconnect(Component reason);
}
