// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

public interface CommandManager {
    CompletableFuture<Boolean> executeAsync(CommandSource source, String commandLine);
}
