// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface ConsoleCommandSource extends CommandSource {}
