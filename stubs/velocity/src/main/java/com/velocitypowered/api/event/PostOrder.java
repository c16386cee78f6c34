// Stand-in for the Velocity API (not served here): only what Velvara Gatekeeper and the console proxy call.
package com.velocitypowered.api.event;

/** Subscribers run from FIRST to LAST. */
public enum PostOrder { FIRST, EARLY, NORMAL, LATE, LAST }
