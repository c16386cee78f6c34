// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.proxy.server;

/** A backend server known to the proxy. */
public interface RegisteredServer {
    String getName();
}
